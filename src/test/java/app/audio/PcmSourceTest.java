package app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class PcmSourceTest {
	/** One pattern of four channels: a looped square wave on channel 0, speed 3, break at row 15. */
	public static byte[] module() {
		// 1084 header bytes, 1024 for one pattern (64 rows of 4 channels of 4 bytes), then the 64
		// sample bytes.
		byte[] mod = new byte[1084 + 1024 + 64];
		System.arraycopy("test".getBytes(), 0, mod, 0, 4);
		int h = 20; // sample 1: 64 bytes, volume 64, looped whole
		// Lengths count 2-byte words, so 32 gives 64 bytes.
		mod[h + 23] = 32;
		mod[h + 25] = 64;
		mod[h + 29] = 32;
		// Song length: one position, playing pattern 0.
		mod[950] = 1;
		System.arraycopy("M.K.".getBytes(), 0, mod, 1080, 4);
		int row0 = 1084;
		mod[row0] = 0x01; // sample 1, period 428
		mod[row0 + 1] = (byte) 0xAC;
		mod[row0 + 2] = 0x1F; // sample 1, effect F: speed 3
		mod[row0 + 3] = 3;
		// Each row takes 16 bytes; the extra 4 select channel 1.
		mod[1084 + 15 * 16 + 4 + 2] = 0x0D; // row 15, channel 1: pattern break
		// One square period: 32 high bytes, then 32 low.
		for (int i = 0; i < 64; i++)
			mod[1084 + 1024 + i] = (byte) (i < 32 ? 100 : -100);
		return mod;
	}

	@Test
	public void moduleIsRenderedOnceThroughWithItsSpeedAndBreak() throws Exception {
		byte[] mod = module();
		PcmSource source = new PcmSource(new ByteArrayInputStream(mod), 8000, mod.length);
		assertEquals("test", source.getName());
		// 16 rows of 3 ticks of 8000 * 2.5 / 125 samples
		assertEquals(16 * 3 * 160, source.length());

		byte[] first = new byte[4 * 400];
		source.read(first, 0, 400);
		boolean left = false;
		for (int i = 0; i < first.length; i += 4) {
			left |= first[i] != 0 || first[i + 1] != 0;
			// channel 0 plays on the left only
			assertEquals(0, first[i + 2] | first[i + 3]);
		}
		assertTrue(left);

		// Seeking forward then back must replay exactly the same samples.
		source.seek(5000);
		source.seek(0);
		byte[] again = new byte[first.length];
		source.read(again, 0, 400);
		assertArrayEquals(first, again);

		// after the end the source gives silence
		source.seek(source.length());
		byte[] end = new byte[40];
		// A nonzero byte shows that read overwrites the buffer with zeros.
		end[0] = 1;
		source.read(end, 0, 10);
		assertArrayEquals(new byte[40], end);
	}
}
