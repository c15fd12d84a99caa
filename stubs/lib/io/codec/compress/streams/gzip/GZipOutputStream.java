// Stand-in for the outside library class lib.io.codec.compress.streams.gzip.GZipOutputStream
// (gzip compressing stream); the work is done by java.util.zip.
package lib.io.codec.compress.streams.gzip;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class GZipOutputStream extends GZIPOutputStream {
	public GZipOutputStream(OutputStream out) throws IOException {
		super(out);
	}
}
