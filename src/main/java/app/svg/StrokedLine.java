package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A stroke drawn as one point per sample, colored along a ramp built from the start point.
 */
public final class StrokedLine extends Element {
	// *** RUNTIME DATA ***
	
	/** Sampled x and y coordinates of the stroke's points. */
  private double[][] curves = new double[2][];
	
	/** Animated screen coordinates of points of the stroke. */
	private int[][] screenCurves;
	
	/** Colors at the points. Used only when
   * filling is enabled. */
	private int[] colors;
	
	
	
	// *** PROPERTIES ***
	
	private int segmentCount;
	private PathPoint start = new PathPoint();
	private PathPoint control1 = new PathPoint();
	private PathPoint control2 = new PathPoint();
  
  
  public StrokedLine() {
    super();
    
    segmentCount = 2;
  }
	
	
	public final void load(DataInputStream dis) throws IOException {
		name = dis.readUTF();
		setFlags(dis.readUnsignedByte());
		segmentCount = dis.readUnsignedShort();
		start = new PathPoint(dis);
		control1 = new PathPoint(dis);
		control2 = new PathPoint(dis);
		
		readBase(dis);
	}

	
	public final void save(DataOutputStream dos) throws IOException {
		dos.writeUTF(name);
		dos.writeByte(getFlags());
		dos.writeShort(segmentCount);
		start.write(dos);
		control1.write(dos);
		control2.write(dos);
		
		writeBase(dos);
	}
	
	
	public final void allocate() {
		// Colors, both coordinate arrays and screenCurves all have segmentCount entries; paint and
		// refresh index them in step.
		colors = ShapeMath.colors(start, segmentCount);
		
		// control1 supplies the x samples and control2 the y samples.
		curves[0] = ShapeMath.values(control1, segmentCount);
		curves[1] = ShapeMath.values(control2, segmentCount);
		
		screenCurves = new int[2][segmentCount];
	}
	
	
	/** Compute the screen position of all the stroke's points
   * from point geometry data.
   */
  public final void refresh() {
		// Actual points
		for (int i = 0; i < segmentCount; i++) {
			screenCurves[0][i] = toScreen(curves[0][i], 0);
			screenCurves[1][i] = toScreen(curves[1][i], 1);
		}
	}


	public final void paint(Graphics dest) {		
		if (hidden) return;
		
		// Stroke style
		dest.setStrokeStyle(strokeStyle);
		
		// Draw stroke
		if (parent.document.fillBackground) {
			for (int i = 0; i < segmentCount; i++) {
				dest.setColor(colors[i]);
				// Each drawLine has equal endpoints, so it plots a single point per sample.
				dest.drawLine(screenCurves[0][i], screenCurves[1][i],
				              screenCurves[0][i], screenCurves[1][i]);
			}
		} else {
			for (int i = 0; i < segmentCount; i++) {
				dest.drawLine(screenCurves[0][i], screenCurves[1][i],
				              screenCurves[0][i], screenCurves[1][i]);
			}
		}
	}

	
	/** Applies the keyframes at the current document time
   * and rebuilds the geometry when needed.
   * @param  rebuild  If <CODE>true</CODE>, allocate
   *     and refresh.
   * @param  dirty   If <CODE>true</CODE>, changes have
   *     been made since last round.
   */  
	public final void animate(boolean rebuild, boolean dirty) {
		// Apply all timeline rules
		for (int i = 0; i < keyframeCount; i++) {
			Keyframe keyframe = (Keyframe) keyframes.elementAt(i);
			keyframe.updatePosition(parent.document.currentFrame);
			if (!keyframe.isActive()) continue;
				
			int type = keyframe.getPropertyId();
			if (type == 0) {
				setVisibility(ShapeMath.lerp(keyframe.getValue(),
          keyframe.getProgress()));
			} else {
				int subType = keyframe.getPointIndex();
				// Subtype 0 targets the start point, whose rx and ry hold the two ramp colors
				// rather than radii.
				if (subType == 0) {
					// The start point holds the colors
					if (type == 23) {
						start.rx = ShapeMath.lerpColor(keyframe.getValue(),
              keyframe.getProgress());
						dirty = true;
					} else if (type == 24) {
						start.ry = ShapeMath.lerpColor(keyframe.getValue(),
              keyframe.getProgress());
						dirty = true;
					}
				} else {
					PathPoint p;
					if (subType == 1) {
						p = control1;
					} else if (subType == 2) {
						p = control2;
					} else {
						// Unknown subtypes are skipped rather than applied to any point.
						continue;
					}
					
					switch (type) {
					case 17:
						p.x = ShapeMath.lerp(keyframe.getValue(),
              keyframe.getProgress());
						dirty = true;
            break;
					case 18:
						p.y = ShapeMath.lerp(keyframe.getValue(),
              keyframe.getProgress());
						dirty = true;
            break;
					case 19:
						p.x2 = ShapeMath.lerp(keyframe.getValue(),
              keyframe.getProgress());
						dirty = true;
            break;
					case 20:
						p.y2 = ShapeMath.lerp(keyframe.getValue(),
              keyframe.getProgress());
						dirty = true;
            break;
					case 21:
						p.x3 = ShapeMath.lerp(keyframe.getValue(),
              keyframe.getProgress());
						dirty = true;
            break;
					case 22:
						p.y3 = ShapeMath.lerp(keyframe.getValue(),
              keyframe.getProgress());
						dirty = true;
            break;
					case 23:
						p.rx = ShapeMath.lerpRound(keyframe.getValue(),
              keyframe.getProgress());
						dirty = true;
            break;
					case 24:
						p.ry = ShapeMath.lerpRound(keyframe.getValue(),
              keyframe.getProgress());
						dirty = true;
            break;
					default:
					}
				}
			}
		}
		
		// Calculate coordinates and transforms
		if (rebuild && dirty) {
			allocate();
			refresh();
		}
	}
	
  
	
	public final Object getProperty(int dim1, int dim2) {
		// Property 27 is the segment count and ignores dim2; all others choose the point by dim2.
		if (dim1 == 27) return new Integer(segmentCount);
		
		PathPoint p = null;
		switch (dim2) {
		case 0: p = start; break;
		case 1: p = control1; break;
		case 2: p = control2; break;
		default: return null;
		}
		
		switch (dim1) {
		case 17: return new Double(p.x);
		case 18: return new Double(p.y);
		case 19: return new Double(p.x2);
		case 20: return new Double(p.y2);
		case 21: return new Double(p.x3);
		case 22: return new Double(p.y3);
		case 23: return new Integer(p.rx);
		case 24: return new Integer(p.ry);
		case 25: return new Integer(p.kind);
		default: return null;
		}
	}
	
	
	public final void setProperty(Object value, int dim1, int dim2) {
		if (dim1 == 27) {
			// A new count takes effect only after allocate resizes the arrays; until then
			// paint uses the old arrays with the new count.
			segmentCount = ((Integer)value).intValue();
			return;
		}
		
		PathPoint p = null;
		switch (dim2) {
		case 0: p = start; break;
		case 1: p = control1; break;
		case 2: p = control2; break;
		default:
		  return;
		}
		
		switch (dim1) {
		case 17: p.x = ((Double)value).doubleValue(); break;
		case 18: p.y = ((Double)value).doubleValue(); break;
		case 19: p.x2 = ((Double)value).doubleValue(); break;
		case 20: p.y2 = ((Double)value).doubleValue(); break;
		case 21: p.x3 = ((Double)value).doubleValue(); break;
		case 22: p.y3 = ((Double)value).doubleValue(); break;
		case 23: p.rx = ((Integer)value).intValue(); break;
		case 24: p.ry = ((Integer)value).intValue(); break;
		case 25: p.kind = ((Integer)value).intValue(); break;
		}
	}
  
}
