package app.core;

import com.nokia.mid.ui.DeviceControl;
import java.util.TimerTask;

/**
 * Timer task that switches the backlight on each time it runs, so that the display stays lit.
 */
public final class KeepAliveTask extends TimerTask {
	public void run() {
		// Light 0 is the display backlight, and level 100 is the brightest.
		DeviceControl.setLights(0, 100);
	}
}
