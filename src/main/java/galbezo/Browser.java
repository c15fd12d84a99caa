/*
 * A MIDlet host for the shared AppContext controller that uses no optional device features.
 * Lifecycle calls go straight to the controller, and no accelerometer is offered. Storage is
 * always a new DefaultProvider, and isPaused always reports true.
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

public class Browser extends MIDlet implements AppHost {
	private AppContext controller = new AppContext(this);
	
	public void startApp() { controller.initialize(); }
	public void pauseApp() { AppContext.pauseApp(); }
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException { controller.requestExit(unconditional); }
	public final void restartApp() { controller.restart(); }
	
	public final Display getDisplay() { return Display.getDisplay(this); }
	/**
	 * This returns null, where GalbeZo returns an AccelImpl whenever one can be built.
	 */
	public final IntOperation getAccelerometer() { return null; }
	public final DataProvider getStorageRoot() { return new DefaultProvider(); }
	public final boolean isPaused() { return true; }
}
