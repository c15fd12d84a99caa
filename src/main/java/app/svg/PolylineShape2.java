/*
 * Draws an open polyline of pointCount points as a chain of ThickLine segments sharing one colour
 * and stroke width. ShapeMath expands firstPoints into the x values of the points and secondPoints
 * into the y values. load and save stream these settings, allocate turns them into segments, and
 * refresh, setParent and paint pass straight through to the segments. animate and setProperty
 * change the settings, and the visible shape follows only after allocate and refresh run. writeSvg
 * exports the same points as an SVG polyline element.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

/**
 * 折线形状 - 多段直线组成
 * PolylineShape2 - Multi-segment polyline shape
 */
public final class PolylineShape2 extends Element {

    /**
     * Holds one ThickLine per pair of consecutive points, pointCount - 1 in all. It stays null
     * until allocate runs.
     */
    private ThickLine[] segments;
    /**
     * Generates the x coordinate of every point; keyframes and properties address it as set index
     * 0.
     */
    private PathPoint firstPoints;
    /**
     * Generates the y coordinate of every point; keyframes and properties address it as set index
     * 1.
     */
    private PathPoint secondPoints;
    /**
     * Document-space stroke width handed to every segment.
     */
    private double strokeWidth;
    private int pointCount;

    public PolylineShape2() {
        firstPoints = new PathPoint();
        secondPoints = new PathPoint();
        // A new shape has three points, so two segments.
        pointCount = 3;
        strokeWidth = 0.0f;
    }

    @Override
    public final void load(DataInputStream dataInputStream) throws IOException {
        name = dataInputStream.readUTF();
        color = dataInputStream.readInt();
        setFlags(dataInputStream.readUnsignedByte());
        // The stored value is the point count minus one, so pointCount is at least 1. With exactly
        // 1 point, allocate builds no segments.
        pointCount = dataInputStream.readUnsignedShort() + 1;
        firstPoints = new PathPoint(dataInputStream);
        secondPoints = new PathPoint(dataInputStream);
        strokeWidth = dataInputStream.readFloat();
        readBase(dataInputStream);
    }

    @Override
    public final void save(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeUTF(name);
        dataOutputStream.writeInt(color);
        dataOutputStream.writeByte(getFlags());
        // Stored as the segment count, the inverse of the adjustment in load; it must fit in 16
        // bits.
        dataOutputStream.writeShort(pointCount - 1);
        firstPoints.write(dataOutputStream);
        secondPoints.write(dataOutputStream);
        dataOutputStream.writeFloat((float)strokeWidth);
        writeBase(dataOutputStream);
    }

    /**
     * Rebuilds the segments from the current parameters, colour and stroke width, attached to the
     * current group. Must run before refresh, setParent or paint, which all loop over
     * segments.
     */
    public final void allocate() {
        double[][] coords;
        (coords = new double[2][])[0] = ShapeMath.values(firstPoints, pointCount);
        coords[1] = ShapeMath.values(secondPoints, pointCount);
        // Needs a pointCount of at least 1; with 0 the array size is negative and
        // NegativeArraySizeException is thrown.
        segments = new ThickLine[pointCount - 1];

        for (int i=0 ; i<segments.length ; i++) {
            // Segment i joins point i to point i + 1; with three points, segments run from (x0,y0)
            // to (x1,y1) and from (x1,y1) to (x2,y2). Colour and stroke width are copied in now,
            // so changing either needs a new allocate.
            segments[i] = new ThickLine(color, 0,
                    coords[0][i], coords[1][i], coords[0][i + 1], coords[1][i + 1],
                    strokeWidth);
            // Segments take this shape's current parent; setParent updates them if the parent
            // changes later.
            segments[i].setParent(parent);
        }
    }

    @Override
    public final void refresh() {
        // Each segment computes its own screen coordinates.
        for (int i=0 ; i<segments.length ; i++)
            segments[i].refresh();
    }

    public final void setParent(Group group) {
        // Requires allocate to have run, since segments is dereferenced below.
        super.setParent(group);

        // Hands the group stored by super.setParent on to every segment.
        for (int i=0 ; i<segments.length ; i++)
            segments[i].setParent(this.parent);
    }

    @Override
    public final void paint(Graphics graphics) {
        if (!hidden) {
            // Segments are painted in order, so later ones draw over earlier ones where they
            // overlap.
            for (int i=0 ; i<segments.length ; i++)
                segments[i].paint(graphics);
        }

    }

    @Override
    public final void animate(boolean flag, boolean flag1) {
        for(int i = 0; i < keyframeCount; ++i) {
            Keyframe keyframe;
            (keyframe = (Keyframe)keyframes.elementAt(i)).updatePosition(parent.document.currentFrame);
            if(keyframe.isActive()) {
                int j;
                PathPoint pathpoint;
                if((j = keyframe.getPropertyId()) == 0) {
                    setVisibility(ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress()));
                } else if(j == 1) {
                    color = ShapeMath.lerpColor(keyframe.getValue(), keyframe.getProgress());
                    flag1 = true;
                } else if(j == 12) {
                    strokeWidth = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                    flag1 = true;
                } else {
                    int n;
                    // Point index 0 chooses firstPoints and 1 chooses secondPoints; any other
                    // index skips the keyframe.
                    if((n = keyframe.getPointIndex()) == 0) {
                        pathpoint = firstPoints;
                    } else {
                        if(n != 1) {
                            continue;
                        }

                        pathpoint = secondPoints;
                    }

                    // Ids 17 to 22 interpolate as doubles and 23 and 24 as rounded integers; other
                    // ids change nothing and leave flag1 as it was.
                    switch(j) {
                        case 17:
                            pathpoint.x = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                            flag1 = true;
                            break;
                        case 18:
                            pathpoint.y = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                            flag1 = true;
                            break;
                        case 19:
                            pathpoint.x2 = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                            flag1 = true;
                            break;
                        case 20:
                            pathpoint.y2 = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                            flag1 = true;
                            break;
                        case 21:
                            pathpoint.x3 = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                            flag1 = true;
                            break;
                        case 22:
                            pathpoint.y3 = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                            flag1 = true;
                            break;
                        case 23:
                            pathpoint.rx = ShapeMath.lerpRound(keyframe.getValue(), keyframe.getProgress());
                            flag1 = true;
                            break;
                        case 24:
                            pathpoint.ry = ShapeMath.lerpRound(keyframe.getValue(), keyframe.getProgress());
                            flag1 = true;
                    }
                }
            }
        }

        // allocate comes first so the new segments exist before their screen coordinates are
        // computed.
        if(flag && flag1) {
            allocate();
            refresh();
        }

    }

    @Override
    public final Object getProperty(int i, int j) {
        // Id 28 reports pointCount minus one, matching the stored form, and id 12 the stroke
        // width; both ignore j.
        if(i == 28) {
            return new Integer(pointCount - 1);
        } else if(i == 12) {
            return new Double(strokeWidth);
        } else {
            PathPoint pathpoint;
            if(j == 0) {
                pathpoint = firstPoints;
            } else {
                if(j != 1) {
                    return null;
                }

                pathpoint = secondPoints;
            }
            
            switch(i) {
                case 17:
                    return new Double(pathpoint.x);
                case 18:
                    return new Double(pathpoint.y);
                case 19:
                    return new Double(pathpoint.x2);
                case 20:
                    return new Double(pathpoint.y2);
                case 21:
                    return new Double(pathpoint.x3);
                case 22:
                    return new Double(pathpoint.y3);
                case 23:
                    return new Integer(pathpoint.rx);
                case 24:
                    return new Integer(pathpoint.ry);
                case 25:
                    return new Integer(pathpoint.kind);
            }

            // An id outside 17 to 25 falls through to null.
            return null;
        }
    }

    @Override
    public final void setProperty(Object obj, int i, int j) {
        if(i == 28) {
            // Adds back the one that getProperty subtracts, so a value of 2 gives three points;
            // allocate must run afterwards.
            pointCount = ((Integer)obj).intValue() + 1;
        } else if(i == 12) {
            strokeWidth = ((Double)obj).doubleValue();
        } else {
            PathPoint pathpoint;
            if(j == 0) {
                pathpoint = firstPoints;
            } else {
                if(j != 1) {
                    return;
                }

                pathpoint = secondPoints;
            }

            switch(i) {
                case 17:
                    pathpoint.x = ((Double)obj).doubleValue();
                    break;
                case 18:
                    pathpoint.y = ((Double)obj).doubleValue();
                    break;
                case 19:
                    pathpoint.x2 = ((Double)obj).doubleValue();
                    break;
                case 20:
                    pathpoint.y2 = ((Double)obj).doubleValue();
                    break;
                case 21:
                    pathpoint.x3 = ((Double)obj).doubleValue();
                    break;
                case 22:
                    pathpoint.y3 = ((Double)obj).doubleValue();
                    break;
                case 23:
                    pathpoint.rx = ((Integer)obj).intValue();
                    break;
                case 24:
                    pathpoint.ry = ((Integer)obj).intValue();
                    break;
                case 25:
                    pathpoint.kind = ((Integer)obj).intValue();
                    break;
            }
        }

    }

    /**
     * Writes an SVG polyline in screen units as comma-separated x y pairs, for example points="10
     * 20, 30 40". Coordinates are rebuilt from the parameters, so this works without allocate. The
     * stroke width is converted on axis 4.
     */
    public final void writeSvg(PrintStream ps) {
        double[][] coords;
        (coords = new double[2][])[0] = ShapeMath.values(firstPoints, pointCount);
        coords[1] = ShapeMath.values(secondPoints, pointCount);
        ps.print("\t\t\t<polyline");
        ps.print(" points=\"");
        ps.print(new StringBuffer()
                .append(Integer.toString(toScreen(coords[0][0], 0)))
                .append(" ")
                .append(Integer.toString(toScreen(coords[1][0], 1)))
                .toString());

        // The first pair was printed without a separator, and each later pair is prefixed by a
        // comma and a space; with a single point only the first pair is written.
        for (int i=1 ; i<pointCount ; i++) {
            ps.print(new StringBuffer()
                    .append(", ")
                    .append(Integer.toString(toScreen(coords[0][i], 0)))
                    .append(" ")
                    .append(Integer.toString(toScreen(coords[1][i], 1)))
                    .toString());
        }

        ps.print("\"");
        ps.print(new StringBuffer()
                .append(" stroke-width=\"")
                .append(Integer.toString(toScreen(strokeWidth, 4)))
                .append("\"")
                .toString());
        ps.print(" stroke-linecap=\"round\"");
        ps.print(" stroke-linejoin=\"round\"");
        writeSvgStyle(ps, false, false);
        ps.println("/>");
    }
}
