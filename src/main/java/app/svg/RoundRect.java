package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

/**
 * A rounded rectangle stored as six model values: x, y, width, height, arc width and arc height.
 * The values are kept in model units and mapped to screen pixels in coords before painting.
 */
public final class RoundRect extends Element {
	private double[] values;
	private int[] coords;

	public RoundRect() {
		values = new double[6];
		coords = new int[6];
		values[0] = 0.0;
		values[1] = 0.0;
		values[2] = 0.0;
		values[3] = 0.0;
		values[4] = 0.0;
		values[5] = 0.0;
	}

	/**
	 * The field order here must match write exactly, because the stream carries no tags.
	 * Coordinates are stored as 32-bit floats, so a double set through setValue loses precision
	 * after a write and read.
	 */
	public final void load(DataInputStream dataInputStream) throws IOException {
		name = dataInputStream.readUTF();
		color = dataInputStream.readInt();
		setFlags(dataInputStream.readUnsignedByte());
		values[0] = dataInputStream.readFloat();
		values[1] = dataInputStream.readFloat();
		values[2] = dataInputStream.readFloat();
		values[3] = dataInputStream.readFloat();
		values[4] = dataInputStream.readFloat();
		values[5] = dataInputStream.readFloat();
		readBase(dataInputStream);
	}

	public final void save(DataOutputStream dataOutputStream) throws IOException {
		dataOutputStream.writeUTF(name);
		dataOutputStream.writeInt(color);
		dataOutputStream.writeByte(getFlags());
		dataOutputStream.writeFloat((float)values[0]);
		dataOutputStream.writeFloat((float)values[1]);
		dataOutputStream.writeFloat((float)values[2]);
		dataOutputStream.writeFloat((float)values[3]);
		dataOutputStream.writeFloat((float)values[4]);
		dataOutputStream.writeFloat((float)values[5]);
		writeBase(dataOutputStream);
	}

	/**
	 * The arc sizes reuse the width and height axes (2 and 3), because they are extents, not
	 * positions. They scale the same way the box does.
	 */
	public final void refresh() {
		coords[0] = toScreen(values[0], 0);
		coords[1] = toScreen(values[1], 1);
		coords[2] = toScreen(values[2], 2);
		coords[3] = toScreen(values[3], 3);
		coords[4] = toScreen(values[4], 2);
		coords[5] = toScreen(values[5], 3);
	}

	/**
	 * This uses coords, so refresh must have run after the last change to values, or the
	 * shape from the previous frame is drawn.
	 */
	public final void paint(Graphics graphics) {
		if (hidden) return;
		if (parent.document.fillBackground) graphics.setColor(color);
		if (filled) {
			graphics.fillRoundRect(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
		}
		else {
			graphics.setStrokeStyle(strokeStyle);
			graphics.drawRoundRect(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
		}
	}

	/**
	 * Property codes 2 to 7 map to values[0] to values[5]. Codes 0 and 1 change position and
	 * colour, and they do not set shape. The shape argument lets a caller force an allocate even
	 * when no geometry keyframe fired.
	 */
	public final void animate(boolean update, boolean shape) {
		Keyframe keyframe;
		int property;

		for (int i = 0; i < keyframeCount; i++) {
			keyframe = (Keyframe)keyframes.elementAt(i);
			keyframe.updatePosition(parent.document.currentFrame);
			if (!keyframe.isActive()) continue;
			switch (property = keyframe.getPropertyId()) {
			case 0:
				setVisibility(ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress()));
				break;
			case 1:
				color = ShapeMath.lerpColor(keyframe.getValue(), keyframe.getProgress());
				break;
			case 2:
				values[0] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
				shape = true;
				break;
			case 3:
				values[1] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
				shape = true;
				break;
			case 4:
				values[2] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
				shape = true;
				break;
			case 5:
				values[3] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
				shape = true;
				break;
			case 6:
				values[4] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
				shape = true;
				break;
			case 7:
				values[5] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
				shape = true;
				break;
			}
		}
		if (update && shape) refresh();
	}

	/**
	 * This uses the same property codes as animate. Every other code returns null, and
	 * index is ignored because each property holds a single value.
	 */
	public final Object getProperty(int property, int index) {
		switch (property) {
		case 2:
			return new Double(values[0]);
		case 3:
			return new Double(values[1]);
		case 4:
			return new Double(values[2]);
		case 5:
			return new Double(values[3]);
		case 6:
			return new Double(values[4]);
		case 7:
			return new Double(values[5]);
		default:
			return null;
		}
	}

	/**
	 * The object must be a Double for codes 2 to 7, or the cast throws. Nothing here updates
	 * coords, so the caller has to run refresh before painting.
	 */
	public final void setProperty(Object object, int property, int index) {
		switch (property) {
		case 2:
			values[0] = ((Double)object).doubleValue();
			break;
		case 3:
			values[1] = ((Double)object).doubleValue();
			break;
		case 4:
			values[2] = ((Double)object).doubleValue();
			break;
		case 5:
			values[3] = ((Double)object).doubleValue();
			break;
		case 6:
			values[4] = ((Double)object).doubleValue();
			break;
		case 7:
			values[5] = ((Double)object).doubleValue();
			break;
		}
	}

	/**
	 * This writes screen coordinates, not model values, so the output reflects the zoom at the
	 * time it is written.
	 */
	public final void writeSvg(PrintStream printStream) {
		printStream.print("\t\t\t<rect");
		printStream.print(" x=\"" + Integer.toString(coords[0]) + "\"");
		printStream.print(" y=\"" + Integer.toString(coords[1]) + "\"");
		printStream.print(" width=\"" + Integer.toString(coords[2]) + "\"");
		printStream.print(" height=\"" + Integer.toString(coords[3]) + "\"");
		// arc sizes are diameters, SVG expects radii
		printStream.print(" rx=\"" + Integer.toString(coords[4] / 2) + "\"");
		printStream.print(" ry=\"" + Integer.toString(coords[5] / 2) + "\"");
		writeSvgStyle(printStream, true, true);
		printStream.println("/>");
	}
}
