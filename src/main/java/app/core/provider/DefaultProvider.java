/*
 * Answers DataProvider calls through the JSR-75 file API: the roots come from FileSystemRegistry,
 * and each opened connection is wrapped in a new FileConnectionHandle.
 */
package app.core.provider;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * DataProvider over the JSR-75 file API.
 */
public final class DefaultProvider implements DataProvider
{
    public final Enumeration listRoots()
    {
        return FileSystemRegistry.listRoots();
    }

    public final FileHandle wrap(Connection c) throws IOException
    {
        return new FileConnectionHandle(c);
    }
}
