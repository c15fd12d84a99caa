/*
 * Full-screen singleton canvas that records errors. Each log call prints a formatted line and
 * stack trace to the console, appends the line to an on-screen message wrapped into lines, appends
 * a timestamped copy to a log file when a path is set, and switches the navigator to this screen.
 * Game keys scroll the text; Back returns to the screen shown before the error, while Exit, or
 * Back with nowhere to return, asks the host to destroy the app. The static setters supply the
 * host, navigator and log path, and the features that use them are skipped while they are null.
 */
package app.core;

import app.compat.AppUtil;
import app.core.provider.FileHandle;
import app.core.provider.ResourceLoader;
import java.io.OutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

public final class ErrorLog extends Canvas implements CommandListener {
	private static AppHost app;
	private static String logPath = "";
	private static DisplayManager navigator;
	
	private ScreenHolder returnHolder;
	
	private TextFont font;
	private int lineHeight;
	private int width, height;
	private int scrollOffset;
	private String message;
	private String[] lines;	

	/**
	 * Created when the class loads, so the static log methods always have an instance.
	 */
	private static ErrorLog instance = new ErrorLog();

	/**
	 * Null is stored as an empty path, which turns file logging off.
	 */
	public static void setLogPath(String p) {
		if (p != null)
			logPath = p;
		else
			logPath = "";
	}
	
	public static String getLogPath() {
		return logPath;
	}

	public static void setApp(AppHost host) {
		app = host;
	}
	
	public static void setNavigator(DisplayManager nav) {
		navigator = nav;
	}
	
	public static ErrorLog getInstance() {
		return instance;
	}
	
	public static void logError(int message, Throwable t) {
		instance.log("ERROR", message, t);
	}

	public static void logStop(int message, Throwable t) {
		instance.log("STOP ", message, t);
	}

	/**
	 * Measures the canvas after entering full-screen mode so width and height cover the whole
	 * display.
	 */
	protected ErrorLog() {
		setFullScreenMode(true);
		
		width = getWidth();
		height = getHeight();
		scrollOffset = 0;

		font = TextFont.getFont(32, 0, 8);
		lineHeight = font.getHeight();
		setMessage("");
		
		returnHolder = new ScreenHolder();
		addCommand(new Command("Return", Command.BACK, 1));
		addCommand(new Command("Exit", Command.EXIT, 2));		
		setCommandListener(this);
	}

	/**
	 * Example: message 42, type "STOP " and no throwable give "*** STOP:  00000042 (null)", with
	 * two spaces after the colon, because the type's trailing blanks move in front of the code and
	 * keep it aligned with "*** ERROR: ".
	 */
	private void log(String type, int message, Throwable thrown) {
		StringBuffer str = new StringBuffer();
		str.append(Integer.toString(message));
		while (str.length() < 8)
			str.insert(0, '0');
		
		for (int n = type.length(), m = n - type.trim().length(), i = 0; i < m; i++)
			str.insert(0, ' ');
		
		str.insert(0, ": ");
		str.insert(0, type.trim());
		str.insert(0, "*** ");
		str.append(" (").append(thrown).append(")");
		
		System.out.println(str.toString());

		// An Error is rewrapped as a RuntimeException carrying only its text, and that trace is
		// printed in its place.
		if (thrown != null)
			if (thrown instanceof Error)
				try {
					throw new RuntimeException(thrown.toString());
				} 
				catch (RuntimeException e) { e.printStackTrace(); }
			else
				thrown.printStackTrace();
		
		setMessage(this.message + str.toString() + "\n\n");
		// When the text is taller than the screen, the offset puts the newest line at the bottom.
		// Example: height 200 and 25 lines of 10 pixels give -50.
		if (lineHeight * lines.length > height)
			scrollOffset = height - lineHeight * lines.length;

		if (logPath != null && logPath.length() > 0)
			try {
				FileHandle log = (FileHandle) ResourceLoader.openConnection("file:///".concat(logPath));
				if (!log.exists())
					log.create();
				// Writing starts at the current file size so earlier records are kept; any failure
				// here is ignored.
				OutputStream out = log.openOutputAt(log.getFileSize());
				out.write(("[" + AppUtil.formatDateTime(-1L, true) + "] " + str.toString() + "\r\n").getBytes());
				out.close();
				log.close();
			}
			catch (Throwable t) { }

		if (navigator != null) {
			ProgressHost.popDisplayable();
			
			// The previous screen becomes the Back target only when it is not this log, so
			// repeated errors don't make Back return to the log itself.
			if (navigator.currentScreen() != this)
				returnHolder.target = navigator.currentScreen();
			
			navigator.show(this);
		}
	}

	private void setMessage(String msg) {
		message = msg;
		lines = font.wrapLines(msg, width);
		repaint();
	}

	public final void setReturnTarget(Object returnTo) {
		// This singleton is refused as a target for the same reason.
		if (returnTo != instance)
			returnHolder.target = returnTo;
	}
	
	public final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}
	
	/**
	 * Key 0 jumps to the top; up and down scroll one line, left and right one screen; other keys
	 * return early and skip the repaint.
	 */
	public final void keyPressed(int keyCode) {
		if (keyCode == KEY_NUM0)
			scrollOffset = 0;
		else {
			switch (getGameAction(keyCode)) {
			case UP:
				scrollOffset += lineHeight;
				break;
			case DOWN:
				scrollOffset -= lineHeight;
				break;
			case LEFT:
				scrollOffset += height;
				break;
			case RIGHT:
				scrollOffset -= height;
				break;
			default:
				return;
			}
		}

		repaint();
	}

	public final void paint(Graphics g) {
		g.setColor(0x000080);
		g.fillRect(0, 0, width, height);
		g.setColor(0xffffff);
		for (int i = 0; i < lines.length; i++)
			font.drawString(g, lines[i], 0, scrollOffset + i * lineHeight, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Back clears the log and shows the remembered screen through the holder when navigator and
	 * target are set; otherwise, as with Exit, it destroys the app if a host was set.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.BACK) {
			if (navigator != null && returnHolder.target != null) {
				setMessage("");
				scrollOffset = 0;
				navigator.show(returnHolder);
			}
			else if (app != null)
				exitApp();
		}
		else if (app != null)
			exitApp();
	}
	
	/**
	 * A MIDletStateChangeException from the host is ignored.
	 */
	private static void exitApp() {
		try {
			app.destroyApp(false);
		}
		catch (MIDletStateChangeException se) { }
	}
	
}
