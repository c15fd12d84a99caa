/*
 * Draws count triangles, each with its own colour and three vertices, generated from seven
 * PathPoint records. The six vertex components come one each from first to sixth, and the colours
 * come from base. allocate expands the records into per-triangle arrays, refresh maps them to
 * screen integers, and paint fills or outlines from those arrays. load and save share one fixed
 * stream layout. animate and setProperty change only the records, so an edit reaches the drawing
 * only after allocate and then refresh run.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TriangleShape extends Element {

	/**
	 * Six coordinate rows, one per triangle vertex component, filled by allocate and indexed
	 * [component][instance].
	 */
	private double[][] coords = new double[6][];
	/**
	 * Screen coordinates in the same [component][instance] layout as coords; sized to count by
	 * allocate, so refresh and paint need allocate to have run first.
	 */
	private int[][] points;
	/**
	 * One colour per triangle built from base; paint reads it only when the document fills its
	 * background.
	 */
	private int[] colors;

	/**
	 * Number of triangles drawn; every loop runs up to it, so it must not exceed the array lengths
	 * from the last allocate.
	 */
	private int count;

	private PathPoint base = new PathPoint();
	private PathPoint first = new PathPoint();
	private PathPoint second = new PathPoint();
	private PathPoint third = new PathPoint();
	private PathPoint fourth = new PathPoint();
	private PathPoint fifth = new PathPoint();
	private PathPoint sixth = new PathPoint();

	public TriangleShape() {
		// Two instances until load or setProperty changes the count.
		count = 2;
	}

	public final void load(DataInputStream is) throws IOException {
		name = is.readUTF();
		setFlags(is.readUnsignedByte());
		// Saved with writeShort but read unsigned, so counts outside 0 to 65535 do not round-trip
		// unchanged.
		count = is.readUnsignedShort();
		// Fields are read in the same order save writes them; changing one order without the
		// other breaks every stored file.
		base = new PathPoint(is);
		first = new PathPoint(is);
		second = new PathPoint(is);
		third = new PathPoint(is);
		fourth = new PathPoint(is);
		fifth = new PathPoint(is);
		sixth = new PathPoint(is);
		readBase(is);
	}

	public final void save(DataOutputStream os) throws IOException {
		os.writeUTF(name);
		os.writeByte(getFlags());
		// writeShort keeps only the low 16 bits of count.
		os.writeShort(count);
		base.write(os);
		first.write(os);
		second.write(os);
		third.write(os);
		fourth.write(os);
		fifth.write(os);
		sixth.write(os);
		// writeBase goes last to match readBase at the end of load.
		writeBase(os);
	}

	public final void allocate() {
		// Colours, coordinates and the points array are all rebuilt to the current count, so this
		// must run again after count changes or paint indexes past the old arrays.
		colors = ShapeMath.colors(base, count);
		coords[0] = ShapeMath.values(first, count);
		coords[1] = ShapeMath.values(second, count);
		coords[2] = ShapeMath.values(third, count);
		coords[3] = ShapeMath.values(fourth, count);
		coords[4] = ShapeMath.values(fifth, count);
		coords[5] = ShapeMath.values(sixth, count);
		// New zero-filled arrays with six rows in the coords order; paint before refresh would
		// collapse every triangle onto 0,0.
		points = new int[6][count];
	}

	public final void refresh() {
		// x coordinates use axis 0, y coordinates axis 1
		for (int i = 0; i < count; i++) {
			points[0][i] = toScreen(coords[0][i], 0);
			points[1][i] = toScreen(coords[1][i], 1);
			points[2][i] = toScreen(coords[2][i], 0);
			points[3][i] = toScreen(coords[3][i], 1);
			points[4][i] = toScreen(coords[4][i], 0);
			points[5][i] = toScreen(coords[5][i], 1);
		}
	}

	/**
	 * Triangle i has vertices from row pairs (0,1), (2,3) and (4,5); an outline is three drawLine
	 * calls, the last one closing back to the first vertex.
	 */
	public final void paint(Graphics g) {
		if (hidden)
			return;
		// Set once before both branches, so it is in place for every triangle whether filled or
		// outlined.
		g.setStrokeStyle(strokeStyle);
		// Without fillBackground no per-triangle colour is set, and every triangle uses the
		// Graphics' current colour.
		if (parent.document.fillBackground) {
			if (filled) {
				for (int i = 0; i < count; i++) {
					g.setColor(colors[i]);
					g.fillTriangle(points[0][i], points[1][i], points[2][i],
							points[3][i], points[4][i], points[5][i]);
				}
			} else {
				for (int i = 0; i < count; i++) {
					g.setColor(colors[i]);
					g.drawLine(points[0][i], points[1][i], points[2][i],
							points[3][i]);
					g.drawLine(points[2][i], points[3][i], points[4][i],
							points[5][i]);
					g.drawLine(points[4][i], points[5][i], points[0][i],
							points[1][i]);
				}
			}
		} else {
			if (filled) {
				for (int i = 0; i < count; i++)
					g.fillTriangle(points[0][i], points[1][i], points[2][i],
							points[3][i], points[4][i], points[5][i]);
			} else {
				for (int i = 0; i < count; i++) {
					g.drawLine(points[0][i], points[1][i], points[2][i],
							points[3][i]);
					g.drawLine(points[2][i], points[3][i], points[4][i],
							points[5][i]);
					g.drawLine(points[4][i], points[5][i], points[0][i],
							points[1][i]);
				}
			}
		}
	}

	/**
	 * fly is a parameter copy, so marking it true only decides the rebuild at the end of this
	 * call, which runs only when play is true. Later active keyframes in the list overwrite
	 * earlier ones on the same property.
	 */
	public final void animate(boolean play, boolean fly) {
		int type;
		int target;
		Keyframe keyframe;
		for (int i = 0; i < keyframeCount; i++) {
			keyframe = (Keyframe) keyframes.elementAt(i);
			// Every keyframe is moved to the current frame before the active check, active or not.
			keyframe.updatePosition(parent.document.currentFrame);
			if (keyframe.isActive()) {
				type = keyframe.getPropertyId();
				if (type == 0) {
					setVisibility(ShapeMath.lerp(keyframe.getValue(),
							keyframe.getProgress()));
				} else {
					target = keyframe.getPointIndex();
					// Target 0 is base, the colour source; only types 23 and 24 apply to it,
					// through lerpColor, and other types are ignored.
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
						// Targets outside 0 to 6 leave p unset and skip to the next keyframe.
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
							// Any point change sets fly so the geometry is rebuilt after the loop.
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
		// allocate must precede refresh: it rebuilds coords from the records and replaces points
		// with arrays sized to count, which refresh then fills.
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
	 * value must be the box getProperty returns for that type, or a ClassCastException is thrown;
	 * a null value throws NullPointerException. Point edits, like count edits, reach the drawing
	 * only after allocate and refresh.
	 */
	public final void setProperty(Object value, int type, int target) {
		if (type == 27) {
			// Changing count does not resize coords, colors or points; allocate must run
			// before the next refresh or paint.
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
			// kind is settable here, but animate has no case that changes it.
			case 25:
				p.kind = ((Integer) value).intValue();
				break;
			}
		}
	}

}
