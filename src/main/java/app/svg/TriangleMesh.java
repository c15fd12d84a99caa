/*
 * Builds and draws a set of polygons whose per-polygon corners, fill values and colors ShapeMath
 * derives from seven PathPoints and two counts. allocate turns the PathPoints into colors and
 * vertex frames, refresh maps frames to integer screen points, and paint reads those points, so
 * the three must run in that order after any count or PathPoint change. animate writes keyframe
 * values into PathPoint fields and reruns allocate and refresh when geometry changed. getProperty
 * and setProperty address the same fields by property id and point index.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Draws triangleCount polygons of `sides` vertices each. Per-polygon corners, fills and colors are
 * derived from the PathPoints by ShapeMath.
 */
public final class TriangleMesh extends Element {
	/**
	 * Source of the per-polygon colors; its rx and ry are the fields animate drives with
	 * properties 23 and 24 at point index 0.
	 */
	private PathPoint origin = new PathPoint();
	/**
	 * Each corner yields one value per polygon through ShapeMath.values, and the four values of
	 * polygon i go to computeVertices together.
	 */
	private PathPoint corner1 = new PathPoint();
	private PathPoint corner2 = new PathPoint();
	private PathPoint corner3 = new PathPoint();
	private PathPoint corner4 = new PathPoint();
	/**
	 * Converted to one int per polygon through ShapeMath.ints and passed as the last two
	 * computeVertices arguments.
	 */
	private PathPoint fillA = new PathPoint();
	private PathPoint fillB = new PathPoint();
	private int triangleCount;
	/**
	 * Vertices per polygon; the inner arrays of both frames and screenPoints are indexed up to
	 * this count.
	 */
	private int sides = 3;
	
	/**
	 * frames[i][j] holds x at 0 and y at 1 for vertex j of polygon i; colors and screenPoints use
	 * the same polygon index. All three stay null until allocate runs.
	 */
	private double[][][] frames;
	private int[] colors;
	private int[][][] screenPoints;
	
	public TriangleMesh() {
		super();
		triangleCount = 2;
	}
	
	public final void load(DataInputStream in) throws IOException {
		name = in.readUTF();
		setFlags(in.readUnsignedByte());
		// Counts are stored as unsigned shorts, so only 0 to 65535 round-trip; save must keep this
		// exact field order.
		triangleCount = in.readUnsignedShort();
		origin = new PathPoint(in);
		corner1 = new PathPoint(in);
		corner2 = new PathPoint(in);
		corner3 = new PathPoint(in);
		corner4 = new PathPoint(in);
		fillA = new PathPoint(in);
		fillB = new PathPoint(in);
		sides = in.readUnsignedShort();
		readBase(in);
	}
 
	public final void save(DataOutputStream stream) throws IOException {
		stream.writeUTF(name);
		stream.writeByte(getFlags());
		stream.writeShort(triangleCount);
		origin.write(stream);
		corner1.write(stream);
		corner2.write(stream);
		corner3.write(stream);
		corner4.write(stream);
		fillA.write(stream);
		fillB.write(stream);
		stream.writeShort(sides);
		writeBase(stream);
	}
	
	/**
	 * Recomputes every per-polygon array from the current PathPoints and counts. Must run after
	 * triangleCount or sides change and before refresh() or paint(), which index these arrays.
	 */
	public final void allocate() {
		// paint reads colors[i] for each polygon, so ShapeMath.colors must supply at least
		// triangleCount entries.
		colors = ShapeMath.colors(origin, triangleCount);
		final double[][] corner = new double[4][];
		corner[0] = ShapeMath.values(corner1, triangleCount);
		corner[1] = ShapeMath.values(corner2, triangleCount);
		corner[2] = ShapeMath.values(corner3, triangleCount);
		corner[3] = ShapeMath.values(corner4, triangleCount);
		final int[][] fills = new int[2][];
		fills[0] = ShapeMath.ints(fillA, triangleCount);
		fills[1] = ShapeMath.ints(fillB, triangleCount);
		
		frames = new double[triangleCount][][];
		for (int i = 0; i < triangleCount; i++) {
			// refresh later reads sides vertices from each row, so computeVertices must return at
			// least that many, each with two coordinates.
			frames[i] = ShapeMath.computeVertices(corner[0][i], corner[1][i], corner[2][i], corner[3][i], sides, fills[0][i], fills[1][i]);
		}
		// Only allocated here; refresh() fills it.
		screenPoints = new int[triangleCount][sides][2];
	}
	
	/**
	 * Converts frames to screen coordinates with axis 0 for x and 1 for y. Needs allocate() first.
	 */
	public final void refresh() {
		for (int i = 0; i < triangleCount; i++) {
			for (int j = 0; j < sides; j++) {
				screenPoints[i][j][0] = toScreen(frames[i][j][0], 0);
				screenPoints[i][j][1] = toScreen(frames[i][j][1], 1);
			}
		}
	}
	
	public final void paint(Graphics g) {
		// dont draw self if hidden
		if (hidden) return;
		
		// set stroke style
		g.setStrokeStyle(strokeStyle);
		
		// With fillBackground off, the current Graphics color is used for every polygon; otherwise
		// each polygon is drawn in colors[i].
		if (!parent.document.fillBackground) {
			// user mode
			if (filled) {
				for (int i = 0; i < triangleCount; i++) {
					// Fans out from vertex 0: with 5 sides this draws triangles (0,2,1), (0,3,2)
					// and (0,4,3), sides minus 2 in all, and nothing when sides is below 3.
					for (int j = 2; j < sides; j++) {
						g.fillTriangle(screenPoints[i][0][0], screenPoints[i][0][1],
										screenPoints[i][j][0], screenPoints[i][j][1], 
										screenPoints[i][j-1][0], screenPoints[i][j-1][1]);
					}
				}
			} else {
				for (int i = 0; i < triangleCount; i++) {
					int j;
					for (j = 1; j < sides; j++) {
						g.drawLine(	screenPoints[i][j][0], screenPoints[i][j][1],
									screenPoints[i][j-1][0], screenPoints[i][j-1][1]);
					}
					// After the loop j equals sides, so stepping back gives the last vertex; with
					// 1 side the closing line joins vertex 0 to itself.
					j--;
					// close the outline back to the first point
					g.drawLine(	screenPoints[i][0][0], screenPoints[i][0][1],
								screenPoints[i][j][0], screenPoints[i][j][1]);
				}
			}
		} else {
			// anim mode
			if (filled) {
				for (int i = 0; i < triangleCount; i++) {
					g.setColor(colors[i]);
					for (int j = 2; j < sides; j++) {
						g.fillTriangle(screenPoints[i][0][0], screenPoints[i][0][1],
										screenPoints[i][j][0], screenPoints[i][j][1], 
										screenPoints[i][j-1][0], screenPoints[i][j-1][1]);
					}
				}
			} else {
				for (int i = 0; i < triangleCount; i++) {
					g.setColor(colors[i]);
					int j;
					for (j = 1; j < sides; j++) {
						g.drawLine(	screenPoints[i][j][0], screenPoints[i][j][1],
									screenPoints[i][j-1][0], screenPoints[i][j-1][1]);
					}
					j--;
					// close the outline back to the first point
					g.drawLine(	screenPoints[i][0][0], screenPoints[i][0][1],
								screenPoints[i][j][0], screenPoints[i][j][1]);
				}	
			}
		}
	}
	
	public final void animate(boolean doReduce, boolean canReduce) {
		// cycle through all associated keyframes
		Keyframe kt;
		int property;
		for (int i = 0; i < keyframeCount; i++) {
			// get keyframe
			kt = (Keyframe) keyframes.elementAt(i);
			
			// update position
			kt.updatePosition(parent.document.currentFrame);
			
			// if active
			if (kt.isActive()) {
				property = kt.getPropertyId();
				// visibility
				if (property == 0) {
					// Visibility changes leave canReduce alone, so they never force an allocate by
					// themselves.
					setVisibility(ShapeMath.lerp(kt.getValue(), kt.getProgress()));
					// geom
				} else {
					int easing = kt.getPointIndex();
					// Point index 0 addresses the origin, where only properties 23 and 24 are
					// applied, through lerpColor rather than lerpRound; other properties at index
					// 0 change nothing.
					if (easing == 0) {
						if (property == 23) {
							origin.rx = ShapeMath.lerpColor(kt.getValue(), kt.getProgress());
							canReduce = true;
						} else if (property == 24) {
							origin.ry = ShapeMath.lerpColor(kt.getValue(), kt.getProgress());
							canReduce = true;
						}
					} else {
						// Indices 1 to 6 select a corner or fill; any other index skips this
						// keyframe via continue.
						PathPoint point;
						if (easing == 1) {
							point = corner1;
						} else if (easing == 2) {
							point = corner2;
						} else if (easing == 3) {
							point = corner3;
						} else if (easing == 4) {
							point = corner4;
						} else if (easing == 5) {
							point = fillA;
						} else if (easing == 6) {
							point = fillB;
						} else continue;
						// Property 25 (kind) has no case, so animation does not change it here;
						// other unknown ids are ignored.
						switch (property) {
						case 17: // x
							point.x = ShapeMath.lerp(kt.getValue(), kt.getProgress());
							canReduce = true;
							break;
						case 18: // y
							point.y = ShapeMath.lerp(kt.getValue(), kt.getProgress());
							canReduce = true;
							break;
						case 19: // x2
							point.x2 = ShapeMath.lerp(kt.getValue(), kt.getProgress());
							canReduce = true;
							break;
						case 20: // y2
							point.y2 = ShapeMath.lerp(kt.getValue(), kt.getProgress());
							canReduce = true;
							break;
						case 21: // x3
							point.x3 = ShapeMath.lerp(kt.getValue(), kt.getProgress());
							canReduce = true;
							break;
						case 22: // y3
							point.y3 = ShapeMath.lerp(kt.getValue(), kt.getProgress());
							canReduce = true;
							break;
						case 23: // rx
							point.rx = ShapeMath.lerpRound(kt.getValue(), kt.getProgress());
							canReduce = true;
							break;
						case 24: // ry
							point.ry = ShapeMath.lerpRound(kt.getValue(), kt.getProgress());
							canReduce = true;
							break;
						}
					}
				}
			}
		}
		// canReduce starts as the caller's flag and turns true once any geometry keyframe is
		// applied. allocate must precede transform because transform reads frames.
		if (doReduce) {
			if (canReduce) {
				allocate();
				refresh();
			}
		}
	}
	
	public final Object getProperty(int property, int point) {
		// Counts are checked before the point index, so point is ignored for ids 26 and 27.
		if (property == 27) {
			return new Integer(triangleCount);
		} else if (property == 26) {
			return new Integer(sides);
		}
		PathPoint pt;
		if (point == 0) {
			pt = origin;
		} else if (point == 1) {
			pt = corner1;
		} else if (point == 2) {
			pt = corner2;
		} else if (point == 3) {
			pt = corner3;
		} else if (point == 4) {
			pt = corner4;
		} else if (point == 5) {
			pt = fillA;
		} else if (point == 6) {
			pt = fillB;
		} else return null;
		// Ids 17 to 22 come back as Double and 23 to 25 as Integer; an unknown id or point index
		// yields null.
		switch (property) {
		case 17:
			return new Double(pt.x);
		case 18:
			return new Double(pt.y);
		case 19:
			return new Double(pt.x2);
		case 20:
			return new Double(pt.y2);
		case 21:
			return new Double(pt.x3);
		case 22:
			return new Double(pt.y3);
		case 23:
			return new Integer(pt.rx);
		case 24:
			return new Integer(pt.ry);
		case 25:
			return new Integer(pt.kind);
		default:
			return null;
		}
	}
	
	/**
	 * theValue must be the boxed type getProperty returns for the same property, or the cast
	 * throws ClassCastException. Count changes take effect at the next allocate().
	 */
	public final void setProperty(Object theValue, int property, int point) {
		// As in getProperty, ids 26 and 27 ignore point; an out-of-range point or unknown id
		// leaves everything unchanged, and PathPoint edits also show only after the next
		// allocate().
		if (property == 27) {
			triangleCount = ((Integer) theValue).intValue();
			return;
		} else if (property == 26) {
			sides = ((Integer)theValue).intValue();
			return;
		}
		PathPoint pt;
		if (point == 0) {
			pt = origin;
		} else if (point == 1) {
			pt = corner1;
		} else if (point == 2) {
			pt = corner2;
		} else if (point == 3) {
			pt = corner3;
		} else if (point == 4) {
			pt = corner4;
		} else if (point == 5) {
			pt = fillA;
		} else if (point == 6) {
			pt = fillB;
		} else return;
		switch (property) {
		case 17:
			pt.x = ((Double) theValue).doubleValue();
			break;
		case 18:
			pt.y = ((Double) theValue).doubleValue();
			break;
		case 19:
			pt.x2 = ((Double) theValue).doubleValue();
			break;
		case 20:
			pt.y2 = ((Double) theValue).doubleValue();
			break;
		case 21:
			pt.x3 = ((Double) theValue).doubleValue();
			break;
		case 22:
			pt.y3 = ((Double) theValue).doubleValue();
			break;
		case 23:
			pt.rx = ((Integer) theValue).intValue();
			break;
		case 24:
			pt.ry = ((Integer) theValue).intValue();
			break;
		case 25:
			pt.kind = ((Integer)theValue).intValue();
			break;
		}
	}
}
