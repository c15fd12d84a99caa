package app.svg;

/**
 * Pixel array operations used when a layer is painted through its buffer.
 */
public final class PixelOps {
  private PixelOps() {
  }

  /**
   * Turns the w x h tile src by degrees (counter-clockwise on screen) about its centre into
   * dst. Pixels of dst that no source pixel reaches are left transparent.
   */
  public static void rotate(int[] src, int[] dst, int w, int h, int degrees) {
    // src and dst must be different arrays, because dst is written while src is still being read.
    double a = Math.toRadians(degrees);
    double cos = Math.cos(a);
    double sin = Math.sin(a);
    double cx = (w - 1) / 2.0;
    double cy = (h - 1) / 2.0;
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        // Inverse mapping: each target pixel looks up the source pixel that turns onto it.
        double dx = x - cx;
        double dy = y - cy;
        // Adding 0.5 before floor picks the nearest source pixel. With the centre at (w - 1) / 2,
        // a 90 degree turn of a square tile maps whole pixels onto whole pixels.
        int sx = (int) Math.floor(cx + dx * cos - dy * sin + 0.5);
        int sy = (int) Math.floor(cy + dx * sin + dy * cos + 0.5);
        if (sx >= 0 && sx < w && sy >= 0 && sy < h) {
          dst[x + y * w] = src[sx + sy * w];
        } else {
          // dst may hold an earlier frame, so pixels that fall outside the source are cleared
          // explicitly.
          dst[x + y * w] = 0;
        }
      }
    }
  }
}
