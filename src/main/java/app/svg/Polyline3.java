package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

/**
 * Polyline3.
 */
public final class Polyline3 extends Element
{
    /**
     * Point pairs are {x, y}; coordinates are kept as double but stored in the stream as float.
     */
    private double  [][]    points;
    private double          strokeWidth;
    /**
     * Stays null until allocate runs; setParent, refresh and draw index it without
     * a null check, so allocate must come first.
     */
    private ThickLine []    segments;

    /**
     * Polyline3 constructor.
     */
    public Polyline3()
    {
        super();
        // Starts as three points at the origin, so a fresh element has two segments.
        points         = new double[3][2];
        points[0][0]   = 0.0;
        points[0][1]   = 0.0;
        points[1][0]   = 0.0;
        points[1][1]   = 0.0;
        points[2][0]   = 0.0;
        points[2][1]   = 0.0;
        strokeWidth    = 0.0;
    }

    /**
     * Read data from stream.
     * @param in the input stream
     * @throws IOException if an I/O error occurs
     */
    public final void load(DataInputStream in) throws IOException
    {
        name    = in.readUTF();
        color         = in.readInt();
        setFlags(in.readUnsignedByte());
        // The point count is an unsigned short, 0 to 65535, matching the writeShort in save.
        points         = new double[in.readUnsignedShort()][2];
        for (int i = 0; i < points.length; i++)
        {
            points[i][0] = in.readFloat();
            points[i][1] = in.readFloat();
        }
        strokeWidth    = in.readFloat();
        // Base data comes after this element's own fields, in the same order save writes
        // them.
        readBase(in);
    }

    /**
     * Write data to stream.
     * @param out the output stream
     * @throws IOException if an I/O error occurs
     */
    public final void save(DataOutputStream out) throws IOException
    {
        out.writeUTF(name);
        out.writeInt(color);
        out.writeByte(getFlags());
        out.writeShort(points.length);
        for (int i = 0; i < points.length; i++)
        {
            out.writeFloat((float) points[i][0]);
            out.writeFloat((float) points[i][1]);
        }
        out.writeFloat((float) strokeWidth);
        writeBase(out);
    }

    /**
     * Build segments.
     */
    public final void allocate()
    {
        // n points give n - 1 segments, e.g. 4 points give 3; one point gives none, and an empty
        // point list makes the size -1, which throws NegativeArraySizeException.
        segments = new ThickLine[points.length - 1];
        for (int i = 0; i < segments.length; i++)
        {
            // Each segment copies color and strokeWidth when it is built, so changing either needs
            // an allocate to show.
            segments[i] = new ThickLine(color, 0, points[i][0], points[i][1],
                points[i + 1][0], points[i + 1][1], strokeWidth);
            // Segments are replaced on every allocate, so each new one must get the group's
            // viewport here.
            segments[i].setParent(parent);
        }
    }

    /**
     * Layout segments.
     */
    public final void refresh()
    {
        for (int i = 0; i < segments.length; i++)
        {
            segments[i].refresh();
        }
    }

    /**
     * Apply a viewport transform.
     * @param group the viewport
     */
    public final void setParent(Group group)
    {
        // The element's own viewport is set before its segments get the same group.
        super.setParent(group);
        for (int i = 0; i < segments.length; i++)
        {
            segments[i].setParent(group);
        }
    }

    /**
     * Draw element.
     * @param graphics the graphics object
     */
    public final void paint(Graphics graphics)
    {
        if (hidden)
        {
            return;
        }
        for (int i = 0; i < segments.length; i++)
        {
            segments[i].paint(graphics);
        }
    }

    /**
     * Apply animation.
     * @param canvas do update canvas
     * @param update do update element
     */
    public final void animate(boolean canvas, boolean update)
    {
        // Codes from getPropertyId: 0 visibility, 1 color, 0xC stroke width, 2 and 3 the x and y of one
        // point.
        for (int i = 0; i < keyframeCount; i++)
        {
            Keyframe keyframe = (Keyframe) keyframes.elementAt(i);
            keyframe.updatePosition(parent.document.currentFrame);
            if (!keyframe.isActive())
            {
                continue;
            }
            int attribute = keyframe.getPropertyId();
            if (attribute == 0)
            {
                // Visibility leaves update alone, so it never forces a segment allocate.
                setVisibility(ShapeMath.lerp(keyframe.getValue(),
                    keyframe.getProgress()));
            }
            else if (attribute == 1)
            {
                color = ShapeMath.lerpColor(keyframe.getValue(),
                    keyframe.getProgress());
                // Segments hold their own copy of the color, so a color change needs an allocate.
                update = true;
            }
            else if (attribute == 0xC)
            {
                strokeWidth = ShapeMath.lerp(keyframe.getValue(),
                    keyframe.getProgress());
                update = true;
            }
            else
            {
                // keyframe element indices are 1-based
                int index = keyframe.getPointIndex() - 1;
                // Keyframes pointing outside the point list are ignored.
                if (index >= 0 && index < points.length)
                {
                    switch (attribute)
                    {
                        case 2:
                            points[index][0] = ShapeMath.lerp(
                                keyframe.getValue(), keyframe.getProgress());
                            update = true;
                            break;
                        case 3:
                            points[index][1] = ShapeMath.lerp(
                                keyframe.getValue(), keyframe.getProgress());
                            update = true;
                            break;
                    }
                }
            }
        }
        // The caller can pass update as true to force an allocate even when no keyframe changed
        // geometry.
        if (canvas && update)
        {
            // Segments must exist before their screen coordinates can be laid out.
            allocate();
            refresh();
        }
    }

    /**
     * Get attribute by id.
     * @param attribute attribute id
     * @param element 1-based point index
     */
    public final Object getProperty(int attribute, int element)
    {
        // Code 27 is the point count; codes 2, 3 and 12 match the animation codes for x, y and
        // stroke width.
        if (attribute == 27)
        {
            return new Integer(points.length);
        }
        if (attribute == 2)
        {
            // An out-of-range point index returns null rather than throwing.
            return element - 1 >= 0 && element - 1 < points.length
                ? (Object) new Double(points[element - 1][0]) : null;
        }
        if (attribute == 3)
        {
            return element - 1 >= 0 && element - 1 < points.length
                ? (Object) new Double(points[element - 1][1]) : null;
        }
        if (attribute == 12)
        {
            return new Double(strokeWidth);
        }
        return null;
    }

    /**
     * Set attribute by id.
     * @param value attribute value
     * @param attribute attribute id
     * @param element 1-based point index
     */
    public final void setProperty(Object value, int attribute, int element)
    {
        if (attribute == 27)
        {
            // Resizing keeps the first points and adds new ones at the origin, e.g. 3 to 5 keeps 3
            // and adds 2; 5 to 2 drops the last 3. A negative count throws
            // NegativeArraySizeException. Segments are not rebuilt here.
            double newPoints[][] = new double[((Integer) value).intValue()][2];
            int count = Math.min(points.length, newPoints.length);
            for (int i = 0; i < count; i++)
            {
                newPoints[i][0] = points[i][0];
                newPoints[i][1] = points[i][1];
            }
            points = newPoints;
        }
        else if (attribute == 2)
        {
            if (element - 1 >= 0 && element - 1 < points.length)
            {
                points[element - 1][0] = ((Double) value).doubleValue();
            }
        }
        else if (attribute == 3)
        {
            if (element - 1 >= 0 && element - 1 < points.length)
            {
                points[element - 1][1] = ((Double) value).doubleValue();
            }
        }
        else if (attribute == 12)
        {
            strokeWidth = ((Double) value).doubleValue();
        }
    }

    /**
     * Save to SVG.
     * @param out the print stream
     */
    public final void writeSvg(PrintStream out)
    {
        out.print("\t\t\t<polyline");
        out.print(" points=\"");
        // The first point is read unconditionally, so an empty point list throws here; points are
        // written as "x y, x y" in whole screen units.
        out.print(
            Integer.toString(toScreen(points[0][0], 0)) + " " +
            Integer.toString(toScreen(points[0][1], 1)));
        for (int i = 1; i < points.length; i++)
        {
            out.print(
                ", " +
                Integer.toString(toScreen(points[i][0], 0)) + " " +
                Integer.toString(toScreen(points[i][1], 1)));
        }
        out.print("\"");
        out.print(" stroke-width=\"" +
            Integer.toString(toScreen(strokeWidth, 4)) + "\"");
        out.print(" stroke-linecap=\"round\"");
        out.print(" stroke-linejoin=\"round\"");
        writeSvgStyle(out, false, false);
        out.println("/>");
    }
}
