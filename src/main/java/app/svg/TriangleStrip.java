/*
 * Builds and draws a band of filled triangles between two edges that are sampled from one anchor
 * point and a skew. load and save stream the properties; allocate samples four coordinate arrays
 * and a color ramp; refresh maps the coordinates to screen integers; paint and writeSvg read only
 * the screen arrays and colors. So allocate and then refresh must run before painting or
 * exporting. animate writes active keyframe values into the anchor, its colors and the skew, and
 * reruns both steps when rebuild and dirty are both true.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

public final class TriangleStrip extends Element {
	// *** RUNTIME DATA ***
	
	/** Animated path points of the strip. */
  private double[][] coordinates = new double[4][];
	
	/** Animated screen coordinates of points of the strip. */
	private int[][] screenCoordinates;
	
	/** Fill colors for triangles. */
	private int[] stripColors;
	
	

	// *** PROPERTIES ***
	
	/** Geometry and colors of the strip. */
	private PathPoint anchor = new PathPoint();
	
	/** Skew of the strip. */
	private int skew;
	
	/** Number of points. */
	private int pointCount;


  /** Constructor. */
  public TriangleStrip() {
    super();
    
    // *** INIT ***
    anchor.kind = 2;
    pointCount = 3;
  }
	
	
	public final void load(DataInputStream dis) throws IOException {
		name = dis.readUTF();
		setFlags(dis.readUnsignedByte());
		anchor = new PathPoint(dis);
		skew = dis.readShort();
		// The stream holds the count minus one, so a stored 2 loads as 3 points; save reverses
		// this.
		pointCount = dis.readUnsignedShort() + 1;
		
		readBase(dis);
	}
	
	
	public final void save(DataOutputStream dos) throws IOException {
		dos.writeUTF(name);
		dos.writeByte(getFlags());
		anchor.write(dos);
		dos.writeShort(skew);
		dos.writeShort(pointCount - 1);
		
		writeBase(dos);
	}
	
	
  /** Calculate the colors, the path coordinates and the
   * screen coordinates arrays of the triangle strip.
   */
  public final void allocate() {	
		// Points of mean path
		double[] corners = ShapeMath.computeCorners(
		  anchor.x, anchor.y, anchor.x2, anchor.y2, skew);
		// The eight corner values are paired (0,4), (1,5), (2,6) and (3,7), and each pair is
		// sampled into pointCount values. refresh treats arrays 0 and 2 as x and arrays 1 and 3 as
		// y, so they trace two edges.
		coordinates[0] = ShapeMath.values(
		  new PathPoint(corners[0], corners[4]), pointCount);
		coordinates[1] = ShapeMath.values(
		  new PathPoint(corners[1], corners[5]), pointCount);
		coordinates[2] = ShapeMath.values(
		  new PathPoint(corners[2], corners[6]), pointCount);
		coordinates[3] = ShapeMath.values(
		  new PathPoint(corners[3], corners[7]), pointCount);
		
		// Color for each segment
		stripColors = ShapeMath.colors(new PathPoint(anchor.rx, anchor.ry), pointCount - 1);
		
		// This has the same length as the coordinate arrays, so refresh can fill all four rows in
		// one loop.
		screenCoordinates = new int[4][pointCount];
	}


	/** Set the screen position of all the triangle strip's points
   * from point geometry data.
   */
	public final void refresh() {
		// The second argument names the axis, so x rows use 0 and y rows use 1.
		for (int i = 0; i < pointCount; i++) {
			screenCoordinates[0][i] = toScreen(coordinates[0][i], 0);
			screenCoordinates[1][i] = toScreen(coordinates[1][i], 1);
			screenCoordinates[2][i] = toScreen(coordinates[2][i], 0);
			screenCoordinates[3][i] = toScreen(coordinates[3][i], 1);
		}
	}
	

	public final void paint(Graphics dest) {
		if (hidden) return;

		// The strip has no outline form, so nothing is drawn when the document does not fill
		// shapes.
		if (!parent.document.fillBackground) return;		
		// Each step joins points i-1 and i on both edges into a quad, split into two triangles
		// along the diagonal from edge one at i to edge two at i-1. With 3 points this draws 2
		// quads, which is 4 triangles.
		for (int i = 1; i < pointCount; i++) {
			dest.setColor(stripColors[i - 1]);
			dest.fillTriangle(screenCoordinates[0][i], screenCoordinates[1][i],
			                  screenCoordinates[0][i-1], screenCoordinates[1][i-1],
			                  screenCoordinates[2][i-1], screenCoordinates[3][i-1]);
			dest.fillTriangle(screenCoordinates[0][i], screenCoordinates[1][i],
			                  screenCoordinates[2][i], screenCoordinates[3][i],
			                  screenCoordinates[2][i-1], screenCoordinates[3][i-1]);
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
      if (!keyframe.isActive())
        continue;
      
      int type = keyframe.getPropertyId();
      // The point index matters only for color keyframes, where 0 selects anchor.rx and 1 selects
      // anchor.ry.
      int subType = keyframe.getPointIndex();
			switch (type) {
        case 0: {
          setVisibility(ShapeMath.lerp(keyframe.getValue(),
            keyframe.getProgress()));
          break;
        }
        case 1: {
          switch (subType) {
            case 0: {
              anchor.rx = ShapeMath.lerpColor(keyframe.getValue(),
                keyframe.getProgress());
              // Color changes mark the strip dirty because the ramp is built in allocate.
              dirty = true;
              break;
            }
            case 1: {
              anchor.ry = ShapeMath.lerpColor(keyframe.getValue(),
                keyframe.getProgress());
              dirty = true;
              break;
            }
            default:
              break;
          }
          break;
        }
        case 2: {
          anchor.x = ShapeMath.lerp(keyframe.getValue(),
            keyframe.getProgress());
          dirty = true;
          break;
        }
        case 3: {
          anchor.y = ShapeMath.lerp(keyframe.getValue(),
            keyframe.getProgress());
          dirty = true;
          break;
        }
        case 4: {
          anchor.x2 = ShapeMath.lerp(keyframe.getValue(),
            keyframe.getProgress());
          dirty = true;
          break;
        }
        case 5: {
          anchor.y2 = ShapeMath.lerp(keyframe.getValue(),
            keyframe.getProgress());
          dirty = true;
          break;
        }
        case 11: {
          skew = ShapeMath.lerpRound(keyframe.getValue(),
            keyframe.getProgress());
          dirty = true;
          break;
        }
        default:
          break;
      }
		}

		// Pre-calculate
		if (rebuild && dirty) {
			// Both flags are required. A caller that passes dirty as true forces a rebuild even
			// when no keyframe is active.
			allocate();
			refresh();
		}
	}
	
	
	
	
	public final Object getProperty(int dim1, int dim2) {
		switch (dim1) {
		case 2:		return new Double(anchor.x);
		case 3:		return new Double(anchor.y);
		case 4:		return new Double(anchor.x2);
		case 5:		return new Double(anchor.y2);
		case 11: return new Integer(skew);
		case 1:
			return (dim2 == 0) ? new Integer(anchor.rx) :
			       (dim2 == 1) ? new Integer(anchor.ry) : null;
		// This reports the count minus one, the same form that is saved. Case 28 in setProperty
		// adds the one back.
		case 28: return new Integer(pointCount - 1);
		default: return null;
		}
	}
	
	
	public final void setProperty(Object value, int dim1, int dim2) {
		switch (dim1) {
		case 2: anchor.x = ((Double)value).doubleValue(); break;
		case 3: anchor.y = ((Double)value).doubleValue(); break;
		case 4: anchor.x2 = ((Double)value).doubleValue(); break;
		case 5: anchor.y2 = ((Double)value).doubleValue(); break;
		case 11: skew = ((Integer)value).intValue(); break;
		case 1: 
			if (dim2 == 0) anchor.rx = ((Integer)value).intValue();
			else if (dim2 == 1) anchor.ry = ((Integer)value).intValue();
			break;
		// The new count reaches the arrays only after allocate runs; until then refresh and paint
		// index the old arrays with it.
		case 28: pointCount = ((Integer)value).intValue() + 1; break;
		}
	}
	
	
	/** Writes the strip as an SVG group of polygons.
   * @param   dest   Output stream.
   */	
	public final void writeSvg(PrintStream dest) {
		// The polygons use the screen coordinates from the last refresh. Each quad lists its
		// corners in the order edge one at i, edge two at i, edge two at i-1, edge one at i-1, so
		// the outline goes once around the quad. The stroke and fill share that segment's color.
		dest.println("\t\t\t<g>");
		for (int i = 1; i < pointCount; i++) {
			dest.print("\t\t\t\t<polygon");
			dest.print(" points=\"");
			dest.print(Integer.toString(screenCoordinates[0][i])+" "+Integer.toString(screenCoordinates[1][i]));
			dest.print(", "+Integer.toString(screenCoordinates[2][i])+" "+Integer.toString(screenCoordinates[3][i]));
			dest.print(", "+Integer.toString(screenCoordinates[2][i-1])+" "+Integer.toString(screenCoordinates[3][i-1]));
			dest.print(", "+Integer.toString(screenCoordinates[0][i-1])+" "+Integer.toString(screenCoordinates[1][i-1]));
			dest.print("\"");
			dest.print(" stroke=\""+toColorString(stripColors[i-1])+"\"");
			dest.print(" fill=\""+toColorString(stripColors[i-1])+"\"");
			dest.println("/>");
		}
		dest.println("\t\t\t</g>");
	}
	
}
