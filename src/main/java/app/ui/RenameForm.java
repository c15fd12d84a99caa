package app.ui;

import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import app.compat.Strings;

/**
 * Dialog for renaming the selected file or directory.
 */
public final class RenameForm extends Form implements CommandListener
{
    private String currentName; // original name
    private String newName; // renamed name
    private boolean isDirectory = false;
    private Object returnScreen;
    private StringItem pathItem;
    private TextField nameField;

    /**
     * Builds the rename dialog for the currently selected entry.  Strips the
     * trailing '/' from directory names so the edit field only carries the
     * base name.
     *
     * @param parent the screen to return to on OK or cancel
     */
    public RenameForm(Object parent)
    {
        super("");
        setTitle(Strings.getString(this, 49));
        returnScreen = parent;
        // Directory names end in '/'. It is removed for editing and added back on OK, so the old
        // and new names compare in the same form.
        currentName = AppContext.currentEntry;
        if (currentName.endsWith("/")) {
            currentName = currentName.substring(0, currentName.length() - 1);
            isDirectory = true;
        }
        nameField = new InputTextField(
            Strings.getString(this, 223),
            currentName, 256, TextField.ANY); // new file name
        pathItem = new StringItem(
            Strings.getString(this, 222) + ": ", currentName); // original name
        append(nameField);
        append(pathItem);
        addCommand(new Command(
            Strings.getString(this, 40), Command.OK, 1));
        addCommand(new Command(
            Strings.getString(this, 13), Command.BACK, 1));
        setCommandListener(this);
    }

    /**
     * Renames the entry on OK (or no-op if the name is unchanged) and returns
     * to the parent screen.  Shows a warning alert if a file with the new name
     * already exists, or a warning or error alert if the rename fails.
     *
     * @param command the triggering command
     * @param screen the displayable that raised the command
     */
    public final void commandAction(Command command, Displayable screen)
    {
        if (command.getCommandType() == Command.BACK) {
            AppContext.screenManager.show(returnScreen);
        } else if (command.getCommandType() == Command.OK) {
            String oldName = currentName;
            if (isDirectory) {
                oldName = currentName + "/";
                newName = nameField.getString() + "/";
            } else {
                newName = nameField.getString();
            }
            // An unchanged name closes the dialog without touching the file system.
            if (newName.equals(oldName)) {
                AppContext.screenManager.show(returnScreen);
                return;
            }
            // If the target name already exists, the alert returns to this form so the name can be
            // edited again.
            if (FileUtil.exists(AppContext.currentFolder + newName)) {
                AppContext.showAlert(Strings.getString(this, 22),
                    Strings.getString(this, 51),
                    AlertType.WARNING, 3000, this);
                return;
            }
            try {
                FileUtil.rename(AppContext.currentFolder, oldName, newName, null);
                // The list row is renamed in place at the selected position rather than
                // reloading the directory.
                AppContext.fileList.renameEntry(newName,
                        AppContext.fileList.getSelectedIndex());
                AppContext.screenManager.show(returnScreen);
            } catch (IOException ioe) {
                // A read-only entry gives a warning and any other failure an error. In both cases
                // the alert returns to the parent screen, not to this form.
                if (FileUtil.isReadOnly(AppContext.currentFolder + AppContext.currentEntry)) {
                    AppContext.showAlert(Strings.getString(this, 22),
                        Strings.getStringReplaced(this, 52,
                            AppContext.currentFolder + AppContext.currentEntry),
                        AlertType.WARNING, 3000, returnScreen);
                } else {
                    AppContext.showAlert(Strings.getString(this, 22),
                        Strings.getStringReplaced(this, 53,
                            AppContext.currentFolder + AppContext.currentEntry),
                        AlertType.ERROR, 3000, returnScreen);
                }
            }
        }
    }
}
