package app.core;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Helpers for nested hash tables that index items by slash-separated
 * paths.  Each directory part (ending in '/') maps to a child table.
 */
public final class PathTable {

    /**
     * Adds a path to the given table.  Inserts levels into
     * the hierarchical structure as needed.
     *
     * @param  hash table structure to update
     * @param  path to insert
     */
    public static void insertPath(Hashtable htab, String path)
    {
        // Split first part of path from remainder
        int i = 1 + path.indexOf('/');
        // A slash was found; for example, "a/b/c" splits into "a/" and "b/c".
        if (i > 0) {
            String top = path.substring(0, i);
            String remainder = path.substring(i);
            Hashtable child = (Hashtable) htab.get(top);
            // Directory levels are created as needed and reused if they already exist.
            if (child == null) {
                child = new Hashtable();
                htab.put(top, child);
            }

            // Insert the remainder if needed
            if (remainder.length() > 0) {
                // A path ending in '/' only creates the directory level, with no leaf.
                PathTable.insertPath(child, remainder);
            }
            return;
        }

        // Base case: plain key name
        htab.put(path, new Object());
    }

    /**
     * Removes a path from the given table.  Updates
     * hierarchical levels as needed.
     *
     * @param  hash table structure to update
     * @param  path to remove
     */
    public static void removePath(Hashtable htab, String path)
    {
        // Split first part of path from remainder
        int i = 1 + path.indexOf('/');
        if (i > 0) {
            String top = path.substring(0, i);
            String remainder = path.substring(i);
            if (remainder.length() > 0) {
                Hashtable child = (Hashtable) htab.get(top);
                // A missing directory means the path is absent, so there is nothing to remove.
                if (child == null) return;
                PathTable.removePath(child, remainder);
            }
            else {
                // Removing a "dir/" entry drops that whole child table with everything under it.
                htab.remove(top);
            }
            return;
        }

        // Base case: plain key name
        htab.remove(path);
    }

    /**
     * Returns an enumeration of keys from the hash table (structured with
     * PathTable) at a particular directory path, or <code>null</code> if
     * the path is not present.
     *
     * @param  path in the table whose children we want to enumerate
     */
    public static Enumeration listKeys(Hashtable htab, String path) {
        // A null or empty path lists the top level.
        if (path == null || path.length() == 0) return htab.keys();

        // Normalize path to allow walking
        if (!path.endsWith("/")) {
            // A trailing slash lets the loop below treat every part as a directory.
            path += '/';
        }

        // Use the path to drill down
        Hashtable target = htab;
        for (int i ;;) {
            i = 1 + path.indexOf('/');
            // Each part must be a child table; a missing part makes the whole result null.
            target = (Hashtable) target.get(path.substring(0, i));
            if (target == null) return null;
            if ((path = path.substring(i)).length() == 0) break;
        }
        return target.keys();
    }
}
