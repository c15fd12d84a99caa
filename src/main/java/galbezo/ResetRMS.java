/*
 * A standalone recovery MIDlet that deletes stored RMS data. It shows a form listing AppUtil's
 * storage names as a multiple-choice group. Clear deletes the selected stores by their AppUtil
 * names, and Clear all deletes every record store the suite owns. The MIDlet then closes unless a
 * deletion reported an error.
 */
package galbezo;

import app.compat.AppUtil;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class ResetRMS extends MIDlet implements CommandListener {
	private Form form = new Form("Reset RMS");
	private ChoiceGroup storages;
	private static Command clear = new Command("Clear", Command.OK, 1);
	private static Command clearAll = new Command("Clear all", Command.OK, 2);
	private static Command exit = new Command("Exit", Command.EXIT, 3);
	
	public ResetRMS() {
		form.append("If you are encountering a problem running this application due to incorrectly done settings or wrong stored data, you might want to clear some or all of the RMS storages listed below. Clearing a storage will cause the program to re-write it with the appropriate data, as if it was the first time it was launched.");
		// Type 2 is Choice.MULTIPLE; index i matches AppUtil.getStoreName(i).
		storages = new ChoiceGroup("RMS storages", 2, AppUtil.storageNames, null);
		form.append(storages);
		form.addCommand(clear);
		form.addCommand(clearAll);
		form.addCommand(exit);
		form.setCommandListener(this);
	}
	public void startApp() { Display.getDisplay(this).setCurrent(form); }
	public void pauseApp() { notifyPaused(); }
	public void destroyApp(boolean unconditional) { notifyDestroyed(); }
	
	public void commandAction(Command c, Displayable s) {
		// This stays true unless a deletion fails for a reason other than the store being absent.
		// In that case the error text is appended to the form, and the MIDlet stays open so the
		// error can be read.
		boolean exit = true;
		if (c == clear) {
			for(int i = 0; i < AppUtil.storageNames.length; i++)
				if (storages.isSelected(i))
					try { RecordStore.deleteRecordStore(AppUtil.getStoreName(i)); }
					catch (RecordStoreNotFoundException e) {}
					catch (Exception e) { form.append(e.toString()); exit = false; }
		} else if (c == clearAll) {
			// This lists the stores that actually exist, so names outside AppUtil.storageNames are
			// removed too.
			String[] list = RecordStore.listRecordStores();
			for(int i = 0; i < list.length; i++)
				try { RecordStore.deleteRecordStore(list[i]); }
				catch (RecordStoreNotFoundException e) {}
				catch (Exception e) { form.append(e.toString()); exit = false; }
		}
		// The Exit command also ends up here with exit still true, so it closes the MIDlet.
		if (exit)
			destroyApp(false);
	}
}
