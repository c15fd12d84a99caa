package app.util.zip;

import java.util.zip.Deflater;

/**
 * Settings of a deflate stream: compression level (0-9) and whether the zlib header and
 * checksum are left out (nowrap).
 */
public final class DeflateOptions extends Deflater {
	/**
	 * The level runs 0 to 9, or -1 for the Deflater default.
	 */
	public DeflateOptions(int level, boolean nowrap) {
		super(level, nowrap);
	}
}
