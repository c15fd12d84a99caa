package app.core;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the data types of a DataInputStream from a seekable stream and tells its position. Read
 * errors, such as EOFException at the end, are thrown without being declared.
 */
public final class DataReader {
	private PatternSearchStream stream;
	private DataInputStream in;

	public DataReader(PatternSearchStream stream) {
		this.stream = stream;
		// DataInputStream does no buffering of its own, so getPosition stays in step with the
		// bytes the read methods consumed.
		this.in = new DataInputStream(stream);
	}

	public final String readUTF() {
		try {
			return in.readUTF();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	public final int readInt() {
		try {
			return in.readInt();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/** Returns the position in the stream of the next byte to read. */
	public final int getPosition() {
		return stream.getPosition();
	}

	/** Moves n bytes forward. */
	public final void skip(int n) {
		// A negative n moves backwards.
		stream.seek(stream.getPosition() + n);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
