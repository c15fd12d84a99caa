package app.core;

/**
 * Key stream generator for StreamDecryptor: a 48-bit linear congruential generator (the one of
 * java.util.Random) whose state can be marked and returned to.
 */
public final class PathValidator {
	private static final long MULTIPLIER = 0x5DEECE66DL;
	private static final long MASK = (1L << 48) - 1;

	private long state;
	private long mark;

	public PathValidator(int seed) {
		// Scrambles the seed as java.util.Random does, so nextInt yields the same sequence as new
		// Random(seed).nextInt().
		state = (seed ^ MULTIPLIER) & MASK;
		mark = state;
	}

	/** Returns the next 32 bits of the stream. */
	public final int nextInt() {
		state = (state * MULTIPLIER + 0xBL) & MASK;
		return (int) (state >>> 16);
	}

	/** Marks the current state as the start of the stream. */
	public final void reset() {
		mark = state;
	}

	/** Returns to the marked state. */
	public final void begin() {
		// Without an earlier reset, this goes back to the state right after construction.
		state = mark;
	}
}
