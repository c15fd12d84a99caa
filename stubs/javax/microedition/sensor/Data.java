// Stand-in for javax.microedition.sensor.Data (JSR-256 Mobile Sensor API), absent from
// MicroEmulator. Only the members the program calls.
package javax.microedition.sensor;

public interface Data {
	ChannelInfo getChannelInfo();

	int[] getIntValues();
}
