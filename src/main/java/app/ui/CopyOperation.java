package app.ui;

import app.compat.Strings;
import app.core.LoggingTask;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Buffer operation "copy here": copies every entry of the buffer (a folder with its contents)
 * into the folder the file list shows. An existing target is overwritten only when the
 * OverwriteDialog allows it. The buffer is emptied when every entry is done.
 */
public class CopyOperation extends LoggingTask {
    private boolean move;
    private String targetDir;
    private boolean overwriteAll;
    private boolean skipAll;

    public CopyOperation() {
        this(false);
    }

    /** @param move delete each entry after it is copied */
    protected CopyOperation(boolean move) {
        this.move = move;
        // The target folder is fixed when the operation is created, not when it runs.
        this.targetDir = AppContext.currentFolder;
    }

    public final void run() {
        // Only a folder of the file system can take the files.
        if (targetDir.length() == 0 || "buf:/".equals(targetDir) || "fav:/".equals(targetDir) || "null:/".equals(targetDir)) {
            log.append(Strings.getString(this, 62)).append('\n');
            done = false;
            return;
        }
        Vector entries = new Vector();
        // The operation works on a snapshot of the buffer entries taken before any copying starts.
        for (Enumeration e = TaskScheduler.getEntries(); e.hasMoreElements();) {
            entries.addElement(e.nextElement());
        }
        Vector errors = new Vector();
        for (int i = 0; running && i < entries.size(); i++) {
            String source = (String) entries.elementAt(i);
            boolean folder = source.endsWith("/");
            String name = folder ? source.substring(0, source.length() - 1) : source;
            // A trailing / marks a folder and is kept, so "/a/b/" becomes "b/" and the target is a
            // folder path as well.
            name = name.substring(name.lastIndexOf('/') + 1) + (folder ? "/" : "");
            String target = targetDir + name;
            // Nothing is copied onto itself or into itself.
            if (target.equals(source) || (folder && target.startsWith(source))) {
                log.append(source).append(": ").append(Strings.getString(this, 51)).append('\n');
                continue;
            }
            // Progress restarts for every entry.
            if (controller != null) {
                controller.setProgress(0);
                controller.setMaximum(1);
            }
            // mayOverwrite can clear running (Back), which ends the loop after this entry.
            if (FileUtil.exists(target) && !mayOverwrite(name)) {
                continue;
            }
            if (FileUtil.copyFile(source, target, controller, errors)) {
                // The source is deleted only after a successful copy. A failed delete is logged
                // but does not stop the loop.
                if (move && !FileUtil.delete(source, true, null)) {
                    log.append(Strings.getStringReplaced(this, 76, source)).append('\n');
                }
            }
        }
        for (int i = 0; i < errors.size(); i++) {
            String[] error = (String[]) errors.elementAt(i);
            log.append(error[0]).append(": ").append(error[1]).append('\n');
        }
        // done is false when the run was stopped or any copy reported an error.
        done = running && errors.size() == 0;
    }

    /** Asks before an existing target is replaced; "to all" answers are kept for the rest. */
    private boolean mayOverwrite(String name) {
        // "To all" answers apply without showing the dialog again.
        if (overwriteAll) {
            return true;
        }
        if (skipAll) {
            return false;
        }
        OverwriteDialog dialog = new OverwriteDialog(name, controller);
        AppContext.screenManager.show(dialog);
        // This task blocks until the dialog's thread ends. After an interrupt it goes on with
        // whatever selectedCommand holds.
        dialog.waitThread.start();
        try {
            dialog.waitThread.join();
        } catch (InterruptedException e) {
        }
        if (dialog.selectedCommand == dialog.yesToAllCommand) {
            overwriteAll = true;
        } else if (dialog.selectedCommand == dialog.noToAllCommand) {
            skipAll = true;
        } else if (dialog.selectedCommand == dialog.backCommand) {
            running = false;
        }
        // Back both stops the run and refuses this overwrite.
        return overwriteAll || dialog.selectedCommand == dialog.yesCommand;
    }
}
