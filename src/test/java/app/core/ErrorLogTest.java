/*
 * Tests the error log as a file writer and as a screen. While a log path is set, each logged error
 * or stop is appended as one CRLF-ended line: a bracketed stamp, the kind, the code as eight
 * digits and the throwable in parentheses. Setting the path to null stops the writing. The second
 * test uses the display manager to check that the log screen comes up on an error and hands back
 * the right screen on Return.
 */
package app.core;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

import app.ui.AppContext;
import galbezo.Phone;
import galbezo.Screens;

public class ErrorLogTest {
	@BeforeClass
	public static void boot() {
		Screens.startWiring();
	}

	@Test
	public void errorsAreAppendedToTheLogFile() throws Exception {
		ErrorLog.setLogPath("c/error.log");
		ErrorLog.logError(42, new RuntimeException("boom"));
		ErrorLog.logStop(7, null);
		ErrorLog.setLogPath(null);

		String text = new String(Files.readAllBytes(new File(Phone.root(), "c/error.log").toPath()), "UTF-8");
		// 42 becomes 00000042; STOP is followed by two spaces, which puts its code in the same
		// column as after "ERROR: ", and a null throwable prints as (null).
		assertTrue(text, text.matches("\\[[^\\]]*\\] \\*\\*\\* ERROR: 00000042 \\(java.lang.RuntimeException: boom\\)\r\n"
				+ "\\[[^\\]]*\\] \\*\\*\\* STOP:  00000007 \\(null\\)\r\n"));
	}

	@Test
	public void anErrorShowsTheLogAndReturnGoesBack() throws Exception {
		DisplayManager manager = AppContext.screenManager;
		Display display = AppContext.midlet.getDisplay();
		Form first = new Form("first"), second = new Form("second");
		manager.show(first);
		Screens.settle(display);
		// A null throwable is still enough to bring up the log screen.
		ErrorLog.logError(5, null);
		Screens.settle(display);
		assertSame(ErrorLog.getInstance(), manager.currentScreen());
		// while the log is showing, what is shown becomes the screen to return to
		manager.show(second);
		Screens.settle(display);
		assertSame(ErrorLog.getInstance(), manager.currentScreen());
		// A newly built BACK command is sent, so the log does not need its own Command object to
		// go back.
		ErrorLog.getInstance().commandAction(new Command("Return", Command.BACK, 1), ErrorLog.getInstance());
		Screens.settle(display);
		assertSame(second, manager.currentScreen());
	}
}
