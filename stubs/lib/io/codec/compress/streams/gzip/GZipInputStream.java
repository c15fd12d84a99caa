// Stand-in for the outside library class lib.io.codec.compress.streams.gzip.GZipInputStream
// (gzip decompressing stream); the work is done by java.util.zip. The decoder reads the gzip
// header, so it is built on the first read: the constructor throws nothing.
package lib.io.codec.compress.streams.gzip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class GZipInputStream extends InputStream {
	private InputStream source;
	private InputStream decoder;

	public GZipInputStream(InputStream source) {
		this.source = source;
	}

	private InputStream decoder() throws IOException {
		if (decoder == null) {
			decoder = new GZIPInputStream(source);
		}
		return decoder;
	}

	public int read() throws IOException {
		return decoder().read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return decoder().read(b, off, len);
	}

	public void close() throws IOException {
		if (decoder != null) {
			decoder.close();
		} else {
			source.close();
		}
	}
}
