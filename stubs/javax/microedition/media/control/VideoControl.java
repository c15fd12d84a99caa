// Stand-in for MMAPI (JSR-135) javax.microedition.media.control.VideoControl, which
// MicroEmulator lacks: only the members the program calls, with their JSR-135 signatures. The
// host's players never return this control.
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	int getSourceWidth();

	int getSourceHeight();

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;

	void setVisible(boolean visible);
}
