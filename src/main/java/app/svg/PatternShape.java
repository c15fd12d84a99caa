/*
 * Fills a triangle with a tiled image pattern. load and save carry six vertex coordinates and then
 * the image, either as encoded file bytes or as raw ARGB ints. allocate computes the triangle's
 * bounding box and loads the image only if no pixels are held yet. refresh tiles the pixels over
 * the screen box and clears those outside a triangle mask, so paint can draw them with drawRGB. If
 * refresh fails, paint falls back to a plain fillTriangle. animate interpolates keyframes and
 * reruns allocate then refresh, and refresh must follow allocate because it reads bounds.
 */
package app.svg;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.compat.AppUtil;

public final class PatternShape extends Element {
  private String imageUrl;

  /**
   * Three vertices as x,y pairs: x values at even indices, y values at odd ones, matching
   * animate's keys 2 and 3.
   */
  private double[] coords = new double[6];
  /**
   * Minimum x, minimum y, width and height of the triangle, filled by allocate.
   */
  private double[] bounds = new double[4];
  /**
   * Vertex screen positions, relative to the box origin after a successful refresh and absolute in
   * its fallback.
   */
  private int[] points = new int[6];
  private int[] pr = new int[4];

  /**
   * stride is the row length of maskData, always a whole number of tile widths.
   */
  private int w, h, stride;
  private int[] pixels, maskData;

  /**
   * True only while maskData holds a finished masked pattern, which decides the drawing path in
   * paint.
   */
  private boolean loaded = false;

  public PatternShape() {
    coords[0] = 0;
    coords[1] = 0;
    coords[2] = 0;
    coords[3] = 0;
    coords[4] = 0;
    coords[5] = 0;
  }

  public final void load(DataInputStream s) throws IOException {
    int i, size = 0;
    Image img;
    byte[] data;

    name = s.readUTF();
    color = s.readInt();
    setFlags(s.readUnsignedByte());

    coords[0] = s.readFloat();
    coords[1] = s.readFloat();
    coords[2] = s.readFloat();
    coords[3] = s.readFloat();
    coords[4] = s.readFloat();
    coords[5] = s.readFloat();

    // be nice with memory allocation
    System.gc();

    // read image information
    try {
      // encoded image data follows
      if (s.readBoolean()) {
        // size keeps the byte count so the catch can skip the encoded bytes if this allocation
        // fails.
        data = new byte[size = s.readInt()];
        s.readFully(data);
        // The bytes are consumed by now, so a later failure must skip nothing more.
        size = 0;
        img = Image.createImage(data, 0, data.length);

        w = img.getWidth(); h = img.getHeight();
        System.gc();

        // in-memory image representation
        pixels = new int[w * h];
        img.getRGB(pixels, 0, w, 0, 0, w, h);
      }
      else {
        // Raw layout: width, height, then w*h row-major ints, the same layout save writes in its
        // fallback.
        w = s.readInt(); h = s.readInt();

        // in-memory image representation
        size = w * h * 4;
        // size was set just above to w*h*4 bytes, for example 800 for 10x20, so a failed
        // allocation skips exactly the unread ints.
        pixels = new int[w * h];
        for (i = 0; i < pixels.length; ++i) {
          pixels[i] = s.readInt();
        }
      }
    }
    catch (OutOfMemoryError e) {
      // step over encoded image bytes that were not read
      s.skipBytes(size);
      // fall back to a small plain-colored pattern
      w = 16; h = 16;
      // A 16x16 pattern filled with the element color replaces the image.
      pixels = new int[w * h];
      for (i = 0; i < pixels.length; ++i) {
        pixels[i] = color;
      }
    }

    // read common element data
    readBase(s);
  }

  public final void save(DataOutputStream s) throws IOException {
    int i;
    InputStream is;

    s.writeUTF(name);
    s.writeInt(color);
    s.writeByte(getFlags());

    s.writeFloat((float) coords[0]);
    s.writeFloat((float) coords[1]);
    s.writeFloat((float) coords[2]);
    s.writeFloat((float) coords[3]);
    s.writeFloat((float) coords[4]);
    s.writeFloat((float) coords[5]);

    // copy image data from the source file
    try {
      is = Connector.openInputStream("file:///" + imageUrl);
      // The whole file is buffered first, so a read failure happens before anything reaches s, and
      // the fallback still writes a consistent record.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      AppUtil.copy(is, bytes, null);
      is.close();

      // the whole file is read before anything is written
      s.writeBoolean(true);
      // Length prefix matching load's readInt followed by readFully.
      s.writeInt(bytes.size());
      bytes.writeTo(s);
    }
    catch (Exception e) {
      // fall back to in-memory image representation
      s.writeBoolean(false);
      // pixels must already be set here by load or allocate.
      s.writeInt(w); s.writeInt(h);

      for (i = 0; i < pixels.length; ++i) {
        s.writeInt(pixels[i]);
      }
    }

    writeBase(s);
  }

  public final void allocate() {
    int i;

    // Example: vertices (10,40), (30,5), (0,20) give bounds 0, 5, 30, 35.
    bounds[0] = Math.min(coords[0], Math.min(coords[2], coords[4]));
    bounds[1] = Math.min(coords[1], Math.min(coords[3], coords[5]));

    bounds[2] = Math.max(coords[0], Math.max(coords[2], coords[4])) - bounds[0];
    bounds[3] = Math.max(coords[1], Math.max(coords[3], coords[5])) - bounds[1];

    // only if not already loaded
    if (pixels == null)
    try {
      InputStream inputStream;
      Image img;

      // Reached only when pixels is null, that is, after setProperty key 30 or when load did not
      // run.
      img = Image.createImage(inputStream = Connector.openInputStream("file:///" + imageUrl));
      inputStream.close(); System.gc();
      w = img.getWidth(); h = img.getHeight();

      // in-memory image representation
      pixels = new int[w * h];
      img.getRGB(pixels, 0, w, 0, 0, w, h);
    }
    catch (Throwable e) {
      // fall back to a small plain-colored pattern
      w = 16; h = 16;
      pixels = new int[w * h];
      for (i = 0; i < pixels.length; ++i) {
        pixels[i] = color;
      }
    }
  }

  public final void refresh() {
    int i, tiles, rows, u, v;
    Image image;
    Graphics buffer;
    int[] data;

    // Cleared first, so any failure below leaves paint on the plain triangle path.
    loaded = false;

    pr[0] = toScreen(bounds[0], 0);
    pr[1] = toScreen(bounds[1], 1);
    pr[2] = toScreen(bounds[2], 2);
    pr[3] = toScreen(bounds[3], 3);

    // Vertices are offset by the box origin, so they line up with the off-screen mask image.
    points[0] = toScreen(coords[0] - bounds[0], 0);
    points[1] = toScreen(coords[1] - bounds[1], 1);
    points[2] = toScreen(coords[2] - bounds[0], 0);
    points[3] = toScreen(coords[3] - bounds[1], 1);
    points[4] = toScreen(coords[4] - bounds[0], 0);
    points[5] = toScreen(coords[5] - bounds[1], 1);

    try {
      // create image data extended to fill entire bounding
      // rect of drawing area
      tiles = (pr[2] + w - 1) / w;
      // Ceiling division: pr[2]=50, w=16 give 4 tiles covering 64 pixels, and pr[3]=30, h=16 give
      // 2 rows. A zero w or h throws here and ends in the catch.
      rows = (pr[3] + h - 1) / h;

      stride = w * tiles;

      System.gc();
      maskData = new int[stride * h * rows];

      for (u = 0; u < tiles; ++u) {
        for (v = 0; v < rows; ++v) {
          for (i = 0; i < h; ++i) {
            // Copies image row i into tile column u and tile row v. For u=1, v=1, i=0 the row
            // starts at 16 + 16*64 = 1040.
            System.arraycopy(pixels, w * i, maskData, w * u + (h * v + i) * stride, w);
          }
        }
      }

      // draw the triangle mask into an off-screen buffer
      image = Image.createImage(pr[2], pr[3]);
      buffer = image.getGraphics();

      // Black marks pixels outside the triangle and white marks pixels inside it.
      buffer.setColor(0x000000);
      buffer.fillRect(0, 0, pr[2], pr[3]);

      buffer.setColor(0xffffff);
      buffer.fillTriangle(points[0], points[1], points[2], points[3], points[4], points[5]);

      System.gc();

      // apply mask to pattern data
      data = new int[maskData.length];
      // A scan length of stride puts screen pixel (x,y) at x + y*stride, aligned with maskData.
      // Entries past pr[2] in a row or past pr[3] rows are never written, so they stay 0, read as
      // black and get masked.
      image.getRGB(data, 0, stride, 0, 0, pr[2], pr[3]);

      for (i = 0; i < data.length; ++i) {
        // Only the RGB bits are tested. Masked entries become 0, which drawRGB treats as fully
        // transparent.
        if ((data[i] & 0xffffff) == 0x000000) {
          maskData[i] = 0;
        }
      }
      loaded = true;
    }
    catch (Throwable e) {
      // fallback solution using only path
      points[0] = toScreen(coords[0], 0);
      // Absolute coordinates, because paint adds no box offset when loaded is false.
      points[1] = toScreen(coords[1], 1);
      points[2] = toScreen(coords[2], 0);
      points[3] = toScreen(coords[3], 1);
      points[4] = toScreen(coords[4], 0);
      points[5] = toScreen(coords[5], 1);
    }

    System.gc();
  }

  public final void paint(Graphics g) {
    if (hidden) return;

    if (loaded && parent.document.fillBackground) {
      // processAlpha is true, so the cleared entries let the background show through.
      g.drawRGB(maskData, 0, stride, pr[0], pr[1], pr[2], pr[3], true);
    }
    else {
      // update fill color if supported
      if (parent.document.fillBackground) {
        g.setColor(color);
      }

      // plain fill using the point coordinates, relative to the box once the mask is built
      int dx = loaded ? pr[0] : 0, dy = loaded ? pr[1] : 0;
      g.fillTriangle(points[0] + dx, points[1] + dy, points[2] + dx, points[3] + dy, points[4] + dx, points[5] + dy);
    }
  }

  public final void animate(boolean updateFrame, boolean updatePath) {
    int i, property, easing;
    Keyframe keyframe;

    for (i = 0; i < keyframeCount; i++) {
      keyframe = (Keyframe) keyframes.elementAt(i);
      // update keyframe state based on current frame
      keyframe.updatePosition(parent.document.currentFrame);

      if (keyframe.isActive()) {
        property = keyframe.getPropertyId();
        // The point index picks vertex 1 to 3. Other values leave the coordinates unchanged.
        easing = keyframe.getPointIndex();

        switch (property) {
          case 0: setVisibility(ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress()));
            break;

          // Color does not set updatePath, so a color change alone triggers no rebuild.
          case 1: color = ShapeMath.lerpColor(keyframe.getValue(), keyframe.getProgress());
            break;

          case 2: switch (easing) { // x coordinates

              case 1: coords[0] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                updatePath = true;
                break;

              case 2: coords[2] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                updatePath = true;
                break;

              case 3: coords[4] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                updatePath = true;
                break;
            }
            break;

          case 3: switch (easing) { // y coordinates
              case 1: coords[1] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                updatePath = true;
                break;

              case 2: coords[3] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                updatePath = true;
                break;

              case 3: coords[5] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                updatePath = true;
                break;
            }
            break;
        }
      }
    }

    // allocate geometry only when something changed
    if (updateFrame && updatePath) {
      // allocate recomputes bounds but keeps the existing pixels, and refresh then rebuilds the
      // mask from them.
      allocate(); refresh();
    }
  }

  public final Object getProperty(int key, int value) {
    switch (key) {
      case 2:
        // Key 2 reads an x and key 3 reads a y, for vertex 1 to 3 chosen by value. Any other value
        // falls through to null.
        if (value == 1) return new Double(coords[0]);
        else if (value == 2) return new Double(coords[2]);
        else if (value == 3) return new Double(coords[4]);
        break;

      case 3:
        if (value == 1) return new Double(coords[1]);
        else if (value == 2) return new Double(coords[3]);
        else if (value == 3) return new Double(coords[5]);
        break;

      case 30:
        return imageUrl;
    }

    return null;
  }

  public final void setProperty(Object obj, int key, int value) {
    switch (key) {
      case 2:
        // obj must be a Double here, or the cast throws. The new geometry shows only after
        // allocate and refresh.
        if (value == 1) coords[0] = ((Double) obj).doubleValue();
        else if (value == 2) coords[2] = ((Double) obj).doubleValue();
        else if (value == 3) coords[4] = ((Double) obj).doubleValue();
        return;

      case 3:
        if (value == 1) coords[1] = ((Double) obj).doubleValue();
        else if (value == 2) coords[3] = ((Double) obj).doubleValue();
        else if (value == 3) coords[5] = ((Double) obj).doubleValue();
        return;

      // Clearing pixels makes allocate reload the image from the new path.
      case 30: imageUrl = (String) obj; pixels = null;
        return;
    }
  }
}
