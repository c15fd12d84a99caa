package app.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An implementation of PatternSearchStream which read the whole given InputStream data into a buffer.
 * This makes it ideal for searching data because it can seek and read efficiently.
 * The tradeoff is the memory consumed for the buffer. Therefore you should only use it for small
 * data chunks.
 */
public final class CachedByteStream extends PatternSearchStream {

    /**
     * Only set by the stream-reading constructor path when a source is kept; while null, fillTo
     * does nothing and the whole buffer counts as filled.
     */
    private InputStream source = null;
    private byte[] buffer = null;

    private int pos;
    private int limit;
    private int markPos;

    /**
     * Ctor.
     * Will try to read the whole given stream into a buffer.
     * Will close the given stream.
     *
     * @param source an InputStream to be read.
     * @throws IOException
     */
    public CachedByteStream(final InputStream source) {
        this(source, true, true);
    }

    /**
     * Ctor.
     * Will try to read the whole given stream into a buffer.
     * Will close the given stream if {@code closeSource} is set.
     *
     * @param source an InputStream to be read.
     * @throws IOException
     */
    public CachedByteStream(final InputStream source, final boolean autoclose,
            final boolean closeSource) {
        // Any failure, including the OutOfMemoryError turned into an IOException, is rethrown
        // unchecked, so callers see no declared exception.
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int c;
            try {
                // Stops on the first read that returns 0 or -1, so a source that returns 0 bytes
                // ends the copy early.
                while ((c = source.read(buf)) > 0) {
                    output.write(buf, 0, c);
                }
                // Closing depends on closeSource here; autoclose is not read.
                if (closeSource) {
                    source.close();
                }
                // Asks for a collection before toByteArray makes a second full copy of the data.
                System.gc();
                buffer = output.toByteArray();
                limit = buffer.length;
                output.close();
            } catch (OutOfMemoryError oome) {
                output.close();
                throw new IOException("Consider this as \"OutOfMemoryError\"");
            }
            // Mark and position start at 0; limit already equals the buffer length, so nothing is
            // left to fill.
            markPos = pos = 0;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Ctor.
     *
     * @param bytes a byte array to be read.
     */
    public CachedByteStream(final byte[] bytes) {
        source = null;
        // The array is used as is; later changes by the caller show through this stream.
        buffer = bytes;
        pos = 0;
        limit = bytes.length;
        markPos = 0;
    }

    /**
     * Returns the buffer.
     *
     * @return the buffer of the stream.
     */
    public final byte[] getBuffer() {
        return buffer;
    }

    public final int available() {
        // Negative only if pos passed the end, which seek and skip prevent.
        return buffer.length - pos;
    }

    public final void close() throws IOException {
        if (source != null) {
            source.close();
            source = null;
        }
        // After close, any read, available or seek call fails on the null buffer.
        buffer = null;
        System.gc();
    }

    /**
     * @see java.io.InputStream#mark(int)
     */
    public final void mark(int readAheadLimit) {
        markPos = pos;
    }

    public final int read() throws IOException {
        if (pos < buffer.length) {
            fillTo(pos);
            return buffer[pos++] & 0xff;
        }
        return -1;
    }

    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public final int read(byte[] b, int offs, int len) throws IOException {
        int avail;
        if ((avail = available()) <= 0) {
            return -1;
        }

        if (len > avail) {
            len = avail;
        }
        // Makes sure the last byte to be copied, at pos + len - 1, is present; with 10 bytes at
        // pos 4, len 6 needs index 9.
        fillTo(pos + len - 1);
        System.arraycopy(buffer, pos, b, offs, len);
        pos += len;
        return len;
    }

    /**
     * Nothing to do; all data is buffered.
     */
    public final void refill() {
    }

    /**
     * @see java.io.InputStream#reset()
     */
    public final void reset() {
        pos = markPos;
    }

    public final long skip(long n) {
        if (n > available()) {
            n = available();
        }
        pos += n;
        return n;
    }

    /**
     * Nothing to do; all data is buffered.
     */
    public final void clearBuffer() {
    }

    /**
     * Nothing to do; all data is buffered.
     */
    public final void compact() {
    }

    private void fillTo(int newLimit) throws IOException {
        if (source != null) {
            // Fills one byte at a time up to and including newLimit.
            while (limit <= newLimit) {
                buffer[limit++] = (byte) source.read();
            }
        }
    }

    public final void seek(int newPos) {
        if (newPos == pos) {
            return;
        }
        // Out-of-range targets are clamped to 0 or the buffer length rather than rejected.
        if (newPos < 0) {
            pos = 0;
        } else if (newPos > buffer.length) {
            pos = buffer.length;
        } else {
            pos = newPos;
        }
    }

    public final int getPosition() {
        return pos;
    }

    public final int getSize() {
        return buffer.length;
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
