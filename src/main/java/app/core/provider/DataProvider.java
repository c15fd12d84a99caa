package app.core.provider;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connection;

/**
 * Access to the phone's file system: lists its roots and turns a connection opened on a file URL
 * into a FileHandle.
 */
public interface DataProvider
{
    public Enumeration listRoots();

    /**
     * The caller passes a connection opened on a file URL.
     */
    public FileHandle wrap(Connection c) throws IOException;
}
