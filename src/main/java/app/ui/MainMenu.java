package app.ui;

import app.compat.Strings;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Start screen of view mode 1: the main commands in a list. A chosen entry runs through the menu's
 * command handler, with this list as the screen to return to.
 */
public final class MainMenu extends List implements CommandListener {
    /** Command codes of the rows. */
    private static final int[] commands = {1, 38, 150, 152, 290, 297, 39, 3};
    /** String ids of the rows: the drives, then each command's own string. */
    private static final int[] labels = {0, 38, 150, 152, 290, 297, 39, 3};

    public MainMenu() {
        // commands and labels are read with the same index, so both arrays must keep the same
        // length and order.
        super(Strings.appTitle, Choice.IMPLICIT);
        for (int i = 0; i < commands.length; i++) {
            append(Strings.getString(this, labels[i]), null);
        }
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable d) {
        if (command == List.SELECT_COMMAND) {
            // This is set before dispatch so the handler comes back to this list when the menu
            // closes.
            AppContext.menuScreen.pendingScreen = this;
            AppContext.menuScreen.selectionListener.onSelected(commands[getSelectedIndex()]);
        }
    }
}
