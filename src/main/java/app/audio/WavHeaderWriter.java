package app.audio;

/**
 * Writes the 44-byte header of a PCM WAV file in front of its sample data.
 */
public final class WavHeaderWriter {

	/**
	 * @param buffer the block; the header takes bytes 0..43
	 * @param channels number of channels
	 * @param sampleRate samples per second
	 * @param bytesPerSample bytes of one sample of one channel
	 * @param samples number of sample frames that follow the header
	 */
	public static void writeHeader(byte[] buffer, int channels, int sampleRate, int bytesPerSample, int samples) {
		// Bytes per frame, e.g. 4 for 16-bit stereo.
		int blockAlign = channels * bytesPerSample;
		int dataLength = samples * blockAlign;
		putText(buffer, 0, "RIFF");
		// The RIFF size counts everything after its first 8 bytes: the 36 remaining header bytes
		// plus the data.
		putInt(buffer, 4, 36 + dataLength, 4);
		putText(buffer, 8, "WAVE");
		putText(buffer, 12, "fmt ");
		// The fmt chunk is 16 bytes for plain PCM.
		putInt(buffer, 16, 16, 4);
		putInt(buffer, 20, 1, 2); // PCM
		putInt(buffer, 22, channels, 2);
		putInt(buffer, 24, sampleRate, 4);
		// Bytes per second, e.g. 44100 × 4 = 176400.
		putInt(buffer, 28, sampleRate * blockAlign, 4);
		putInt(buffer, 32, blockAlign, 2);
		putInt(buffer, 34, bytesPerSample * 8, 2);
		putText(buffer, 36, "data");
		putInt(buffer, 40, dataLength, 4);
	}

	private static void putText(byte[] buffer, int offset, String text) {
		for (int i = 0; i < text.length(); i++) {
			buffer[offset + i] = (byte) text.charAt(i);
		}
	}

	// little-endian
	private static void putInt(byte[] buffer, int offset, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			buffer[offset + i] = (byte) (value >> (8 * i));
		}
	}
}
