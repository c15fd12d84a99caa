/*
 * Writes an M3U playlist from the files the scheduler has queued, keeping only files whose type
 * belongs to a module group the user picks. open shows one exclusive choice per registry group and
 * remembers the screen to go back to. On OK, commandAction writes the file with a BOM, backslash
 * separators and CRLF line ends, clears the scheduler and shows the new file in the file list.
 * Paths are written relative to the playlist's folder or drive where possible, which is the form
 * M3UModule resolves when reading.
 */
package modules.playlist;

import app.compat.AppUtil;
import app.compat.Codec;
import app.compat.EncodedWriter;
import app.compat.Strings;
import app.core.ErrorLog;
import app.core.FileSource;
import app.core.ModuleRegistry;
import app.core.provider.FileHandle;
import app.core.provider.ResourceLoader;
import app.ui.AppContext;
import app.ui.FileBrowser;
import app.ui.ListingCanvas;
import app.ui.TaskScheduler;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class M3UFileSource implements FileSource, CommandListener {
    private Object returnScreen;
    private String fileName;
    private ChoiceGroup sourceChoices;

    public final void open(String fileName) {
        this.fileName = fileName;
        Form form = new Form(ModuleRegistry.getClassName(this.getClass().getName()));
        this.sourceChoices = new ChoiceGroup(null, Choice.EXCLUSIVE);
        Enumeration groups = ModuleRegistry.getGroupNames();
        while (groups.hasMoreElements()) {
            String group = (String) groups.nextElement();
            // Each group is shown with the image of its first member, so every group needs at
            // least one member.
            this.sourceChoices.append(group, ModuleRegistry.getImage((String) ModuleRegistry.getGroupMembers(group).nextElement()));
        }
        // Preselects the first group; this needs the registry to list at least one group.
        this.sourceChoices.setSelectedIndex(0, true);
        form.append(this.sourceChoices);
        form.addCommand(new Command(Strings.getString(this, 40), Command.OK, 1));
        form.addCommand(new Command(Strings.getString(this, 41), Command.CANCEL, 2));
        form.setCommandListener(this);
        // Saved before the form is shown, so Cancel goes back to what was on screen when open was
        // called.
        this.returnScreen = AppContext.screenManager.currentScreen();
        AppContext.screenManager.show(form);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            try {
                // With nothing queued, a warning is shown and the form stays open; no file is
                // created or changed.
                if (TaskScheduler.count() == 0) {
                    AppContext.showAlert(Strings.getString(this, 22), Strings.getString(this, 278), AlertType.WARNING, 3000, AppContext.screenManager.currentScreen());
                    return;
                }
                // Module names in the chosen group; an entry is written only if its extension's
                // alias is among them.
                Vector members = AppUtil.collect(ModuleRegistry.getGroupMembers(this.sourceChoices.getString(this.sourceChoices.getSelectedIndex())), null);
                FileHandle file;
                // An existing playlist is emptied rather than appended to.
                if ((file = (FileHandle) ResourceLoader.openConnection(new StringBuffer().append("file:///").append(this.fileName).toString())).exists()) {
                    file.truncate(0L);
                } else {
                    file.create();
                }
                EncodedWriter writer;
                (writer = new EncodedWriter(file.openOutput(), Codec.defaultEncoding)).writeBom();
                // For E:/Music/list.m3u, root is E: (up to the first slash) and dir is E:/Music/
                // (up to and including the last slash).
                String root = this.fileName.substring(0, this.fileName.indexOf(47));
                String dir = this.fileName.substring(0, this.fileName.lastIndexOf(47) + 1);
                int rootLength = root.length();
                int dirLength = dir.length();
                // The entries are rebuilt before reading them, and the scheduler is cleared only
                // after the file is written.
                TaskScheduler.rebuild();
                Enumeration entries = TaskScheduler.getEntries();
                while (entries.hasMoreElements()) {
                    int dotPos;
                    String path;
                    String alias;
                    // Entries without a dot, or whose extension has no alias, are skipped.
                    if ((dotPos = (path = (String) entries.nextElement()).lastIndexOf(46)) >= 0
                            && (alias = ModuleRegistry.getAlias(path.substring(dotPos + 1))) != null && members.contains(alias)) {
                        // write paths relative to the playlist's folder or drive where possible
                        if (path.startsWith(dir)) {
                            // With dir E:/Music/, E:/Music/a/b.mp3 is written as a\b.mp3.
                            writer.writeString(path.substring(dirLength).replace('/', '\\'));
                        } else if (path.startsWith(root)) {
                            // Stripping only the drive keeps the leading slash, so E:/Other/c.mp3
                            // becomes \Other\c.mp3.
                            writer.writeString(path.substring(rootLength).replace('/', '\\'));
                        } else {
                            // A path on another drive, such as F:/x.mp3, is written in full as
                            // F:\x.mp3.
                            writer.writeString(path.replace('/', '\\'));
                        }
                        writer.writeChar('\r');
                        writer.writeChar('\n');
                    }
                }
                writer.close();
                file.close();
                TaskScheduler.clear();
                FileBrowser browser = AppContext.fileList;
                String name = this.fileName.substring(this.fileName.lastIndexOf(47) + 1);
                // On success the file list is shown with the new playlist's name instead of the
                // saved return screen.
                ListingCanvas.showPath(browser, name);
                return;
            } catch (Exception e) {
                // The error code is the module's code times 100 plus 1; the form stays on screen.
                ErrorLog.logError(ModuleRegistry.getCode(this.getClass().getName()) * 100 + 1, e);
                return;
            }
        }
        AppContext.screenManager.show(this.returnScreen);
    }
}
