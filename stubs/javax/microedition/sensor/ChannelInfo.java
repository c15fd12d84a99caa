// Stand-in for javax.microedition.sensor.ChannelInfo (JSR-256 Mobile Sensor API), absent from
// MicroEmulator. Only the member the program calls.
package javax.microedition.sensor;

public interface ChannelInfo {
	String getName();
}
