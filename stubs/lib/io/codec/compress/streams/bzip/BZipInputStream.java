// Stand-in for the outside library class lib.io.codec.compress.streams.bzip.BZipInputStream
// (bzip2 decompressing stream); the work is done by Apache Commons Compress. The decoder reads
// the stream header, so it is built on the first read: the constructor throws nothing.
package lib.io.codec.compress.streams.bzip;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

public class BZipInputStream extends InputStream {
	private InputStream source;
	private InputStream decoder;

	public BZipInputStream(InputStream source) {
		this.source = source;
	}

	private InputStream decoder() throws IOException {
		if (decoder == null) {
			decoder = new BZip2CompressorInputStream(source, true);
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
