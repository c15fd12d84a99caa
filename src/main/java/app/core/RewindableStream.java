package app.core;

import app.core.provider.FileHandle;
import java.io.IOException;
import java.io.InputStream;

/**
 * Represents an input stream over a file handle that supports mark, reset, and seek operations.
 */
public final class RewindableStream extends PatternSearchStream {
	private FileHandle source;
	private InputStream stream;
	private int position;
	private int markPosition;
	private boolean markSupported;

	/**
	 * Opens a stream for reading the contents of the given file.
	 *
	 * @param fileHandle the input to read from
	 */
	public RewindableStream(final FileHandle fileHandle) {
		super();

		// The stream starts closed; compact() then opens the first underlying stream.
		this.close();

		this.source = fileHandle;
		// compact() also marks offset 0 when the stream supports marks, which lets seek move
		// backwards with reset.
		this.compact();

		this.position = 0;
		this.markPosition = 0;
	}

	/**
	 * Returns the file handle used as the source for this stream.
	 *
	 * @return the file handle used as the source
	 */
	public final FileHandle getSource() {
		return this.source;
	}

	/**
	 * Checks whether the stream is open and throws an exception if not.
	 */
	private void checkOpen() {
		try {
			if (this.source == null) {
				throw new IOException("Stream is closed");
			}
		} catch (final IOException exc) {
			throw rethrow(exc);
		}
	}

	/**
	 * Checks whether the stream is ready for reading and throws an exception if not.
	 */
	private void checkReady() {
		try {
			this.checkOpen();

			if (this.stream == null) {
				throw new IOException("Stream is paused");
			}
		} catch (final IOException exc) {
			throw rethrow(exc);
		}
	}

	/**
	 * Returns the number of bytes available to read from this stream.
	 */
	public final int available() {
		this.checkReady();

		// Availability comes from the file size minus the tracked position, not from the
		// underlying stream.
		try {
			return (int) (this.source.getFileSize() - this.position);
		} catch (final IOException exc) {
			throw rethrow(exc);
		}
	}

	/**
	 * Closes the stream and releases its resources.
	 */
	public final void close() {
		this.clearBuffer();

		this.source = null;
	}

	/**
	 * Records the current position for a later call to {@link #reset}.
	 */
	public final void mark(final int lookahead) {
		this.markPosition = this.position;
	}

	/**
	 * Reads a single byte from the stream.
	 */
	public final int read() throws IOException {
		this.checkReady();

		if (this.available() <= 0) {
			return -1;
		}

		this.position++;

		return this.stream.read();
	}

	/**
	 * Reads up to {@code b.length} bytes from the stream into the given array.
	 */
	public final int read(final byte[] b) throws IOException {
		return this.read(b, 0, b.length);
	}

	/**
	 * Reads up to {@code length} bytes from the stream into the array starting at {@code offset}.
	 */
	public final int read(final byte[] b, final int off, int length) throws IOException {
		this.checkReady();

		int avail;

		if ((avail = this.available()) <= 0) {
			return -1;
		}

		if (length > avail) {
			length = avail;
		}

		length = this.stream.read(b, off, length);

		this.position += Math.max(length, 0);

		return length;
	}

	/**
	 * Repositions the stream to the position recorded by the last call to {@link #mark}.
	 */
	public final void reset() {
		this.checkReady();

		this.seek(this.markPosition);
	}

	/**
	 * Skips up to {@code n} bytes, returning the number of bytes actually skipped.
	 */
	public final long skip(long n) throws IOException {
		this.checkReady();

		// The skip is clamped to the remaining bytes, so position never passes the size.
		if (n > this.available()) {
			n = this.available();
		}

		n = this.stream.skip(n);

		this.position = (int) (this.position + n);

		return n;
	}

	/**
	 * Repositions the stream to the specified absolute position, clamped to the size of the data. Moving back resets the underlying stream if it supports marks, and otherwise reopens the source.
	 */
	public final void seek(int pos) {
		try {
			this.checkReady();

			if (pos == this.position) {
				return;
			}

			// The target is clamped into 0..size.
			if (pos < 0) {
				pos = 0;
			} else if (pos > this.getSize()) {
				pos = this.getSize();
			}

			if (pos < this.position) {
				// back
				if (this.markSupported) {
					// The mark sits at offset 0, so reset rewinds to the start, and the skip
					// below moves from there.
					this.stream.reset();
				} else {
					this.stream.close();

					this.stream = this.source.openInput();
				}

				this.position = 0;
			}

			// forward; skip may move less than asked, so it is repeated until it moves no more
			long n;
			while (this.position < pos && (n = this.stream.skip(pos - this.position)) > 0) {
				this.position += (int) n;
			}
		} catch (final IOException exc) {
			throw rethrow(exc);
		}
	}

	/**
	 * Returns the current stream position.
	 */
	public final int getPosition() {
		return this.position;
	}

	/**
	 * Returns the size of the data underlying this stream.
	 */
	public final int getSize() {
		this.checkReady();

		try {
			return (int) this.source.getFileSize();
		} catch (final IOException exc) {
			throw rethrow(exc);
		}
	}

	/**
	 * Closes and reopens the underlying input stream, repositioning to the original position.
	 */
	public final void refill() throws IOException {
		this.checkReady();

		final int pos = this.position;
		// The reopened stream is at offset 0, so position must match it before seek moves forward
		// to pos.
		this.position = 0;

		this.stream.close();
		this.stream = this.source.openInput();

		if (this.markSupported = this.stream.markSupported()) {
			// With position at 0 this marks the whole file plus 256 bytes, so reset works from
			// anywhere. A 1000-byte file gets a limit of 1256.
			this.stream.mark(this.available() + 256);
		}

		this.seek(pos);
	}

	/**
	 * Closes the underlying input stream.
	 */
	public final void clearBuffer() {
		try {
			if (this.stream != null) {
				this.stream.close();
				this.stream = null;
			}
		} catch (final IOException exc) {
			throw rethrow(exc);
		}
	}

	/**
	 * Reopens the underlying input stream and repositions it to the original position.
	 */
	public final void compact() {
		this.checkOpen();

		final int pos = this.position;
		// The new stream is at offset 0, so position is zeroed before seeking back to pos.
		this.position = 0;

		try {
			this.stream = this.source.openInput();
		} catch (final IOException exc) {
			throw rethrow(exc);
		}

		if (this.markSupported = this.stream.markSupported()) {
			this.stream.mark(this.available() + 256);
		}

		this.seek(pos);
	}

	/**
	 * Rethrows the given exception unchanged without declaring it.
	 *
	 * @param thrown the exception to rethrow
	 * @return never returns normally
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
