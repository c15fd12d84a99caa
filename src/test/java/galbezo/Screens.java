package galbezo;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import app.core.ErrorLog;
import app.core.GameCanvas;
import app.ui.AppContext;
import app.ui.FileBrowser;
import app.ui.MainMenu;
import app.ui.PreferencesForm;

/** The program started in the test phone, and what it shows: the tests' shared helpers. */
public final class Screens {
	private Screens() {}

	/**
	 * Starts GalbeZo in English and brings up the file list: a first run's form is answered with OK
	 * (the file list mode), a main menu (mode 1) opens the drives, an error log on the way is left.
	 * True when the start was a first run.
	 */
	public static boolean start() throws Exception {
		// Set before the start so the program picks its English texts.
		System.setProperty("microedition.locale", "en-US");
		Phone.start(GalbeZo.class.getName());
		boolean firstRun = false;
		// At most 6 rounds; each waits up to 10 s for one of the four screens and stops once the
		// file list shows.
		for (int i = 0; i < 6 && !(waitFor(FileBrowser.class, PreferencesForm.class, MainMenu.class, ErrorLog.class) instanceof FileBrowser); i++) {
			Object shown = current();
			if (shown instanceof ErrorLog) {
				dismissError();
			} else if (shown instanceof PreferencesForm) {
				// Answering the form restarts the program, which is waited for below.
				firstRun = true;
				((PreferencesForm) shown).commandAction((Command) field(shown, "okCommand"), (PreferencesForm) shown);
				// OK restarts the program in the chosen mode, on a thread of its own
				for (Thread t : Thread.getAllStackTraces().keySet())
					if (t.getName().equals("Preferences/Restart"))
						t.join(20000);
			} else if (shown instanceof MainMenu) {
				((MainMenu) shown).commandAction(List.SELECT_COMMAND, (MainMenu) shown);
			}
			// Lets the screen just answered give way before the next round checks.
			Thread.sleep(300);
		}
		return firstRun;
	}

	/**
	 * Starts the Test MIDlet and, over it, the program's start wiring (display manager, error log,
	 * progress host, file system), with no screen of the program shown.
	 */
	public static void startWiring() {
		Phone.start(Test.class.getName());
		new Browser();
	}

	/** Leaves an error log shown on the way (a start-up error, a video) with Return. */
	public static void dismissError() throws Exception {
		Thread.sleep(300); // the phone shows a displayable a moment later
		if (current() instanceof ErrorLog) {
			// The error log's handler is given no displayable; a BACK command labelled Return
			// leaves it.
			ErrorLog.getInstance().commandAction(new Command("Return", Command.BACK, 1), null);
			Thread.sleep(300);
		}
	}

	/** The screen or displayable the program shows now. */
	public static Object current() {
		Object o = AppContext.screenManager.currentScreen();
		// A GameCanvas hosts the program's screens; the screen inside it is returned.
		return o instanceof GameCanvas ? ((GameCanvas) o).getScreen() : o;
	}

	/** Waits up to 10 s for a screen of one of the kinds and returns what is shown. */
	public static Object waitFor(Class... kinds) throws Exception {
		// 200 × 50 ms = 10 s. On timeout whatever is shown is returned, so callers must check its
		// type.
		for (int i = 0; i < 200; i++) {
			for (Class kind : kinds)
				if (kind.isInstance(current()))
					return current();
			Thread.sleep(50);
		}
		return current();
	}

	/** A private field of an object, or a static one of a class (a screen's commands, mostly). */
	public static Object field(Object o, String name) throws Exception {
		// A Class reads a static field, with a null receiver.
		Class c = o instanceof Class ? (Class) o : o.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o instanceof Class ? null : o);
			} catch (NoSuchFieldException e) {
				// The search climbs to superclasses; a name found nowhere ends in a
				// NullPointerException once it passes Object.
				c = c.getSuperclass();
			}
		}
	}

	/** Returns once every display event queued so far has run. */
	public static void settle(Display display) throws InterruptedException {
		final Object done = new Object();
		// An array so the anonymous Runnable can set the flag.
		final boolean[] ran = new boolean[1];
		display.callSerially(new Runnable() {
			public void run() {
				synchronized (done) {
					ran[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			// Waits at most 50 × 100 ms = 5 s and returns even if the event has not run; the flag
			// guards against early wakeups.
			for (int i = 0; i < 50 && !ran[0]; i++)
				done.wait(100);
		}
	}

	/** Waits for the MIDlet's startApp (run on the phone's own thread) to show its screen. */
	public static Displayable shown(MIDlet m) throws InterruptedException {
		// Up to 5 s for startApp to set a displayable, then its queued display events are let run.
		for (int i = 0; i < 100 && Phone.current(m) == null; i++)
			Thread.sleep(50);
		settle(Display.getDisplay(m));
		return Phone.current(m);
	}
}
