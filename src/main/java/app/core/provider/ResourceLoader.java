package app.core.provider;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

public final class ResourceLoader
{
    /**
     * Must be set before listRoots or openFileHandle, or they throw NullPointerException.
     */
    private static DataProvider fileSystem;
    /**
     * Used as a set: keys are temp paths without a leading '/', and the values are ignored.
     */
    private static Hashtable tempFiles = new Hashtable();
    private static String rootPath = "";


    public static void setFileSystem(DataProvider provider)
    {
        fileSystem = provider;
    }

    public static void setRootPath(String path)
    {
        // Reset first so that a null, missing, read-only or non-directory path leaves the root
        // empty.
        rootPath = "";  // Default

        if (path != null)
        {
            // Any failure, including an unset provider, is swallowed and the root stays empty.
            try {  // Verify that path is a writable directory
                FileHandle directory = ResourceLoader.openFileHandle(("file:///"+path), Connector.READ);
                if (directory.isDirectory() && directory.canWrite())  rootPath = path;
                directory.close();
            } catch (Throwable t) {}
        }
    }

    public static String getRootPath()
    {
        return rootPath;
    }

    public static Connection openConnection(String url) throws IOException
    {
        // File URLs are always opened READ_WRITE here.
        if (url.startsWith("file://"))  return PathUtils.openFileUrl(url, Connector.READ_WRITE);  // Rebuild object mount points

        return Connector.open(url);
    }

    public static Connection openWithMode(String url, int mode) throws IOException  // Can be READ, WRITE, or READ_WRITE
    {
        if (url.startsWith("file://"))  return PathUtils.openFileUrl(url, mode);  // Rebuild object mount points

        return Connector.open(url, mode);
    }

    public static InputStream openInputStream(String url) throws IOException
    {
        if (url.startsWith("file://"))  return new FileHandleInputStream( (FileHandle)PathUtils.openFileUrl(url, Connector.READ) );  // Rebuild object mount points

        return Connector.openInputStream(url);
    }

    public static DataInputStream openDataInputStream(String url) throws IOException
    {
        return new DataInputStream( ResourceLoader.openInputStream(url) );
    }

    public static Enumeration listRoots()
    {
        return fileSystem.listRoots();
    }

    public static FileHandle openFileHandle(String path, int mode) throws IOException  // Path to a file or directory
    {
        if (!path.startsWith("file:///"))  path = "file:///"+path;

        return fileSystem.wrap( Connector.open(path, mode) );  // Can be READ, WRITE, or READ_WRITE
    }

    public static String newTempName()
    {
        // Hex of the current milliseconds, for example 255 gives "~FF.tmp". Two calls in the same
        // millisecond return the same name; createTempPath skips names still in use.
        return "~"+Long.toString(System.currentTimeMillis(), 16).toUpperCase()+".tmp";
    }

    public static String createTempPath(String path, boolean sameFolder)
    {
        String outputPath = ResourceLoader.stripLeadingSlash(path);
        if (sameFolder == false)
        {
            // If rootPath is set, respect it, otherwise use the folder before the first period
            if (rootPath.length() > 0)  outputPath = rootPath;
            else
            {
                // Cuts at the last '/' before the first period, for example "a/b.zip/c/d.txt"
                // gives "a/". With no '/' before the period the result is "".
                int extSeparator = outputPath.indexOf(".");
                if (extSeparator >= 0)  outputPath = outputPath.substring( 0, outputPath.lastIndexOf('/', extSeparator) + 1 );  // Keep the SOLIDUS
                else  outputPath = outputPath.substring( 0, outputPath.lastIndexOf('/') + 1 );
            }
        }
        else {
            // "a/b/c.txt" gives "a/b/", and a path without '/' gives "".
            outputPath = outputPath.substring(0, outputPath.lastIndexOf('/') + 1);
        }
        // The stored key has no leading '/', which matches stripLeadingSlash in release and
        // lookup.
        // A name still in use (made in the same millisecond) is not handed out twice.
        do path = outputPath + ResourceLoader.newTempName(); while (tempFiles.containsKey(path));
        tempFiles.put(path, new Object());
        return path;
    }

    public static void releaseTempPath(String path)
    {
        tempFiles.remove(ResourceLoader.stripLeadingSlash(path));
    }

    public static boolean isTempPath(String path)
    {
        return null != tempFiles.get(ResourceLoader.stripLeadingSlash(path));
    }

    // Temp paths are stored without a leading SOLIDUS
    private static String stripLeadingSlash(String path)
    {
        if (path.startsWith("/"))  return path.substring(1);
        return path;
    }

}
