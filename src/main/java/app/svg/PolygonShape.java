/*
 * Draws a closed polygon outline as one ThickLine per edge, with vertices that
 * ShapeMath.computeVertices derives from splineParams and segmentCount. allocate rebuilds the edge
 * lines; refresh, paint and setParent then forward to each line, so allocate has to run before
 * them. animate interpolates keyframed properties and reallocates when geometry, colour or stroke
 * width moved. writeSvg recomputes the vertices itself to emit an SVG polygon element.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

public final class PolygonShape extends Element {

	/**
	 * Source of the x, y, x2, y2, rx and ry arguments to computeVertices; kind starts at 2 until
	 * load replaces the point.
	 */
	private PathPoint splineParams = new PathPoint();
	private int segmentCount;
	private double strokeWidth;
	// one line per polygon edge
	private ThickLine[] segments;


	public PolygonShape() {
		splineParams.kind = 2;
		segmentCount = 3;
		strokeWidth = 0;
	}


	/**
	 * Order must match save. The segment count is unsigned 16-bit, and a larger value set
	 * through setProperty is truncated on write.
	 */
	public final void load(DataInputStream dis) throws IOException {
		name = dis.readUTF();
		color = dis.readInt();
		setFlags(dis.readUnsignedByte());
		splineParams = new PathPoint(dis);
		segmentCount = dis.readUnsignedShort();
		strokeWidth = dis.readFloat();

		// extended data
		readBase(dis);
	}


	public final void save(DataOutputStream dos) throws IOException {
		dos.writeUTF(name);
		dos.writeInt(color);
		dos.writeByte(getFlags());
		splineParams.write(dos);
		dos.writeShort(segmentCount);
		dos.writeFloat((float) strokeWidth);

		// extended data
		writeBase(dos);
	}


	public final void allocate() {
		// The vertex array must hold at least one entry, because the closing edge reads index
		// coords.length - 1.
		double[][] coords = ShapeMath.computeVertices(splineParams.x, splineParams.y,
				splineParams.x2, splineParams.y2, segmentCount,
				splineParams.rx, splineParams.ry);
		// build transformed Segments for this polygon
		segments = new ThickLine[coords.length];
		// Color and stroke width are copied into each line, so changing either requires an allocate;
		// this is why animating color sets updateCoords.
		segments[0] = new ThickLine(color, 0, coords[coords.length - 1][0],
				coords[coords.length - 1][1], coords[0][0], coords[0][1], strokeWidth);
		segments[0].setParent(parent);
		// Edge i joins vertex i - 1 to vertex i, and edge 0 closes the ring from the last vertex
		// to the first: with vertices v0, v1, v2 the edges are v2-v0, v0-v1 and v1-v2.
		for (int i = 1; i < segments.length; i++) {
			segments[i] = new ThickLine(color, 0, coords[i - 1][0],
					coords[i - 1][1], coords[i][0], coords[i][1], strokeWidth);
			segments[i].setParent(parent);
		}
	}


	public final void refresh() {
		for (int i = 0; i < segments.length; i++) {
			segments[i].refresh();
		}
	}


	/**
	 * The new transform is pushed into existing segments, so allocate must have run first or
	 * segments is null.
	 */
	public final void setParent(Group parent) {
		super.setParent(parent);
		for (int i = 0; i < segments.length; i++) {
			segments[i].setParent(parent);
		}
	}


	public final void paint(Graphics g) {
		if (hidden) {
			return;
		}
		for (int i = 0; i < segments.length; i++) {
			segments[i].paint(g);
		}
	}


	/**
	 * Types 10 and 11 use raw values for the spline radii; all geometry changes allocate the
	 * segments.
	 */
	public final void animate(boolean doApply, boolean updateCoords) {
		Keyframe keyframe;
		int type;
		for (int i = 0; i < keyframeCount; i++) {
			keyframe = (Keyframe) keyframes.elementAt(i);
			// Each keyframe is positioned on the document's current frame before it is tested. An
			// inactive keyframe leaves its property unchanged, and when several active keyframes
			// target one property, the later one in the list wins.
			keyframe.updatePosition(parent.document.currentFrame);
			if (keyframe.isActive()) {
				type = keyframe.getPropertyId();
				// Property id 26 has no case here, so the number of edges cannot be animated.
				switch (type) {
					case 0:
						setVisibility(ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress()));
						break;
					case 1:
						color = ShapeMath.lerpColor(keyframe.getValue(), keyframe.getProgress());
						updateCoords = true;
						break;
					case 2:
						splineParams.x = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
						updateCoords = true;
						break;
					case 3:
						splineParams.y = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
						updateCoords = true;
						break;
					case 4:
						splineParams.x2 = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
						updateCoords = true;
						break;
					case 5:
						splineParams.y2 = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
						updateCoords = true;
						break;
					case 10:
						splineParams.rx = ShapeMath.lerpRound(keyframe.getValue(), keyframe.getProgress());
						updateCoords = true;
						break;
					case 11:
						splineParams.ry = ShapeMath.lerpRound(keyframe.getValue(), keyframe.getProgress());
						updateCoords = true;
						break;
					case 12:
						strokeWidth = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
						updateCoords = true;
						break;
				}
			}
		}

		// updateCoords may already be true from the caller. With doApply false, the new values are
		// stored, but the existing lines keep their old geometry until a later allocate.
		if (doApply && updateCoords) {
			allocate();
			refresh();
		}
	}


	/**
	 * Returns a Double for coordinates and stroke width and an Integer for the count and radii;
	 * colour and any other id give null.
	 */
	public final Object getProperty(int type, int part) {
		switch (type) {
			case 2:
				return new Double(splineParams.x);
			case 3:
				return new Double(splineParams.y);
			case 4:
				return new Double(splineParams.x2);
			case 5:
				return new Double(splineParams.y2);
			case 12:
				return new Double(strokeWidth);
			case 26:
				return new Integer(segmentCount);
			case 10:
				return new Integer(splineParams.rx);
			case 11:
				return new Integer(splineParams.ry);
		}
		return null;
	}


	/**
	 * Type 26 sets segmentCount but does not allocate the segments; allocate must be called
	 * afterwards.
	 */
	public final void setProperty(Object value, int type, int part) {
		// The value must be boxed the way getProperty returns it, or the cast throws
		// ClassCastException; no case here rebuilds the lines.
		switch (type) {
			case 2:
				splineParams.x = ((Double) value).doubleValue();
				return;
			case 3:
				splineParams.y = ((Double) value).doubleValue();
				return;
			case 4:
				splineParams.x2 = ((Double) value).doubleValue();
				return;
			case 5:
				splineParams.y2 = ((Double) value).doubleValue();
				return;
			case 12:
				strokeWidth = ((Double) value).doubleValue();
				return;
			case 26:
				segmentCount = ((Integer) value).intValue();
				return;
			case 10:
				splineParams.rx = ((Integer) value).intValue();
				return;
			case 11:
				splineParams.ry = ((Integer) value).intValue();
		}
	}


	public final void writeSvg(PrintStream ps) {
		// Vertices come from the current parameters rather than from segments, so export does not
		// depend on allocate having run.
		double[][] coords = ShapeMath.computeVertices(splineParams.x, splineParams.y,
				splineParams.x2, splineParams.y2, segmentCount,
				splineParams.rx, splineParams.ry);
		// build points attribute
		ps.print("\t\t\t<polygon");
		ps.print(" points=\"");
		// Points are printed as space-separated pairs joined by commas: screen values 10, 20 and
		// 30, 40 give points="10 20, 30 40".
		ps.print(Integer.toString(toScreen(coords[0][0], 0)) + " " + Integer.toString(toScreen(coords[0][1], 1)));
		for (int i = 1; i < coords.length; i++) {
			ps.print(", " + Integer.toString(toScreen(coords[i][0], 0)) + " " + Integer.toString(toScreen(coords[i][1], 1)));
		}
		ps.print("\"");
		// Stroke width passes index 4 to toScreen, while vertex x and y pass 0 and 1.
		ps.print(" stroke-width=\"" + Integer.toString(toScreen(strokeWidth, 4)) + "\"");
		ps.print(" stroke-linejoin=\"round\"");
		writeSvgStyle(ps, false, false);
		ps.println("/>");
	}
}
