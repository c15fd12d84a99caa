/*
 * Form that collects a file name, a fill text and a count, then asks FileUtil.fillFile to write
 * the file under AppContext.currentFolder. On success the file list is reloaded with the new entry
 * selected. On failure an error alert leads back to returnScreen, and on Back nothing is written.
 */
package app.ui;

import app.compat.Strings;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Makes a file in the current folder of the given size, filled with the first character of the
 * text, or with random bytes when the text is empty (FileUtil.fillFile).
 */
public final class FileNameForm extends Form implements CommandListener {
    private Object returnScreen;
    private TextField nameField;
    private TextField textField;
    private TextField countField;

    public FileNameForm(Object returnScreen) {
        super(Strings.getString(null, 181));
        this.returnScreen = returnScreen;
        nameField = new InputTextField(Strings.getString(this, 223), "", 256, TextField.ANY);
        textField = new TextField(Strings.getString(this, 384), "", 256, TextField.ANY);
        // Nine digits at most keep the count within int range (999999999 is below 2147483647), and
        // the field starts at 1.
        countField = new TextField(Strings.getString(this, 455), "1", 9, TextField.NUMERIC);
        append(nameField);
        append(textField);
        append(countField);
        addCommand(new Command(Strings.getString(this, 40), Command.OK, 1));
        addCommand(new Command(Strings.getString(this, 13), Command.BACK, 2));
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable d) {
        // Every command other than OK, here only Back, leaves without writing anything.
        if (command.getCommandType() != Command.OK) {
            AppContext.screenManager.show(returnScreen);
            return;
        }
        String name = nameField.getString().trim();
        // The warning returns to this form, so what was typed is kept for another try.
        if (name.length() == 0 || countField.size() == 0) {
            AppContext.showAlert(Strings.getString(this, 22), Strings.getString(this, 457),
                    AlertType.WARNING, 3000, this);
            return;
        }
        String text = textField.getString();
        if (!FileUtil.fillFile(AppContext.currentFolder + name, text.length() > 0 ? text : null,
                Integer.parseInt(countField.getString()))) {
            AppContext.showAlert(Strings.getString(this, 22), Strings.getString(this, 62),
                    AlertType.ERROR, 3000, returnScreen);
            return;
        }
        // The list reloads on its own thread behind the wait screen and then stands on the new
        // name.
        ListingCanvas.showPath(AppContext.fileList, name);
    }
}
