/*
 * Adapts a JSR 75 FileConnection to the FileHandle interface, so the provider code can work with
 * files and directories without using the platform type. Each method forwards to one
 * FileConnection call with the same arguments and returns its result unchanged, so return values
 * and exceptions are the platform's own. The wrapped connection is set once in the constructor,
 * and after close every other method acts on a closed connection.
 */
package app.core.provider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileConnection;

public final class FileConnectionHandle implements FileHandle
{
    private FileConnection connection;


    /**
     * The cast throws ClassCastException when the given connection is not a FileConnection, so
     * only FileConnection instances can be wrapped.
     */
    public FileConnectionHandle(Connection c)
    {
        this.connection = (FileConnection)c;
    }

    public final void close() throws IOException
    {
        this.connection.close();
    }

    // Data access

    public final InputStream openInput() throws IOException
    {
        return this.connection.openInputStream();
    }

    public final DataInputStream openDataInput() throws IOException
    {
        return this.connection.openDataInputStream();
    }

    public final OutputStream openOutput() throws IOException
    {
        return this.connection.openOutputStream();
    }

    public final DataOutputStream openDataOutput() throws IOException
    {
        return this.connection.openDataOutputStream();
    }

    /**
     * Writing begins at byteOffset within the existing file rather than at its start, as
     * FileConnection.openOutputStream(long) defines.
     */
    public final OutputStream openOutputAt(long byteOffset) throws IOException
    {
        return this.connection.openOutputStream(byteOffset);
    }

    // Metadata

    public final long getTotalSize()
    {
        // Both this and getAvailableSize describe the file system that holds the entry, not the
        // entry itself.
        return this.connection.totalSize();
    }

    public final long getAvailableSize()
    {
        return this.connection.availableSize();
    }

    public final long getDirectorySize(boolean includeSubdirs) throws IOException
    {
        return this.connection.directorySize(includeSubdirs);
    }

    /**
     * Only meaningful for a file: FileConnection throws an IOException when the target is a
     * directory.
     */
    public final long getFileSize() throws IOException
    {
        return this.connection.fileSize();
    }

    public final boolean canWrite()
    {
        return this.connection.canWrite();
    }

    public final boolean isHidden()
    {
        return this.connection.isHidden();
    }

    public final void setWritable(boolean writable) throws IOException
    {
        this.connection.setWritable(writable);
    }

    public final void setHidden(boolean hidden) throws IOException
    {
        this.connection.setHidden(hidden);
    }

    // Directory specific

    public final Enumeration list() throws IOException
    {
        return this.connection.list();
    }

    /**
     * The filter string and hidden flag reach FileConnection.list unchanged, so the filter syntax
     * is the platform's.
     */
    public final Enumeration listFiltered(String filter, boolean includeHidden) throws IOException
    {
        return this.connection.list(filter, includeHidden);
    }

    // File specific

    public final void create() throws IOException
    {
        this.connection.create();
    }

    // Both apply

    public final void makeDirectory() throws IOException
    {
        this.connection.mkdir();
    }

    public final boolean exists()
    {
        return this.connection.exists();
    }

    public final boolean isDirectory()
    {
        return this.connection.isDirectory();
    }

    public final void delete() throws IOException
    {
        this.connection.delete();
    }

    public final void rename(String newPath) throws IOException
    {
        this.connection.rename(newPath);
    }

    public final void truncate(long byteOffset) throws IOException
    {
        // Bytes from byteOffset onward are discarded; for example, a 100-byte file truncated at 40
        // keeps bytes 0 to 39.
        this.connection.truncate(byteOffset);
    }

    public final String getName()
    {
        return this.connection.getName();
    }

    public final String getPath()
    {
        return this.connection.getPath();
    }

    public final String getUrl()
    {
        return this.connection.getURL();
    }

    public final long lastModified()
    {
        return this.connection.lastModified();
    }
}
