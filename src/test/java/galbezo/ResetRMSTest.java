/*
 * Runs the ResetRMS MIDlet on the booted phone and checks that its clear command deletes the
 * record stores ticked in its form and leaves the others.
 */
package galbezo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import app.compat.AppUtil;

public class ResetRMSTest {
	@BeforeClass
	public static void boot() {
		Phone.boot();
	}

	@Test
	public void clearDeletesTheCheckedStoreAndKeepsTheOthers() throws Exception {
		ResetRMS midlet = (ResetRMS) Phone.start(ResetRMS.class.getName());
		String checked = AppUtil.getStoreName(1), kept = AppUtil.getStoreName(2);
		RecordStore.openRecordStore(checked, true).closeRecordStore();
		RecordStore.openRecordStore(kept, true).closeRecordStore();

		Form form = (Form) Screens.shown(midlet);
		ChoiceGroup storages = (ChoiceGroup) form.get(1);
		// Ticks index 1 of the form's second item, expected to match the store named by
		// getStoreName(1) and not the one for index 2.
		storages.setSelectedIndex(1, true);
		// The clear command sits in a private static field, read by reflection so the test can
		// hand it to commandAction as a key press would.
		Field clear = ResetRMS.class.getDeclaredField("clear");
		clear.setAccessible(true);
		midlet.commandAction((Command) clear.get(null), form);

		String[] left = RecordStore.listRecordStores();
		// The absence check allows for listRecordStores returning null.
		assertFalse(left != null && Arrays.asList(left).contains(checked));
		assertTrue(Arrays.asList(left).contains(kept));
	}

}
