package app.core;

import app.compat.AppUtil;
import java.util.Timer;

/**
 * Prevents the phone from switching off the display when active.
 */
public final class KeepAlive {
	/** The keep-alive timer, or {@code null} if inactive. */
	private static Timer timer;

	/**
	 * Enables or disables the keep-alive behavior of the device.
	 *
	 * @param enabled {@code true} to prevent screen blanking, {@code false} to allow it
	 */
	public static void setKeepAlive(final boolean enabled) {
		// The call does nothing on devices without the Nokia DeviceControl class.
		if (!AppUtil.hasClass("com.nokia.mid.ui.DeviceControl")) {
			return;
		}

		// Any running timer is cancelled first, so enabling twice never leaves two timers.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (enabled) {
			final KeepAliveTask task = new KeepAliveTask();
			timer = new Timer();
			timer.scheduleAtFixedRate(task, 1000L, 1000L);
		}
	}
}
