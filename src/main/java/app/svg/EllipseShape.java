/*
 * Draws one arc or ellipse from four world bounds, a start angle and an extent, in a single
 * colour. load and save keep the fields in one stream order. refresh converts the bounds into
 * screenBounds, which paint draws from together with the angles. writeSvg exports the screen
 * bounds as an SVG ellipse element. animate re-runs refresh after bound changes when play is set,
 * while setProperty leaves screenBounds stale until refresh is called.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

public final class EllipseShape extends Element {

	/**
	 * World x, y, width and height; refresh converts each with its own axis index 0 to 3.
	 */
	private double[] bounds = new double[4];
	/**
	 * Integer screen copy of bounds, all zero until refresh first runs.
	 */
	private int[] screenBounds = new int[4];

	// start angle in degrees
	private int startAngle;
	// arc extent in degrees
	private int arcExtent;

	public EllipseShape() {
		bounds[0] = 0;
		bounds[1] = 0;
		bounds[2] = 0;
		bounds[3] = 0;
		startAngle = 0;
		arcExtent = 0;
	}

	public final void load(DataInputStream is) throws IOException {
		name = is.readUTF();
		color = is.readInt();
		setFlags(is.readUnsignedByte());
		// Bounds are stored as floats, so a save and load round trip keeps only float precision of
		// the double values.
		bounds[0] = is.readFloat();
		bounds[1] = is.readFloat();
		bounds[2] = is.readFloat();
		bounds[3] = is.readFloat();
		// Angles are signed 16-bit values in the stream, so only -32768 to 32767 survive a save
		// unchanged.
		startAngle = is.readShort();
		arcExtent = is.readShort();
		readBase(is);
	}

	public final void save(DataOutputStream os) throws IOException {
		os.writeUTF(name);
		os.writeInt(color);
		os.writeByte(getFlags());
		os.writeFloat((float) bounds[0]);
		os.writeFloat((float) bounds[1]);
		os.writeFloat((float) bounds[2]);
		os.writeFloat((float) bounds[3]);
		os.writeShort(startAngle);
		os.writeShort(arcExtent);
		writeBase(os);
	}

	public final void refresh() {
		screenBounds[0] = toScreen(bounds[0], 0);
		screenBounds[1] = toScreen(bounds[1], 1);
		screenBounds[2] = toScreen(bounds[2], 2);
		screenBounds[3] = toScreen(bounds[3], 3);
	}

	public final void paint(Graphics g) {
		if (hidden)
			return;
		// Without fillBackground no colour is set and the shape uses the Graphics' current colour.
		if (parent.document.fillBackground)
			g.setColor(color);
		if (filled) {
			g.fillArc(screenBounds[0], screenBounds[1],
					screenBounds[2], screenBounds[3], startAngle,
					arcExtent);
		} else {
			// Stroke style is applied only for the outline, not before fillArc.
			g.setStrokeStyle(strokeStyle);
			g.drawArc(screenBounds[0], screenBounds[1],
					screenBounds[2], screenBounds[3], startAngle,
					arcExtent);
		}
	}

	/**
	 * Only bound changes, types 2 to 5, set fly; fly is local to this call, and refresh at the end
	 * runs only when play is also true.
	 */
	public final void animate(boolean play, boolean fly) {
		int type;
		Keyframe keyframe;
		for (int i = 0; i < keyframeCount; i++) {
			keyframe = (Keyframe) keyframes.elementAt(i);
			keyframe.updatePosition(parent.document.currentFrame);
			if (keyframe.isActive()) {
				type = keyframe.getPropertyId();
				switch (type) {
				case 0:
					setVisibility(ShapeMath.lerp(keyframe.getValue(), keyframe
							.getProgress()));
					break;
				case 1:
					// Colour is animated without setting fly, since it needs no point allocate.
					color = ShapeMath.lerpColor(keyframe.getValue(), keyframe
							.getProgress());
					break;
				case 2:
					bounds[0] = ShapeMath.lerp(keyframe.getValue(),
							keyframe.getProgress());
					fly = true;
					break;
				case 3:
					bounds[1] = ShapeMath.lerp(keyframe.getValue(),
							keyframe.getProgress());
					fly = true;
					break;
				case 4:
					bounds[2] = ShapeMath.lerp(keyframe.getValue(),
							keyframe.getProgress());
					fly = true;
					break;
				case 5:
					bounds[3] = ShapeMath.lerp(keyframe.getValue(),
							keyframe.getProgress());
					fly = true;
					break;
				// Angle changes do not set fly because paint reads startAngle and arcExtent
				// directly.
				case 8:
					startAngle = ShapeMath.lerpRound(keyframe.getValue(), keyframe
							.getProgress());
					break;
				case 9:
					arcExtent = ShapeMath.lerpRound(keyframe.getValue(), keyframe
							.getProgress());
					break;
				}
			}
		}
		if (play && fly)
			refresh();
	}

	/**
	 * Returns Double for types 2 to 5 and Integer for 8 and 9; target is unused, and any other
	 * type, colour included, gives null.
	 */
	public final Object getProperty(int type, int target) {
		switch (type) {
		case 2:
			return new Double(bounds[0]);
		case 3:
			return new Double(bounds[1]);
		case 4:
			return new Double(bounds[2]);
		case 5:
			return new Double(bounds[3]);
		case 8:
			return new Integer(startAngle);
		case 9:
			return new Integer(arcExtent);
		}
		return null;
	}

	/**
	 * target is ignored; a value of the wrong box type throws ClassCastException, and screenBounds
	 * keep their old values until refresh runs.
	 */
	public final void setProperty(Object value, int type, int target) {
		switch (type) {
		case 2:
			bounds[0] = ((Double) value).doubleValue();
			break;
		case 3:
			bounds[1] = ((Double) value).doubleValue();
			break;
		case 4:
			bounds[2] = ((Double) value).doubleValue();
			break;
		case 5:
			bounds[3] = ((Double) value).doubleValue();
			break;
		case 8:
			startAngle = ((Integer) value).intValue();
			break;
		case 9:
			arcExtent = ((Integer) value).intValue();
			break;
		}
	}

	/**
	 * Works from screen values, so refresh must have run; the centre is the left or top edge plus
	 * half the size with integer division. For example, screen bounds 10, 20, 41, 30 give cx 30,
	 * cy 35, rx 20, ry 15. The angles are not written.
	 */
	public final void writeSvg(PrintStream ps) {
		ps.print("\t\t\t<ellipse");
		ps.print(" cx=\""
				+ Integer.toString(screenBounds[0] + screenBounds[2]
						/ 2) + "\"");
		ps.print(" cy=\""
				+ Integer.toString(screenBounds[1] + screenBounds[3]
						/ 2) + "\"");
		ps.print(" rx=\"" + Integer.toString(screenBounds[2] / 2) + "\"");
		ps.print(" ry=\"" + Integer.toString(screenBounds[3] / 2) + "\"");
		writeSvgStyle(ps, true, true);
		ps.println("/>");
	}

}
