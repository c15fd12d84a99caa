// Stand-in for Nokia's com.nokia.mid.ui.DeviceControl (Nokia UI API), absent from MicroEmulator.
// Only the member the program calls; the emulator has no backlight, so it does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
	public static void setLights(int num, int level) {
	}
}
