package app.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import app.core.GameCanvas;
import galbezo.GalbeZo;
import galbezo.Phone;

/** Drives the running file manager in the tests: what is shown, its commands, the file list. */
final class Ui {
	private static boolean started;

	/** True when the start was a first run that asked for the view mode. */
	static boolean firstRun;

	/**
	 * Starts GalbeZo once and brings up the file list: a first run's preferences pick the file
	 * list mode, a main menu (mode 1) opens the drives.
	 */
	static synchronized void start() throws Exception {
		if (started)
			return;
		started = true;
		System.setProperty("microedition.locale", "en-US");
		Phone.start(GalbeZo.class.getName());
		for (int i = 0; i < 200 && !(current() instanceof PreferencesForm || current() instanceof MainMenu
				|| current() instanceof FileBrowser); i++)
			Thread.sleep(50);
		if (current() instanceof PreferencesForm) {
			firstRun = true;
			PreferencesForm p = (PreferencesForm) current();
			p.commandAction(command(p, Command.OK), p);
		} else if (current() instanceof MainMenu) {
			((MainMenu) current()).commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, (MainMenu) current());
		}
		waitFor(FileBrowser.class);
	}

	/** The screen or displayable shown now. */
	static Object current() {
		Object o = AppContext.screenManager.currentScreen();
		return o instanceof GameCanvas ? ((GameCanvas) o).getScreen() : o;
	}

	static Object waitFor(Class type) throws Exception {
		for (int i = 0; i < 200 && !type.isInstance(current()); i++)
			Thread.sleep(50);
		return current();
	}

	/** A command of a form or list, by type. */
	static Command command(Displayable d, int type) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Vector v = (Vector) m.invoke(d);
		for (int i = 0; i < v.size(); i++)
			if (((Command) v.elementAt(i)).getCommandType() == type)
				return (Command) v.elementAt(i);
		return null;
	}

	/** A private field of a screen (its commands, mostly). */
	static Object field(Object o, String name) throws Exception {
		Class c = o instanceof Class ? (Class) o : o.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o instanceof Class ? null : o);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
	}

	/** Runs a menu command on the file list, as its keys do. */
	static Object run(int command) throws Exception {
		AppContext.menuScreen.pendingScreen = AppContext.fileList;
		AppContext.menuScreen.selectionListener.onSelected(command);
		Thread.sleep(100);
		return current();
	}

	/** Runs a menu command that opens a screen, and waits for it. */
	static Object show(int command, Class type) throws Exception {
		// Screens still on their way (a load, a notice that times out) settle first.
		for (int i = 0, still = 0; i < 100 && still < 6; i++) {
			still = current() instanceof FileBrowser ? still + 1 : 0;
			Thread.sleep(50);
		}
		run(command);
		return waitFor(type);
	}

	/** Puts the selected entry into the buffer and waits out the notice. */
	static void buffer() throws Exception {
		show(31, ProgressAlert.class);
		waitFor(FileBrowser.class);
	}

	/** Lists a folder with the named entry selected. */
	static void open(String folder, String name) throws Exception {
		for (int i = 0; i < 200 && current() == AppContext.waitScreen; i++)
			Thread.sleep(50);
		AppContext.lastError = folder;
		ListingCanvas.showPath(AppContext.fileList, name);
		waitFor(FileBrowser.class);
	}

	/** Makes a file under the phone's file system root. */
	static File file(String path, String text) throws Exception {
		File f = new File(Phone.root(), path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	/** Waits for a buffer operation to end and its report to give way to the file list. */
	static void finish() throws Exception {
		for (int i = 0; i < 200 && field(TaskScheduler.class, "handler") != null; i++)
			Thread.sleep(50);
		waitFor(FileBrowser.class);
	}
}
