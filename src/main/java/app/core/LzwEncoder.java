package app.core;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes byte data using the LZW (Lempel-Ziv-Welch) compression algorithm with variable-width code output.
 */
public final class LzwEncoder {
	private int clearCode;
	private int endCode;
	private int initialCodeSize = 8;
	private int codeSize;
	private int maxCode;
	private BitWriter bitWriter;
	private LzwDictionary dictionary;
	private short prefixCode;
	private short currentCode;

	/**
	 * Creates a new LZW encoder.
	 *
	 * @param backing the output to compress into.
	 * @param initialCodeSize unused; the encoder always starts with 8-bit symbols
	 * @throws IOException if an I/O error occurs during initialization
	 */
	public LzwEncoder(final OutputStream backing, final int initialCodeSize) throws IOException {
		super();

		this.bitWriter = new BitWriter(backing);
		this.dictionary = new LzwDictionary();
		// Codes 0–255 are literal bytes, 256 is clear and 257 is end. Codes therefore start 9 bits
		// wide, with a top code of 511.
		this.clearCode = 256;
		this.endCode = this.clearCode + 1;
		this.codeSize = 9;
		this.maxCode = (1 << this.codeSize) - 1;

		this.dictionary.initialize(8);
		this.bitWriter.writeBits(this.clearCode, this.codeSize);

		// -1 marks that no prefix is pending yet.
		this.prefixCode = -1;
	}

	/**
	 * Encodes a single byte and adds it to the output data.
	 *
	 * @param b the byte to encode
	 */
	public final void encode(final byte b) throws IOException {
		// If prefix plus byte is already known, the prefix grows and nothing is written.
		this.currentCode = this.dictionary.findCode(this.prefixCode, b);

		if (this.currentCode != -1) {
			this.prefixCode = this.currentCode;

			return;
		} else {
			this.bitWriter.writeBits(this.prefixCode, this.codeSize);

			// When a new code no longer fits the width, the width grows. Past 12 bits a clear code
			// goes out at the old width and the dictionary restarts at 9 bits.
			if (this.dictionary.addEntry(this.prefixCode, b) > this.maxCode) {
				this.codeSize++;

				if (this.codeSize > 12) {
					this.bitWriter.writeBits(this.clearCode, this.codeSize - 1);

					this.dictionary.initialize(this.initialCodeSize);

					this.codeSize = this.initialCodeSize + 1;
				}

				this.maxCode = (1 << this.codeSize) - 1;
			}

			// The mask keeps the byte unsigned: (byte) 0xF0 becomes 240, not -16.
			this.prefixCode = (short) (((short) b) & 0xFF);
		}
	}

	/**
	 * Finishes the encoding process by flushing any remaining codes and writing the end-of-stream marker.
	 *
	 * @throws IOException if an I/O error occurs while writing to the output
	 */
	public final void finish() throws IOException {
		// On empty input no prefix is pending, so only the end code is written.
		if (this.prefixCode != -1) {
			this.bitWriter.writeBits(this.prefixCode, this.codeSize);
		}

		this.bitWriter.writeBits(this.endCode, this.codeSize);
		this.bitWriter.flush();
	}
}
