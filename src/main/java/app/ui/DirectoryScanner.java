package app.ui;

import app.core.LoggingTask;
import app.core.ModuleRegistry;
import app.core.StringSplitter;

import java.util.Enumeration;

/**
 * Finds files: walks a folder (every drive when the folder is empty) and puts each entry whose
 * name matches the pattern into the buffer. Subfolders are searched when subfolders is set, and
 * browsable archives (module kind 1) as well when archives is set. The buffer is kept afterwards.
 */
public final class DirectoryScanner extends LoggingTask {
    private StringSplitter pattern;
    private String folder;
    private boolean subfolders;
    private boolean archives;
    private int found;

    public DirectoryScanner(StringSplitter pattern, String folder, boolean subfolders, boolean archives) {
        this.pattern = pattern;
        this.folder = folder;
        this.subfolders = subfolders;
        this.archives = archives;
    }

    public final void run() {
        if (controller != null) {
            controller.setMaximum(-1);
            controller.setProgress(0);
        }
        if (folder.length() == 0) {
            Enumeration roots = FileUtil.listRoots();
            // running is checked before each drive and each entry, so stopping the task ends the
            // walk early.
            while (running && roots != null && roots.hasMoreElements()) {
                scan((String) roots.nextElement());
            }
        } else {
            scan(folder);
        }
        // The matches stay in the buffer, so the task is never reported done.
        done = false;
    }

    private void scan(String dir) {
        Enumeration e = FileUtil.listChildren(dir, Settings.showHidden);
        if (controller != null) {
            controller.setMessage(dir);
        }
        while (running && e != null && e.hasMoreElements()) {
            String child = (String) e.nextElement();
            // Folder entries end in "/". The slash is dropped before matching, so the pattern sees
            // only the bare name.
            boolean isFolder = child.endsWith("/");
            String name = isFolder ? child.substring(0, child.length() - 1) : child;
            if (pattern.matches(name)) {
                // The queued path keeps the trailing "/" of a folder, so a matched folder is
                // queued as a folder path.
                TaskScheduler.enqueue(dir + child, false);
                found++;
                if (controller != null) {
                    // Progress is the number of matches so far, not the number of entries visited.
                    controller.setProgress(found);
                }
            }
            if (subfolders) {
                if (isFolder) {
                    // child already ends in "/", so dir + child is a folder path ready to be
                    // listed. The recursion is as deep as the folder nesting.
                    scan(dir + child);
                } else if (archives && name.lastIndexOf('.') >= 0
                        && ModuleRegistry.getKind(name.substring(name.lastIndexOf('.') + 1)) == 1) {
                    // Adding "/" makes a browsable archive walk like a folder. A name without a
                    // dot is never checked as an archive.
                    scan(dir + child + "/");
                }
            }
        }
    }
}
