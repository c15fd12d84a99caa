package app.ui;

import app.compat.Strings;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

/**
 * View of the data the program keeps: one row per record store with its record count and size.
 * Back returns to the screen held in returnScreen.
 */
public final class DataScreen extends ListScreen implements CommandListener {
    /** The screen to return to. */
    public Object returnScreen;

    private Command backCommand;

    public DataScreen() {
        setTitle(Strings.getString(this, 297));
        backCommand = new Command(Strings.getString(this, 13), Command.BACK, 1);
        addCommand(backCommand);
        setCommandListener(this);
    }

    /** Reads the record stores again. */
    public final void reset() {
        // Old rows are cleared first, so calling reset again does not repeat them.
        clearItems();
        // listRecordStores returns null when the program has no record stores, and the loop
        // condition allows for that.
        String[] names = RecordStore.listRecordStores();
        long total = 0;
        for (int i = 0; names != null && i < names.length; i++) {
            try {
                // Passing false opens only a store that exists and never creates one while
                // listing.
                RecordStore r = RecordStore.openRecordStore(names[i], false);
                int size = r.getSize();
                total += size;
                // Line breaks in the formatted size become spaces, so each store stays on one row.
                appendItem(names[i] + ": " + r.getNumRecords() + ", " + FileUtil.formatSize(size, true).replace('\n', ' '));
                r.closeRecordStore();
            } catch (Exception e) {
                // A store that cannot be opened or read is still listed, with the exception text
                // in place of its figures.
                appendItem(names[i] + ": " + e.toString());
            }
        }
        // The subtitle shows the summed size of every store whose size was read.
        setSubtitle(FileUtil.formatSize(total, true).replace('\n', ' '), false);
    }

    public final void commandAction(Command command, Displayable d) {
        // Every command goes back. With no returnScreen set, the file list is shown.
        AppContext.screenManager.show(returnScreen != null ? returnScreen : AppContext.fileList);
    }
}
