package app.ui;

import app.compat.Strings;

import java.util.Enumeration;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Two-phase alert: phase 1 is a confirmation; once confirmed, the same alert
 * turns into a warning, the selected entries are checked, and the collected
 * messages are shown in a MessageAlert.
 */
public final class ConfirmAlert extends ProgressAlert implements CommandListener {
    /**
     * The OK command has type 4, and cancel has type 3.
     */
    private Command okCommand = new Command(Strings.getString(this, 18), 4, 1);
    private Command cancelCommand = new Command(Strings.getString(this, 19), 3, 2);
    private Object returnScreen;
    private StringBuffer messages = new StringBuffer();

    public ConfirmAlert(Object returnScreen) {
        super("", "", PlayerUiTheme.getAlertIcon(AlertType.CONFIRMATION), AlertType.CONFIRMATION);
        setTitle(Strings.getString(this, 15));
        setText(Strings.getString(this, 72));
        this.returnScreen = returnScreen;
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    /**
     * The alert is shown again with a return screen before the scan, so the warning stays up while
     * the files are checked. The MessageAlert shown afterwards replaces it.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            setAlertType(AlertType.WARNING);
            setTitle(Strings.getString(this, 64));
            setMessage(Strings.getString(this, 63));
            setIcon((Image)null);
            setTimeout(-2);
            removeCommand(okCommand);
            removeCommand(cancelCommand);
            AppContext.screenManager.showTimed(this, returnScreen);
            Enumeration files = AppContext.fileList.getEntries();
            while (files.hasMoreElements()) {
                FileItem file;
                if (!(file = (FileItem)files.nextElement()).isSpecial() && file.isSelected()) {
                    // Selected directories are never checked, and each one adds its own message.
                    if (file.isDirectory()) {
                        this.messages.append(Strings.getStringReplaced(this, 52, file.getFileName()));
                        this.messages.append("\n\n");
                        continue;
                    }
                    // Each file that fails the check adds a message. Messages build up in a field,
                    // so text from an earlier confirmation on the same instance stays in it.
                    if (!FileUtil.delete(file.getFullPath(), true, this)) {
                        this.messages.append(Strings.getStringReplaced(this, 76, file.getFileName()));
                        this.messages.append("\n\n");
                    }
                }
            }
            AppContext.screenManager.show(new MessageAlert(this.messages.toString()));
        } else if (command == cancelCommand) {
            AppContext.screenManager.show(returnScreen);
        }
    }
}
