// Stand-in for a phone's JSR-256 sensor protocol: MicroEmulator's Connector opens "sensor:" URLs
// through this class (org.microemu.cldc.<protocol>.Connection). It plays a three-axis
// acceleration sensor whose readings are set with setValues (as the emulator's user or a test
// moves the phone); each getData returns the current reading of every channel.
package org.microemu.cldc.sensor;

import java.io.IOException;

import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, SensorConnection {
	private static final String[] CHANNELS = { "axis_x", "axis_y", "axis_z" };
	private static int[] values = new int[CHANNELS.length];

	/** The emulated acceleration sensor. */
	public static final SensorInfo ACCELEROMETER = new SensorInfo() {
		public ChannelInfo[] getChannelInfos() {
			ChannelInfo[] c = new ChannelInfo[CHANNELS.length];
			for (int i = 0; i < c.length; i++)
				c[i] = channel(i);
			return c;
		}

		public String getContextType() {
			return "device";
		}

		public String getQuantity() {
			return "acceleration";
		}

		public String getUrl() {
			return "sensor:acceleration;contextType=device";
		}
	};

	/** Sets the current reading of the channels, in the order axis_x, axis_y, axis_z. */
	public static synchronized void setValues(int[] v) {
		values = (int[]) v.clone();
	}

	private static ChannelInfo channel(final int i) {
		return new ChannelInfo() {
			public String getName() {
				return CHANNELS[i];
			}
		};
	}

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		if (!name.startsWith("sensor:acceleration"))
			throw new javax.microedition.io.ConnectionNotFoundException(name);
		return new Connection();
	}

	/**
	 * bufferSize and the flags are ignored: one value per channel, where JSR-256 gives bufferSize
	 * values.
	 */
	public Data[] getData(int bufferSize, long bufferingPeriod, boolean isTimestampIncluded,
			boolean isUncertaintyIncluded, boolean isValidityIncluded) throws IOException {
		int[] v;
		synchronized (Connection.class) {
			v = values;
		}
		Data[] d = new Data[CHANNELS.length];
		for (int i = 0; i < d.length; i++) {
			final ChannelInfo c = channel(i);
			final int value = v[i];
			d[i] = new Data() {
				public ChannelInfo getChannelInfo() {
					return c;
				}

				public int[] getIntValues() {
					return new int[] { value };
				}
			};
		}
		return d;
	}

	public void close() {
	}
}
