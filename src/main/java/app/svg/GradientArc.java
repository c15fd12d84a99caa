/*
 * Draws a gradient-filled arc band as a row of coloured quads, each split into two triangles, and
 * exports the same quads as SVG polygons. Geometry and the two end colours live in the arc point.
 * allocate builds two arc edges in world units plus one colour per band, refresh maps those edges
 * to screen integers, and paint and writeSvg only read the cached arrays. Loading, property edits
 * and keyframe animation change the source fields, so allocate then refresh must follow before
 * drawing.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

public final class GradientArc extends Element {

	private int rotation;
	/**
	 * Counts edge points per side, one more than the number of colour bands; the default 3 gives
	 * two bands.
	 */
	private int segments;

	private int[] colors;
	private int[][] screenEdges;
	
	private double[][] edgeCoords = new double[4][];
	private PathPoint arc = new PathPoint();

	public GradientArc() {
		this.arc.kind = 2;
		this.segments = 3;
	}

	public final void load(DataInputStream file) throws IOException {

		name = file.readUTF();
		setFlags(file.readUnsignedByte());

		arc = new PathPoint(file);
		rotation = file.readShort();
		// The stream stores the band count, so one is added here and taken off again in save; a
		// stored 4 gives 5 edge points and 4 bands.
		segments = file.readUnsignedShort() + 1;

		readBase(file);
	}

	public final void save(DataOutputStream file) throws IOException {

		file.writeUTF(name);
		file.writeByte(getFlags());

		arc.write(file);
		file.writeShort(rotation);
		file.writeShort(segments - 1);

		writeBase(file);
	}

	public final void allocate() {

		double x1 = arc.x;
		double x2 = arc.x2 / 2.0;

		double y1 = arc.y;
		double y2 = -arc.y2 / 2.0;

		// Arrays 0 and 1 are the x and y series of one edge, swept by -180, and arrays 2 and 3 the
		// same start swept by +180; the x series starts at rotation + 270 and the y series at
		// rotation + 180, and each holds segments entries.
		edgeCoords[0] = ShapeMath.values(new PathPoint(x1, x1, x2, x2,
				rotation + 270, -180), segments);

		edgeCoords[1] = ShapeMath.values(new PathPoint(y1, y1, y2, y2,
				rotation + 180, -180), segments);

		edgeCoords[2] = ShapeMath.values(new PathPoint(x1, x1, x2, x2,
				rotation + 270, 180), segments);

		edgeCoords[3] = ShapeMath.values(new PathPoint(y1, y1, y2, y2,
				rotation + 180, 180), segments);

		// One colour per band, segments - 1 in all, built from the two end colours held in rx and
		// ry.
		colors = ShapeMath.colors(new PathPoint(arc.rx, arc.ry),
				segments - 1);

		// Rebuilt with the new segment count; refresh must run before paint or writeSvg
		// use it.
		screenEdges = new int[4][segments];
	}

	public final void refresh() {
		for (int i = 0; i < segments; ++i) {
			screenEdges[0][i] = toScreen(edgeCoords[0][i], 0);
			screenEdges[1][i] = toScreen(edgeCoords[1][i], 1);
			screenEdges[2][i] = toScreen(edgeCoords[2][i], 0);
			screenEdges[3][i] = toScreen(edgeCoords[3][i], 1);
		}
	}

	public final void paint(Graphics canvas) {

		if (hidden) {
			return;
		}

		// Nothing at all is drawn unless the document's fillBackground flag is set.
		if (parent.document.fillBackground) {
			// Band i spans edge points i-1 and i; its quad is filled as two triangles sharing the
			// diagonal from edge A point i to edge B point i-1, both in colours[i-1].
			for (int i = 1; i < segments; ++i) {

				canvas.setColor(colors[i - 1]);

				canvas.fillTriangle(screenEdges[0][i], screenEdges[1][i],
						screenEdges[0][i - 1], screenEdges[1][i - 1],
						screenEdges[2][i - 1], screenEdges[3][i - 1]);

				canvas.fillTriangle(screenEdges[0][i], screenEdges[1][i],
						screenEdges[2][i], screenEdges[3][i],
						screenEdges[2][i - 1], screenEdges[3][i - 1]);
			}
		}
	}

	public final void animate(boolean animate, boolean doRecalc) {

		int property;
		int subProperty;

		Keyframe keyframe;

		for (int i = 0; i < keyframeCount; i++) {

			keyframe = (Keyframe) keyframes.elementAt(i);
			// Each keyframe is moved to the document's current frame first, and inactive ones are
			// skipped, so only active keyframes change a field.
			keyframe.updatePosition(parent.document.currentFrame);

			if (!keyframe.isActive()) {
				continue;
			}

			property = keyframe.getPropertyId();
			subProperty = keyframe.getPointIndex();

			switch (property) {

			case 0: // visibility
				setVisibility(ShapeMath.lerp(keyframe.getValue(),
						keyframe.getProgress()));
				break;

			case 2:
				arc.x = ShapeMath.lerp(keyframe.getValue(), keyframe
						.getProgress());
				doRecalc = true;
				break;

			case 3:
				arc.y = ShapeMath.lerp(keyframe.getValue(), keyframe
						.getProgress());
				doRecalc = true;
				break;

			case 4:
				arc.x2 = ShapeMath.lerp(keyframe.getValue(), keyframe
						.getProgress());
				doRecalc = true;
				break;

			case 5:
				arc.y2 = ShapeMath.lerp(keyframe.getValue(), keyframe
						.getProgress());
				doRecalc = true;
				break;

			case 11: // rotation
				rotation = ShapeMath.lerpRound(keyframe.getValue(), keyframe
						.getProgress());
				doRecalc = true;
				break;

			case 1: // gradient end values, first (0) or second (1)
				switch (subProperty) {
				case 0:
					arc.rx = ShapeMath.lerpColor(keyframe.getValue(), keyframe
							.getProgress());
					doRecalc = true;
					break;

				case 1:
					arc.ry = ShapeMath.lerpColor(keyframe.getValue(), keyframe
							.getProgress());
					doRecalc = true;
					break;
				}
				break;
			}
		}

		// A true doRecalc from the caller also triggers the rebuild, but nothing is rebuilt unless
		// animate is true; visibility changes never set the flag.
		if (animate && doRecalc) {
			allocate();
			refresh();
		}
	}

	public final Object getProperty(int property, int subProperty) {
		switch (property) {

		case 2:
			return new Double(arc.x);

		case 3:
			return new Double(arc.y);

		case 4:
			return new Double(arc.x2);
			
		case 5:
			return new Double(arc.y2);
			
		case 11:
			return new Integer(rotation);

		case 1:
			// Any sub index other than 0 or 1 yields null, and setProperty and animate ignore it.
			return subProperty == 0 ? new Integer(arc.rx)
					: subProperty == 1 ? new Integer(arc.ry) : null;
					
		case 28: // number of colour steps
			return new Integer(segments - 1);
		}

		return null;
	}

	public final void setProperty(Object value, int property, int subProperty) {
		switch (property) {

		case 2:
			arc.x = ((Double) value).doubleValue();
			break;

		case 3:
			arc.y = ((Double) value).doubleValue();
			break;

		case 4:
			arc.x2 = ((Double) value).doubleValue();
			break;

		case 5:
			arc.y2 = ((Double) value).doubleValue();
			break;

		case 11:
			rotation = ((Integer) value).intValue();
			break;

		case 1:
			if (subProperty == 0) {
				arc.rx = ((Integer) value).intValue();
			} else if (subProperty == 1) {
				arc.ry = ((Integer) value).intValue();
			}
			break;

		case 28:
			// Changing segments here does not resize the arrays; allocate must run before the
			// next paint.
			segments = ((Integer) value).intValue() + 1;
			break;
		}
	}

	public final void writeSvg(PrintStream file) {
		file.println("\t\t\t<g>");

		for (int i = 1; i < segments; ++i) {

			file.print("\t\t\t\t" + "<polygon");
			file.print(" points=\"");

			// Corners go A i, B i, B i-1, A i-1 so the polygon outline runs around the quad rather
			// than across it; stroke and fill share the band colour.
			file.print(Integer.toString(screenEdges[0][i]) + " "
					+ Integer.toString(screenEdges[1][i]));

			file.print(", " + Integer.toString(screenEdges[2][i]) + " "
					+ Integer.toString(screenEdges[3][i]));

			file.print(", " + Integer.toString(screenEdges[2][i - 1]) + " "
					+ Integer.toString(screenEdges[3][i - 1]));

			file.print(", " + Integer.toString(screenEdges[0][i - 1]) + " "
					+ Integer.toString(screenEdges[1][i - 1]));

			file.print("\"");

			file.print(" stroke=\"" + toColorString(colors[i - 1]) + "\"");
			file.print(" fill=\"" + toColorString(colors[i - 1]) + "\"");

			file.println("/>");
		}

		file.println("\t\t\t</g>");
	}
}
