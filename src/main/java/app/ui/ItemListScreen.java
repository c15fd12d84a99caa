package app.ui;

import app.compat.Strings;
import app.core.GameCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * List of the panels: one row per slot with what it shows. Open switches to the selected panel,
 * New opens a panel linked to the current one.
 */
public final class ItemListScreen extends ListScreen implements CommandListener {
    private Object returnScreen;
    private Command openCommand;
    private Command newCommand;
    private Command backCommand;

    public ItemListScreen(Object returnScreen) {
        this.returnScreen = returnScreen;
        SlotList panels = AppContext.panelManager;
        setTitle(Strings.getString(this, 186));
        // One row per slot. Rows are numbered from 1, so slot 0 shows as "1: ".
        for (int i = 0; i < panels.getCapacity(); i++) {
            String text = panels.getAnnotation(i);
            // A slot without an annotation shows its display name instead.
            if (text.length() == 0) {
                text = panels.getDisplayName(i);
            }
            appendItem(Integer.toString(i + 1) + ": " + text);
        }
        // The current panel is selected when the list opens.
        setSelectedIndex(panels.getCurrent());
        addCommand(openCommand = new Command(Strings.getString(this, 10), Command.OK, 1));
        addCommand(newCommand = new Command(Strings.getString(this, 244), Command.OK, 2));
        addCommand(backCommand = new Command(Strings.getString(this, 13), Command.BACK, 3));
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable d) {
        // Commands are handled only when they come from the canvas showing this list.
        if (!(d instanceof GameCanvas) || ((GameCanvas) d).getScreen() != this) {
            return;
        }
        // The list is left first, so that the panel it was opened over keeps its own screen.
        AppContext.screenManager.show(returnScreen);
        if (command == openCommand) {
            // Row indexes equal slot indexes, because the rows were appended in slot order.
            AppContext.panelManager.select(getSelectedIndex());
        } else if (command == newCommand) {
            // Back needs no branch here, because returning to returnScreen above is all it does.
            AppContext.panelManager.insertNew();
        }
    }
}
