/*
 * A MIDlet host for the shared AppContext controller that tries device extensions first. Lifecycle
 * calls go to the controller. The accelerometer and storage root are built from optional classes
 * and fall back when construction throws.
 */
package galbezo;

import app.core.AppHost;
import app.core.IntOperation;
import app.core.provider.DataProvider;
import app.core.provider.DefaultProvider;

import app.ui.AppContext;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import mcp.MultiConnectionProvider;

public class GalbeZo extends MIDlet implements AppHost {
	private AppContext controller = new AppContext(this);
	
	public void startApp() { controller.initialize(); }
	public void pauseApp() { AppContext.pauseApp(); }
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException { controller.requestExit(unconditional); }
	public final void restartApp() { controller.restart(); }
	
	public final Display getDisplay() { return Display.getDisplay(this); }
	
	public final IntOperation getAccelerometer() {
		try {
			// Any Throwable from AccelImpl, including a missing sensor API, is printed and turned
			// into null.
			return new AccelImpl();
		} catch (Throwable e) { e.printStackTrace(); return null; }
	}
	
	public final DataProvider getStorageRoot() {
		try {
			return new MultiConnectionProvider();
		} catch (Throwable e) { e.printStackTrace(); }
		// This is reached only when MultiConnectionProvider cannot be created.
		return new DefaultProvider();
	}
	
	public final boolean isPaused() { return false; }
}
