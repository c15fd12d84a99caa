/*
 * Draws an open line strip of count points sampled from two PathPoint descriptions, one giving the
 * x values and one the y values. load reads the points, allocate samples them through ShapeMath
 * into document values, refresh converts those to screen integers, and paint and writeSvg read
 * only the screen integers. animate and setProperty change the PathPoints; animate reruns allocate
 * and refresh itself, while setProperty leaves that to the caller. The constructor leaves the
 * inner coords arrays null, so allocate must run before refresh, paint or writeSvg.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

public final class Curve extends Element {
	private PathPoint start;
	private PathPoint end;
	/**
	 * samples[0] holds the values from start and samples[1] those from end; row 0 becomes screen x
	 * through axis 0 and row 1 becomes screen y through axis 1.
	 */
	private double[][] samples;
	private int[][] coords;
	/**
	 * Number of sampled points, stored in files as count minus 1, so a stored 2 gives 3 points and
	 * 2 segments.
	 */
	private int count;

	public Curve() {
		samples = new double[2][];
		coords = new int[2][];
		start = new PathPoint();
		end = new PathPoint();
		count = 3;
	}

	public final void load(DataInputStream dataInputStream) throws IOException {
		name = dataInputStream.readUTF();
		color = dataInputStream.readInt();
		setFlags(dataInputStream.readUnsignedByte());
		// The unsigned short plus one keeps count between 1 and 65536, so a loaded curve has at
		// least one point.
		count = dataInputStream.readUnsignedShort() + 1;
		start = new PathPoint(dataInputStream);
		end = new PathPoint(dataInputStream);
		readBase(dataInputStream);
	}

	public final void save(DataOutputStream dataOutputStream) throws IOException {
		dataOutputStream.writeUTF(name);
		dataOutputStream.writeInt(this.color);
		dataOutputStream.writeByte(getFlags());
		dataOutputStream.writeShort(count - 1);
		start.write(dataOutputStream);
		end.write(dataOutputStream);
		writeBase(dataOutputStream);
	}

	/**
	 * The sampled arrays must hold at least count entries, because refresh and paint index up
	 * to count.
	 */
	public final void allocate() {
		samples[0] = ShapeMath.values(start, count);
		samples[1] = ShapeMath.values(end, count);
		coords = new int[2][count];
	}

	public final void refresh() {
		for (int i = 0; i < count; i++) {
			coords[0][i] = toScreen(samples[0][i], 0);
			coords[1][i] = toScreen(samples[1][i], 1);
		}
	}

	public final void paint(Graphics g) {
		if (hidden) return;
		// When fillBackground is false the colour is not set, so the line takes whatever colour
		// the Graphics already holds.
		if (parent.document.fillBackground) g.setColor(color);
		g.setStrokeStyle(strokeStyle);
		// Each pass joins point i to point i-1, so count points give count-1 segments and a count
		// of 1 draws nothing.
		for (int i = 1; i < count; i++)
			g.drawLine(coords[0][i], coords[1][i], coords[0][i - 1], coords[1][i - 1]);
	}

	public final void animate(boolean update, boolean cu) {
		Keyframe keyframe;
		int i, index, property;
		PathPoint focusedPoint;

		for (i = 0; i < keyframeCount; i++) {
			keyframe = (Keyframe)keyframes.elementAt(i);
			keyframe.updatePosition(parent.document.currentFrame);
			if (!keyframe.isActive()) continue;
			if ((property = keyframe.getPropertyId()) == 0)
				setVisibility(ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress()));
			else
				if (property == 1)
					color = ShapeMath.lerpColor(keyframe.getValue(), keyframe.getProgress());
				else {
					// Point index 0 targets start and 1 targets end; any other index skips the
					// keyframe without setting cu.
					if ((index = keyframe.getPointIndex()) == 0)
						focusedPoint = start;
					else
						if (index == 1)
							focusedPoint = end;
						else
							continue;
					switch (property) {
					case 17:
						focusedPoint.x = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
						cu = true;
						break;
					case 18:
						focusedPoint.y = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
						cu = true;
						break;
					case 19:
						focusedPoint.x2 = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
						cu = true;
						break;
					case 20:
						focusedPoint.y2 = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
						cu = true;
						break;
					case 21:
						focusedPoint.x3 = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
						cu = true;
						break;
					case 22:
						focusedPoint.y3 = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
						cu = true;
						break;
					case 23:
						// rx and ry are ints, so they use lerpRound instead of lerp.
						focusedPoint.rx = ShapeMath.lerpRound(keyframe.getValue(), keyframe.getProgress());
						cu = true;
						break;
					case 24:
						focusedPoint.ry = ShapeMath.lerpRound(keyframe.getValue(), keyframe.getProgress());
						cu = true;
						break;
					}
				}
		}
		// Any geometry change resamples before converting, because refresh reads samples that
		// allocate rebuilds from the changed PathPoints.
		if (update && cu) {
			allocate();
			refresh();
		}
	}

	public final Object getProperty(int property, int index) {
		PathPoint controlPoint;

		// Code 28 ignores index and returns the stored form, count minus 1, which is the form
		// setProperty code 28 expects back.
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
	 * so the caller must call allocate and then refresh.
	 */
	public final void setProperty(Object object, int property, int index) {
		PathPoint controlPoint;

		if (property == 28) {
			// Adding 1 mirrors getProperty, so a value read back and written again leaves count
			// unchanged.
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
		// Points are written as screen integers from the last refresh, not document values, as x y
		// pairs separated by commas.
		printStream.print(Integer.toString(coords[0][0]) + " " + (Integer.toString(coords[1][0])));
		for (int i = 1; i < this.count; i++)
			printStream.print(", " + (Integer.toString(coords[0][i]) + " ") + (Integer.toString(coords[1][i])));
		printStream.print("\"");
		writeSvgStyle(printStream, true, false);
		printStream.println("/>");
	}
}
