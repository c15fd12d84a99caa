/*
 * Reads a MemoryFile's contents, either directly from its byte array or, when that array is null,
 * from a stream opened on the file's backing file. Every public method first calls ensureStream,
 * so the switch to the backing stream happens lazily, and after that each call is delegated to it.
 * Position and mark are kept here only for the in-memory case. The backing stream is stored in the
 * MemoryFile's own fields, so it is shared with the file, and close clears the file's cached input
 * so the next openInput builds a fresh one.
 */
package app.core;

import java.io.IOException;
import java.io.InputStream;

public final class CacheInputStream extends InputStream {
	private int position, mark;
	private final MemoryFile file;

	public CacheInputStream(MemoryFile owner) {
		file = owner;
		position = mark = 0;
		try {
			ensureStream();
		}
		catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Opens the backing file only when there is neither an array nor a backing stream yet,
	 * skipping ahead by the current in-memory position.
	 */
	private void ensureStream() throws IOException {
		if (file.data == null && file.backingInput == null) {
			file.backingInput = file.backingFile.openInput();
			file.backingInput.skip(position);
		}
	}

	public final int available() throws IOException {
		ensureStream();
		if (file.backingInput != null)
			return file.backingInput.available();
		else
			return file.length - position;
	}

	public final void close() throws IOException {
		if (file.backingInput != null) {
			file.backingInput.close();
			file.backingInput = null;
		}

		file.input = null;
	}

	public final void mark(int n) {
		try {
			ensureStream();
			if (file.backingInput != null)
				file.backingInput.mark(n);
			else
				mark = position;
		}
		catch (IOException e) { }
	}

	public final boolean markSupported() {
		try {
			ensureStream();
			return file.backingInput == null ? true : file.backingInput.markSupported();
		}
		catch (IOException e) {
			return false;
		}
	}

	public final int read() throws IOException {
		ensureStream();
		if (file.backingInput != null)
			return file.backingInput.read();
		if (position >= file.length)
			return -1;
		return file.data[position++] & 0xff;
	}

	public final int read(byte[] buf) throws IOException {
		return read(buf, 0, buf.length);
	}

	public final int read(byte[] buf, int offset, int count) throws IOException {
		ensureStream();
		if (file.backingInput != null)
			return file.backingInput.read(buf, offset, count);
		else {
			// Example: length 100 and position 90 give avail 10, so a request for 64 copies 10
			// bytes and leaves position at 100; the next call returns -1.
			int avail = available();
			if (avail <= 0)
				return -1;
			if (count > avail)
				count = avail;
			System.arraycopy(file.data, position, buf, offset, count);
			position += count;
			return count;
		}
	}

	public final void reset() throws IOException {
		ensureStream();
		if (file.backingInput != null)
			file.backingInput.reset();
		else
			position = mark;
	}

	public final long skip(long n) throws IOException {
		ensureStream();
		if (file.backingInput != null)
			return file.backingInput.skip(n);
		else {
			if (n > available())
				n = available();
			position += n;
			return n;
		}
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

}
