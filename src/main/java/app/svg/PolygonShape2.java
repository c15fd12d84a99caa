package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

/**
 * Polygon whose vertices are derived from the geometry record and vertex count; vertices and
 * screenPoints stay null until allocate() runs, so paint and refresh must follow it.
 */
public final class PolygonShape2 extends Element {
	
	private PathPoint geometry = new PathPoint();
	private int vertexCount;
	
	private double[][] vertices;
	
	/** Creates a new polygon with three vertices. */
	public PolygonShape2() {
		geometry.kind = 2;
		vertexCount = 3;
	}
	
	// Screen coordinates of the vertices, one {x, y} pair per vertex
	private int[][] screenPoints;
	
	//--------------------------------------------------------------------------
	// Public Members
	//--------------------------------------------------------------------------
	
	public final void load(DataInputStream in) throws IOException {
		name = in.readUTF();
		color = in.readInt();
		setFlags(in.readUnsignedByte());
		geometry  = new PathPoint(in);
		// Read as unsigned, so a stored count lands in 0..65535; save stores it with
		// writeShort, which keeps only the low 16 bits.
		vertexCount = in.readUnsignedShort();
		
		readBase(in);
	}
	
	public final void save(DataOutputStream out) throws IOException {
		out.writeUTF(name);
		out.writeInt(color);
		out.writeByte(getFlags());
		geometry.write(out);
		out.writeShort(vertexCount);
		
		writeBase(out);
	}
	
	public final void allocate() {
		vertices     = ShapeMath.computeVertices(
				geometry.x, geometry.y, geometry.x2, geometry.y2,
				vertexCount, geometry.rx, geometry.ry);
		// Reallocated on every allocate because the vertex count may have changed; the
		// coordinates are filled only by refresh.
		screenPoints = new int[vertices.length][2];
	}
	
	public final void refresh() {
		for (int i = 0; i < vertices.length; i++) {
			screenPoints[i][0] = toScreen(vertices[i][0], 0); // X
			screenPoints[i][1] = toScreen(vertices[i][1], 1); // Y
		}
	}
	
	public final void paint(Graphics g) {
		if (hidden) return;
		// The colour is set only when the document fills its background; otherwise the graphics
		// context keeps whatever colour was set last.
		if (parent.document.fillBackground) {
			g.setColor(color);
		}
		if (filled) {
			// fill as a fan of triangles around the first vertex
			for (int i = 2; i < vertices.length; i++) {
				g.fillTriangle(
						screenPoints[0][0], screenPoints[0][1],
						screenPoints[i][0], screenPoints[i][1],
						screenPoints[i-1][0], screenPoints[i-1][1]);
			}
		} else {
			g.setStrokeStyle(strokeStyle);
			int i=1;
			for (; i < vertices.length; i++)
			{
				g.drawLine(	screenPoints[i][0],  
							screenPoints[i][1],
							screenPoints[i-1][0],
							screenPoints[i-1][1]);
			}
			// After the loop i equals vertices.length, so --i selects the last vertex and this
			// line closes the outline back to the first. With zero vertices the index becomes -1
			// and throws.
			g.drawLine(	screenPoints[0][0],  
						screenPoints[0][1],
						screenPoints[--i][0],
						screenPoints[i][1]);
		}
	}

	public final void animate(boolean init, boolean need)
	{
		for (int i = 0; i < keyframeCount; i++) {
			int kpt;
			Keyframe kf = (Keyframe) keyframes.elementAt(i);
			kf.updatePosition(parent.document.currentFrame);
			if (kf.isActive())
				switch (kpt = kf.getPropertyId()) {
				case 0:
					// Alpha value
					setVisibility(ShapeMath.lerp(kf.getValue(), kf.getProgress()));
					break;
	         
				case 1:
					color = ShapeMath.lerpColor(kf.getValue(), kf.getProgress());
					break;

				// Geometry changes only mark need; vertices are rebuilt after the loop, and only
				// when init is true as well.
				case 2: geometry.x = ShapeMath.lerp(kf.getValue(), kf.getProgress()); need = true; break;
				case 3: geometry.y = ShapeMath.lerp(kf.getValue(), kf.getProgress()); need = true; break;
				case 4: geometry.x2 = ShapeMath.lerp(kf.getValue(), kf.getProgress()); need = true; break;
				case 5: geometry.y2 = ShapeMath.lerp(kf.getValue(), kf.getProgress()); need = true; break;
				case 10: geometry.rx = ShapeMath.lerpRound(kf.getValue(), kf.getProgress()); need = true; break;
				case 11: geometry.ry = ShapeMath.lerpRound(kf.getValue(), kf.getProgress()); need = true; break;
				}
		}
		
		// Both steps run in this order: allocate reallocates screenPoints, which
		// refresh then fills.
		if (init && need) {
			allocate();
			refresh();
		}
	}

	public final Object getProperty(int kpt, int ctrl) {
		switch (kpt) {
			case 2: return new Double(geometry.x);
			case 3: return new Double(geometry.y);
			case 4: return new Double(geometry.x2);
			case 5: return new Double(geometry.y2);
			case 10: return new Integer(geometry.rx);
			case 11: return new Integer(geometry.ry);
			case 26: return new Integer(vertexCount);
		}
		return null;
	}

	public final void setProperty(Object v, int kpt, int ctrl) {
		switch (kpt) {
			case 2: geometry.x = ((Double) v).doubleValue(); break;
			case 3: geometry.y = ((Double) v).doubleValue(); break;
			case 4: geometry.x2 = ((Double) v).doubleValue(); break;
			case 5: geometry.y2 = ((Double) v).doubleValue(); break;
			
			case 10: geometry.rx = ((Integer) v).intValue(); break;
			case 11: geometry.ry = ((Integer) v).intValue(); break;
			// Takes effect only at the next allocate(); until then vertices and screenPoints keep
			// the old length.
			case 26: vertexCount = ((Integer) v).intValue(); break;
			}
	}

	public final void writeSvg(PrintStream out) {
		// <polygon points="x1 y1, x2 y2, ..." />
		out.print("\t\t\t<polygon");
		out.print(" points=\"");
		// Emits the screen coordinates computed last, so refresh must have run; with no
		// vertices, index 0 throws.
		out.print(Integer.toString(screenPoints[0][0]) + " " + Integer.toString(screenPoints[0][1]));
		for (int i = 1; i < screenPoints.length; i++) {
			out.print(", " + Integer.toString(screenPoints[i][0]) + " " + Integer.toString(screenPoints[i][1]));
		}
		out.print("\"");
		writeSvgStyle(out, true, true);
		out.println("/>");
	}
}
