/*
 * Draws an axis-aligned rectangle, filled or outlined, from four double coordinates. refresh
 * converts them into pixel values in screenCoords, which paint and writeSvg read, so refresh has
 * to follow any coordinate change before drawing or export. animate interpolates keyframed
 * properties and refreshes only when a coordinate moved. load and save share a float-based layout
 * followed by the base element's extended data.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

public final class RectShape extends Element {

	// double[] indices: 0-x  1-y  2-width  3-height
	private double[] coords = new double[4];
	// int[] indices: same as coords
	private int[] screenCoords = new int[4]; // pixel-resolution coordinates


	public RectShape() {
		coords[0] = 0;
		coords[1] = 0;
		coords[2] = 0;
		coords[3] = 0;
	}


	/**
	 * Coordinates are stored as floats, so a value round-tripped through save loses double
	 * precision. The order must match save.
	 */
	public final void load(DataInputStream dis) throws IOException {
		name = dis.readUTF();
		color = dis.readInt();
		setFlags(dis.readUnsignedByte());
		coords[0] = dis.readFloat();
		coords[1] = dis.readFloat();
		coords[2] = dis.readFloat();
		coords[3] = dis.readFloat();

		// extended data
		readBase(dis);
	}


	public final void save(DataOutputStream dos) throws IOException {
		dos.writeUTF(name);
		dos.writeInt(color);
		dos.writeByte(getFlags());
		dos.writeFloat((float) coords[0]);
		dos.writeFloat((float) coords[1]);
		dos.writeFloat((float) coords[2]);
		dos.writeFloat((float) coords[3]);

		// extended data
		writeBase(dos);
	}


	public final void refresh() {
		// Each coordinate passes its own index 0..3 to toScreen, in the order x, y, width, height.
		screenCoords[0] = toScreen(coords[0], 0);
		screenCoords[1] = toScreen(coords[1], 1);
		screenCoords[2] = toScreen(coords[2], 2);
		screenCoords[3] = toScreen(coords[3], 3);
	}


	public final void paint(Graphics g) {
		if (hidden) {
			return;
		}
		// The colour is set only when the document fills backgrounds; otherwise the rectangle uses
		// whatever colour the Graphics already holds.
		if (parent.document.fillBackground) {
			g.setColor(color);
		}
		if (filled) {
			g.fillRect(screenCoords[0], screenCoords[1], screenCoords[2], screenCoords[3]);
		} else {
			// Stroke style matters only for outlines, so it is set on this branch alone.
			g.setStrokeStyle(strokeStyle);
			g.drawRect(screenCoords[0], screenCoords[1], screenCoords[2], screenCoords[3]);
		}
	}


	/**
	 * Keyframe types 2..5 move x, y, width and height and force a screen refresh; type 0 sets
	 * visibility and type 1 sets color, and neither changes geometry.
	 */
	public final void animate(boolean doApply, boolean updateCoords) {
		Keyframe keyframe;
		int type;
		// Keyframes are positioned on the document's current frame in list order, so when several
		// active keyframes target one property, the later one wins.
		for (int i = 0; i < keyframeCount; i++) {
			keyframe = (Keyframe) keyframes.elementAt(i);
			keyframe.updatePosition(parent.document.currentFrame);
			if (keyframe.isActive()) {
				type = keyframe.getPropertyId();
				switch (type) {
					case 0:
						setVisibility(ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress()));
						break;
					case 1:
						// paint reads color directly, so a colour change does not force a refresh.
						color = ShapeMath.lerpColor(keyframe.getValue(), keyframe.getProgress());
						break;
					case 2:
						coords[0] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
						updateCoords = true;
						break;
					case 3:
						coords[1] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
						updateCoords = true;
						break;
					case 4:
						coords[2] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
						updateCoords = true;
						break;
					case 5:
						coords[3] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
						updateCoords = true;
						break;
				}
			}
		}
		// With doApply false, coordinates are stored, but screenCoords stays stale until refresh
		// runs.
		if (doApply && updateCoords) {
			refresh();
		}
	}


	/**
	 * Only ids 2..5 are exposed, each boxed as a Double; visibility, colour and other ids return
	 * null.
	 */
	public final Object getProperty(int type, int part) {
		switch (type) {
			case 2:
				return new Double(coords[0]);
			case 3:
				return new Double(coords[1]);
			case 4:
				return new Double(coords[2]);
			case 5:
				return new Double(coords[3]);
			default:
				return null;
		}
	}


	/**
	 * A value that is not a Double throws ClassCastException; unknown ids are ignored, and
	 * screenCoords is not refreshed here.
	 */
	public final void setProperty(Object value, int type, int part) {
		switch (type) {
			case 2:
				coords[0] = ((Double) value).doubleValue();
				return;
			case 3:
				coords[1] = ((Double) value).doubleValue();
				return;
			case 4:
				coords[2] = ((Double) value).doubleValue();
				return;
			case 5:
				coords[3] = ((Double) value).doubleValue();
		}
	}


	/**
	 * Exports the cached pixel coordinates, so refresh must have run first.
	 */
	public final void writeSvg(PrintStream ps) {
		ps.print("\t\t\t<rect");
		ps.print(" x=\"" + Integer.toString(screenCoords[0]) + "\"");
		ps.print(" y=\"" + Integer.toString(screenCoords[1]) + "\"");
		ps.print(" width=\"" + Integer.toString(screenCoords[2]) + "\"");
		ps.print(" height=\"" + Integer.toString(screenCoords[3]) + "\"");
		writeSvgStyle(ps, true, true);
		ps.println("/>");
	}
}
