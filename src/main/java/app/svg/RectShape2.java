/*
 * Draws count rectangles whose positions, sizes and colors are generated from five parameter
 * points rather than stored one by one. allocate expands those points through ShapeMath into
 * per-rectangle colors and four value rows, refresh turns the rows into screen x, y, width and
 * height, and paint then fills or outlines each rectangle. Keyframes and properties edit the
 * parameter points, chosen by an index from 0 to 4. After such an edit, allocate and then refresh
 * must run before the change shows, which animate does while visible.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class RectShape2 extends Element
{
    /**
     * allocate produces row k from the k-th of width, height, strokeWidth and radius, and refresh
     * converts rows 0 to 3 through toScreen axes 0 to 3.
     */
    private double[][] corners = new double[4][]; // per rectangle: x, y, width and height in scene units
    private int[][] screenCorners;
    /**
     * One color per rectangle, produced from origin in allocate.
     */
    private int[] colors;
    private PathPoint origin = new PathPoint();
    private PathPoint width = new PathPoint();
    private PathPoint height = new PathPoint();
    private PathPoint strokeWidth = new PathPoint();
    private PathPoint radius = new PathPoint();
    /**
     * The number of rectangles; each array that allocate builds has this length per row.
     */
    private int count;

    public RectShape2()
    {
        // Only count is set here; the arrays stay unbuilt until allocate, so refresh and paint
        // need allocate first.
        count = 2;
    }

    public final void load(DataInputStream input) throws IOException
    {
        // No color is read here, unlike Polyline2 and Group, since the colors come from origin.
        // The order of the five points must match save.
        name = input.readUTF();
        setFlags(input.readUnsignedByte());
        // Unsigned short, so 0 to 65535 rectangles.
        count = input.readUnsignedShort();
        origin = new PathPoint(input);
        width = new PathPoint(input);
        height = new PathPoint(input);
        strokeWidth = new PathPoint(input);
        radius = new PathPoint(input);
        readBase(input);
    }

    public final void save(DataOutputStream output) throws IOException
    {
        output.writeUTF(name);
        output.writeByte(getFlags());
        output.writeShort(count);
        origin.write(output);
        width.write(output);
        height.write(output);
        strokeWidth.write(output);
        radius.write(output);
        writeBase(output);
    }

    /**
     * Rebuilds every derived array from the current parameter points and count, replacing the old
     * arrays. This is the step that carries any point or count change into the drawing.
     */
    public final void allocate()
    {
        colors = ShapeMath.colors(origin, count);
        corners[0] = ShapeMath.values(width, count);
        corners[1] = ShapeMath.values(height, count);
        corners[2] = ShapeMath.values(strokeWidth, count);
        corners[3] = ShapeMath.values(radius, count);
        screenCorners = new int[4][count];
    }

    public final void refresh()
    {
        // Loops to count, which has to equal the length that allocate used.
        for (int i = 0; i < count; i++)
        {
            // convert the 4 scene values of each rectangle into screen coordinates
            screenCorners[0][i] = toScreen(corners[0][i], 0);
            screenCorners[1][i] = toScreen(corners[1][i], 1);
            screenCorners[2][i] = toScreen(corners[2][i], 2);
            screenCorners[3][i] = toScreen(corners[3][i], 3);
        }
    }

    public final void paint(Graphics graphics)
    {
        if (hidden)
            return;

        graphics.setStrokeStyle(strokeStyle);

        // With fillBackground on, each rectangle gets its own color; otherwise all rectangles use
        // the Graphics' current color.
        if (parent.document.fillBackground)
        {
            // filled chooses between fillRect and drawRect for all rectangles alike.
            if (filled)
            {
                for (int i = 0; i < count; i++)
                {
                    graphics.setColor(colors[i]);
                    graphics.fillRect(screenCorners[0][i], screenCorners[1][i], screenCorners[2][i], screenCorners[3][i]);
                }
            }
            else
            {
                for (int i = 0; i < count; i++)
                {
                    graphics.setColor(colors[i]);
                    graphics.drawRect(screenCorners[0][i], screenCorners[1][i], screenCorners[2][i], screenCorners[3][i]);
                }
            }
        }
        else
        {
            if (filled)
            {
                for (int i = 0; i < count; i++)
                {
                    graphics.fillRect(screenCorners[0][i], screenCorners[1][i], screenCorners[2][i], screenCorners[3][i]);
                }
            }
            else
            {
                for (int i = 0; i < count; i++)
                {
                    graphics.drawRect(screenCorners[0][i], screenCorners[1][i], screenCorners[2][i], screenCorners[3][i]);
                }
            }
        }
    }

    public final void animate(boolean visible, boolean updateCoords)
    {
        Keyframe keyframe;
        PathPoint targetCorner;
        int type, index;

        for (int i = 0; i < keyframeCount; i++)
        {
            keyframe = (Keyframe)keyframes.elementAt(i);
            keyframe.updatePosition(parent.document.currentFrame);
            if (!keyframe.isActive())
                continue;
            type = keyframe.getPropertyId();
            // A visibility keyframe applies whatever its point index, so it is handled before the
            // index is read.
            if (type == 0) // value
            {
                setVisibility(ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress()));
                continue;
            }
            index = keyframe.getPointIndex();

            // Index 0 addresses origin, whose only animatable parts are rx and ry, interpolated as
            // colors; any other property id on index 0 is ignored.
            if (index == 0)
            {
                switch(type)
                {
                    case 23:
                        origin.rx = ShapeMath.lerpColor(keyframe.getValue(), keyframe.getProgress());
                        updateCoords = true;
                    break;

                    case 24:
                        origin.ry = ShapeMath.lerpColor(keyframe.getValue(), keyframe.getProgress());
                        updateCoords = true;
                    break;
                }
                continue;
            }
            // Indices 1 to 4 choose the point in the same order that getProperty and setProperty
            // use for subIndex; any other index is skipped.
            if (index == 1)
                targetCorner = width;
            else if (index == 2)
                targetCorner = height;
            else if (index == 3)
                targetCorner = strokeWidth;
            else if (index == 4)
                targetCorner = radius;
            else
                continue;

            // Ids 17 to 22 interpolate the double coordinates, and 23 and 24 interpolate the
            // integer rx and ry with rounding; kind, id 25, cannot be animated.
            switch(type)
            {
                case 17:
                    targetCorner.x = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                    updateCoords = true;
                break;

                case 18:
                    targetCorner.y = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                    updateCoords = true;
                break;

                case 19:
                    targetCorner.x2 = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                    updateCoords = true;
                break;

                case 20:
                    targetCorner.y2 = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                    updateCoords = true;
                break;

                case 21:
                    targetCorner.x3 = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                    updateCoords = true;
                break;

                case 22:
                    targetCorner.y3 = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                    updateCoords = true;
                break;

                case 23:
                    targetCorner.rx = ShapeMath.lerpRound(keyframe.getValue(), keyframe.getProgress());
                    updateCoords = true;
                break;

                case 24:
                    targetCorner.ry = ShapeMath.lerpRound(keyframe.getValue(), keyframe.getProgress());
                    updateCoords = true;
                break;
            }
        }

        // allocate runs before refresh because the keyframes changed only the parameter points,
        // and refresh reads the rows that allocate derives from them.
        if (updateCoords)
        {
            if (visible)
            {
                allocate();
                refresh();
            }
        }
    }

    public final Object getProperty(int property, int subIndex)
    {
        PathPoint targetCorner;

        // Property 27 is checked before subIndex, so the count is returned whatever subIndex is.
        if (property == 27) // number of rectangles
            return new Integer(count);
        if (subIndex == 0)
            targetCorner = origin;
        else if (subIndex == 1)
            targetCorner = width;
        else if (subIndex == 2)
            targetCorner = height;
        else if (subIndex == 3)
            targetCorner = strokeWidth;
        else if (subIndex == 4)
            targetCorner = radius;
        else
            return null;

        // Returns Doubles for 17 to 22 and Integers for 23 to 25; other ids give null.
        switch(property)
        {
            case 17:
                return new Double(targetCorner.x);

            case 18:
                return new Double(targetCorner.y);

            case 19:
                return new Double(targetCorner.x2);

            case 20:
                return new Double(targetCorner.y2);

            case 21:
                return new Double(targetCorner.x3);

            case 22:
                return new Double(targetCorner.y3);

            case 23:
                return new Integer(targetCorner.rx);

            case 24:
                return new Integer(targetCorner.ry);

            case 25:
                return new Integer(targetCorner.kind);

            default:
                return null;
        }
    }

    public final void setProperty(Object value, int property, int subIndex)
    {
        PathPoint targetCorner;

        // Only count changes here. The arrays keep their old length until the next allocate, while
        // refresh and paint loop to the new count.
        if (property == 27) // number of rectangles
        {
            count = ((Integer)value).intValue();
            return;
        }
        if (subIndex == 0)
            targetCorner = origin;
        else if (subIndex == 1)
            targetCorner = width;
        else if (subIndex == 2)
            targetCorner = height;
        else if (subIndex == 3)
            targetCorner = strokeWidth;
        else if (subIndex == 4)
            targetCorner = radius;
        else
            return;

        // value must be a Double for 17 to 22 and an Integer for 23 to 25, or the cast throws
        // ClassCastException. Nothing is rebuilt here, so allocate and refresh are needed before
        // the change shows.
        switch(property)
        {
            case 17:
                targetCorner.x = ((Double)value).doubleValue();
            break;

            case 18:
                targetCorner.y = ((Double)value).doubleValue();
            break;

            case 19:
                targetCorner.x2 = ((Double)value).doubleValue();
            break;

            case 20:
                targetCorner.y2 = ((Double)value).doubleValue();
            break;

            case 21:
                targetCorner.x3 = ((Double)value).doubleValue();
            break;

            case 22:
                targetCorner.y3 = ((Double)value).doubleValue();
            break;

            case 23:
                targetCorner.rx = ((Integer)value).intValue();
            break;

            case 24:
                targetCorner.ry = ((Integer)value).intValue();
            break;

            case 25:
                targetCorner.kind = ((Integer)value).intValue();
            break;
        }
    }
}
