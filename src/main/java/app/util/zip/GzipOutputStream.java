package app.util.zip;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Output stream that writes the gzip format (as .svgz files use).
 */
public final class GzipOutputStream extends GZIPOutputStream {
	/**
	 * The gzip header is written at once, hence the IOException. Close writes the trailer.
	 */
	public GzipOutputStream(OutputStream out) throws IOException {
		super(out);
	}
}
