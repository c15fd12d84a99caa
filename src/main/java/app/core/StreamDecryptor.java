/*
 * Decrypts a stream by XORing each byte with a key stream from a PathValidator whose seed and
 * starting offset come from a SHA-1 hash of the password. Key setup happens once in the
 * constructor, and decrypt can then be called for each stream.
 */
package app.core;

import app.compat.ProgressListener;
import app.digest.Digest;
import app.digest.Sha1Digest;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamDecryptor {
	private PathValidator generator;

	private static int[] deriveKey(String password) {
		Digest digest = new Sha1Digest();
		int length = password.length();

		for (int i = 0; i < length; ++i) {
			// Each char adds two bytes to the hash, high byte first.
			char c = password.charAt(i);
			digest.update((byte) (c >> 8));
			digest.update((byte) c);
		}

		// The 20-byte hash becomes five big-endian ints: the first three are XORed into the seed,
		// and the last two choose a skip count from 0 to 65535.
		byte[] hash = digest.digest();
		int[] result;
		(result = new int[5])[0] = (hash[0] & 255) << 24 | (hash[1] & 255) << 16 | (hash[2] & 255) << 8 | hash[3] & 255;
		result[1] = (hash[4] & 255) << 24 | (hash[5] & 255) << 16 | (hash[6] & 255) << 8 | hash[7] & 255;
		result[2] = (hash[8] & 255) << 24 | (hash[9] & 255) << 16 | (hash[10] & 255) << 8 | hash[11] & 255;
		result[3] = (hash[12] & 255) << 24 | (hash[13] & 255) << 16 | (hash[14] & 255) << 8 | hash[15] & 255;
		result[4] = (hash[16] & 255) << 24 | (hash[17] & 255) << 16 | (hash[18] & 255) << 8 | hash[19] & 255;
		return result;
	}

	public StreamDecryptor(String password) {
		int[] k;
		this.generator = new PathValidator((k = deriveKey(password))[0] ^ k[1] ^ k[2]);

		// skip a password-dependent number of values before marking the start
		for (int i = 0, n2 = (k[3] ^ k[4]) & '\uffff'; i < n2; ++i) {
			this.generator.nextInt();
		}

		this.generator.reset();
	}

	/**
	 * Decrypts all data from the input stream until its end.
	 */
	public final void decrypt(InputStream input, OutputStream output, ProgressListener callback) throws IOException {
		// begin() is called before any key value is drawn, and one value is drawn even when the
		// input is empty.
		this.generator.begin();
		int keyStream = this.generator.nextInt();
		int shift = 0;
		byte[] buffer = new byte[65536];

		int read;
		while ((read = input.read(buffer)) != -1) {

			for (int i = 0; i < read; ++i) {
				// Each generated int covers four bytes, lowest byte first: shifts 0, 8, 16 and 24,
				// and then a new value is drawn.
				buffer[i] ^= (byte) (keyStream >>> shift);
				shift += 8;
				if (shift >= 32) {
					keyStream = this.generator.nextInt();
					shift = 0;
				}
			}

			// Only the first read bytes are written, and the progress callback is optional.
			output.write(buffer, 0, read);
			if (callback != null) {
				callback.advance(read);
			}
		}

	}
}
