// Stand-in for AMMS (JSR-234) javax.microedition.amms.control.audioeffect.EqualizerControl:
// only the members the program calls, with their JSR-234 signatures.
package javax.microedition.amms.control.audioeffect;

import javax.microedition.media.Control;

public interface EqualizerControl extends Control {
	void setEnabled(boolean enable);

	int getMinBandLevel();

	int getMaxBandLevel();

	int getNumberOfBands();

	int getCenterFreq(int band);

	void setBandLevel(int level, int band);

	int getBandLevel(int band);
}
