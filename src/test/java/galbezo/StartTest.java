/*
 * Starts the program through the emulated phone in several ways and checks what comes up. Each
 * test calls Phone.start or Screens.start itself and reads the shown screen through
 * Screens.waitFor. The tests share the in-memory record stores and the static Settings and AppUtil
 * values between starts, so each one puts back what it flipped.
 */
package galbezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.compat.AppUtil;
import app.core.ErrorLog;
import app.ui.AppContext;
import app.ui.FileBrowser;
import app.ui.MainMenu;
import app.ui.PreferencesForm;
import app.ui.ProgressAlert;
import app.ui.Settings;
import app.ui.SettingsForm;

/** The program's start as the phone runs it: the plain browser, a failed start, exit and start again. */
public class StartTest {
	@Test
	public void theBrowserStartsTheSameWayWithoutTheAccelerometer() throws Exception {
		// The Browser MIDlet runs the same start as GalbeZo; the test expects its accelerometer to
		// be a ZeroFunction.
		Phone.start(Browser.class.getName());
		Object shown = Screens.waitFor(FileBrowser.class, MainMenu.class, PreferencesForm.class);
		if (shown instanceof PreferencesForm) {
			// a first run: OK restarts in the chosen mode, the file list
			((PreferencesForm) shown).commandAction((Command) Screens.field(shown, "okCommand"), null);
			shown = Screens.waitFor(FileBrowser.class, MainMenu.class);
		}
		assertTrue(shown instanceof FileBrowser || shown instanceof MainMenu);
		assertEquals("ZeroFunction", AppContext.accelerometer.getClass().getSimpleName());
	}

	@Test
	public void aStartWithoutTheLanguageListStopsOnTheLogAtItsStage() throws Exception {
		// Hiding the language list on the class path makes the start fail at the stage that parses
		// it.
		File list = new File(StartTest.class.getResource("/lang/lang.ini").toURI());
		File away = new File(list.getPath() + ".away");
		// The log's length before the start marks where this start's text begins, so earlier
		// entries cannot satisfy the checks.
		int before = log().length();
		assertTrue(list.renameTo(away));
		try {
			Phone.start(GalbeZo.class.getName());
			for (int i = 0; i < 200 && log().indexOf("STOP", before) < 0; i++)
				Thread.sleep(50);
		} finally {
			// Renamed back in finally so the later start, and the other tests, find the list even
			// if this one fails.
			away.renameTo(list);
		}
		// stage 10 parses the locale list
		assertTrue(log(), log().substring(before).startsWith("*** STOP:  00000010 (java.lang.NullPointerException"));
		Thread.sleep(300);
		assertSame(ErrorLog.getInstance(), Screens.current());
		// with the list back the next start comes up again
		Screens.start();
		assertTrue(Screens.current() instanceof FileBrowser);
	}

	@Test
	public void exitSavesTheSettingsAndTheNextStartKeepsThem() throws Exception {
		Screens.start();
		boolean hidden = !Settings.showHidden;
		Settings.showHidden = hidden;
		AppUtil.userAgent = "agent";
		// Application > Exit in the file list's menu
		AppContext.menuScreen.selectionListener.onSelected(3);
		// After exit the in-memory values are overwritten, so the assertions after the restart
		// pass only if the restart reads the saved ones.
		Settings.showHidden = !hidden;
		AppUtil.userAgent = "";
		Settings.viewMode = 2;
		Phone.start(GalbeZo.class.getName());
		assertTrue(Screens.waitFor(FileBrowser.class, PreferencesForm.class, ErrorLog.class) instanceof FileBrowser);
		assertEquals(hidden, Settings.showHidden);
		assertEquals("agent", AppUtil.userAgent);
		// Puts showHidden back to the value it had before the test.
		Settings.showHidden = !hidden;
	}

	@Test
	public void okOnTheSettingsAlertSavesTheSettingsAndExits() throws Exception {
		Screens.start();
		AppContext.menuScreen.pendingScreen = AppContext.fileList;
		// Menu command 38 opens the settings form over the file list.
		AppContext.menuScreen.selectionListener.onSelected(38);
		SettingsForm form = (SettingsForm) Screens.waitFor(SettingsForm.class);
		boolean hidden = !Settings.showHidden;
		((ChoiceGroup) form.get(1)).setSelectedIndex(0, hidden);
		// a changed font option asks to exit
		form.itemStateChanged((Item) Screens.field(form, "fontOptions"));
		form.commandAction((Command) Screens.field(form, "okCommand"), form);
		Screens.waitFor(ProgressAlert.class);
		form.commandAction(new Command("OK", Command.OK, 1), AppContext.screenManager.getScreenCanvas());
		// No MIDlet context left means the OK on the alert destroyed the MIDlet.
		assertNull(MIDletBridge.getMIDletContext((MIDlet) AppContext.midlet));
		// Flipped back in memory so the restart proves the value came from storage.
		Settings.showHidden = !hidden;
		Phone.start(GalbeZo.class.getName());
		Screens.waitFor(FileBrowser.class);
		assertEquals(hidden, Settings.showHidden);
	}

	/**
	 * The error log keeps its text in a private field, read by reflection.
	 */
	private static String log() throws Exception {
		return (String) Screens.field(ErrorLog.getInstance(), "message");
	}
}
