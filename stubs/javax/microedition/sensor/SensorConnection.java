// Stand-in for javax.microedition.sensor.SensorConnection (JSR-256 Mobile Sensor API), absent
// from MicroEmulator. Only the member the program calls.
package javax.microedition.sensor;

import java.io.IOException;

public interface SensorConnection extends javax.microedition.io.Connection {
	Data[] getData(int bufferSize, long bufferingPeriod, boolean isTimestampIncluded,
			boolean isUncertaintyIncluded, boolean isValidityIncluded) throws IOException;
}
