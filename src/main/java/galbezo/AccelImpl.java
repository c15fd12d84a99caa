/*
 * Exposes the first acceleration sensor found through the JSR-256 sensor API as an IntOperation.
 * The constructor opens the sensor connection and records the channel names. Each apply reads one
 * sample and returns the first channel's change since the previous call, or 0.
 */
package galbezo;

import app.compat.AppUtil;
import app.core.IntOperation;

import javax.microedition.io.Connector;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

public class AccelImpl implements IntOperation {
	private SensorConnection con;
	/**
	 * Only index 0 is used. It holds the first channel's last reading and starts at 0, so the
	 * first apply compares against zero.
	 */
	private int[] accelValues = new int[3];
	private String[] names = new String[3];
	
	public AccelImpl() {
		try {
			// Quick availability test
			if (!AppUtil.hasClass("javax.microedition.sensor.SensorConnection"))
				throw new ClassNotFoundException();
			// Initialise accelerometer input
			SensorInfo[] SInfo = SensorManager.findSensors("acceleration", null);
			{
				ChannelInfo[] CInfo = SInfo[0].getChannelInfos();
				for (int i = 0; i < CInfo.length; i++)
					names[i] = CInfo[i].getName();
			}
			con = (SensorConnection)Connector.open(SInfo[0].getUrl());
			// Check if an error occurred
			if (con == null)
				throw new ClassNotFoundException();
		} catch (Throwable e) {
			// Failures leave the constructor unwrapped, including an empty sensor list hitting
			// SInfo[0].
			throw rethrow(e);
		}
	}
	
	public final int apply(int id, int args) {
		try {
			Data[] cData = con.getData(1, -1, false, false, false);
			int curVal = 0;
			for(int i = 0; i < cData.length; i++)
				if (cData[i].getChannelInfo().getName().equals(names[0]))
					curVal = cData[i].getIntValues()[0];
			// The change is previous minus current. A reading of 300 then -1000 gives 1300, which
			// is returned. A reading of 500 then 0 gives 500, which is below 1200, so 0 is
			// returned.
			int add = accelValues[0] - curVal;
			accelValues[0] = curVal;
			if (Math.abs(add) < 1200) return 0;
			return add;
		} catch (Throwable e) { }
		// Read errors are swallowed and reported as no movement.
		return 0;
	}
	
	// Rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
