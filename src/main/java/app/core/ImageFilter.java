package app.core;

/**
 * Bilinear resampling of one colour channel held as a float plane indexed [y][x].
 */
public final class ImageFilter {

	/**
	 * Resamples a plane of srcH rows by srcW columns to dstH rows by dstW columns. Pixel centres
	 * are mapped onto each other and each output value is interpolated between the four nearest
	 * source values, so the results stay within the source range.
	 */
	public static float[][] filter(float[][] src, int srcH, int srcW, int dstH, int dstW) {
		float[][] dst = new float[dstH][dstW];
		float sy = (float) srcH / dstH;
		float sx = (float) srcW / dstW;

		for (int y = 0; y < dstH; y++) {
			// Maps pixel centres. With srcH = 4 and dstH = 2, sy is 2, so row 0 gets fy = 0.5 and
			// is half row 0, half row 1.
			float fy = (y + 0.5f) * sy - 0.5f;
			// When enlarging, edge pixels map below 0 and are clamped to the first row.
			if (fy < 0)
				fy = 0;
			int y0 = (int) fy;
			// At the last source row y1 repeats y0, so the index stays in bounds.
			int y1 = y0 + 1 < srcH ? y0 + 1 : y0;
			float wy = fy - y0;

			for (int x = 0; x < dstW; x++) {
				float fx = (x + 0.5f) * sx - 0.5f;
				if (fx < 0)
					fx = 0;
				int x0 = (int) fx;
				int x1 = x0 + 1 < srcW ? x0 + 1 : x0;
				float wx = fx - x0;

				float top = src[y0][x0] + (src[y0][x1] - src[y0][x0]) * wx;
				float bottom = src[y1][x0] + (src[y1][x1] - src[y1][x0]) * wx;
				dst[y][x] = top + (bottom - top) * wy;
			}
		}
		return dst;
	}
}
