/*
 * Applies a rectangular clip to a MIDP Graphics, with the rectangle kept in document units and
 * turned into screen integers by refresh. load and save use one field order. animate lerps
 * keyframed values into the rectangle, and getProperty and setProperty expose the same slots by
 * property code. paint reads only coords, so refresh must follow any change to values before the
 * new clip takes effect.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ClipRect extends Element {
	/**
	 * Clip rectangle as x, y, width and height in document units, the argument order of setClip
	 * and clipRect; property codes 2 to 5 map to slots 0 to 3.
	 */
	private double[] values;
	private int[] coords;
	/**
	 * When true, paint replaces the current clip; when false, it intersects with it, so the region
	 * can only shrink.
	 */
	private boolean replaceClip;

	public ClipRect() {
		values = new double[4];
		coords = new int[4];
		replaceClip = false;
		values[0] = 0.0;
		values[1] = 0.0;
		values[2] = 0.0;
		values[3] = 0.0;
	}

	public final void load(DataInputStream dataInputStream) throws IOException {
		name = dataInputStream.readUTF();
		values[0] = dataInputStream.readFloat();
		values[1] = dataInputStream.readFloat();
		values[2] = dataInputStream.readFloat();
		values[3] = dataInputStream.readFloat();
		// The flag is read after the four floats and before the base fields, the same order save
		// writes them.
		replaceClip = dataInputStream.readBoolean();
		readBase(dataInputStream);
	}

	public final void save(DataOutputStream dataOutputStream) throws IOException {
		dataOutputStream.writeUTF(name);
		dataOutputStream.writeFloat((float)values[0]);
		dataOutputStream.writeFloat((float)values[1]);
		dataOutputStream.writeFloat((float)values[2]);
		dataOutputStream.writeFloat((float)values[3]);
		dataOutputStream.writeBoolean(replaceClip);
		writeBase(dataOutputStream);
	}

	public final void refresh() {
		coords[0] = toScreen(values[0], 0);
		coords[1] = toScreen(values[1], 1);
		coords[2] = toScreen(values[2], 2);
		coords[3] = toScreen(values[3], 3);
	}

	public final void paint(Graphics graphics) {
		if (hidden) return;
		// Either call changes the Graphics state itself, so the clip also applies to whatever is
		// drawn with this Graphics afterwards.
		if (replaceClip) {
			graphics.setClip(coords[0], coords[1], coords[2], coords[3]);
			return;
		}
		graphics.clipRect(coords[0], coords[1], coords[2], coords[3]);
	}

	public final void animate(boolean update, boolean x) {
		Keyframe keyframe;
		int i, property;

		for (i = 0; i < keyframeCount; i++) {
			keyframe =  (Keyframe)keyframes.elementAt(i);
			keyframe.updatePosition(parent.document.currentFrame);
			if (!keyframe.isActive()) continue;
			// Code 1 has no case here, so colour keyframes are ignored and only visibility and the
			// four rectangle slots animate.
			switch (property = keyframe.getPropertyId()) {
			case 0:
				setVisibility(ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress()));
				break;
			case 2:
				values[0] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
				x = true;
				break;
			case 3:
				values[1] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
				x = true;
				break;
			case 4:
				values[2] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
				x = true;
				break;
			case 5:
				values[3] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
				x = true;
				break;
			}
		}
		// Passing true as the second argument forces a refresh even when no geometry keyframe
		// fired; update false leaves coords stale.
		if (update && x) refresh();
	}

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
		case 29:
			return new Boolean(replaceClip);
		default:
			return null;
		}
	}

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
		case 29:
			replaceClip = ((Boolean)object).booleanValue();
			break;
		}
	}
}
