/*
 * Draws a thick line with round ends as a filled quad plus a filled circle at each end, and
 * exports it as an SVG line with a stroke width. allocate asks ShapeMath for the outline in world
 * units, refresh turns it into screen integers and converts the end circles into the box form
 * fillArc wants, and paint only reads that cache. The seven-argument constructor allocates at
 * once, but the empty one leaves points null, so allocate must run after load or setProperty
 * before refresh or paint. writeSvg instead converts the source fields itself and needs no cache.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

public final class ThickLine extends Element {

	private double[] points;

	private int[] screenPoints;

	/**
	 * Endpoints and width in world units; these, not points, are what load, save and the
	 * properties use.
	 */
	private double x1, y1;
	private double x2, y2;
	private double strokeWidth;

	public ThickLine() {
		this.x1 = this.y1 = 0;
		this.x2 = this.y2 = 0;
		this.strokeWidth = 0;
	}

	public ThickLine(int color, int strokeStyle, double x1, double y1,
			double x2, double y2, double width) {
		this.color = color;

		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;

		this.strokeWidth = width;

		// Flags are cleared here; the constructor calls allocate but not refresh, so screen values
		// stay zero until refresh runs.
		setFlags(0);
		allocate();
	}

	public final void load(DataInputStream file) throws IOException {

		name = file.readUTF();
		color = file.readInt();
		setFlags(file.readUnsignedByte());

		// Stored as floats, so save narrows the doubles and a saved width or point can differ
		// slightly after reload.
		x1 = file.readFloat();
		y1 = file.readFloat();

		x2 = file.readFloat();
		y2 = file.readFloat();

		strokeWidth = file.readFloat();

		readBase(file);
	}

	public final void save(DataOutputStream file) throws IOException {

		file.writeUTF(name);
		file.writeInt(color);
		file.writeByte(getFlags());

		file.writeFloat((float) x1);
		file.writeFloat((float) y1);

		file.writeFloat((float) x2);
		file.writeFloat((float) y2);

		file.writeFloat((float) strokeWidth);

		writeBase(file);
	}

	public final void allocate() {
		// The linePoints result is read as 14 values, six corner pairs then a radius pair, so the
		// layout in refresh depends on it.
		this.points = ShapeMath.linePoints(x1, y1, x2, y2, strokeWidth, true);
		// Sized from points so each source value has a screen slot; refresh must run
		// before paint fills it.
		this.screenPoints = new int[points.length];
	}

	public final void refresh() {
		// axis codes: 0 and 1 scale x and y positions, 2 and 3 scale sizes
		screenPoints[0] = toScreen(points[0], 0);
		screenPoints[1] = toScreen(points[1], 1);

		screenPoints[2] = toScreen(points[2], 0);
		screenPoints[3] = toScreen(points[3], 1);

		screenPoints[4] = toScreen(points[4], 0);
		screenPoints[5] = toScreen(points[5], 1);

		screenPoints[6] = toScreen(points[6], 0);
		screenPoints[7] = toScreen(points[7], 1);

		screenPoints[8] = toScreen(points[8], 0);
		screenPoints[9] = toScreen(points[9], 1);

		screenPoints[10] = toScreen(points[10], 0);
		screenPoints[11] = toScreen(points[11], 1);

		screenPoints[12] = toScreen(points[12], 2);
		screenPoints[13] = toScreen(points[13], 3);

		// fillArc takes a bounding box, so each end centre is moved back by the radius and the
		// radius is then doubled into a diameter; a centre at x 50 with radius 4 becomes a box at
		// x 46, 8 wide. The subtraction must come before the shift, which would otherwise subtract
		// the diameter.
		screenPoints[8] -= screenPoints[12];
		screenPoints[9] -= screenPoints[13];

		screenPoints[10] -= screenPoints[12];
		screenPoints[11] -= screenPoints[13];

		screenPoints[12] <<= 1;
		screenPoints[13] <<= 1;
	}

	public final void paint(Graphics canvas) {

		if (hidden) {
			return;
		}

		if (parent.document.fillBackground) {
			canvas.setColor(color);
		}

		// The two triangles share the second and third corners, so together they fill the
		// four-corner body between the end circles.
		canvas.fillTriangle(screenPoints[0], screenPoints[1], screenPoints[2],
				screenPoints[3], screenPoints[4], screenPoints[5]);

		canvas.fillTriangle(screenPoints[2], screenPoints[3], screenPoints[4],
				screenPoints[5], screenPoints[6], screenPoints[7]);

		// Full 360 degree ovals at both ends give round caps, matching the stroke-linecap written
		// by writeSvg.
		canvas.fillArc(screenPoints[8], screenPoints[9], screenPoints[12],
				screenPoints[13], 0, 360);

		canvas.fillArc(screenPoints[10], screenPoints[11], screenPoints[12],
				screenPoints[13], 0, 360);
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

			case 1: // colour
				color = ShapeMath
						.lerpColor(keyframe.getValue(), keyframe.getProgress());
				break;

			case 0: // visibility
				setVisibility(ShapeMath.lerp(keyframe.getValue(),
						keyframe.getProgress()));
				break;

			case 2: // x of start (1) or end (2)
				switch (subProperty) {
				case 1:
					x1 = ShapeMath.lerp(keyframe.getValue(), keyframe
							.getProgress());
					// Any geometry change forces an allocate of the outline, but only when the
					// caller passes animate.
					doRecalc = true;
					break;

				case 2:
					x2 = ShapeMath.lerp(keyframe.getValue(), keyframe
							.getProgress());
					doRecalc = true;
					break;
				}
				break;

			case 3: // y of start (1) or end (2)
				switch (subProperty) {
				case 1:
					y1 = ShapeMath.lerp(keyframe.getValue(), keyframe
							.getProgress());
					doRecalc = true;
					break;

				case 2:
					y2 = ShapeMath.lerp(keyframe.getValue(), keyframe
							.getProgress());
					doRecalc = true;
					break;
				}
				break;

			case 12: // stroke width
				strokeWidth = ShapeMath.lerp(keyframe.getValue(),
						keyframe.getProgress());
				doRecalc = true;
				break;
			}
		}

		// Colour and opacity changes need no allocate because paint reads them directly.
		if (animate && doRecalc) {
			allocate();
			refresh();
		}
	}

	/**
	 * Only geometry is exposed; colour and visibility have no property entry here and return null.
	 */
	public final Object getProperty(int property, int subProperty) {
		switch (property) {

		case 2:
			// Sub index 1 is the start and 2 the end; other indices give null here and are ignored
			// by setProperty and animate.
			return subProperty == 1 ? new Double(x1) : subProperty == 2 ? new Double(
					x2) : null;

		case 3:
			return subProperty == 1 ? new Double(y1) : subProperty == 2 ? new Double(
					y2) : null;

		case 12:
			return new Double(strokeWidth);
		}

		return null;
	}

	public final void setProperty(Object value, int property, int subProperty) {
		switch (property) {

		case 2:
			if (subProperty == 1) {
				x1 = ((Double) value).doubleValue();
			} else if (subProperty == 2) {
				x2 = ((Double) value).doubleValue();
			}
			break;

		case 3:
			if (subProperty == 1) {
				y1 = ((Double) value).doubleValue();
			} else if (subProperty == 2) {
				y2 = ((Double) value).doubleValue();
			}
			break;

		case 12:
			strokeWidth = ((Double) value).doubleValue();
			break;
		}
	}

	public final void writeSvg(PrintStream file) {
		file.print("\t\t\t" + "<line");
		file.print(" x1=\"" + Integer.toString(toScreen(x1, 0)) + "\"");
		file.print(" y1=\"" + Integer.toString(toScreen(y1, 1)) + "\"");
		file.print(" x2=\"" + Integer.toString(toScreen(x2, 0)) + "\"");
		file.print(" y2=\"" + Integer.toString(toScreen(y2, 1)) + "\"");

		// The width uses axis 4, a code refresh never uses; the width and end points come from
		// toScreen on each call, not from screenPoints.
		file.print(" stroke-width=\""
				+ Integer.toString(toScreen(strokeWidth, 4)) + "\"");

		file.print(" stroke-linecap=\"round\"");

		writeSvgStyle(file, false, false);
		file.println("/>");
	}
}
