// Stand-in for the outside library class lib.io.codec.compress.streams.bzip.BZipOutputStream
// (bzip2 compressing stream with a program-wide block size level); the work is done by Apache
// Commons Compress.
package lib.io.codec.compress.streams.bzip;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

public class BZipOutputStream extends FilterOutputStream {
	// block size level 1..9 (100k..900k) used by new streams
	private static int level = 9;

	public BZipOutputStream(OutputStream out) throws IOException {
		super(new BZip2CompressorOutputStream(out, level));
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	public static int getLevel() {
		return level;
	}

	public static void setLevel(int newLevel) {
		level = newLevel;
	}
}
