package app.ui;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import app.compat.AppUtil;
import app.compat.Strings;

/**
 * Properties screen for a selected file or directory: displays the path,
 * sizes and, for directories, entry counts, and lets the user toggle two
 * flags before applying them.
 */
public final class FileFlagsForm extends Form implements CommandListener
{
    private ChoiceGroup flagsGroup; // flag editor
    private Object returnScreen; // back navigation target
    private boolean wasHidden; // initial state of the second flag
    private boolean wasReadOnly; // initial state of the first flag
    private Command okCommand = // apply flags
        new Command(Strings.getString(this, 40), Command.OK, 1);
    private Command cancelCommand = // discard changes
        new Command(Strings.getString(this, 41), Command.BACK, 1);

    /**
     * Builds the properties form for the currently selected entry.
     *
     * @param parent the screen to return to when the form is closed
     */
    public FileFlagsForm(Object parent)
    {
        super("");
        setTitle(Strings.getString(this, 43));
        returnScreen = parent;
        // The full path is the current directory prefix plus the selected name.
        StringBuffer absPath = new StringBuffer(AppContext.currentFolder);

        // For the favourites root the prefix is dropped, so the entry name is used on its own.
        if ("fav:/".equals(absPath.toString())) {
            absPath.setLength(0); // no path prefix for fav:/
        }
        // For ".." nothing is appended, so the form describes the current directory itself.
        if (!AppContext.currentEntry.equalsIgnoreCase("..")) {
            absPath.append(AppContext.currentEntry);
        }
        boolean isDirectory = FileUtil.isDirectory(absPath.toString());
        // label differs for directories and files
        if (isDirectory) {
            append(new TextField(Strings.getString(this, 44),
                absPath.toString(), absPath.length(), TextField.ANY));
        } else {
            append(new TextField(Strings.getString(this, 45),
                absPath.toString(), absPath.length(), TextField.ANY));
        }
        // The first query is retried with false when it returns a negative value. A negative
        // result from both leaves the size row out.
        long size = FileUtil.fileSize(absPath.toString(), true);

        if (size < 0L) {
            size = FileUtil.fileSize(absPath.toString(), false);
        }
        if (size >= 0L) {
            String fileSize = FileUtil.formatSize(size, true);

            append(new TextField(Strings.getString(this, 46),
                fileSize, fileSize.length(), TextField.ANY));
        }
        // Each size row appears only when its query succeeds. The modification date is also hidden
        // when it is zero.
        if ((size = FileUtil.sizeOf(absPath.toString())) >= 0L) {
            String totalSize = FileUtil.formatSize(size, true);

            append(new TextField(Strings.getString(this, 103),
                totalSize, totalSize.length(), TextField.ANY));
        }
        if ((size = FileUtil.lastModified(absPath.toString())) > 0L) {
            String usedSize = AppUtil.formatDateTime(size, false);

            append(new TextField(Strings.getString(this, 48),
                usedSize, usedSize.length(), TextField.ANY));
        }
        if (isDirectory) {
            // summary[0] and summary[1] fill the two placeholders of string 159. Hidden entries
            // are counted only when showHidden is set.
            int[] summary = FileUtil.countEntries(
                    absPath.toString(), Settings.showHidden);
            String counts = Strings.getStringArgs(this, 159,
                new String[] { Integer.toString(summary[0]),
                              Integer.toString(summary[1])});

            append(new TextField(Strings.getString(this, 158),
                counts, counts.length(), TextField.ANY));
        }
        // flagsGroup stays null for "..", so OK is never added. commandAction relies on this,
        // because it reads flagsGroup without a null check.
        if (!AppContext.currentEntry.equalsIgnoreCase("..")) { // not available for ".."
            flagsGroup = new ChoiceGroup(Strings.getString(this, 47),
                    Choice.MULTIPLE);
            flagsGroup.append(Strings.getString(this, 156), null);
            // The initial states are recorded so that OK writes only when one of the boxes has
            // changed.
            flagsGroup.setSelectedIndex(0,
                    wasReadOnly = FileUtil.isReadOnly(absPath.toString()));
            flagsGroup.append(Strings.getString(this, 157), null);
            flagsGroup.setSelectedIndex(1,
                    wasHidden = FileUtil.isHidden(absPath.toString()));
            append(flagsGroup);
        }
        if (flagsGroup != null) {
            addCommand(okCommand);
        }
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    /**
     * Applies the flag changes on OK and returns to the parent screen.  Only
     * entries other than ".." are marked.
     *
     * @param command the triggering command
     * @param screen the displayable that raised the command
     */
    public final void commandAction(Command command, Displayable screen)
    {
        if (command == okCommand) {
            // If either box changed, both flags are written. The selected entry is then
            // reopened to refresh the listing.
            if (wasReadOnly != flagsGroup.isSelected(0) ||
                    wasHidden != flagsGroup.isSelected(1)) {
                FileUtil.setReadOnly(AppContext.currentFolder + AppContext.currentEntry,
                    flagsGroup.isSelected(0));
                FileUtil.setHidden(AppContext.currentFolder + AppContext.currentEntry,
                    flagsGroup.isSelected(1));
                AppContext.fileList.openEntry(
                        AppContext.fileList.getSelectedIndex());
            }
            AppContext.screenManager.show(returnScreen);
        } else if (command == cancelCommand) {
            AppContext.screenManager.show(returnScreen);
        }
    }
}
