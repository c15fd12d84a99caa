package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

/**
 * SvgPolygon
 * Can only draw triangles, not arbitrary polygons
 */
public final class SvgPolygon extends Element {
	// triangle edges
	private ThickLine[] facets = new ThickLine[3];
	
	// x, y of each of the three corners
	private double[] points = new double[6];
	private double strokeWidth;
	
	public SvgPolygon() {
		super();
		points[0] = 0.0;
		points[1] = 0.0;
		points[2] = 0.0;
		points[3] = 0.0;
		points[4] = 0.0;
		points[5] = 0.0;
		strokeWidth = 0.0;
	}
	
	/**
	 * Order must mirror write(). Values travel as floats, so a save and load loses double
	 * precision.
	 */
	public final void load(DataInputStream in) throws IOException {
		name = in.readUTF();
		color = in.readInt();
		setFlags(in.readUnsignedByte());
		points[0] = (double) in.readFloat();
		points[1] = (double) in.readFloat();
		points[2] = (double) in.readFloat();
		points[3] = (double) in.readFloat();
		points[4] = (double) in.readFloat();
		points[5] = (double) in.readFloat();
		strokeWidth = (double) in.readFloat();
		readBase(in);
	}
	
	public final void save(DataOutputStream stream) throws IOException {
		stream.writeUTF(name);
		stream.writeInt(color);
		stream.writeByte(getFlags());
		stream.writeFloat((float) points[0]);
		stream.writeFloat((float) points[1]);
		stream.writeFloat((float) points[2]);
		stream.writeFloat((float) points[3]);
		stream.writeFloat((float) points[4]);
		stream.writeFloat((float) points[5]);
		stream.writeFloat((float) strokeWidth);
		writeBase(stream);
	}
	
	/**
	 * Build ThickLine facets from points array
	 */
	public final void allocate() {
		// Edges 0→1, 1→2 and 2→0 close the triangle. Color, points and stroke width are passed
		// into new ThickLines here, so edits to them show only after allocate().
		facets[0] = new ThickLine(color, 0, points[0], points[1], points[2], points[3], strokeWidth);
		facets[1] = new ThickLine(color, 0, points[2], points[3], points[4], points[5], strokeWidth);
		facets[2] = new ThickLine(color, 0, points[4], points[5], points[0], points[1], strokeWidth);
		facets[0].setParent(parent);
		facets[1].setParent(parent);
		facets[2].setParent(parent);
	}
	
	/**
	 * Transform ThickLine facets
	 */
	public final void refresh() {
		// facets are null until allocate() has run once, so allocate must come first.
		facets[0].refresh();
		facets[1].refresh();
		facets[2].refresh();
	}
	
	/**
	 * pass along group transforms to facets
	 * 
	 * @param parent the Group to apply
	 */
	public final void setParent(Group parent) {
		// Facets are transformed separately from this shape, so each one also needs the parent.
		super.setParent(parent);
		
		facets[0].setParent(parent);
		facets[1].setParent(parent);
		facets[2].setParent(parent);
	}

	/**
	 * draw facets to screen using the current graphics context
	 * 
	 * @param g the Graphics context to use
	 */
	public final void paint(Graphics g) {
		// dont draw self if hidden
		if (hidden) return;
		
		facets[0].paint(g);
		facets[1].paint(g);
		facets[2].paint(g);
	}

	/**
	 * Applies all keyframes active at the current frame.
	 * 
	 * @param doReduce whether to allocate and transform the facets after a change
	 * @param canReduce initial state of the "geometry changed" flag
	 */
	public final void animate(boolean doReduce, boolean canReduce) {
		// cycle through all associated keyframes
		Keyframe kt;
		int property, easing;
		for (int i = 0; i < keyframeCount; i++) {
			// get keyframe
			kt = (Keyframe) keyframes.elementAt(i);
			
			// update position
			kt.updatePosition(parent.document.currentFrame);
			
			// if active
			if (kt.isActive()) {
				property = kt.getPropertyId();
				easing = kt.getPointIndex();
				switch(property) {
				case 0: // visibility
					setVisibility(ShapeMath.lerp(kt.getValue(), kt.getProgress()));
					break;
				case 1:
					color = ShapeMath.lerpColor(kt.getValue(), kt.getProgress());
					// Color is passed into the facets at allocate, so a color change also needs a
					// allocate.
					canReduce = true;
					break;
				case 2: // Point X
					// Point 1..3 maps to points[(point - 1) * 2] for x, and y uses the next slot.
					// Other values do nothing.
					switch (easing) {
					case 1:
						points[0] = ShapeMath.lerp(kt.getValue(), kt.getProgress());
						canReduce = true;
						break;
					case 2:
						points[2] = ShapeMath.lerp(kt.getValue(), kt.getProgress());
						canReduce = true;
						break;
					case 3:
						points[4] = ShapeMath.lerp(kt.getValue(), kt.getProgress());
						canReduce = true;
						break;
					}
					break;
				case 3: // Point Y
					switch (easing) {
					case 1:
						points[1] = ShapeMath.lerp(kt.getValue(), kt.getProgress());
						canReduce = true;
						break;
					case 2:
						points[3] = ShapeMath.lerp(kt.getValue(), kt.getProgress());
						canReduce = true;
						break;
					case 3:
						points[5] = ShapeMath.lerp(kt.getValue(), kt.getProgress());
						canReduce = true;
						break;
					}
					break;
				case 12: // stroke width
					strokeWidth = ShapeMath.lerp(kt.getValue(), kt.getProgress());
					canReduce = true;
					break;
				}
			}	
		}
		// Rebuilds and transforms only when asked and something other than stroke changed.
		if (doReduce) {
			if (canReduce) {
				allocate();
				refresh();
			}
		}
	}
	
	/**
	 * Point 1..3 works as in animate. An unknown prop or point returns null.
	 */
	public final Object getProperty(int prop, int point) {
		if (prop == 2) {
			// x
			if (point == 1) {
				return new Double(points[0]);
			} else if (point == 2) {
				return new Double(points[2]);
			} else if (point == 3) {
				return new Double(points[4]);
			} 
		} else if (prop == 3) {
			// y
			if (point == 1) {
				return new Double(points[1]);
			} else if (point == 2) {
				return new Double(points[3]);
			} else if (point == 3) {
				return new Double(points[5]);
			}
		} else if (prop == 12) {
			return new Double(strokeWidth);
		}
		return null;
	}
	
	/**
	 * theValue must be a Double. An unknown prop or point is ignored. Facets update at the next
	 * allocate().
	 */
	public final void setProperty(Object theValue, int prop, int point) {
		if (prop == 2) {
			// x
			if (point == 1) {
				points[0] = ((Double) theValue).doubleValue();
			} else if (point == 2) {
				points[2] = ((Double) theValue).doubleValue();
			} else if (point == 3) {
				points[4] = ((Double) theValue).doubleValue();
			} 
		} else if (prop == 3) {
			// y
			if (point == 1) {
				points[1] = ((Double) theValue).doubleValue();
			} else if (point == 2) {
				points[3] = ((Double) theValue).doubleValue();
			} else if (point == 3) {
				points[5] = ((Double) theValue).doubleValue();
			}
		} else if (prop == 12) {
			strokeWidth = ((Double) theValue).doubleValue();
		}
	}
	
	public final void writeSvg(PrintStream stream) {
		stream.print("\t\t\t<polygon");
		// Emits the corners as "x y, x y, x y" in screen coordinates, with axis 0 for x and 1 for
		// y.
		stream.print(" points=\""
					+ Integer.toString(toScreen(points[0], 0)) 
					+ " " 
					+ Integer.toString(toScreen(points[1], 1)));
		stream.print(", "
					+ Integer.toString(toScreen(points[2], 0))
					+ " "
					+ Integer.toString(toScreen(points[3], 1)));
		stream.print(", "
					+ Integer.toString(toScreen(points[4], 0))
					+ " "
					+ Integer.toString(toScreen(points[5], 1)) + "\"");
		stream.print(" stroke-width=\"" + Integer.toString(toScreen(strokeWidth, 4)) + "\"");
		stream.print(" stroke-linejoin=\"round\"");
		writeSvgStyle(stream, false, false);
		stream.println("/>");
	}
}
