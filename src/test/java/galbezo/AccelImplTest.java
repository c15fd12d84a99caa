/*
 * Checks the accelerometer operation, fed readings through the emulator's sensor connection: apply
 * reports a jump of the first axis that reaches the threshold given as its second argument, and
 * ignores the other two axes.
 */
package galbezo;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import app.core.IntOperation;

public class AccelImplTest {
	@BeforeClass
	public static void boot() {
		Phone.boot();
	}

	@Test
	public void onlyASuddenChangeOfTheFirstAxisIsReported() {
		org.microemu.cldc.sensor.Connection.setValues(new int[] { 0, 0, 0 });
		IntOperation accel = new AccelImpl();
		assertEquals(0, accel.apply(0, 1200));
		org.microemu.cldc.sensor.Connection.setValues(new int[] { 500, 900, 900 });
		// 0 to 500 is below the 1200 threshold, but the reading is kept
		assertEquals(0, accel.apply(0, 1200));
		org.microemu.cldc.sensor.Connection.setValues(new int[] { -1000, 0, 0 });
		// From the kept 500 to -1000 is 1500, past 1200, and that distance is what apply returns.
		assertEquals(1500, accel.apply(0, 1200));
		org.microemu.cldc.sensor.Connection.setValues(new int[] { -1000, 5000, 5000 });
		// The first axis stays at -1000, so the large change on axes two and three gives 0.
		assertEquals(0, accel.apply(0, 1200));
	}
}
