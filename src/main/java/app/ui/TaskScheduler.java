package app.ui;

import app.core.LoggingTask;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is used to manage a queue of items to be processed.
 */
public final class TaskScheduler {
    private static Vector queue = new Vector();
    private static Hashtable flags = new Hashtable();
    
    private static OperationHandler handler = null;

    public static void enqueue(String node, boolean withSubfolders) {
        enqueueTree(node, withSubfolders, false);
    }

    /**
     * With maxDepth false the node is queued as given. With true, a directory is replaced by its
     * entries recursively, so only non-directories are queued.
     */
    private static void enqueueTree(String node, boolean withSubfolders, boolean maxDepth) {
        if (maxDepth) {
            if (FileUtil.isDirectory(node)) {
                Enumeration entries = FileUtil.listEntries(node, Settings.showHidden);
                while (entries.hasMoreElements()) {
                    enqueueTree(node + ((String) entries.nextElement()), withSubfolders, true);
                }
                return;
            }
        }

        // Removing first moves an already queued node to the end and keeps a single copy. Its flag
        // is replaced the same way.
        queue.removeElement(node);
        queue.addElement(node);

        flags.remove(node);
        flags.put(node, new Boolean(withSubfolders));
    }

    public static void remove(String node) {
        queue.removeElement(node);
        flags.remove(node);
    }

    public static void clear() {
        queue.removeAllElements();
        flags.clear();
    }

    /**
     * Swaps in empty collections, then re-adds every old entry expanded into its files. Queue and
     * flags always change together, so every old node has a flag to unbox here.
     */
    public static void rebuild() {
        Vector q = queue;
        queue = new Vector();
        
        Hashtable f = flags;
        flags = new Hashtable();
        
        Enumeration entries = q.elements();
        while (entries.hasMoreElements()) {
            String node;
            enqueueTree(node = (String) entries.nextElement(), ((Boolean) f.get(node)).booleanValue(), true);
        }
    }

    public static Enumeration getEntries() {
        return queue.elements();
    }

    public static int count() {
        return queue.size();
    }

    /**
     * Tells whether the entry is in the queue.
     */
    public static boolean contains(String node) {
        return queue.contains(node);
    }
    
    /**
     * Returns the flag stored for the entry, false if there is none.
     */
    public static boolean isFlagged(String node) {
        Object value;
        return ((value = flags.get(node)) != null)? ((Boolean) value).booleanValue(): false;
    }
    
    /**
     * Used to start thread that will perform operation while showing a status window to user.
     */
    public static void start(LoggingTask task) {
        // Only one operation may run at a time. A second start before stop() throws
        // IllegalStateException.
        if (handler != null) {
            throw new IllegalStateException();
        }

        // The handler shows its alert and starts the task in its constructor. Its run() then waits
        // for the task on this second thread.
        handler = new OperationHandler(task);
        Thread runner;
        (runner = new Thread(handler, "Buffer/OperationHandler")).start();
    }

    /**
     * Frees the slot so start can be called again. Queued entries are kept.
     */
    public static void stop() {
        if (handler != null) {
            handler = null;
        }
    }
    
    /**
     * Used to open operation progress window for cancelling transfer.
     * @return true if screen is successfully shown
     */
    public static boolean cancelOperation() {
        if (handler != null) {
            handler.showAlert();
            
            return true;
        }
        
        return false;
    }
}
