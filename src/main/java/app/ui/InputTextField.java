package app.ui;

import app.compat.Strings;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

/**
 * Make standard TextField converting all command events to item command 
 *  to be handled by NCBox review/editor.
 */
public final class InputTextField extends TextField implements ItemCommandListener {

    /**
     * Allow switchig menu for all input fields on/off across application.
     */
    public static boolean commandsEnabled = true;
    
    public InputTextField(String label, String text, int maxSize, int constraints) {
        super(label, text, maxSize, constraints);
        
        // With commands disabled the field gets no command and no listener, so the editor cannot
        // be opened from it.
        if (commandsEnabled) {
            addCommand(new Command(Strings.getString(this, 239), Command.ITEM, 1));
            setItemCommandListener(this);
        }
    }
    
    /**
     * Any item command on this field opens the editor for it.
     */
    public final void commandAction(Command command, Item item) {
        FileStore.openEditor(this, null);
    }
}
