package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TriangleShape extends Element {

	/**
	 * Six coordinate rows, one per triangle vertex component, filled by prepareCoords and indexed
	 * [component][instance].
	 */
	private double[][] coords = new double[6][];
	/**
	 * Screen coordinates in the same [component][instance] layout as coords; sized to count by
	 * prepareCoords, so computePoints and drawShape need prepareCoords to have run first.
	 */
	private int[][] points;
	private int[] colors;

	private int count;

	/**
	 * base supplies per-instance colours; first to sixth supply, in order, x1, y1, x2, y2, x3, y3
	 * for each of the count triangles.
	 */
	private PathPoint base = new PathPoint();
	private PathPoint first = new PathPoint();
	private PathPoint second = new PathPoint();
	private PathPoint third = new PathPoint();
	private PathPoint fourth = new PathPoint();
	private PathPoint fifth = new PathPoint();
	private PathPoint sixth = new PathPoint();

	public TriangleShape() {
		// Two instances until readFrom or setProperty changes the count.
		count = 2;
	}

	public final void readFrom(DataInputStream is) throws IOException {
		name = is.readUTF();
		setFlags(is.readUnsignedByte());
		// Count is stored as an unsigned short, so a stream can give 0 to 65535 instances; 0 draws
		// nothing.
		count = is.readUnsignedShort();
		// Fields are read in the same order writeTo writes them; changing one order without the
		// other breaks every stored file.
		base = new PathPoint(is);
		first = new PathPoint(is);
		second = new PathPoint(is);
		third = new PathPoint(is);
		fourth = new PathPoint(is);
		fifth = new PathPoint(is);
		sixth = new PathPoint(is);
		readExtras(is);
	}

	public final void writeTo(DataOutputStream os) throws IOException {
		os.writeUTF(name);
		os.writeByte(getFlags());
		// writeShort keeps only the low 16 bits, so a count above 65535 set through setProperty
		// does not survive a round trip.
		os.writeShort(count);
		base.write(os);
		first.write(os);
		second.write(os);
		third.write(os);
		fourth.write(os);
		fifth.write(os);
		sixth.write(os);
		writeExtras(os);
	}

	public final void prepareCoords() {
		// Colours, coordinates and the points array are all rebuilt to the current count, so this
		// must run again after count changes or drawShape indexes past the old arrays.
		colors = ShapeMath.colors(base, count);
		coords[0] = ShapeMath.coordsOf(first, count);
		coords[1] = ShapeMath.coordsOf(second, count);
		coords[2] = ShapeMath.coordsOf(third, count);
		coords[3] = ShapeMath.coordsOf(fourth, count);
		coords[4] = ShapeMath.coordsOf(fifth, count);
		coords[5] = ShapeMath.coordsOf(sixth, count);
		points = new int[6][count];
	}

	public final void computePoints() {
		// x coordinates use axis 0, y coordinates axis 1
		for (int i = 0; i < count; i++) {
			// Even rows are x values and use axis 0, odd rows are y values and use axis 1,
			// matching the x,y pairs that fillTriangle and drawLine take.
			points[0][i] = toScreen(coords[0][i], 0);
			points[1][i] = toScreen(coords[1][i], 1);
			points[2][i] = toScreen(coords[2][i], 0);
			points[3][i] = toScreen(coords[3][i], 1);
			points[4][i] = toScreen(coords[4][i], 0);
			points[5][i] = toScreen(coords[5][i], 1);
		}
	}

	public final void drawShape(Graphics g) {
		if (hidden)
			return;
		g.setStrokeStyle(strokeStyle);
		// Only outline mode sets a per-instance colour; otherwise every instance draws in whatever
		// colour the Graphics already holds.
		if (document.settings.outline) {
			if (filled) {
				for (int i = 0; i < count; i++) {
					g.setColor(colors[i]);
					g.fillTriangle(points[0][i], points[1][i], points[2][i],
							points[3][i], points[4][i], points[5][i]);
				}
			} else {
				for (int i = 0; i < count; i++) {
					g.setColor(colors[i]);
					// The three edges run vertex 1 to 2, 2 to 3 and 3 back to 1, closing the
					// outline.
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

	public final void applyKeyframes(boolean play, boolean fly) {
		int type;
		int target;
		Keyframe keyframe;
		for (int i = 0; i < keyframeCount; i++) {
			keyframe = (Keyframe) keyframes.elementAt(i);
			keyframe.seek(document.settings.time);
			if (keyframe.isActive()) {
				type = keyframe.getProperty();
				if (type == 0) {
					// Property 0 drives the element's time rather than a point.
					setTime(ShapeMath.toUnit(keyframe.getStart(),
							keyframe.getEnd()));
				} else {
					target = keyframe.getTarget();
					if (target == 0) {
						// On the base point only properties 23 and 24 are animated, and through
						// toPixel rather than toAngle; other types on target 0 are ignored.
						if (type == 23) {
							base.rx = ShapeMath.toPixel(keyframe.getStart(),
									keyframe.getEnd());
						} else if (type == 24) {
							base.ry = ShapeMath.toPixel(keyframe.getStart(),
									keyframe.getEnd());
						}
					} else {
						PathPoint p;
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
							p.x = ShapeMath.toUnit(keyframe.getStart(),
									keyframe.getEnd());
							// Any point change sets fly so the geometry is rebuilt after the loop;
							// base colour changes alone do not rebuild it.
							fly = true;
							break;
						case 18:
							p.y = ShapeMath.toUnit(keyframe.getStart(),
									keyframe.getEnd());
							fly = true;
							break;
						case 19:
							p.x2 = ShapeMath.toUnit(keyframe.getStart(),
									keyframe.getEnd());
							fly = true;
							break;
						case 20:
							p.y2 = ShapeMath.toUnit(keyframe.getStart(),
									keyframe.getEnd());
							fly = true;
							break;
						case 21:
							p.x3 = ShapeMath.toUnit(keyframe.getStart(),
									keyframe.getEnd());
							fly = true;
							break;
						case 22:
							p.y3 = ShapeMath.toUnit(keyframe.getStart(),
									keyframe.getEnd());
							fly = true;
							break;
						case 23:
							p.rx = ShapeMath.toAngle(keyframe.getStart(),
									keyframe.getEnd());
							fly = true;
							break;
						case 24:
							p.ry = ShapeMath.toAngle(keyframe.getStart(),
									keyframe.getEnd());
							fly = true;
							break;
						}
					}
				}
			}
		}
		// Rebuilding needs both play and a changed point, and happens once after all keyframes
		// rather than per keyframe.
		if (play && fly) {
			prepareCoords();
			computePoints();
		}
	}

	public final Object getProperty(int type, int target) {
		// property 27 is the shape count
		if (type == 27) {
			// Unknown targets or types return null, so callers must handle null.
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

	public final void setProperty(Object value, int type, int target) {
		if (type == 27) {
			// Changing count does not resize coords, colors or points; prepareCoords must run
			// before the next computePoints or drawShape.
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
			case 25:
				p.kind = ((Integer) value).intValue();
				break;
			}
		}
	}

}
