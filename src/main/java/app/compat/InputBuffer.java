package app.compat;

import app.core.PatternSearchStream;

import java.io.IOException;

/**
 * Byte reader over a seekable stream that can also step backwards. IniReader decodes its
 * characters from it.
 */
public final class InputBuffer extends PatternSearchStream {

    /**
     * Every call goes to this stream. setSource swaps it, and the position then is the new
     * stream's.
     */
    private PatternSearchStream in;

    public InputBuffer(PatternSearchStream in) {
        this.in = in;
    }

    /** Reads from another stream from now on (the text viewer's edit versions). */
    public final void setSource(PatternSearchStream in) {
        this.in = in;
    }

    public final int read() throws IOException {
        return in.read();
    }

    /**
     * Steps back one byte and returns it, leaving the position before it; -1 at the start.
     */
    public final int readBackward() throws IOException {
        // Seeks twice because read moves past the byte. At position 10 this returns byte 9 and
        // leaves the position at 9.
        int pos = in.getPosition();
        if (pos <= 0) {
            return -1;
        }
        in.seek(pos - 1);
        int b = in.read();
        in.seek(pos - 1);
        return b;
    }

    /** Reads a big-endian 16-bit char. */
    public final char readChar() throws IOException {
        int hi = in.read();
        int lo = in.read();
        // Big-endian: bytes 0x04 then 0x10 give char 0x0410.
        return (char) ((hi << 8) | (lo & 0xFF));
    }

    public final int available() {
        try {
            // A source that fails here reports 0 bytes instead of throwing.
            return in.available();
        } catch (IOException e) {
            return 0;
        }
    }

    public final void seek(int absolute) {
        in.seek(absolute);
    }

    public final int getPosition() {
        return in.getPosition();
    }

    public final int getSize() {
        return in.getSize();
    }

    public final void refill() throws IOException {
        in.refill();
    }

    public final void clearBuffer() {
        in.clearBuffer();
    }

    public final void compact() {
        in.compact();
    }

    public final void mark(int readAheadLimit) {
        in.mark(readAheadLimit);
    }

    public final void reset() {
        try {
            in.reset();
        } catch (IOException e) {
            // the wrapped streams seek back to the mark and do not fail
        }
    }

    public final void close() {
        try {
            in.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }
}
