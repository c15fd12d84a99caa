/*
 * Holds an open chain of vertices in scene units, converts them to screen pixels and draws a line
 * between each pair of consecutive points. allocate sizes the screen buffer to the current vertex
 * count and refresh fills it, so allocate must run first; animate, paint and writeSvg then work
 * from that buffer. Keyframes and properties address vertices by a 1-based index, and property 27
 * resizes the list.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

public final class Polyline2 extends Element
{
    private double[][] points = new double[3][2]; // x and y of each vertex in scene units
    /**
     * Row i holds the truncated screen x and y of points[i]; allocate builds it and refresh fills
     * it.
     */
    private int[][] screenPoints;

    public Polyline2()
    {
        points[0][0] = 0;
        points[0][1] = 0;
        points[1][0] = 0;
        points[1][1] = 0;
        points[2][0] = 0;
        points[2][1] = 0;
    }

    public final void load(DataInputStream input) throws IOException
    {
        name = input.readUTF();
        color = input.readInt();
        setFlags(input.readUnsignedByte());
        // The vertex count is an unsigned short, 0 to 65535. The old array is replaced, so
        // allocate must follow before refresh.
        points = new double[input.readUnsignedShort()][2];
        for (int i = 0; i < points.length; i++)
        {
            points[i][0] = input.readFloat();
            points[i][1] = input.readFloat();
        }
        readBase(input);
    }

    public final void save(DataOutputStream output) throws IOException
    {
        output.writeUTF(name);
        output.writeInt(color);
        output.writeByte(getFlags());
        // writeShort keeps the low 16 bits of the length, matching readUnsignedShort in load.
        output.writeShort(points.length);
        for (int i = 0; i < points.length; i++)
        {
            output.writeFloat((float)points[i][0]);
            output.writeFloat((float)points[i][1]);
        }
        writeBase(output);
    }

    public final void allocate()
    {
        screenPoints = new int[points.length][2];
    }

    /**
     * Loops over points, so screenPoints needs at least as many rows; after setProperty(27) grows
     * the list, allocate has to run again first.
     */
    public final void refresh()
    {
        for (int i = 0; i < points.length; i++)
        {
            // convert the 2 scene coordinates of each point into screen coordinates
            screenPoints[i][0] = toScreen(points[i][0], 0);
            screenPoints[i][1] = toScreen(points[i][1], 1);
        }
    }

    public final void paint(Graphics graphics)
    {
        if (hidden)
            return;

        // When fillBackground is off, no color is set, so the lines use whatever color the
        // Graphics already holds.
        if (parent.document.fillBackground)
        {
            graphics.setColor(color);
        }
        graphics.setStrokeStyle(strokeStyle);
        // Starts at 1 and joins each point to the one before it. With fewer than two points
        // nothing is drawn, and the chain is never closed.
        for (int i = 1; i < screenPoints.length; i++)
        {
            graphics.drawLine(screenPoints[i][0], screenPoints[i][1], screenPoints[i - 1][0], screenPoints[i - 1][1]);
        }
    }

    public final void animate(boolean visible, boolean updateCoords)
    {
        Keyframe keyframe;
        int type, index;

        for (int i = 0; i < keyframeCount; i++)
        {
            keyframe = (Keyframe)keyframes.elementAt(i);
            keyframe.updatePosition(parent.document.currentFrame);
            if (!keyframe.isActive())
                continue;
            type = keyframe.getPropertyId();
            if (type == 0) // value
            {
                setVisibility(ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress()));
            }
            else if (type == 1) // color
            {
                color = ShapeMath.lerpColor(keyframe.getValue(), keyframe.getProgress());
            }
            else
            {
                // Keyframe point indices are 1-based, so index 1 means points[0]; indices outside
                // the list are skipped instead of throwing.
                index = keyframe.getPointIndex() - 1;
                if (index < 0 || index >= points.length)
                    continue;

                switch(type)
                {
                    case 2: // x
                        points[index][0] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                    updateCoords = true;
                    break;

                    case 3: // y
                        points[index][1] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                    updateCoords = true;
                    break;
                }
            }
        }

        // Screen coordinates are recomputed only when a point moved or the parent asked for it,
        // and only while visible; a hidden polyline keeps stale coordinates until a later visible
        // update.
        if (updateCoords)
        {
            if (visible)
            {
                refresh();
            }
        }
    }

    public final Object getProperty(int property, int subIndex)
    {
        if (property == 27) // number of points
        {
            return new Integer(points.length);
        }

        // subIndex is 1-based, as in animate; out-of-range indices and unknown ids give null.
        if (property == 2) // x
        {
            subIndex--;
            if (subIndex >= 0 && subIndex < points.length)
                return new Double(points[subIndex][0]);
        }
        else if (property == 3) // y
        {
            subIndex--;
            if (subIndex >= 0 && subIndex < points.length)
                return new Double(points[subIndex][1]);
        }
        return null;
    }

    public final void setProperty(Object value, int property, int subIndex)
    {
        if (property == 27) // number of points
        {
            // Resizing keeps the leading vertices and zero-fills the rest: three points resized to
            // five keep all three and add two at (0, 0), while resizing to two drops the third. A
            // negative count throws NegativeArraySizeException.
            double[][] temp = new double[((Integer)value).intValue()][2];
            int length = Math.min(points.length, temp.length);
            for (int i = 0; i < length; i++)
            {
                temp[i][0] = points[i][0];
                temp[i][1] = points[i][1];
            }
            points = temp;
            return;
        }

        if (property == 2) // x
        {
            subIndex--;
            if (subIndex >= 0 && subIndex < points.length)
                points[subIndex][0] = ((Double)value).doubleValue();
        }
        else if (property == 3) // y
        {
            subIndex--;
            if (subIndex >= 0 && subIndex < points.length)
                points[subIndex][1] = ((Double)value).doubleValue();
        }
    }

    public final void writeSvg(PrintStream output)
    {
        output.print("\t\t\t<polyline");
        output.print(" points=\"");
        // Writes the first point without a separator and puts a comma before each later one, using
        // the screen pixels from the last refresh.
        output.print(Integer.toString(screenPoints[0][0]) + " " + Integer.toString(screenPoints[0][1]));
        for (int i = 1; i < screenPoints.length; i++)
        {
            output.print(", " + Integer.toString(screenPoints[i][0]) + " " + Integer.toString(screenPoints[i][1]));
        }
        output.print("\"");
        writeSvgStyle(output, true, false);
        output.println("/>");
    }
}
