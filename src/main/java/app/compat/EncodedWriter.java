/*
 * Writes chars to a byte stream in an encoding picked by an int. Values 0 and up go through
 * Codec.toByte as one byte per char; -1 writes UTF-8, -2 big-endian UTF-16 and -3 little-endian
 * UTF-16. Stream failures are rethrown unchecked through sneakyThrow, so no method declares
 * IOException.
 */
package app.compat;

import java.io.OutputStream;

public final class EncodedWriter implements TextSink {

	OutputStream out;

	private int encoding;

	public EncodedWriter(OutputStream out, int encoding) {
		this.encoding = encoding;
		this.out = out;
	}

	/**
	 * Writes the byte order mark matching the encoding; single-byte encodings get none.
	 */
	public final void writeBom() {
		try {
			if (encoding == -1) {
				out.write(0xEF);
				out.write(0xBB);
				out.write(0xBF);
			} else if (encoding == -2) {
				out.write(0xFE);
				out.write(0xFF);
			} else if (encoding == -3) {
				out.write(0xFF);
				out.write(0xFE);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public final void writeChar(char c) {
		try {
			if (encoding >= 0)
				out.write(Codec.toByte(c, encoding));
			else if (encoding == -1) {
				// 16-bit chars need at most three UTF-8 bytes. Example: 0xE9 is above 0x7F and
				// within 0x07FF, so it is written as 0xC3 0xA9.
				if (((int) c) <= 0x7F)
					out.write((int) c);
				else if (((int) c) <= 0x07FF) {
					out.write(0xC0 | ((((int) c) >> 6) & 0x1F));
					out.write(0x80 | (((int) c) & 0x3F));
				} else {
					out.write(0xE0 | ((((int) c) >> 12) & 0x0F));
					out.write(0x80 | ((((int) c) >> 6) & 0x3F));
					out.write(0x80 | (((int) c) & 0x3F));
				}
			} else if (encoding == -2) {
				out.write(((int) c) >>> 8);
				out.write(((int) c) & 0xFF);
			} else if (encoding == -3) {
				out.write(((int) c) & 0xFF);
				out.write(((int) c) >>> 8);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public final void writeString(String str) {
		char c[] = str.toCharArray();
		for (int i = 0; i < c.length; ++i)
			writeChar(c[i]);
	}

	/** Writes the string (TextSink). */
	public final void write(String str) {
		writeString(str);
	}

	/** A stream cannot take back what it wrote: nothing to clear (TextSink). */
	public final void clear() {
	}

	public final void close() {
		try {
			out.close();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	// rethrows the original exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

}
