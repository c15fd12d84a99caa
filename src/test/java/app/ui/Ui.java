package app.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import galbezo.Phone;
import galbezo.Screens;

/** Drives the running file manager in the tests: its commands, its menu, the file list. */
final class Ui {
	/**
	 * Set before the start runs, so a start that throws is not tried again by later calls in the
	 * same JVM.
	 */
	private static boolean started;

	/** True when the start was a first run that asked for the view mode. */
	static boolean firstRun;

	/** Starts GalbeZo once, with the file list shown. */
	static synchronized void start() throws Exception {
		if (started)
			return;
		started = true;
		// Remembered for tests that behave differently after a first run's view-mode form.
		firstRun = Screens.start();
	}

	/** A command of a form or list, by type. */
	static Command command(Displayable d, int type) throws Exception {
		// MIDP's Displayable has no public way to list its commands, so the declared getCommands
		// is called by reflection.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Vector v = (Vector) m.invoke(d);
		for (int i = 0; i < v.size(); i++)
			if (((Command) v.elementAt(i)).getCommandType() == type)
				return (Command) v.elementAt(i);
		// No command of that type.
		return null;
	}

	/** Runs a menu command on the file list, as its keys do. */
	static Object run(int command) throws Exception {
		// The menu acts on its pending screen, so the file list is made the target first.
		AppContext.menuScreen.pendingScreen = AppContext.fileList;
		AppContext.menuScreen.selectionListener.onSelected(command);
		// The command's screen appears a moment after the call.
		Thread.sleep(100);
		return Screens.current();
	}

	/** Runs a menu command that opens a screen, and waits for it. */
	static Object show(int command, Class type) throws Exception {
		// Screens still on their way (a load, a notice that times out) settle first.
		for (int i = 0, still = 0; i < 100 && still < 6; i++) {
			// Settled means the file list was seen 6 checks in a row, about 300 ms; the whole wait
			// is capped at 100 rounds, 5 s.
			still = Screens.current() instanceof FileBrowser ? still + 1 : 0;
			Thread.sleep(50);
		}
		run(command);
		return Screens.waitFor(type);
	}

	/** Puts the selected entry into the buffer and waits out the notice. */
	static void buffer() throws Exception {
		show(31, ProgressAlert.class);
		// The notice comes first; only the file list's return shows the buffer step ended.
		Screens.waitFor(FileBrowser.class);
	}

	/** Lists a folder with the named entry selected. */
	static void open(String folder, String name) throws Exception {
		// A folder load in progress is waited out first, up to 200 × 50 ms = 10 s, so it does not
		// overwrite the new folder.
		for (int i = 0; i < 200 && Screens.current() == AppContext.waitScreen; i++)
			Thread.sleep(50);
		AppContext.currentFolder = folder;
		ListingCanvas.showPath(AppContext.fileList, name);
		Screens.waitFor(FileBrowser.class);
	}

	/** Makes a file under the phone's file system root. */
	static File file(String path, String text) throws Exception {
		File f = new File(Phone.root(), path);
		// Parents are created so nested paths such as "c/a/b.txt" work.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	/** Waits for a buffer operation to end and its report to give way to the file list. */
	static void finish() throws Exception {
		// The scheduler's handler is non-null while an operation runs; the wait is capped at 10 s.
		for (int i = 0; i < 200 && Screens.field(TaskScheduler.class, "handler") != null; i++)
			Thread.sleep(50);
		Screens.waitFor(FileBrowser.class);
	}
}
