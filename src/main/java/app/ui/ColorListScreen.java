/*
 * Lists each interface colour as "key: HEX" and routes three kinds of events through one
 * commandAction: those from the scheme List, those from the ColorPicker's canvas, and this
 * screen's own edit, scheme and back commands. reload must follow any change to Palette.colors or
 * Settings.colorScheme so that rows and subtitle match them. The picker is made once and reused,
 * while the scheme list is rebuilt each time.
 */
package app.ui;

import app.compat.Strings;
import app.core.ErrorLog;
import app.core.GameCanvas;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The colours of the interface, one row per Palette.colorKeys entry with its value. Edit opens a
 * ColorPicker for the selected colour; the scheme command lists the colour schemes of
 * /style/style.ini, and picking one loads it (Settings.colorScheme holds its index).
 */
public final class ColorListScreen extends ListScreen implements CommandListener {
    /** Shown again when the list is left. */
    public Object returnScreen;

    /**
     * Created on the first edit and kept; its commands come back here through setCommandTarget.
     */
    private ColorPicker picker;
    private List schemeList;
    private Command editCommand;
    private Command schemeCommand;
    private Command backCommand;

    public ColorListScreen() {
        setTitle(Strings.getString(this, 152));
        editCommand = new Command(Strings.getString(this, 180), Command.OK, 1);
        schemeCommand = new Command(Strings.getString(this, 152), Command.OK, 2);
        backCommand = new Command(Strings.getString(this, 13), Command.BACK, 3);
        addCommand(editCommand);
        addCommand(schemeCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    /** Rebuilds the rows from the current colours. */
    public final void reload() {
        // The selection survives the rebuild; with no rows getSelectedIndex is not asked and row 0
        // is aimed at.
        int selected = getItemCount() > 0 ? getSelectedIndex() : 0;
        clearItems();
        for (int i = 0; i < Palette.colorKeys.length; i++) {
            appendItem(label(i));
        }
        if (selected < getItemCount()) {
            setSelectedIndex(selected);
        }
        // The scheme name is shown only when colorScheme is a valid index into styleNames, so -1
        // (set after a manual edit) or an absent list gives the fallback string.
        setSubtitle(Settings.colorScheme >= 0 && Palette.styleNames != null
                && Settings.colorScheme < Palette.styleNames.length
                ? Palette.styleNames[Settings.colorScheme] : Strings.getString(this, 203), false);
    }

    private static String label(int i) {
        return Palette.colorKeys[i] + ": " + Integer.toHexString(Palette.colors[i]).toUpperCase();
    }

    public final void commandAction(Command command, Displayable d) {
        // From the scheme list, SELECT loads a scheme and any other command, its back, only
        // returns here.
        if (d == schemeList) {
            if (command == List.SELECT_COMMAND) {
                int index = schemeList.getSelectedIndex();
                try {
                    // The index is stored before loading, so it stays even when loadStyle throws;
                    // the error is logged and the rows are reloaded anyway.
                    Settings.colorScheme = index;
                    // The file list is refreshed only when loadStyle reports success and the list
                    // exists.
                    if (Palette.loadStyle(index) && AppContext.fileList != null) {
                        AppContext.fileList.refreshLists();
                    }
                } catch (Exception e) {
                    ErrorLog.logError(49, e);
                }
                reload();
            }
            AppContext.screenManager.show(this);
            return;
        }
        // The picker is shown inside a GameCanvas, so its commands arrive with that canvas as d.
        if (d instanceof GameCanvas && ((GameCanvas) d).getScreen() == picker) {
            // OK takes the colour; the scheme is then a custom one.
            if (command.getCommandType() == Command.OK) {
                Palette.colors[getSelectedIndex()] = picker.getColor();
                Settings.colorScheme = -1;
                reload();
            }
            AppContext.screenManager.show(this);
            return;
        }
        // Edit does nothing on an empty list, where no row is selected to take the colour.
        if (command == editCommand && getItemCount() > 0) {
            if (picker == null) {
                picker = new ColorPicker();
                picker.setCommandTarget(this);
            }
            picker.setColor(Palette.colors[getSelectedIndex()]);
            AppContext.screenManager.show(picker);
        } else if (command == schemeCommand) {
            // A fresh list each time, so it matches the current styleNames.
            schemeList = new List(Strings.getString(this, 152), Choice.IMPLICIT);
            for (int i = 0; Palette.styleNames != null && i < Palette.styleNames.length; i++) {
                schemeList.append(Palette.styleNames[i], null);
            }
            schemeList.addCommand(backCommand);
            schemeList.setCommandListener(this);
            AppContext.screenManager.show(schemeList);
        } else if (command == backCommand) {
            // Falls back to the file list when no returnScreen was set.
            AppContext.screenManager.show(returnScreen != null ? returnScreen : AppContext.fileList);
        }
    }
}
