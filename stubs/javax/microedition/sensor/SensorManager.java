// Stand-in for javax.microedition.sensor.SensorManager (JSR-256 Mobile Sensor API), absent from
// MicroEmulator. The emulated device has one sensor: a three-axis acceleration sensor whose
// readings are set through org.microemu.cldc.sensor.Connection.setValues.
package javax.microedition.sensor;

import org.microemu.cldc.sensor.Connection;

public final class SensorManager {
	private SensorManager() {
	}

	/**
	 * Returns the sensors measuring the quantity (all when null) in the given context type (any
	 * when null).
	 */
	public static SensorInfo[] findSensors(String quantity, String contextType) {
		SensorInfo s = Connection.ACCELEROMETER;
		if ((quantity == null || quantity.equals(s.getQuantity()))
				&& (contextType == null || contextType.equals(s.getContextType())))
			return new SensorInfo[] { s };
		return new SensorInfo[0];
	}
}
