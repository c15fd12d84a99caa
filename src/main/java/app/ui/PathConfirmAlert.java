/*
 * Asks whether one path should be deleted and then deletes it from this same alert. The
 * constructor shows the path with OK and Cancel and registers the alert as its own listener. OK
 * turns the alert into a commandless warning, runs the recursive delete with the alert passed
 * along, and shows a MessageAlert with the outcome. Cancel shows the stored return screen.
 */
package app.ui;

import app.compat.Strings;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Asks whether one entry shall be deleted; Yes deletes it (a folder with its contents) and shows
 * the result, No returns to the screen it came from.
 */
public final class PathConfirmAlert extends ProgressAlert implements CommandListener {
    private Command okCommand = new Command(Strings.getString(this, 18), Command.OK, 1);
    private Command cancelCommand = new Command(Strings.getString(this, 19), Command.CANCEL, 2);
    private String path;
    private Object returnScreen;

    public PathConfirmAlert(String path, Object returnScreen) {
        super(Strings.getString(null, 15), Strings.getString(null, 72) + "\n" + path,
                PlayerUiTheme.getAlertIcon(AlertType.CONFIRMATION), AlertType.CONFIRMATION);
        this.path = path;
        this.returnScreen = returnScreen;
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable d) {
        if (command == okCommand) {
            setAlertType(AlertType.WARNING);
            setTitle(Strings.getString(this, 64));
            setMessage(Strings.getString(this, 63));
            setIcon((Image) null);
            removeCommand(okCommand);
            removeCommand(cancelCommand);
            // For "c/music/old/" the trailing slash is dropped, giving "c/music/old", and the text
            // after the last '/' gives "old". A path without '/' stays whole because lastIndexOf
            // returns -1.
            String name = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            name = name.substring(name.lastIndexOf('/') + 1);
            // The MessageAlert gets null when delete returns true, and the message naming the
            // entry when it returns false.
            AppContext.screenManager.show(new MessageAlert(FileUtil.delete(path, true, this) ? null
                    : Strings.getStringReplaced(this, 76, name)));
        } else {
            AppContext.screenManager.show(returnScreen);
        }
    }
}
