/*
 * Wraps the input stream of a FileHandle so that closing the stream also closes the handle it came
 * from, and callers need to hold only one object. Every read, skip, mark and reset call passes
 * straight to the underlying stream.
 */
package app.core.provider;

import java.io.IOException;
import java.io.InputStream;

public final class FileHandleInputStream extends InputStream
{
    private FileHandle handle;
    private InputStream stream;


    public FileHandleInputStream(FileHandle h) throws IOException
    {
        this.handle = h;
        this.stream = h.openInput();
    }

    public final int available() throws IOException
    {
        return this.stream.available();
    }

    public final void close() throws IOException
    {
        // The stream is closed before its handle; if closing the stream throws, the handle stays
        // open.
        this.stream.close();
        this.handle.close();
    }

    public final void mark(int readlimit)
    {
        this.stream.mark(readlimit);
    }

    public final int read() throws IOException
    {
        return this.stream.read();
    }

    public final int read(byte[] b) throws IOException
    {
        return this.stream.read(b);
    }

    public final int read(byte[] b, int offset, int length) throws IOException
    {
        return this.stream.read(b, offset, length);
    }

    public final void reset() throws IOException
    {
        this.stream.reset();
    }

    public final long skip(long n) throws IOException
    {
        return this.stream.skip(n);
    }
}
