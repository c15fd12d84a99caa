/*
 * Reads a String's chars forward or backward through a cursor that seek keeps within 0 and the
 * length.
 */
package app.compat;

import java.io.EOFException;

public final class StringCharSource implements CharSource {
	private String text;
	private int position;
	private int length;

	public StringCharSource(String text) {
		this.text = text;
		position = 0;
		length = text.length();
	}

	/**
	 * Reading past the end throws EOFException. That exception passes through sneakyThrow
	 * unchanged.
	 */
	public final char readChar() throws EOFException {
		try {
			if (position >= length) {
				throw new EOFException();
			}
			return (text.charAt(position++));
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Pre-decrement returns the char before the cursor, so a forward read followed by a backward
	 * read yields the same char.
	 */
	public final char readCharBackward() throws EOFException {
		try {
			if (position <= 0) {
				throw new EOFException();
			}
			return (text.charAt(--position));
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public final int available() {
		return length - position;
	}

	public final int position() {
		return position;
	}

	/**
	 * Clamps to the text. Example: seek(-3) gives 0, and seek(length + 5) gives length; skip and
	 * back clamp the same way.
	 */
	public final void seek(int pos) {
		position = pos;
		if (position < 0) {
			position = 0;
		} else if (position > length) {
			position = length;
		}
	}

	public final void skip(int offset) {
		seek(position + offset);
	}

	public final void back(int offset) {
		seek(position - offset);
	}

	// rethrows the original exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

}
