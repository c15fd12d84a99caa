/*
 * A minimal MIDlet that shows an FpsCanvas through a DisplayManager.
 */
package galbezo;

import app.core.DisplayManager;
import app.core.FpsCanvas;
import app.core.Screen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Test extends MIDlet {
	private DisplayManager navigator = new DisplayManager(Display.getDisplay(this));
	private FpsCanvas mainScreen;
	
	public Test() {
		// Registers the navigator's canvas with Screen before mainScreen is created, so it is in
		// place when the FpsCanvas is built.
		Screen.setDisplay(navigator.getScreenCanvas());
		mainScreen = new FpsCanvas();
	}
	
	public void startApp() { navigator.show(mainScreen); }
	public void pauseApp() { notifyPaused(); }
	public void destroyApp(boolean unconditional) { notifyDestroyed(); }
}
