package app.util.zip;

import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * Output stream that deflates what is written to it with the given options.
 */
public final class DeflateStream extends DeflaterOutputStream {
	/**
	 * Closing finishes the stream, but the passed Deflater is not ended.
	 */
	public DeflateStream(OutputStream out, DeflateOptions options) {
		super(out, options);
	}
}
