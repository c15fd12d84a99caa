/*
 * Presents the key mappings held by Refresher as a list. The user can change each mapping's
 * action, or add, edit and delete mappings. entries holds the KeyEntry for each list row in the
 * same order, so a row index is also an entries index, and refreshList rebuilds both together and
 * sets the commands for the current mode. Picking an action hands control to the shared menu
 * screen, which reports back through onSelected; adding a mapping first shows keyPrompt, which
 * reports the pressed key through onKeyCaptured and then opens editForm. open must be used to show
 * this screen, because it records the menu screen's listener and return screen that back later
 * restores.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Vector;

import app.core.ArrayUtil;
import app.core.GameCanvas;
import app.core.ModuleRegistry;
import app.core.Screen;
import app.compat.KeyEntry;
import app.compat.Refresher;
import app.compat.Strings;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Lists the key map in two modes. Mode 0 shows each key with its action, and the menu assigns an
 * action. Mode 1 edits the keys themselves: their name, description and key code.
 */
public final class FilterListScreen extends ListScreen implements ItemListener, SelectionListener, CommandListener {
    /**
     * Both are captured in open; back in mode 0 shows previousScreen and puts previousListener
     * back on the menu screen.
     */
    private Object previousScreen;
    private SelectionListener previousListener;
    /**
     * One KeyEntry per list row, in row order, so every change to the rows must be made here too.
     */
    private Vector entries;
    private int mode;
    private Form editForm;
    private TextField nameField;
    private TextField descriptionField;
    private TextField keyCodeField;
    /**
     * True while the form is filling in a new mapping, and false while it edits the selected one.
     */
    private boolean adding;
    private SplashScreen2 keyPrompt;
    private Command chooseActionCommand;
    private Command addKeyCommand;
    private Command editCommand;
    private Command deleteCommand;
    private Command backCommand;
    private Command saveCommand;
    private Command cancelCommand;

    public FilterListScreen() {
        chooseActionCommand = new Command(Strings.getString(this, 10), 4, 1);
        addKeyCommand = new Command(Strings.getString(this, 244), 4, 2);
        editCommand = new Command(Strings.getString(this, 180), 4, 3);
        deleteCommand = new Command(Strings.getString(this, 11), 4, 4);
        backCommand = new Command(Strings.getString(this, 13), 2, 5);
        saveCommand = new Command(Strings.getString(this, 40), 4, 1);
        cancelCommand = new Command(Strings.getString(this, 312), 8, 2);
        setTitle(Strings.getString(this, 150));
        entries = new Vector();
        setCommandListener((CommandListener)this);
        setListener((ItemListener)this);
        editForm = new Form(Strings.getString(this, 315));
        nameField = new TextField(Strings.getString(this, 50), "", 256, 0);
        descriptionField = new TextField(Strings.getString(this, 318), "", 256, 0);
        // Holds the key code as text; save parses it and returns without closing when parsing
        // fails.
        keyCodeField = new TextField(Strings.getString(this, 316), "", 20, 2);
        editForm.append(nameField);
        editForm.append(descriptionField);
        editForm.append(keyCodeField);
        editForm.addCommand(saveCommand);
        editForm.addCommand(cancelCommand);
        editForm.addCommand(backCommand);
        editForm.setCommandListener(this);
        // Captures a key press and passes its code to onKeyCaptured on this screen.
        keyPrompt = new SplashScreen2(this);
    }

    /**
     * Always starts in mode 0. The entry of the current row, if there is one, is passed on so that
     * the rebuilt list selects the same entry.
     */
    public final void open() {
        mode = 0;
        refreshList(getItemCount() > 0 ? (KeyEntry)entries.elementAt(getSelectedIndex()) : null);
        // Saved before action picking takes over the menu screen's listener and return screen.
        previousListener = AppContext.menuScreen.selectionListener;
        previousScreen = AppContext.menuScreen.pendingScreen;
        AppContext.screenManager.show(this);
    }

    /**
     * Clears the rows and entries and refills them in Refresher's sorted order. An entry that
     * equals selectedItem has its new row selected; with null, no row is selected here.
     */
    private void refreshList(KeyEntry selectedItem) {
        entries.removeAllElements();
        clearItems();
        Enumeration items = Refresher.sortedEntries();
        if (mode == 0) {
            setSubtitle(Strings.getString(this, 313), false);
            while (items.hasMoreElements()) {
                KeyEntry entry = (KeyEntry)items.nextElement();
                entries.addElement(entry);
                appendItem(entryLabel(entry));
                if (entry.equals(selectedItem)) {
                    setSelectedIndex(getItemCount() - 1);
                }
            }
            updateCommands();
            addCommand(editCommand);
            addCommand(backCommand);
            // The action command is offered only when at least one entry exists. updateCommands
            // keeps this in step when rows appear or vanish.
            if (getItemCount() > 0) {
                addCommand(chooseActionCommand);
                return;
            }
        } else if (mode == 1) {
            setSubtitle(Strings.getString(this, 314), false);
            while (items.hasMoreElements()) {
                KeyEntry entry = (KeyEntry)items.nextElement();
                entries.addElement(entry);
                appendItem(detailLabel(entry));
                if (entry.equals(selectedItem)) {
                    setSelectedIndex(getItemCount() - 1);
                }
            }
            updateCommands();
            addCommand(addKeyCommand);
            addCommand(backCommand);
            if (getItemCount() > 0) {
                addCommand(editCommand);
                addCommand(deleteCommand);
            }
        }
    }

    /**
     * A name ending in '!' or '+' has the marker stripped, is trimmed and localized, and is then
     * placed into template 320 or 321; any other name is localized as it is. Example: "Fire +"
     * becomes the localized "Fire" inside template 321.
     */
    private String labelFor(KeyEntry entry) {
        String s;
        if ((s = entry.getName()).endsWith("!")) {
            return Strings.getStringReplaced(this, 320, ArrayUtil.localize(this, s.substring(0, s.length() - 1).trim()));
        }
        if (s.endsWith("+")) {
            return Strings.getStringReplaced(this, 321, ArrayUtil.localize(this, s.substring(0, s.length() - 1).trim()));
        }
        return ArrayUtil.localize(this, s);
    }

    private String entryLabel(KeyEntry entry) {
        int code;
        // Action codes 394 to 403 refer to bookmark slots 0 to 9; for example, code 397 uses
        // bookmarks[3] when that slot is non-empty. Any other code, or an empty slot, shows the
        // string resource numbered by the code itself.
        if ((code = Refresher.getAction(entry)) >= 394 && code < 404 && Settings.bookmarks[code - 394].length() > 0) {
            return new StringBuffer().append(labelFor(entry)).append(": ").append(ModuleRegistry.getClassName(Settings.bookmarks[code - 394])).toString();
        }
        return new StringBuffer().append(labelFor(entry)).append(": ").append(Strings.getString(this, code)).toString();
    }

    /**
     * Adds the entry's raw label in parentheses only when it differs from the displayed name.
     */
    private String detailLabel(KeyEntry entry) {
        String s = labelFor(entry);
        if (entry.getLabel().equals(s)) {
            return labelFor(entry);
        }
        return new StringBuffer().append(labelFor(entry)).append(" (").append(entry.getLabel()).append(")").toString();
    }

    /**
     * Receives the key code pressed in the SplashScreen2. When adding a new entry, the key's name
     * also prefills the name and description.
     */
    protected final void onKeyCaptured(int n) {
        keyCodeField.setString(Integer.toString(n));
        if (adding) {
            nameField.setString(Screen.getKeyName(n));
            descriptionField.setString(Screen.getKeyName(n));
        }
        AppContext.screenManager.show(editForm);
    }

    public final void commandAction(Command cmd, Displayable d) {
        // List commands arrive with the canvas that hosts this screen, and form commands arrive
        // with editForm.
        if (d instanceof GameCanvas) {
            Screen screen;
            if ((screen = ((GameCanvas)d).getScreen()) == this) {
                if (mode == 0) {
                    if (cmd == chooseActionCommand) {
                        // Makes the menu screen report the chosen action to onSelected and then
                        // return here.
                        AppContext.menuScreen.selectionListener = this;
                        AppContext.menuScreen.pendingScreen = this;
                        AppContext.menuScreen.setMode(256);
                        AppContext.screenManager.show(AppContext.menuScreen);
                        return;
                    }
                    if (cmd == editCommand) {
                        mode = 1;
                        // Switches to edit mode while keeping the same entry selected.
                        refreshList(getItemCount() > 0 ? (KeyEntry)entries.elementAt(getSelectedIndex()) : null);
                        return;
                    }
                    if (cmd == backCommand) {
                        // Puts back the listener that open saved, then leaves.
                        AppContext.menuScreen.selectionListener = previousListener;
                        AppContext.screenManager.show(previousScreen);
                        return;
                    }
                } else if (mode == 1) {
                    if (cmd == addKeyCommand) {
                        adding = true;
                        AppContext.screenManager.show(keyPrompt);
                        return;
                    }
                    if (cmd == editCommand) {
                        adding = false;
                        KeyEntry item;
                        int flags = (item = (KeyEntry)entries.elementAt(getSelectedIndex())).getId();
                        String s;
                        if ((s = item.getName()).endsWith("!")) {
                            // These masks clear the marker bits that a trailing '!' (0x20000000)
                            // or '+' (0x40000000) sets on save, so the code field shows only the
                            // remaining bits.
                            flags &= 0xdfffffff;
                        } else if (s.endsWith("+")) {
                            flags &= 0xbfffffff;
                        }
                        nameField.setString(s);
                        descriptionField.setString(item.getLabel());
                        keyCodeField.setString(Integer.toString(flags));
                        AppContext.screenManager.show(editForm);
                        return;
                    }
                    if (cmd == deleteCommand) {
                        int index = getSelectedIndex();
                        // Unregisters the mapping first, then removes the entry and the row at the
                        // same index so the two stay aligned.
                        Refresher.unregister((KeyEntry)entries.elementAt(index));
                        entries.removeElementAt(index);
                        deleteItem(index);
                        return;
                    }
                    if (cmd == backCommand) {
                        mode = 0;
                        refreshList(getItemCount() > 0 ? (KeyEntry)entries.elementAt(getSelectedIndex()) : null);
                        return;
                    }
                }
            }
        } else if (d == editForm) {
            // Cancel returns to the key prompt, not to the list.
            if (cmd == cancelCommand) {
                AppContext.screenManager.show(keyPrompt);
                return;
            }
            if (cmd == saveCommand) {
                // A non-numeric key code field keeps the form open.
                int parseInt;
                try {
                    parseInt = Integer.parseInt(keyCodeField.getString());
                } catch (NumberFormatException e) {
                    return;
                }
                String string = nameField.getString();
                // a trailing '!' or '+' on the name is stored as a flag bit
                if (parseInt > 0) {
                    if (string.endsWith("!")) {
                        parseInt |= 0x20000000;
                    } else if (string.endsWith("+")) {
                        parseInt |= 0x40000000;
                    }
                } else if (string.endsWith("!") || string.endsWith("+")) {
                    string = string.substring(0, string.length() - 1);
                }
                if (adding) {
                    // A new mapping is registered with Refresher, then appended as the last row
                    // and selected.
                    KeyEntry item = Refresher.register(parseInt, string, descriptionField.getString(), 149, false);
                    entries.addElement(item);
                    appendItem(detailLabel(item));
                    setSelectedIndex(getItemCount() - 1);
                } else {
                    KeyEntry item;
                    (item = (KeyEntry)entries.elementAt(getSelectedIndex())).setId(parseInt);
                    item.setName(string);
                    item.setLabel(descriptionField.getString());
                    setItem(detailLabel((KeyEntry)entries.elementAt(getSelectedIndex())), getSelectedIndex());
                }
            }
            // Reached after a successful save and also for the form's back command, which returns
            // to the list without saving.
            AppContext.screenManager.show(this);
        }
    }

    /**
     * Stores the picked command on the selected entry and redraws its row with the new label.
     */
    public final void onSelected(int commandCode) {
        Refresher.setAction((KeyEntry)entries.elementAt(getSelectedIndex()), commandCode);
        AppContext.menuScreen.clearReturnTo();
        setItem(entryLabel((KeyEntry)entries.elementAt(getSelectedIndex())), getSelectedIndex());
    }

    /**
     * For actions 2 and 3, brings the row-dependent commands in line with whether any rows remain:
     * mode 0 adds or removes the action command, and mode 1 the edit and delete commands.
     */
    public final void onListEvent(ListScreen list, int action) {
        if (action == 2 || action == 3) {
            if (getItemCount() > 0) {
                if (mode == 0) {
                    addCommand(chooseActionCommand);
                    return;
                }
                if (mode == 1) {
                    addCommand(editCommand);
                    addCommand(deleteCommand);
                    return;
                }
            } else {
                if (mode == 0) {
                    removeCommand(chooseActionCommand);
                    return;
                }
                if (mode == 1) {
                    removeCommand(editCommand);
                    removeCommand(deleteCommand);
                }
            }
        }
    }
}
