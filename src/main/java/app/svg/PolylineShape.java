package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

/**
 * Polyline drawn as ThickLine segments between points interpolated from the control points;
 * segments is null until allocate() runs.
 */
public final class PolylineShape extends Element {
	
	private ThickLine[] segments;
	private double strokeWidth;
	
	// Control points: {x, y} per point
	private double[][] points = new double[3][2];
	
	private int pointSlots;
	/** Creates a polyline with three control points at the origin. */
	public PolylineShape()
	{
		pointSlots = 3;
		strokeWidth = 0.0;
		points[0][0] = 0.0;
		points[0][1] = 0.0;
		points[1][0] = 0.0;
		points[1][1] = 0.0;
		points[2][0] = 0.0;
		points[2][1] = 0.0;
	}
	
	//--------------------------------------------------------------------------
	// Public Members
	//--------------------------------------------------------------------------
	
	public final void load(DataInputStream in) throws IOException {
		name = in.readUTF();
		color = in.readInt();
		setFlags(in.readUnsignedByte());
		
		// The stream holds the segment count; pointSlots is one more, the number of interpolated
		// points. For example, a stored 4 gives 5 points and 4 segments.
		pointSlots = in.readUnsignedShort() + 1;
		// The control point count comes from the stream and replaces the three points made by the
		// constructor.
		points = new double[in.readUnsignedShort()][2];
		for (int i = 0; i < points.length; i++) {
			points[i][0] = in.readFloat();
			points[i][1] = in.readFloat();
		}
		strokeWidth= in.readFloat();
	
		readBase(in);
	}
	
	public final void save(DataOutputStream out) throws IOException {
		out.writeUTF(name);
		out.writeInt(color);
		out.writeByte(getFlags());
		
		// Inverse of load: writes pointSlots - 1 so that reading it back restores the same
		// value.
		out.writeShort(pointSlots - 1);
		out.writeShort(points.length);
		for (int i = 0; i < points.length; i++) {
			out.writeFloat((float) points[i][0]);
			out.writeFloat((float) points[i][1]);
		}
		out.writeFloat((float) strokeWidth);
		
		writeBase(out);
	}
	
	public final void allocate() {
		double[][] interpPoints = ShapeMath.resample(points, pointSlots);
		// pointSlots points give pointSlots - 1 segments, so subdivide must return at least
		// pointSlots points.
		segments = new ThickLine[pointSlots - 1];
		for (int i = 0; i < segments.length; i++) {
			// The colour and width are copied into each segment here, which is why colour and
			// stroke keyframes set need, so the segments are rebuilt.
			segments[i] = new ThickLine(color, 0,
					interpPoints[i + 0][0], interpPoints[i + 0][1],
					interpPoints[i + 1][0], interpPoints[i + 1][1], strokeWidth);
			// Each new segment is attached to the current group; setParent repeats this when the
			// group changes.
			segments[i].setParent(parent);
		}
	}

	public final void refresh() {
		for (int i = 0; i < segments.length; i++) {
			segments[i].refresh();
		}
	}
	
	public final void setParent(Group g) {
		super.setParent(g);
		// Throws if allocate() has not yet created the segments.
		for (int i = 0; i < segments.length; i++) {
			segments[i].setParent(g);
		}
	}
	
	public final void paint(Graphics g) {
		if (hidden) return;
		for (int i = 0; i < segments.length; i++) {
			segments[i].paint(g);
		}
	}

	public final void animate(boolean init, boolean need) {
		for (int i = 0; i < keyframeCount; i++) {
			Keyframe kf = (Keyframe) keyframes.elementAt(i);
			// update property
			kf.updatePosition(parent.document.currentFrame);
			if (kf.isActive()) {
				int kpt;
				if ((kpt = kf.getPropertyId()) == 0)
				{
					// Alpha value
					setVisibility(ShapeMath.lerp(kf.getValue(), kf.getProgress()));
				} else if (kpt == 1) {
					// Color value
					color = ShapeMath.lerpColor(kf.getValue(), kf.getProgress());
					need = true;
				} else if (kpt == 12) {
					// Thickness of stroke
					strokeWidth = ShapeMath.lerp(kf.getValue(), kf.getProgress());
					need = true;
				} else {
					// Control point position
					int n = kf.getPointIndex() - 1;
					if (n >= 0 && n < points.length) {
						switch (kpt) {
						case 2: points[n][0] = ShapeMath.lerp(kf.getValue(), kf.getProgress()); need = true; break;
						case 3: points[n][1] = ShapeMath.lerp(kf.getValue(), kf.getProgress()); need = true; break;
						}
					}
				}
			}
		}
		if (init && need) {
			allocate();
			refresh();
		}
	}

	public final Object getProperty(int kpt, int ctrl) {
		if (kpt == 27) {
			return new Integer(points.length);
		} else if (kpt == 28) {
			return new Integer(pointSlots - 1);
		} else if (kpt == 2) {
			// ctrl is one-based like keyframe indices, so it is decremented before the range
			// check.
			if (--ctrl >= 0 && ctrl < points.length) {
				return new Double(points[ctrl][0]);
			}
		} else if (kpt == 3) {
			if (--ctrl >= 0 && ctrl < points.length) {
				return new Double(points[ctrl][1]);
			}
		} else if (kpt == 12) {
			return new Double(strokeWidth);
		}
		return null;
	}

	public final void setProperty(Object v, int kpt, int ctrl) {
		if (kpt == 27) {
			// Resizing keeps the leading points that fit; new points start at (0, 0). A negative
			// count throws.
			double[][] np = new double[((Integer) v).intValue()][2];
			int min = Math.min(points.length, np.length);
			for (int i = 0; i < min; i++) {
				np[i][0] = points[i][0];
				np[i][1] = points[i][1];
			}
			points = np;
		} else if (kpt == 28) {
			// Stored as segments plus one, matching the encoding used in load.
			pointSlots = ((Integer) v).intValue() + 1;
		} else if (kpt == 2) {
			if (--ctrl >= 0 && ctrl < points.length) {
				points[ctrl][0] = ((Double) v).doubleValue();
			}
		} else if (kpt == 3) {
			if (--ctrl >= 0 && ctrl < points.length) {
				points[ctrl][1] = ((Double) v).doubleValue();
			}
		} else if (kpt == 12) {
			strokeWidth = ((Double) v).doubleValue();
		}
	}
	
	public final void writeSvg(PrintStream out) {
		// <polyline points="x1 y1, x2 y2, ..." stroke-width="..." .../>
		double[][] interpPoints = ShapeMath.resample(points, pointSlots);
		out.print("\t\t\t<polyline");
		out.print(" points=\"");
		// Points are converted to screen coordinates here rather than taken from the segments, so
		// output does not depend on refresh having run.
		out.print(Integer.toString(toScreen(interpPoints[0][0], 0)) + " " + Integer.toString(toScreen(interpPoints[0][1], 1)));
		for (int i = 1; i < interpPoints.length; i++) {
			out.print(", " + Integer.toString(toScreen(interpPoints[i][0], 0)) + " " + Integer.toString(toScreen(interpPoints[i][1], 1)));
		}
		out.print("\"");
		
		// stroke width
		out.print(" stroke-width=\"" + Integer.toString(toScreen(strokeWidth, 4)) + "\"");
		out.print(" stroke-linecap=\"round\"");
		out.print(" stroke-linejoin=\"round\"");
		
		writeSvgStyle(out, true, false);
		out.println("/>");
	}
}
