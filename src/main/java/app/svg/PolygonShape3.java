/*
 * A triangle element of a vector document that keeps its three vertices in model coordinates and a
 * pixel copy used for drawing. load and save move the name, color, flags, six vertices and base
 * data to and from a binary stream. refresh converts the vertices to screen positions, and paint
 * and writeSvg read only those screen positions. animate moves vertices from keyframe tracks and
 * calls refresh itself only when a vertex moved and the zoom changed; after other edits, paint and
 * writeSvg show the old positions until refresh runs.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

public final class PolygonShape3 extends Element
{
	/**
	 * Model coordinates interleaved as x0, y0, x1, y1, x2, y2: even indexes hold x and odd indexes
	 * hold y.
	 */
	private double[] points = new double[6];
	/**
	 * Only refresh refreshes this array, so draw and writeSvg use the values from its
	 * last run.
	 */
	private int[] polypoints = new int[6];

	public PolygonShape3()
	{
		this.points[0] = 0;
		this.points[1] = 0;
		this.points[2] = 0;
		this.points[3] = 0;
		this.points[4] = 0;
		this.points[5] = 0;
	}

	public final void load(DataInputStream dis) throws IOException
	{
		this.name = dis.readUTF();
		this.color = dis.readInt();
		this.setFlags( dis.readUnsignedByte() );

		// Read order must match save exactly. The six vertex floats sit between the flags
		// byte and the extra data.
		this.points[0] = dis.readFloat();
		this.points[1] = dis.readFloat();
		this.points[2] = dis.readFloat();
		this.points[3] = dis.readFloat();
		this.points[4] = dis.readFloat();
		this.points[5] = dis.readFloat();

		this.readBase(dis);
	}

	public final void save(DataOutputStream dos) throws IOException
	{
		dos.writeUTF(this.name);
		dos.writeInt(this.color);
		dos.writeByte(this.getFlags());

		// Values are narrowed to float, so a vertex that needed double precision comes back from
		// load slightly changed.
		dos.writeFloat((float)this.points[0]);
		dos.writeFloat((float)this.points[1]);
		dos.writeFloat((float)this.points[2]);
		dos.writeFloat((float)this.points[3]);
		dos.writeFloat((float)this.points[4]);
		dos.writeFloat((float)this.points[5]);

		this.writeBase(dos);
	}

	public final void refresh()
	{
		// The second argument of toScreen is 0 for x values and 1 for y values, matching the
		// interleaved layout.
		this.polypoints[0] = this.toScreen( this.points[0], 0 );
		this.polypoints[1] = this.toScreen( this.points[1], 1 );
		this.polypoints[2] = this.toScreen( this.points[2], 0 );
		this.polypoints[3] = this.toScreen( this.points[3], 1 );
		this.polypoints[4] = this.toScreen( this.points[4], 0 );
		this.polypoints[5] = this.toScreen( this.points[5], 1 );
	}

	public final void paint(Graphics g)
	{
		if (this.hidden)  return;

		// When fillBackground is false, the element's color is not set, so the shape is drawn in
		// whatever color g already holds.
		if ( this.parent.document.fillBackground )  g.setColor( this.color );

		if ( this.filled )
		{
			g.fillTriangle( this.polypoints[0], this.polypoints[1], this.polypoints[2], this.polypoints[3], this.polypoints[4], this.polypoints[5] );
		}
		else
		{
			g.setStrokeStyle( this.strokeStyle );
			g.drawLine( this.polypoints[0], this.polypoints[1], this.polypoints[2], this.polypoints[3] );
			g.drawLine( this.polypoints[2], this.polypoints[3], this.polypoints[4], this.polypoints[5] );
			// This line closes the outline back to the first vertex.
			g.drawLine( this.polypoints[4], this.polypoints[5], this.polypoints[0], this.polypoints[1] );
		}
	}

	public final void animate(boolean zoomChanged, boolean refresh)
	{
		// refresh forces an allocate even if no track moves a vertex, but only when zoomChanged is
		// also true.
		boolean moved = refresh;

		for (int i = 0; i < this.keyframeCount; i++)
		{
			Keyframe track = (Keyframe)this.keyframes.elementAt(i);
			// Each track is advanced to the document's current frame before its isActive check, so
			// inactive tracks are still updated.
			track.updatePosition( this.parent.document.currentFrame );

			if ( !track.isActive() )  continue;

			// getPropertyId selects the field (0 visibility, 1 color, 2 x, 3 y) and getPointIndex selects vertex 1
			// to 3. Any other value is ignored.
			int field = track.getPropertyId();
			// Vertex n maps to points index 2*(n-1) for x and 2*(n-1)+1 for y; for example, field
			// 3 with vertex 2 writes points[3].
			int axis = track.getPointIndex();

			switch (field)
			{
				case 0:  // VISIBILITY
					this.setVisibility( ShapeMath.lerp( track.getValue(), track.getProgress() ) );
					break;

				case 1:  // COLOR
					this.color = ShapeMath.lerpColor( track.getValue(), track.getProgress() );
					break;

				case 2:  // X
					switch (axis)
					{
						case 1:
							this.points[0] = ShapeMath.lerp( track.getValue(), track.getProgress() );
							moved = true;
							break;

						case 2:
							this.points[2] = ShapeMath.lerp( track.getValue(), track.getProgress() );
							moved = true;
							break;

						case 3:
							this.points[4] = ShapeMath.lerp( track.getValue(), track.getProgress() );
							moved = true;
							break;
					}
					break;

				case 3:  // Y
					switch (axis)
					{
						case 1:
							this.points[1] = ShapeMath.lerp( track.getValue(), track.getProgress() );
							moved = true;
							break;

						case 2:
							this.points[3] = ShapeMath.lerp( track.getValue(), track.getProgress() );
							moved = true;
							break;

						case 3:
							this.points[5] = ShapeMath.lerp( track.getValue(), track.getProgress() );
							moved = true;
							break;
					}
					break;
			}
		}
		// Size and color tracks never set moved, so on their own they do not allocate screen
		// coordinates.
		if (zoomChanged && moved)  this.refresh();
	}

	/**
	 * Uses the same field and vertex numbering as animate and returns a boxed Double, or null for
	 * any other combination.
	 */
	public final Object getProperty(int field, int axis)
	{
		if (field == 2)  // X axis
		{
			if (axis == 1)  return new Double( this.points[0] );
			else if (axis == 2)  return new Double( this.points[2] );
			else if (axis == 3)  return new Double( this.points[4] );
		}
		else if (field == 3)  // Y axis
		{
			if (axis == 1)  return new Double( this.points[1] );
			else if (axis == 2)  return new Double( this.points[3] );
			else if (axis == 3)  return new Double( this.points[5] );
		}
		return null;
	}

	/**
	 * For a vertex field the value must be a Double, or the cast throws ClassCastException; other
	 * field and vertex pairs are ignored, and for them nothing is cast.
	 */
	public final void setProperty(Object value, int field, int axis)
	{
		if (field == 2)  // X axis
		{
			if (axis == 1)  this.points[0] = ((Double)value).doubleValue();
			else if (axis == 2)  this.points[2] = ((Double)value).doubleValue();
			else if (axis == 3)  this.points[4] = ((Double)value).doubleValue();
		}
		else if (field == 3)  // Y axis
		{
			if (axis == 1)  this.points[1] = ((Double)value).doubleValue();
			else if (axis == 2)  this.points[3] = ((Double)value).doubleValue();
			else if (axis == 3)  this.points[5] = ((Double)value).doubleValue();
		}
	}

	/**
	 * Emits screen coordinates, not model coordinates, so refresh must run first.
	 */
	public final void writeSvg(PrintStream textStream)
	{
		textStream.print("\t\t\t<polygon");
		textStream.print(" points=\"");
		// Example: screen points (10,20), (30,40) and (50,60) give points="10 20, 30 40, 50 60".
		textStream.print( Integer.toString( this.polypoints[0] )+" "+Integer.toString( this.polypoints[1] ) );
		textStream.print( ", "+Integer.toString( this.polypoints[2] )+" "+Integer.toString( this.polypoints[3] ) );
		textStream.print( ", "+Integer.toString( this.polypoints[4] )+" "+Integer.toString( this.polypoints[5] ) );
		textStream.print("\"");
		this.writeSvgStyle(textStream, true, true);
		textStream.println("/>");
	}
}
