// Stand-in for AMMS (JSR-234) javax.microedition.amms.GlobalManager: a plain device whose global
// equalizer keeps the band levels it is given (millibels, centre frequencies in milliHertz) and
// changes no sound.
package javax.microedition.amms;

import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.media.Control;

public class GlobalManager {
	private static final String EQUALIZER = "javax.microedition.amms.control.audioeffect.EqualizerControl";
	private static Equalizer equalizer;

	public static Control getControl(String controlType) {
		if (EQUALIZER.equals(controlType)) {
			if (equalizer == null) {
				equalizer = new Equalizer();
			}
			return equalizer;
		}
		return null;
	}

	private static final class Equalizer implements EqualizerControl {
		private final int[] freqs = { 60000, 230000, 910000, 3600000, 14000000 };
		private final int[] levels = new int[freqs.length];

		public void setEnabled(boolean enable) {
		}

		public int getMinBandLevel() {
			return -1200;
		}

		public int getMaxBandLevel() {
			return 1200;
		}

		public int getNumberOfBands() {
			return freqs.length;
		}

		public int getCenterFreq(int band) {
			return freqs[band];
		}

		/**
		 * Any level is kept; JSR-234 throws IllegalArgumentException outside min..max.
		 */
		public void setBandLevel(int level, int band) {
			levels[band] = level;
		}

		public int getBandLevel(int band) {
			return levels[band];
		}
	}
}
