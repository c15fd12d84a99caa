package app.core.provider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

/**
 * Storage-neutral view of a file or directory. ResourceLoader obtains one by wrapping a Connector
 * connection through the DataProvider.
 */
public interface FileHandle extends Connection
{
    public void close() throws IOException;  // close the connection

    // Data access

    public InputStream openInput() throws IOException;
    public DataInputStream openDataInput() throws IOException;
    public OutputStream openOutput() throws IOException;
    public DataOutputStream openDataOutput() throws IOException;
    /**
     * The output stream starts writing at byteOffset instead of at the start of the file.
     */
    public OutputStream openOutputAt(long byteOffset) throws IOException;

    // Metadata

    public long getTotalSize();
    public long getAvailableSize();
    /**
     * includeSubdirs chooses whether nested directories are counted.
     */
    public long getDirectorySize(boolean includeSubdirs) throws IOException;  // size of the directory
    public long getFileSize() throws IOException;
    public boolean canWrite();
    public boolean isHidden();

    public void setWritable(boolean writable) throws IOException;
    public void setHidden(boolean hidden) throws IOException;

    // Directory specific

    public Enumeration list() throws IOException;
    /**
     * filter selects entry names, and includeHidden controls whether hidden entries are listed.
     */
    public Enumeration listFiltered(String filter, boolean includeHidden) throws IOException;  // filter and includeHidden flag

    // File specific

    public void create() throws IOException;

    // Both apply

    public void makeDirectory() throws IOException;  // make new directory
    public boolean exists();
    public boolean isDirectory();
    public void delete() throws IOException;  // delete the file or directory
    public void rename(String newPath) throws IOException;  // rename the file or directory
    /**
     * byteOffset becomes the new file length.
     */
    public void truncate(long byteOffset) throws IOException;  // file becomes size offset
    public String getName();
    public String getPath();
    public String getUrl();
    public long lastModified();
}
