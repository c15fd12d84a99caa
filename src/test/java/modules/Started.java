package modules;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;

import app.core.ErrorLog;
import app.core.GameCanvas;
import app.ui.AppContext;
import app.ui.FileBrowser;
import app.ui.PreferencesForm;
import galbezo.GalbeZo;
import galbezo.Phone;

/** GalbeZo started in the test phone with the file list shown, as the module tests need it. */
public final class Started {
	private Started() {}

	public static void boot() throws Exception {
		Phone.start(GalbeZo.class.getName());
		for (int i = 0; i < 6 && !(waitFor(FileBrowser.class, PreferencesForm.class, ErrorLog.class) instanceof FileBrowser); i++) {
			if (current() instanceof ErrorLog) {
				dismissError();
			} else if (current() instanceof PreferencesForm) {
				// the first start asks for the mode: the file list
				PreferencesForm p = (PreferencesForm) current();
				p.commandAction((Command) field(p, "okCommand"), p);
			}
			Thread.sleep(300);
		}
	}

	/** Leaves an error log shown on the way (a start-up error, no sound device) with Return. */
	public static void dismissError() throws Exception {
		Thread.sleep(300); // the phone shows a displayable a moment later
		if (current() instanceof ErrorLog) {
			ErrorLog.getInstance().commandAction(new Command("Return", Command.BACK, 1), null);
			Thread.sleep(300);
		}
	}

	/** The screen or displayable shown now. */
	public static Object current() {
		Object o = AppContext.screenManager.currentScreen();
		return o instanceof GameCanvas ? ((GameCanvas) o).getScreen() : o;
	}

	/** Waits up to 10 s for a screen of one of the kinds and returns what is shown. */
	public static Object waitFor(Class a, Class b, Class c) throws Exception {
		for (int i = 0; i < 200 && !(a.isInstance(current()) || b.isInstance(current()) || c.isInstance(current())); i++)
			Thread.sleep(50);
		return current();
	}

	/** A private field of a module's screen. */
	public static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
