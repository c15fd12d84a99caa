/*
 * Contract a host application provides: stopping, restarting and pausing the app, plus access to
 * its display, properties, accelerometer and storage root.
 */
package app.core;

import app.core.provider.DataProvider;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

public interface AppHost {
	
	void destroyApp(boolean unconditional) throws MIDletStateChangeException;
	void restartApp();
	void notifyPaused();
	void notifyDestroyed();
	
	Display getDisplay();
	String getAppProperty(String key);
	IntOperation getAccelerometer();
	DataProvider getStorageRoot();

	boolean isPaused();
}
