package app.core;

import java.io.IOException;
import java.io.InputStream;

/**
 * Represents a seekable input stream suitable for performing
 * byte-pattern searches.
 */
public abstract class PatternSearchStream extends InputStream {

    /**
     * Seeks to the given position within the stream.
     *
     * @param  absolute position to seek
     */
    public abstract void seek (int absolute);

    /**
     * Returns our absolute byte position within the stream.
     *
     * @return  absolute position
     */
    public abstract int getPosition();

    /**
     * Returns the size of the stream.
     *
     * @return  size of the stream
     */
    public abstract int getSize();

    /**
     * Refills the buffer.
     */
    public abstract void refill() throws IOException;

    /**
     * Clears the buffer.
     */
    public abstract void clearBuffer();

    /**
     * Compacts the buffer.
     */
    public abstract void compact();

    /**
     * Marks are supported because subclasses can seek to any absolute position.
     */
    public final boolean markSupported() { return true; }

    /**
     * Searches the stream for a four-byte pattern and returns the
     * absolute position where it starts, or <code>-1</code>.  This
     * routine always restores the stream to its original position
     * when finished.
     *
     * @param  pattern (its first four bytes are matched)
     * @param  pattern offset (unused)
     * @param  pattern length (unused)
     * @param  starting position, or negative to start where we are
     * @param  position at which to stop, or negative for no limit
     */
    public final int findMarker(byte[] ptn, int ptn_offs, int ptn_len, int from, int limit) throws IOException {

        // Records the start so the stream can be returned here whatever the outcome.
        int orig_mark = this.getPosition();
        if (from >= 0) this.seek(from);

        int i;
        int j = -1;

        // Only the first four pattern bytes are compared; ptn_offs and ptn_len are not read.
        for (i = 0; this.available() > 0; ) {
            // read() returns 0..255, so the cast makes it comparable with the signed pattern
            // bytes.
            byte b = (byte) this.read();
            if (b == ptn[i]) {
                // The match start is the position of the byte just read, taken on the first
                // matching byte.
                if (j < 0) j = this.getPosition() - 1;
                if (++i >= 4) break;
            }
            else if (b == ptn[0]) {
                // A mismatching byte that equals the first pattern byte starts a new candidate
                // match.
                j = this.getPosition() - 1;
                i = 1;
            }
            else {
                j = -1;
                i = 0;
            }

            // Check for limit
            if (limit >= 0 && this.getPosition() >= limit) break;
        }
        // Restores the original position, so callers must seek to the result themselves.
        this.seek(orig_mark);
        return (i >= 4) ? j : -1;
    }
}
