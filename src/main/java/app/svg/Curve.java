package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

/**
 * A curve with two PathPoints, start and end. Each one is sampled separately: start gives the x
 * coordinates and end gives the y coordinates of count points.
 */
public final class Curve extends Element {
	private PathPoint start;
	private PathPoint end;
	private double[][] samples;
	private int[][] coords;
	private int count;

	public Curve() {
		samples = new double[2][];
		coords = new int[2][];
		start = new PathPoint();
		end = new PathPoint();
		count = 3;
	}

	public final void read(DataInputStream dataInputStream) throws IOException {
		name = dataInputStream.readUTF();
		color = dataInputStream.readInt();
		setKind(dataInputStream.readUnsignedByte());
		count = dataInputStream.readUnsignedShort() + 1;
		start = new PathPoint(dataInputStream);
		end = new PathPoint(dataInputStream);
		readAttributes(dataInputStream);
	}

	public final void write(DataOutputStream dataOutputStream) throws IOException {
		dataOutputStream.writeUTF(name);
		dataOutputStream.writeInt(this.color);
		dataOutputStream.writeByte(getKind());
		dataOutputStream.writeShort(count - 1);
		start.write(dataOutputStream);
		end.write(dataOutputStream);
		writeAttributes(dataOutputStream);
	}

	/**
	 * The sampled arrays must hold at least count entries, because updateCoords and paint index up
	 * to count.
	 */
	public final void resample() {
		samples[0] = ShapeMath.sampleCurve(start, count);
		samples[1] = ShapeMath.sampleCurve(end, count);
		// coords[0] holds the x values and coords[1] the y values, unlike Polyline, which uses one
		// pair per point.
		coords = new int[2][count];
	}

	public final void updateCoords() {
		for (int i = 0; i < count; i++) {
			coords[0][i] = toScreen(samples[0][i], 0);
			coords[1][i] = toScreen(samples[1][i], 1);
		}
	}

	public final void paint(Graphics g) {
		if (hidden) return;
		if (group.document.colored) g.setColor(color);
		g.setStrokeStyle(strokeStyle);
		for (int i = 1; i < count; i++)
			g.drawLine(coords[0][i], coords[1][i], coords[0][i - 1], coords[1][i - 1]);
	}

	public final void applyKeyframes(boolean update, boolean cu) {
		Keyframe keyframe;
		int i, index, property;
		PathPoint focusedPoint;

		for (i = 0; i < keyframeCount; i++) {
			keyframe = (Keyframe)keyframes.elementAt(i);
			keyframe.update(group.document.time);
			if (!keyframe.isEnabled()) continue;
			if ((property = keyframe.getProperty()) == 0)
				setX(ShapeMath.toUnit(keyframe.getValue(), keyframe.getScale()));
			else
				if (property == 1)
					color = ShapeMath.toInt(keyframe.getValue(), keyframe.getScale());
				else {
					// Here the index is 0-based: 0 selects start and 1 selects end. Any other
					// index is skipped. This differs from Polyline, which uses 1-based indices.
					if ((index = keyframe.getIndex()) == 0)
						focusedPoint = start;
					else
						if (index == 1)
							focusedPoint = end;
						else
							continue;
					switch (property) {
					case 17:
						focusedPoint.x = ShapeMath.toUnit(keyframe.getValue(), keyframe.getScale());
						cu = true;
						break;
					case 18:
						focusedPoint.y = ShapeMath.toUnit(keyframe.getValue(), keyframe.getScale());
						cu = true;
						break;
					case 19:
						focusedPoint.x2 = ShapeMath.toUnit(keyframe.getValue(), keyframe.getScale());
						cu = true;
						break;
					case 20:
						focusedPoint.y2 = ShapeMath.toUnit(keyframe.getValue(), keyframe.getScale());
						cu = true;
						break;
					case 21:
						focusedPoint.x3 = ShapeMath.toUnit(keyframe.getValue(), keyframe.getScale());
						cu = true;
						break;
					case 22:
						focusedPoint.y3 = ShapeMath.toUnit(keyframe.getValue(), keyframe.getScale());
						cu = true;
						break;
					// rx and ry are ints, so they go through toInteger rather than toUnit.
					case 23:
						focusedPoint.rx = ShapeMath.toInteger(keyframe.getValue(), keyframe.getScale());
						cu = true;
						break;
					case 24:
						focusedPoint.ry = ShapeMath.toInteger(keyframe.getValue(), keyframe.getScale());
						cu = true;
						break;
					}
				}
		}
		if (update && cu) {
			resample();
			updateCoords();
		}
	}

	/**
	 * Code 28 ignores index. Every other code needs index 0 or 1, and code 25 exposes the kind of
	 * the point.
	 */
	public final Object getValue(int property, int index) {
		PathPoint controlPoint;

		if (property == 28) return new Integer(count - 1);
		if (index == 0)
			controlPoint = start;
		else if (index == 1)
			controlPoint = end;
		else
			return null;
		switch (property) {
		case 17:
			return new Double(controlPoint.x);
		case 18:
			return new Double(controlPoint.y);
		case 19:
			return new Double(controlPoint.x2);
		case 20:
			return new Double(controlPoint.y2);
		case 21:
			return new Double(controlPoint.x3);
		case 22:
			return new Double(controlPoint.y3);
		case 23:
			return new Integer(controlPoint.rx);
		case 24:
			return new Integer(controlPoint.ry);
		case 25:
			return new Integer(controlPoint.kind);
		default:
			return null;
		}
	}

	/**
	 * Changing kind through code 25 changes which fields write emits. Code 28 does not resample,
	 * so the caller must call resample and then updateCoords.
	 */
	public final void setValue(Object object, int property, int index) {
		PathPoint controlPoint;

		if (property == 28) {
			count = ((Integer)object).intValue() + 1;
			return;
		}
		if (index == 0)
			controlPoint = start;
		else
			if (index == 1)
				controlPoint = end;
			else
				return;
		switch (property) {
		case 17:
			controlPoint.x = ((Double)object).doubleValue();
			break;
		case 18:
			controlPoint.y = ((Double)object).doubleValue();
			break;
		case 19:
			controlPoint.x2 = ((Double)object).doubleValue();
			break;
		case 20:
			controlPoint.y2 = ((Double)object).doubleValue();
			break;
		case 21:
			controlPoint.x3 = ((Double)object).doubleValue();
			break;
		case 22:
			controlPoint.y3 = ((Double)object).doubleValue();
			break;
		case 23:
			controlPoint.rx = ((Integer)object).intValue();
			break;
		case 24:
			controlPoint.ry = ((Integer)object).intValue();
			break;
		case 25:
			controlPoint.kind = ((Integer)object).intValue();
			break;
		}
	}

	public final void writeSvg(PrintStream printStream) {
		printStream.print("\t\t\t<polyline");
		printStream.print(" points=\"");
		printStream.print(Integer.toString(coords[0][0]) + " " + (Integer.toString(coords[1][0])));
		for (int i = 1; i < this.count; i++)
			printStream.print(", " + (Integer.toString(coords[0][i]) + " ") + (Integer.toString(coords[1][i])));
		printStream.print("\"");
		writeSvgAttributes(printStream, true, false);
		printStream.println("/>");
	}
}
