/*
 * Draws an open line strip resampled from a list of control points held in document units. load
 * reads the sample count and the points. allocate asks ShapeMath.resample for the sampled path and
 * sizes coords to match, and refresh converts that path to screen integers. paint and writeSvg
 * read only those integers. animate and setProperty edit points through 1-based indices; animate
 * resamples itself, setProperty does not, and samples and coords stay null until allocate runs.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

public final class Polyline extends Element {
	/**
	 * One row per control point, holding x then y.
	 */
	private double[][] controlPoints;
	private double[][] samples;
	private int[][] coords;
	/**
	 * Requested sample count, stored in files as count minus 1; the number of rows resample
	 * returns decides how many segments are drawn.
	 */
	private int count;

	public Polyline() {
		controlPoints = new double[3][2];
		controlPoints[0][0] = 0.0;
		controlPoints[0][1] = 0.0;
		controlPoints[1][0] = 0.0;
		controlPoints[1][1] = 0.0;
		controlPoints[2][0] = 0.0;
		controlPoints[2][1] = 0.0;
		count = 3;
	}

	public final void load(DataInputStream dataInputStream) throws IOException {
		name = dataInputStream.readUTF();
		color = dataInputStream.readInt();
		setFlags(dataInputStream.readUnsignedByte());
		count = dataInputStream.readUnsignedShort() + 1;
		// The point total is read as its own unsigned short after the count, so save must write
		// the two in the same order.
		controlPoints = new double[dataInputStream.readUnsignedShort()][2];
		for (int i = 0; i < controlPoints.length; i++) {
			controlPoints[i][0] = dataInputStream.readFloat();
			controlPoints[i][1] = dataInputStream.readFloat();
		}
		readBase(dataInputStream);
	}

	public final void save(DataOutputStream dataOutputStream) throws IOException {
		dataOutputStream.writeUTF(name);
		dataOutputStream.writeInt(color);
		dataOutputStream.writeByte(getFlags());
		dataOutputStream.writeShort(count - 1);
		dataOutputStream.writeShort(controlPoints.length);
		for (int i = 0; i < controlPoints.length; i++) {
			dataOutputStream.writeFloat((float)controlPoints[i][0]);
			dataOutputStream.writeFloat((float)controlPoints[i][1]);
		}
		writeBase(dataOutputStream);
	}

	/**
	 * This must run before refresh, because that method indexes coords by samples.length and
	 * both arrays are replaced here.
	 */
	public final void allocate() {
		samples = ShapeMath.resample(controlPoints, count);
		coords = new int[samples.length][2];
	}

	public final void refresh() {
		for (int i = 0; i < samples.length; i++) {
			coords[i][0] = toScreen(samples[i][0], 0);
			coords[i][1] = toScreen(samples[i][1], 1);
		}
	}

	public final void paint(Graphics g) {	
		if (hidden) return;
		if (parent.document.fillBackground) g.setColor(color);
		g.setStrokeStyle(this.strokeStyle);
		// Uses samples.length rather than count, so the segment count matches the array allocate
		// built.
		for (int i = 1; i < samples.length; i++) {
			g.drawLine(coords[i][0], coords[i][1], coords[i - 1][0], coords[i - 1][1]);					
		}
	}

	public final void animate(boolean update, boolean pl) {
		Keyframe keyframe;
		int i, property, index;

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
					// keyframe indices of control points are 1-based
					if ((index = keyframe.getPointIndex() - 1) < 0 || index >= controlPoints.length) continue;
					switch (property) {
					case 2:
						controlPoints[index][0] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
						pl = true;
						break;
					case 3:
						controlPoints[index][1] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
						pl = true;
						break;
					}
				}
		}
		// The pl argument forces resampling even if no point keyframe fired; colour and visibility
		// keyframes alone never set it.
		if (update && pl) {
			allocate();
			refresh();
		}
	}

	public final Object getProperty(int property, int index) {
		if (property == 27)
			return new Integer(controlPoints.length);
		if (property == 28)
			return new Integer(count - 1);
		if (property == 2) {
			// Pre-decrementing turns the 1-based index into an array index, so index 1 reads
			// controlPoints[0] and index 0 returns null.
			if (--index < 0 || index >= controlPoints.length) return null;
			return new Double(controlPoints[index][0]);
		}
		if (property == 3) {
			if (--index < 0 || index >= controlPoints.length) return null;
			return new Double(controlPoints[index][1]);
		}
		return null;
	}

	/**
	 * Code 27 resizes the point array and keeps the leading points. New points start at 0,0 and
	 * dropped points are lost. None of these changes resample, so the caller must call resample
	 * and then refresh.
	 */
	public final void setProperty(Object object, int property, int index) {
		if (property == 27) {
			double[][] vertices = new double[((Integer)object).intValue()][2];
			// Copying only up to the shorter length avoids indexing past either array, whether the
			// array shrinks or grows.
			int min = Math.min(controlPoints.length, vertices.length);
			for (int i = 0; i < min; i++) {
				vertices[i][0] = controlPoints[i][0];
				vertices[i][1] = controlPoints[i][1];
			}
			controlPoints = vertices;
			return;
		}
		if (property == 28) {
			// Adding 1 mirrors getProperty code 28, so a value read back and written again leaves
			// count unchanged.
			count = ((Integer)object).intValue() + 1;
			return;
		}
		if (property == 2) {
			if (--index < 0 || index >= controlPoints.length) return;
			controlPoints[index][0] = ((Double)object).doubleValue();
			return;
		}
		if (property == 3) {
			if (--index < 0 || index >= controlPoints.length) return;
			controlPoints[index][1] = ((Double)object).doubleValue();
		}
	}

	public final void writeSvg(PrintStream printStream) {
		printStream.print("\t\t\t<polyline");
		printStream.print(" points=\"");
		printStream.print(Integer.toString(coords[0][0]) + " " + (Integer.toString(coords[0][1])));
		// Writes one x y pair per refreshed screen point, so the output reflects the last refresh
		// rather than the current control points.
		for (int i = 1; i < coords.length; i++)
			printStream.print(", " + (Integer.toString(coords[i][0]) + " ") + (Integer.toString(coords[i][1])));
		printStream.print("\"");
		writeSvgStyle(printStream, true, false);
		printStream.println("/>");
	}
}
