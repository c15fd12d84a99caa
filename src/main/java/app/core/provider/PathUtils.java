/*
 * Resolves file URLs whose path runs through a mounted object, and tracks those mounts in two
 * static tables shared by all callers. openFileUrl looks for a path segment whose extension
 * ModuleRegistry reports as kind 1. It opens one FileSystem2 per such segment, caches it under the
 * path prefix ending in its slash, and adds a reference on every open. Paths with no such segment
 * go to ResourceLoader. The counting and unmount methods work on those prefix keys, and unmount
 * takes child mounts down before their parent.
 */
package app.core.provider;

import app.core.FileSystem2;
import app.core.ModuleRegistry;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;

public final class PathUtils
{
    private static int prefixLength = ("file:///").length();
    /**
     * Keys are path prefixes without the scheme that end in '/', such as "data/pack.arc/";
     * refCounts uses the same keys.
     */
    private static Hashtable mounts = new Hashtable();
    private static Hashtable refCounts = new Hashtable();

    public static Connection openFileUrl(String urlPath, int mode) throws IOException
    {
        if ( urlPath.startsWith("file:///") )
        {
            String shortPath = urlPath.substring(prefixLength);
            if ( shortPath.endsWith("/") )
            {
                String parentPath, mountName;
                FileSystem2 mount;
                Integer refTotal;
                int position, position2;

                // The path ends in '/', so position2 below always finds a slash after the dot.
                // Example: for "data/pack.arc/img/" the dot is at 9 and the slash at 13, which
                // gives the key "data/pack.arc/", the name "arc" and the entry "img/".
                position = (shortPath.length() - 1);
                while ( (position = shortPath.lastIndexOf('.', position)) >= 0 )
                {
                    position2 = shortPath.indexOf('/', position);
                    parentPath = shortPath.substring(0, position2 + 1);
                    mount = (FileSystem2)mounts.get(parentPath);  // See if a mount already exists for this object
                    if (mount == null)
                    {
                        mountName = shortPath.substring(position + 1, position2);
                        // For an extension that is not kind 1, position moves to just before the
                        // slash that starts this segment, so the next lastIndexOf searches only
                        // earlier segments; with no earlier slash it becomes -2 and the loop ends.
                        if (ModuleRegistry.getKind(mountName) != 1)
                        {
                            position = shortPath.lastIndexOf('/', position - 1) - 1;
                            continue;
                        }
                        mount = (FileSystem2)ModuleRegistry.instantiate( ModuleRegistry.getAlias(mountName) );
                        // The mount is opened on the object's path without its trailing slash,
                        // while the table key keeps the slash.
                        mount.open(shortPath.substring(0, position2), false);
                        mounts.put(parentPath, mount);
                    }

                    // Increment the reference count of this mount
                    refTotal = (Integer)refCounts.get(parentPath);
                    if (refTotal == null)  refCounts.put( parentPath, new Integer(1) );
                    else  refCounts.put( parentPath, new Integer( refTotal.intValue() + 1 ) );

                    // Only the rightmost matching segment is used, and the rest after its slash,
                    // which is empty when the URL names the object itself, is opened inside the
                    // mount.
                    return mount.openEntry(shortPath.substring(position2+1), mode);
                }
                // Not part of a mounted object
                return ResourceLoader.openFileHandle( shortPath, mode );
            }
            else
            {
                String parentPath, mountName, directoryPath;
                FileSystem2 mount;
                Integer refTotal;
                int position, position2;

                // Only look for mounted objects in the containing directory
                directoryPath = shortPath.substring(0, shortPath.lastIndexOf('/'));
                // Example: for "data/pack.arc/a.png" the search covers only "data/pack.arc", so
                // "png" is never tried as a mount name.
                position = (directoryPath.length() - 1);
                while ( (position = directoryPath.lastIndexOf('.', position)) >= 0 )
                {
                    position2 = shortPath.indexOf('/', position);
                    parentPath = shortPath.substring(0, position2 + 1);
                    mount = (FileSystem2)mounts.get(parentPath);
                    if (mount == null)
                    {
                        mountName = shortPath.substring(position + 1, position2);
                        if (ModuleRegistry.getKind(mountName) != 1)
                        {
                            position = directoryPath.lastIndexOf('/', position - 1) - 1;
                            continue;
                        }
                        mount = (FileSystem2)ModuleRegistry.instantiate( ModuleRegistry.getAlias(mountName) );
                        mount.open(shortPath.substring(0, position2), false);
                        mounts.put(parentPath, mount);
                    }

                    refTotal = (Integer)refCounts.get(parentPath);
                    if (refTotal == null)  refCounts.put( parentPath, new Integer(1) );
                    else  refCounts.put( parentPath, new Integer( refTotal.intValue() + 1 ) );

                    return mount.openEntry(shortPath.substring(position2+1), mode);
                }
                return ResourceLoader.openFileHandle( shortPath, mode );
            }
        }
        // Programmer error
        throw new IllegalArgumentException("File URL expected");
    }

    /**
     * Returns this key's own count plus countRefs of every other mount key that starts with it; a
     * key with no count returns 0 without looking at its children.
     */
    public static int countRefs(String url)
    {
        Integer refTotal = (Integer)refCounts.get(url);
        if (refTotal != null)
        {
            int sum = refTotal.intValue();
            Enumeration children = childMounts(url);
            while ( children.hasMoreElements() )  sum += countRefs( (String)children.nextElement() );
            return sum;
        }
        return 0;
    }

    public static boolean hasMounts()
    {
        return (mounts.size() > 0);
    }

    /**
     * True for a mount key itself and for any URL beneath one, because every key ends in '/' and a
     * prefix match means the URL lies inside that object.
     */
    public static boolean isMounted(String url)
    {
        // Try to match URL
        if (mounts.containsKey(url))  return true;
        else  // See if parent still mounted
        {
            Enumeration mountPrefixes = mounts.keys();
            while ( mountPrefixes.hasMoreElements() )
            {
                if ( url.startsWith((String)mountPrefixes.nextElement()) )  return true;
            }
        }
        return false;
    }

    public static Enumeration mountedKeys()
    {
        return mounts.keys();
    }

    private static Enumeration childMounts(String url)
    {
        String mountKey;
        Vector children = new Vector();
        Enumeration mountKeys = mounts.keys();
        while ( mountKeys.hasMoreElements() )
        {
            mountKey = (String)mountKeys.nextElement();
            if ( mountKey.startsWith(url) && !(mountKey.equals(url)) )  children.addElement(mountKey);
        }
        return children.elements();
    }

    public static int countChildMounts(String url)
    {
        int count = 0;
        String mountKey;
        Enumeration mountKeys = mounts.keys();
        while ( mountKeys.hasMoreElements() )
        {
            mountKey = (String)mountKeys.nextElement();
            if ( mountKey.startsWith(url) && !(mountKey.equals(url)) )  count++;
        }
        return count;
    }

    public static void unmount(String url) throws IOException
    {
        // Bottom up release of references to mounted objects
        Enumeration children = childMounts(url);
        FileSystem2 mount;
        while ( children.hasMoreElements() )  unmount( (String)children.nextElement() );
        mount = (FileSystem2)mounts.get(url);
        if (mount != null)
        {
            // If flush throws, the mount and its count stay in both tables.
            mount.flush();
            mounts.remove(url);
            refCounts.remove(url);
        }
    }

    public static void unmountAll() throws IOException
    {
        StringBuffer output = new StringBuffer();
        // Unmount everything, collecting the failures
        Enumeration mountKeys = mountedKeys();
        while ( mountKeys.hasMoreElements() )
        {
            String entry = (String)mountKeys.nextElement();
            // A failure on one key does not stop the loop; each failure is recorded as "key:
            // exception", the entries are joined by "; ", and they are thrown together as one
            // IOException at the end.
            try {
                unmount(entry);
            } catch (Exception ex) {
                ex.printStackTrace();
                if (output.length() > 0)  output.append("; ");
                output.append(entry);
                output.append(": ");
                output.append( ex.toString() );
            }
        }
        if (output.length() > 0)  throw new IOException( output.toString() );
    }

}
