package app.core;

import java.io.IOException;

/**
 * An PatternSearchStream which can return only a portion of an underlying data chunk.
 */
public final class SubRangeStream extends PatternSearchStream {

    private PatternSearchStream source;
    private int pos;
    private int mark;
    private int start;
    private int end;
    private int padding;

    /**
     * Ctor.
     *
     * @param base the base stream to read from. It is not "closed" after this one is closed.
     * @param offset the offset within the source stream
     * @param size the maximum size to read
     */
    public SubRangeStream(final PatternSearchStream base, final int offset, final int size) {
        source = base;
        // A negative offset starts at 0; a negative size reaches to the end of the base.
        if (offset >= 0) {
            start = offset;
        } else {
            start = 0;
        }
        if (size >= 0) {
            end = start + size;
        } else {
            end = base.getSize();
        }
        pos = start;
        mark = pos;
        padding = 0;
    }

    /**
     * Activates padding of 1 byte outside the range.
     */
    public final void enablePadding() {
        // Adds one zero byte after the range, returned once by the next read past the end.
        padding = 1;
    }

    public final int available() {
        return (end - pos);
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#close()
     */
    public final void close() {
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#mark(int)
     */
    public final void mark(int readAheadLimit) {
        mark = pos;
    }

    public final int read() throws IOException {
        if (pos < end) {
            // Seeks before every byte because the base stream may be shared with other readers.
            source.seek(pos++);
            return source.read();
        }
        if (padding > 0) {
            padding--;
            return 0;
        } else {
            return -1;
        }
    }

    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public final int read(byte[] b, int offs, int len) throws IOException {
        int avail;
        // Counts the padding byte so a read at the end still returns it.
        if ((avail = available() + padding) <= 0) {
            return -1;
        }

        if (len > avail) {
            len = avail;
        }
        source.seek(pos);
        int read = source.read(b, offs, Math.min(len, available()));
        if (read < 0) {
            if (padding == 0) {
                return -1;
            }
            read = 0;
        }
        // On a short read the zero is put right after the bytes read, but pos and the return value
        // do not count it.
        if (read < len && padding > 0) {
            --padding;
            b[offs + read] = 0;
        }
        pos += read;
        return read;
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#reset()
     */
    public final void reset() {
        pos = mark;
    }

    /* (non-Javadoc)
     * @see java.io.InputStream#skip(long)
     */
    public final long skip(long n) {
        if (n > available()) {
            n = available();
        }
        pos += n;
        return n;
    }

    public final void seek(int newPos) {
        newPos += start;
        if (newPos == pos) {
            return;
        }
        if (newPos < start) {
            newPos = start;
        } else if (newPos > end) {
            newPos = end;
        }
        pos = newPos;
    }

    public final int getPosition() {
        // Positions are reported relative to the range start, while pos is kept in base
        // coordinates.
        return pos - start;
    }

    public final int getSize() {
        return end - start;
    }

    /**
     * Delegates to the underlying stream.
     *
     * @throws IOException
     */
    public final void refill() throws IOException {
        source.refill();
    }

    /**
     * Delegates to the underlying stream.
     */
    public final void clearBuffer() {
        source.clearBuffer();
    }

    /**
     * Delegates to the underlying stream.
     */
    public final void compact() {
        source.compact();
    }
}
