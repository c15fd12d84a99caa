package app.core;

import java.io.IOException;
import java.io.OutputStream;

public final class BitWriter {
	private OutputStream out;
	private byte[] buffer;
	private int bufferLength;
	private int bitsFree;

	public BitWriter(OutputStream output) {
		this.out = output;
		this.buffer = new byte[256];
		this.bufferLength = 0;
		this.bitsFree = 8;
	}

	public final void flush() throws IOException {
		// A partly filled last byte still counts as a whole byte.
		int length = this.bufferLength + (this.bitsFree == 8 ? 0 : 1);
		if (length > 0) {
			this.out.write(length);
			this.out.write(this.buffer, 0, length);
			// Bits are ORed into the buffer, so the first byte must start cleared.
			this.buffer[0] = 0;
			this.bufferLength = 0;
			this.bitsFree = 8;
		}

	}

	/**
	 * Writes a variable-length bit group using a packed 256-byte buffer.
	 * Bits are packed LSB-first, writing up to 255 bytes at a time.
	 *
	 * @param value  the value to write (at most bitLen bits are used)
	 * @param bitLen number of bits to write
	 */
	public final void writeBits(int value, int bitLen) throws IOException {
		do {
			// A block is full at 255 bytes: index 254 with no free bits, or past it.
			if (this.bufferLength == 254 && this.bitsFree == 0 || this.bufferLength > 254) {
				this.out.write(255);
				this.out.write(this.buffer, 0, 255);
				this.buffer[0] = 0;
				this.bufferLength = 0;
				this.bitsFree = 8;
			}

			if (bitLen <= this.bitsFree) {
				// With bitsFree 5 and bitLen 3, value & 7 lands in bits 3 to 5.
				this.buffer[this.bufferLength] |= (value & (1 << bitLen) - 1) << 8 - this.bitsFree;
				this.bitsFree -= bitLen;
				bitLen = 0;
			} else {
				this.buffer[this.bufferLength] |= (value & (1 << this.bitsFree) - 1) << 8 - this.bitsFree;
				value >>= this.bitsFree;
				bitLen -= this.bitsFree;
				// This byte may hold older block data, so clear it before ORing.
				this.buffer[++this.bufferLength] = 0;
				this.bitsFree = 8;
			}
		} while (bitLen != 0);

	}
}
