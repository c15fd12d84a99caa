/*
 * Draws lineCount separate straight lines, each with its own colour. ShapeMath generates the
 * per-line values from five PathPoint parameter sets: paramSetA yields the colours, and paramSetB
 * to paramSetE yield the start and end coordinates. load and save stream the count and the five
 * sets. allocate rebuilds the per-line arrays, refresh converts them to screen pixels and paint
 * draws them, in that order. animate and setProperty edit the sets or the count, and a geometry
 * change needs allocate and then refresh before the next paint.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 直线组 - 可管理多条线段
 * LineSet - Line group shape
 */
public final class LineSet extends Element {

    /**
     * Line i runs from (coords[0][i], coords[1][i]) to (coords[2][i], coords[3][i]). These are
     * built from paramSetB to paramSetE, and the entries stay null until allocate runs.
     */
    private double[][] coords;
    /**
     * Screen-pixel copies of coords in the same [component][line] layout, sized by allocate.
     */
    private int[][] screenCoords;
    /**
     * One colour per line from paramSetA, used by paint only when the document fills backgrounds.
     */
    private int[] colors;
    private int lineCount;
    /**
     * Source of the line colours; in animate its rx and ry are interpolated as colours rather than
     * as rounded numbers.
     */
    private PathPoint paramSetA;
    private PathPoint paramSetB;
    private PathPoint paramSetC;
    private PathPoint paramSetD;
    private PathPoint paramSetE;

    public LineSet() {
        // Only the outer array exists here; allocate creates the four inner arrays.
        coords = new double[4][];
        paramSetA = new PathPoint();
        paramSetB = new PathPoint();
        paramSetC = new PathPoint();
        paramSetD = new PathPoint();
        paramSetE = new PathPoint();
        // A new shape has two lines until load or setProperty replaces the count.
        lineCount = 2;
    }

    @Override
    public final void load(DataInputStream dataInputStream) throws IOException {
        name = dataInputStream.readUTF();
        setFlags(dataInputStream.readUnsignedByte());
        // Read as an unsigned short, so the count ranges 0 to 65535; a larger value set later is
        // truncated by writeShort on save.
        lineCount = dataInputStream.readUnsignedShort();
        paramSetA = new PathPoint(dataInputStream);
        paramSetB = new PathPoint(dataInputStream);
        paramSetC = new PathPoint(dataInputStream);
        paramSetD = new PathPoint(dataInputStream);
        paramSetE = new PathPoint(dataInputStream);
        // Base element data follows the five sets, as writeBase writes it.
        readBase(dataInputStream);
    }

    @Override
    public final void save(DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeUTF(name);
        dataOutputStream.writeByte(getFlags());
        dataOutputStream.writeShort(lineCount);
        paramSetA.write(dataOutputStream);
        paramSetB.write(dataOutputStream);
        paramSetC.write(dataOutputStream);
        paramSetD.write(dataOutputStream);
        paramSetE.write(dataOutputStream);
        writeBase(dataOutputStream);
    }

    /**
     * Rebuilds every per-line array at the current lineCount. It must run after lineCount or any
     * parameter set changes, because refresh and paint index up to lineCount.
     */
    public final void allocate() {
        colors = ShapeMath.colors(paramSetA, lineCount);
        coords[0] = ShapeMath.values(paramSetB, lineCount);
        coords[1] = ShapeMath.values(paramSetC, lineCount);
        coords[2] = ShapeMath.values(paramSetD, lineCount);
        coords[3] = ShapeMath.values(paramSetE, lineCount);
        // Fresh zeroed arrays, which refresh must fill before paint.
        screenCoords = new int[4][lineCount];
    }

    @Override
    public final void refresh() {
        for (int i=0 ; i<lineCount ; i++) {
            // Both endpoints use axis 0 for x and axis 1 for y, so the end point is an absolute
            // position rather than a width and height.
            screenCoords[0][i] = toScreen(coords[0][i], 0);
            screenCoords[1][i] = toScreen(coords[1][i], 1);
            screenCoords[2][i] = toScreen(coords[2][i], 0);
            screenCoords[3][i] = toScreen(coords[3][i], 1);
        }
    }

    @Override
    public final void paint(Graphics graphics) {
        if (!hidden) {
            // The stroke style applies to every line in both branches.
            graphics.setStrokeStyle(strokeStyle);

            // With fillBackground each line gets its own colour; otherwise all lines use the
            // colour graphics already has.
            if (parent.document.fillBackground) {
                for (int i=0 ; i<lineCount ; i++) {
                    graphics.setColor(colors[i]);
                    graphics.drawLine(screenCoords[0][i], screenCoords[1][i], screenCoords[2][i], screenCoords[3][i]);
                }
            } else {
                for (int i=0 ; i<lineCount ; i++) {
                    graphics.drawLine(screenCoords[0][i], screenCoords[1][i], screenCoords[2][i], screenCoords[3][i]);
                }
            }
        }
    }

    @Override
    public final void animate(boolean flag, boolean flag1) {
        for(int i = 0; i < keyframeCount; ++i) {
            Keyframe keyframe;
            (keyframe = (Keyframe)keyframes.elementAt(i)).updatePosition(parent.document.currentFrame);
            if(keyframe.isActive()) {
                int j;
                // Property 0 controls visibility only and does not mark the geometry as changed.
                if((j = keyframe.getPropertyId()) == 0) {
                    setVisibility(ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress()));
                } else {
                    PathPoint pathpoint;
                    int n;
                    // Point index 0 picks paramSetA, where only ids 23 and 24 are animated, as
                    // colours; indices 1 to 4 pick paramSetB to paramSetE, and any other index
                    // skips the keyframe.
                    if((n = keyframe.getPointIndex()) == 0) {
                        if(j == 23) {
                            paramSetA.rx = ShapeMath.lerpColor(keyframe.getValue(), keyframe.getProgress());
                            flag1 = true;
                        } else if(j == 24) {
                            paramSetA.ry = ShapeMath.lerpColor(keyframe.getValue(), keyframe.getProgress());
                            flag1 = true;
                        }
                    } else {
                        if(n == 1) {
                            pathpoint = paramSetB;
                        } else if(n == 2) {
                            pathpoint = paramSetC;
                        } else if(n == 3) {
                            pathpoint = paramSetD;
                        } else {
                            if(n != 4) {
                                continue;
                            }
                            pathpoint = paramSetE;
                        }

                        // Ids 17 to 22 interpolate coordinates as doubles, and 23 and 24 as
                        // rounded integers; other ids leave the set unchanged and do not set
                        // flag1.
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
                                break;
                        }
                    }
                }
            }
        }

        // allocate must come first, because changed parameters replace the coords arrays that
        // refresh reads.
        if(flag && flag1) {
            allocate();
            refresh();
        }

    }

    @Override
    public final Object getProperty(int i, int j) {
        // Id 27 returns the line count whatever the set index; otherwise j chooses paramSetA to
        // paramSetE, and any other j or id gives null.
        if(i == 27) {
            return new Integer(lineCount);
        } else {
            PathPoint pathpoint;
            if(j == 0) {
                pathpoint = paramSetA;
            } else if(j == 1) {
                pathpoint = paramSetB;
            } else if(j == 2) {
                pathpoint = paramSetC;
            } else if(j == 3) {
                pathpoint = paramSetD;
            } else {
                if(j != 4) {
                    return null;
                }

                pathpoint = paramSetE;
            }
            
            // Ids 17 to 22 come back as Double and 23 to 25 as Integer; setProperty expects the
            // same types.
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
                case 26:
                default:
                    return null;
            }
        }
    }

    @Override
    public final void setProperty(Object obj, int i, int j) {
        // Changing lineCount does not resize the arrays. allocate must run before the next
        // refresh or paint.
        if(i == 27) {
            lineCount = ((Integer)obj).intValue();
        } else {
            PathPoint pathpoint;
            // The set is chosen as in getProperty; an unknown j leaves everything unchanged.
            if(j == 0) {
                pathpoint = paramSetA;
            } else if(j == 1) {
                pathpoint = paramSetB;
            } else if(j == 2) {
                pathpoint = paramSetC;
            } else if(j == 3) {
                pathpoint = paramSetD;
            } else {
                if(j != 4) {
                    return;
                }

                pathpoint = paramSetE;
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
                    // On paramSetA, rx and ry hold colours, so a colour given as an Integer
                    // belongs here.
                    pathpoint.rx = ((Integer)obj).intValue();
                    break;
                case 24:
                    pathpoint.ry = ((Integer)obj).intValue();
                    break;
                case 25:
                    pathpoint.kind = ((Integer)obj).intValue();
                case 26:
            }
        }
    }
}
