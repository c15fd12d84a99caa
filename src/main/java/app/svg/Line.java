/*
 * Draws a single straight stroke between two points and exports it as an SVG line element. World
 * coordinates sit in coords and are converted by refresh into screenCoords, which both paint and
 * writeSvg read; load and setProperty only touch coords. Keyframe animation calls refresh itself
 * when a point moves and animate is true, but after load or setProperty refresh must be called
 * before the next draw or export.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

public final class Line extends Element {

	// x1, y1, x2, y2
	private double[] coords;
	private int[] screenCoords;

	public Line() {
		this.coords = new double[4];
		this.screenCoords = new int[4];
		
		this.coords[0] = this.coords[1] = 0;
		this.coords[2] = this.coords[3] = 0;
	}

	public final void load(DataInputStream file) throws IOException {

		name = file.readUTF();
		color = file.readInt();
		setFlags(file.readUnsignedByte());

		// Each value is stored as a float, so save narrows the doubles and a round trip can lose
		// precision.
		coords[0] = file.readFloat();
		coords[1] = file.readFloat();

		coords[2] = file.readFloat();
		coords[3] = file.readFloat();

		readBase(file);
	}

	public final void save(DataOutputStream file) throws IOException {

		file.writeUTF(name);
		file.writeInt(color);
		file.writeByte(getFlags());

		file.writeFloat((float) coords[0]);
		file.writeFloat((float) coords[1]);

		file.writeFloat((float) coords[2]);
		file.writeFloat((float) coords[3]);

		writeBase(file);
	}

	public final void refresh() {

		// Axis 0 is used for every x value and 1 for every y value.
		screenCoords[0] = toScreen(coords[0], 0);
		screenCoords[1] = toScreen(coords[1], 1);

		screenCoords[2] = toScreen(coords[2], 0);
		screenCoords[3] = toScreen(coords[3], 1);
	}

	public final void paint(Graphics canvas) {

		if (hidden) {
			return;
		}

		// When fillBackground is off no colour is set, so the line takes whatever colour the
		// canvas already holds.
		if (parent.document.fillBackground) {
			canvas.setColor(color);
		}

		// The stroke style is applied on every paint, whether or not the colour was set.
		canvas.setStrokeStyle(strokeStyle);

		canvas.drawLine(screenCoords[0], screenCoords[1], screenCoords[2],
				screenCoords[3]);
	}

	public final void animate(boolean animate, boolean doRecalc) {

		int property;
		int subProperty;

		Keyframe keyframe;

		for (int i = 0; i < keyframeCount; i++) {

			keyframe = (Keyframe) keyframes.elementAt(i);
			keyframe.updatePosition(parent.document.currentFrame);

			if (!keyframe.isActive()) {
				continue;
			}

			property = keyframe.getPropertyId();
			subProperty = keyframe.getPointIndex();

			switch (property) {

			// Colour changes set no recalc flag because paint reads color directly.
			case 1: // colour
				color = ShapeMath
						.lerpColor(keyframe.getValue(), keyframe.getProgress());
				break;

			case 0: // visibility
				setVisibility(ShapeMath.lerp(keyframe.getValue(),
						keyframe.getProgress()));
				break;

			// Sub index 1 means the start point and 2 the end; any other index is ignored here and
			// in setProperty, and getProperty returns null for it.
			case 2: // x of start (1) or end (2)
				switch (subProperty) {
				case 1:
					coords[0] = ShapeMath.lerp(keyframe.getValue(),
							keyframe.getProgress());
					doRecalc = true;
					break;

				case 2:
					coords[2] = ShapeMath.lerp(keyframe.getValue(),
							keyframe.getProgress());
					doRecalc = true;
					break;
				}
				break;

			case 3: // y of start (1) or end (2)
				switch (subProperty) {
				case 1:
					coords[1] = ShapeMath.lerp(keyframe.getValue(),
							keyframe.getProgress());
					doRecalc = true;
					break;

				case 2:
					coords[3] = ShapeMath.lerp(keyframe.getValue(),
							keyframe.getProgress());
					doRecalc = true;
					break;
				}
				break;
			}
		}

		// No outline to allocate, so only screen coordinates are refreshed.
		if (animate && doRecalc) {
			refresh();
		}
	}

	public final Object getProperty(int property, int subProperty) {
		switch (property) {

		// Example: property 3 with sub index 2 returns the end y, coords[3].
		case 2:
			return subProperty == 1 ? new Double(coords[0])
					: subProperty == 2 ? new Double(coords[2])
							: null;

		case 3:
			return subProperty == 1 ? new Double(coords[1])
					: subProperty == 2 ? new Double(coords[3])
							: null;
		}

		return null;
	}

	public final void setProperty(Object value, int property, int subProperty) {
		switch (property) {

		case 2:
			if (subProperty == 1) {
				coords[0] = ((Double) value).doubleValue();
			} else if (subProperty == 2) {
				coords[2] = ((Double) value).doubleValue();
			}
			break;

		case 3:
			if (subProperty == 1) {
				coords[1] = ((Double) value).doubleValue();
			} else if (subProperty == 2) {
				coords[3] = ((Double) value).doubleValue();
			}
			break;
		}
	}

	public final void writeSvg(PrintStream file) {
		file.print("\t\t\t" + "<line");
		// Exported from the cached screen coordinates, so refresh must have run since
		// the last change.
		file.print(" x1=\"" + Integer.toString(screenCoords[0]) + "\"");
		file.print(" y1=\"" + Integer.toString(screenCoords[1]) + "\"");
		file.print(" x2=\"" + Integer.toString(screenCoords[2]) + "\"");
		file.print(" y2=\"" + Integer.toString(screenCoords[3]) + "\"");

		writeSvgStyle(file, true, false);
		file.println("/>");
	}
}
