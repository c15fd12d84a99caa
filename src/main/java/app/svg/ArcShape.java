/*
 * Draws a set of count arcs, each with its own colour, bounds and angles, all generated from seven
 * PathPoint records. load and save keep those records in one fixed stream order. allocate expands
 * them into per-arc arrays: colours from base, four bound rows from first to fourth, and start and
 * sweep angles from fifth and sixth. refresh converts the bounds to screen integers, and paint
 * draws from those screen arrays. animate and setProperty change only the records, so a change
 * reaches the arrays only when allocate runs again, and refresh and paint need allocate to have
 * run at least once.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ArcShape extends Element {

	/**
	 * Four rows of world values indexed [row][arc]; refresh converts row k with axis index k, and
	 * each row must hold at least count entries.
	 */
	private double[][] coords = new double[4][];
	/**
	 * Screen values in the same [row][arc] layout, created with count columns by allocate; rows 0
	 * to 3 supply the x, y, width and height arguments of every arc call in paint.
	 */
	private int[][] points;
	private int[] colors;
	private int[] startAngles;
	private int[] sweepAngles;

	/**
	 * Number of arcs; every loop over the arrays runs up to it, so it must not exceed the lengths
	 * allocate last built.
	 */
	private int count;

	private PathPoint base = new PathPoint();
	private PathPoint first = new PathPoint();
	private PathPoint second = new PathPoint();
	private PathPoint third = new PathPoint();
	private PathPoint fourth = new PathPoint();
	private PathPoint fifth = new PathPoint();
	private PathPoint sixth = new PathPoint();

	/**
	 * Two arcs until load or setProperty sets another count.
	 */
	public ArcShape() {
		count = 2;
	}

	public final void load(DataInputStream is) throws IOException {
		name = is.readUTF();
		setFlags(is.readUnsignedByte());
		// Saved with writeShort but read unsigned, so only counts from 0 to 65535 come back
		// unchanged.
		count = is.readUnsignedShort();
		base = new PathPoint(is);
		first = new PathPoint(is);
		second = new PathPoint(is);
		third = new PathPoint(is);
		fourth = new PathPoint(is);
		fifth = new PathPoint(is);
		sixth = new PathPoint(is);
		// readBase runs last to mirror writeBase at the end of save; every read here must stay in
		// the same order as the writes in save.
		readBase(is);
	}

	public final void save(DataOutputStream os) throws IOException {
		os.writeUTF(name);
		os.writeByte(getFlags());
		os.writeShort(count);
		base.write(os);
		first.write(os);
		second.write(os);
		third.write(os);
		fourth.write(os);
		fifth.write(os);
		sixth.write(os);
		writeBase(os);
	}

	public final void allocate() {
		// Each array is replaced with one built from the current records and count, so this has to
		// follow any count or record change before refresh or paint read the arrays.
		colors = ShapeMath.colors(base, count);
		coords[0] = ShapeMath.values(first, count);
		coords[1] = ShapeMath.values(second, count);
		coords[2] = ShapeMath.values(third, count);
		coords[3] = ShapeMath.values(fourth, count);
		startAngles = ShapeMath.ints(fifth, count);
		sweepAngles = ShapeMath.ints(sixth, count);
		// New zero-filled screen arrays; paint before refresh would draw each arc at 0,0 with zero
		// size.
		points = new int[4][count];
	}

	public final void refresh() {
		for (int i = 0; i < count; i++) {
			points[0][i] = toScreen(coords[0][i], 0);
			points[1][i] = toScreen(coords[1][i], 1);
			points[2][i] = toScreen(coords[2][i], 2);
			points[3][i] = toScreen(coords[3][i], 3);
		}
	}

	public final void paint(Graphics g) {
		if (hidden)
			return;
		// Set once for all arcs, whether they are filled or outlined.
		g.setStrokeStyle(strokeStyle);
		// With fillBackground each arc takes its own entry from colors; otherwise no colour is set
		// and every arc uses whatever colour the Graphics already holds.
		if (parent.document.fillBackground) {
			if (filled) {
				for (int i = 0; i < count; i++) {
					g.setColor(colors[i]);
					g.fillArc(points[0][i], points[1][i], points[2][i],
							points[3][i], startAngles[i], sweepAngles[i]);
				}
			} else {
				for (int i = 0; i < count; i++) {
					g.setColor(colors[i]);
					g.drawArc(points[0][i], points[1][i], points[2][i],
							points[3][i], startAngles[i], sweepAngles[i]);
				}
			}
		} else {
			if (filled) {
				for (int i = 0; i < count; i++)
					g.fillArc(points[0][i], points[1][i], points[2][i],
							points[3][i], startAngles[i], sweepAngles[i]);
			} else {
				for (int i = 0; i < count; i++)
					g.drawArc(points[0][i], points[1][i], points[2][i],
							points[3][i], startAngles[i], sweepAngles[i]);
			}
		}
	}

	/**
	 * fly is a parameter copy, so setting it only affects this call, and the rebuild at the end
	 * runs only when play is also true. Keyframes are applied in list order, so a later active
	 * keyframe on the same property overwrites an earlier one.
	 */
	public final void animate(boolean play, boolean fly) {
		int type;
		int target;
		Keyframe keyframe;
		for (int i = 0; i < keyframeCount; i++) {
			keyframe = (Keyframe) keyframes.elementAt(i);
			// Every keyframe is moved to the document's current frame before isActive is checked,
			// whether or not it turns out active.
			keyframe.updatePosition(parent.document.currentFrame);
			if (keyframe.isActive()) {
				type = keyframe.getPropertyId();
				if (type == 0) {
					setVisibility(ShapeMath.lerp(keyframe.getValue(),
							keyframe.getProgress()));
				} else {
					target = keyframe.getPointIndex();
					// Target 0 is base, the colour source; only types 23 and 24 apply to it,
					// through lerpColor, and any other type is ignored.
					if (target == 0) {
						if (type == 23) {
							base.rx = ShapeMath.lerpColor(keyframe.getValue(),
									keyframe.getProgress());
							fly = true;
						} else if (type == 24) {
							base.ry = ShapeMath.lerpColor(keyframe.getValue(),
									keyframe.getProgress());
							fly = true;
						}
					} else {
						PathPoint p;
						// A target outside 0 to 6 selects no record, and the keyframe is skipped.
						if (target == 1)
							p = first;
						else if (target == 2)
							p = second;
						else if (target == 3)
							p = third;
						else if (target == 4)
							p = fourth;
						else if (target == 5)
							p = fifth;
						else if (target == 6)
							p = sixth;
						else
							continue;
						switch (type) {
						case 17:
							p.x = ShapeMath.lerp(keyframe.getValue(),
									keyframe.getProgress());
							// Angle changes to fifth and sixth also set fly, since startAngles and
							// sweepAngles are rebuilt only in allocate.
							fly = true;
							break;
						case 18:
							p.y = ShapeMath.lerp(keyframe.getValue(),
									keyframe.getProgress());
							fly = true;
							break;
						case 19:
							p.x2 = ShapeMath.lerp(keyframe.getValue(),
									keyframe.getProgress());
							fly = true;
							break;
						case 20:
							p.y2 = ShapeMath.lerp(keyframe.getValue(),
									keyframe.getProgress());
							fly = true;
							break;
						case 21:
							p.x3 = ShapeMath.lerp(keyframe.getValue(),
									keyframe.getProgress());
							fly = true;
							break;
						case 22:
							p.y3 = ShapeMath.lerp(keyframe.getValue(),
									keyframe.getProgress());
							fly = true;
							break;
						case 23:
							p.rx = ShapeMath.lerpRound(keyframe.getValue(),
									keyframe.getProgress());
							fly = true;
							break;
						case 24:
							p.ry = ShapeMath.lerpRound(keyframe.getValue(),
									keyframe.getProgress());
							fly = true;
							break;
						}
					}
				}
			}
		}
		// allocate must come first, because refresh reads the rebuilt coords and writes into the
		// new points array.
		if (play && fly) {
			allocate();
			refresh();
		}
	}

	/**
	 * Returns Double for types 17 to 22 and Integer for 23, 24, 25 and 27; type 27 ignores target,
	 * and other types or targets outside 0 to 6 give null.
	 */
	public final Object getProperty(int type, int target) {
		// property 27 is the shape count
		if (type == 27) {
			return new Integer(count);
		} else {
			PathPoint p;
			if (target == 0)
				p = base;
			else if (target == 1)
				p = first;
			else if (target == 2)
				p = second;
			else if (target == 3)
				p = third;
			else if (target == 4)
				p = fourth;
			else if (target == 5)
				p = fifth;
			else if (target == 6)
				p = sixth;
			else
				return null;
			switch (type) {
			case 17:
				return new Double(p.x);
			case 18:
				return new Double(p.y);
			case 19:
				return new Double(p.x2);
			case 20:
				return new Double(p.y2);
			case 21:
				return new Double(p.x3);
			case 22:
				return new Double(p.y3);
			case 23:
				return new Integer(p.rx);
			case 24:
				return new Integer(p.ry);
			case 25:
				return new Integer(p.kind);
			}
		}
		return null;
	}

	/**
	 * value must be the box getProperty returns for the same type, or a ClassCastException is
	 * thrown; a null value throws NullPointerException. Nothing is rebuilt here, and unknown types
	 * or targets are ignored.
	 */
	public final void setProperty(Object value, int type, int target) {
		if (type == 27) {
			// Count changes here take effect only after allocate rebuilds the arrays.
			count = ((Integer) value).intValue();
		} else {
			PathPoint p;
			if (target == 0)
				p = base;
			else if (target == 1)
				p = first;
			else if (target == 2)
				p = second;
			else if (target == 3)
				p = third;
			else if (target == 4)
				p = fourth;
			else if (target == 5)
				p = fifth;
			else if (target == 6)
				p = sixth;
			else
				return;
			switch (type) {
			case 17:
				p.x = ((Double) value).doubleValue();
				break;
			case 18:
				p.y = ((Double) value).doubleValue();
				break;
			case 19:
				p.x2 = ((Double) value).doubleValue();
				break;
			case 20:
				p.y2 = ((Double) value).doubleValue();
				break;
			case 21:
				p.x3 = ((Double) value).doubleValue();
				break;
			case 22:
				p.y3 = ((Double) value).doubleValue();
				break;
			case 23:
				p.rx = ((Integer) value).intValue();
				break;
			case 24:
				p.ry = ((Integer) value).intValue();
				break;
			// kind can be set here but animate has no case that changes it.
			case 25:
				p.kind = ((Integer) value).intValue();
				break;
			}
		}
	}

}
