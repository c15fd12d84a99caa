// Stand-in for javax.microedition.sensor.SensorInfo (JSR-256 Mobile Sensor API), absent from
// MicroEmulator. Only the members the program and the emulated sensor use.
package javax.microedition.sensor;

public interface SensorInfo {
	ChannelInfo[] getChannelInfos();

	String getContextType();

	String getQuantity();

	String getUrl();
}
