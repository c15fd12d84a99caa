package app.core;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes contents to the byte array of a memory file, or to its backing output stream when one is open.
 */
public final class ByteBufferOutputStream extends OutputStream {
	/** The data container. */
	private final MemoryFile buffer;
	/** The current write position. */
	private int position;

	/**
	 * Creates a new output stream for writing to a byte buffer.
	 * 
	 * @param buffer the buffer to use
	 */
	public ByteBufferOutputStream(final MemoryFile buffer) throws IOException {
		this(buffer, 0);
	}

	/**
	 * Creates a new output stream for writing to a byte buffer.
	 * 
	 * @param buffer the buffer to use
	 * @param pos the position to start the write in the byte array
	 */
	public ByteBufferOutputStream(final MemoryFile buffer, final int pos) throws IOException {
		super();

		this.buffer = buffer;

		// With no byte array, writes go to the backing file opened at pos. An output that is
		// already open is reused.
		if (buffer.data == null && buffer.backingOutput == null) {
			buffer.backingOutput = buffer.backingFile.openOutputAt(pos);
		}

		this.position = pos;
	}

	/**
	 * Closes the data stream.
	 */
	public final void close() throws IOException {
		if (this.buffer.backingOutput != null) {
			this.buffer.backingOutput.close();
			this.buffer.backingOutput = null;
		}

		// The memory file drops its reference to this stream.
		this.buffer.output = null;
	}

	/**
	 * Flushes the backing output stream, if any.
	 */
	public final void flush() throws IOException {
		if (this.buffer.backingOutput != null) {
			this.buffer.backingOutput.flush();
		}
	}

	/**
	 * Writes all bytes into the buffer.
	 * 
	 * @param b the bytes to append
	 */
	public final void write(final byte[] b) throws IOException {
		this.write(b, 0, b.length);
	}

	/**
	 * Writes data from the given array into the buffer.
	 * 
	 * @param b the array from which bytes are written
	 * @param off the start offset of the data in the array
	 * @param len the number of bytes to write into the buffer
	 */
	public final void write(final byte[] b, final int off, final int len) throws IOException {
		// Backing writes pass through without updating position or length.
		if (this.buffer.backingOutput != null) {
			this.buffer.backingOutput.write(b, off, len);

			return;
		}

		this.ensureCapacity(len);

		System.arraycopy(b, off, this.buffer.data, this.position, len);

		this.position += len;

		// Length keeps the highest position written; writing earlier never shrinks it.
		if (this.position > this.buffer.length) {
			this.buffer.length = this.position;
		}
	}

	/**
	 * Appends the specified byte to this buffer.
	 * 
	 * @param b the byte to append
	 */
	public final void write(final int b) throws IOException {
		if (this.buffer.backingOutput != null) {
			this.buffer.backingOutput.write(b);

			return;
		}

		this.ensureCapacity(1);

		this.buffer.data[this.position] = (byte) b;
		this.position++;

		if (this.position > this.buffer.length) {
			this.buffer.length = this.position;
		}
	}

	/**
	 * Increases buffer capacity to accommodate at least {@code len} additional bytes
	 *
	 * @param len the minimum number of additional bytes required
	 */
	private void ensureCapacity(final int len) {
		if (this.position + len > this.buffer.data.length) {
			// Growth is by reserve if positive, otherwise by doubling: 100 bytes becomes 164 with
			// reserve 64, or 200 with none. If that is still short, the exact need is used, e.g.
			// position 150 plus 300 gives 450.
			int newCapacity = this.buffer.data.length + (this.buffer.reserve > 0 ? this.buffer.reserve : this.buffer.data.length);

			// ensure enough headroom is reserved for the current operation
			if (this.position + len > newCapacity) {
				newCapacity = this.position + len;
			}

			try {
				byte[] newBuffer = new byte[newCapacity];

				System.arraycopy(this.buffer.data, 0, newBuffer, 0, this.position);
				this.buffer.data = newBuffer;
			} catch (OutOfMemoryError e) {
				throw new RuntimeException("Failed to expand buffer from " + this.buffer.data.length + " to " + newCapacity);
			}
		}
	}
}
