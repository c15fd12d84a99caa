package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

/**
 * A rectangle drawn as four separate ThickLine edges. rect holds x, y, width and height in that
 * order, and w is the stroke width.
 */
public final class RectShape3 extends Element {
  private ThickLine[] lines = new ThickLine[4];
  private double[] rect = new double[4];
  private double w;

  public RectShape3() {
    rect[0] = 0;
    rect[1] = 0;
    rect[2] = 0;
    rect[3] = 0;
    w = 0;
  }

  /**
   * The read order must match save field for field. Values are stored as floats, so they
   * round-trip at float precision only.
   */
  public final void load(DataInputStream s) throws IOException {
    name = s.readUTF();
    color = s.readInt();
    setFlags(s.readUnsignedByte());
    rect[0] = s.readFloat();
    rect[1] = s.readFloat();
    rect[2] = s.readFloat();
    rect[3] = s.readFloat();
    w = s.readFloat();
    readBase(s);
  }

  public final void save(DataOutputStream s) throws IOException {
    s.writeUTF(name);
    s.writeInt(color);
    s.writeByte(getFlags());
    s.writeFloat((float) rect[0]);
    s.writeFloat((float) rect[1]);
    s.writeFloat((float) rect[2]);
    s.writeFloat((float) rect[3]);
    s.writeFloat((float) w);
    writeBase(s);
  }

  public final void allocate() {
    // The edges are built top, left, right, bottom from the corners. For example, x=10, y=5,
    // width=20, height=8 gives a top edge from (10,5) to (30,5) and a bottom edge from (10,13) to
    // (30,13).
    lines[0] = new ThickLine(color, 0, rect[0], rect[1], rect[0] + rect[2], rect[1], w);
    lines[1] = new ThickLine(color, 0, rect[0], rect[1], rect[0], rect[1] + rect[3], w);
    lines[2] = new ThickLine(color, 0, rect[0] + rect[2], rect[1], rect[0] + rect[2], rect[1] + rect[3], w);
    lines[3] = new ThickLine(color, 0, rect[0], rect[1] + rect[3], rect[0] + rect[2], rect[1] + rect[3], w);

    // Newly built lines carry no transform, so the group transform has to be applied again after
    // every allocate.
    lines[0].setParent(parent);
    lines[1].setParent(parent);
    lines[2].setParent(parent);
    lines[3].setParent(parent);
  }

  /**
   * Needs allocate to have run first, because the array slots stay null until then.
   */
  public final void refresh() {
    lines[0].refresh();
    lines[1].refresh();
    lines[2].refresh();
    lines[3].refresh();
  }

  public final void setParent(Group transformGroup) {
    super.setParent(transformGroup);

    lines[0].setParent(transformGroup);
    lines[1].setParent(transformGroup);
    lines[2].setParent(transformGroup);
    lines[3].setParent(transformGroup);
  }

  public final void paint(Graphics g) {
    if (hidden) return;

    // draw borders
    lines[0].paint(g);
    lines[1].paint(g);
    lines[2].paint(g);
    lines[3].paint(g);
  }

  public final void animate(boolean updateFrame, boolean updatePath) {
    int i, property;
    Keyframe keyframe;

    for (i = 0; i < keyframeCount; i++) {
      keyframe = (Keyframe) keyframes.elementAt(i);
      // update keyframe state based on current frame
      keyframe.updatePosition(parent.document.currentFrame);

      if (keyframe.isActive()) {
        // The value from getPropertyId selects the animated property. 0 moves the element, 1 recolors
        // it, 2 to 5 map to rect entries and 12 to the stroke width. Other codes are ignored.
        switch (property = keyframe.getPropertyId()) {
          case 0:
            setVisibility(ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress()));
            break;

          case 1:
            color = ShapeMath.lerpColor(keyframe.getValue(), keyframe.getProgress());
            // The color is passed into each ThickLine when it is built, so a color change also
            // needs the edges rebuilt.
            updatePath = true;
            break;

          case 2:
            rect[0] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
            updatePath = true;
            break;

          case 3:
            rect[1] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
            updatePath = true;
            break;

          case 4:
            rect[2] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
            updatePath = true;
            break;

          case 5:
            rect[3] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
            updatePath = true;
            break;

          case 12:
            w = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
            updatePath = true;
            break;
        }
      }
    }

    // allocate geometry only when something changed
    if (updateFrame && updatePath) {
      // Rebuilding and recomputing screen positions both run only if updateFrame is set and a
      // property above set updatePath.
      allocate();
      refresh();
    }
  }
               
  /**
   * Keys match the animation property codes, and value plays no part here. Any other key returns
   * null.
   */
  public final Object getProperty(int key, int value) {
    switch (key) {
      case 2: return new Double(rect[0]);
      case 3: return new Double(rect[1]);
      case 4: return new Double(rect[2]);
      case 5: return new Double(rect[3]);
      case 12: return new Double(w);
    }

    return null;
  }

  /**
   * obj must be a Double for the handled keys, or the cast throws. Geometry is not rebuilt here,
   * so allocate has to run before the change shows.
   */
  public final void setProperty(Object obj, int key, int value) {
    switch (key) {
      case 2: rect[0] = ((Double) obj).doubleValue();
        return;

      case 3: rect[1] = ((Double) obj).doubleValue();
        return;

      case 4: rect[2] = ((Double) obj).doubleValue();
        return;

      case 5: rect[3] = ((Double) obj).doubleValue();
        return;

      case 12: w = ((Double) obj).doubleValue();
        return;
    }
  }
                 
  public final void writeSvg(PrintStream s) {
    // position and size attributes
    s.print("\t\t\t<rect");
    // The index passed to toScreen is 0 for x, 1 for y, 2 for width and 3 for height, the same as
    // in PatternShape. Index 4 is used only for the stroke width.
    s.print(" x=\"" + Integer.toString(toScreen(rect[0], 0)) + "\"");
    s.print(" y=\"" + Integer.toString(toScreen(rect[1], 1)) + "\"");
    s.print(" width=\"" + Integer.toString(toScreen(rect[2], 2)) + "\"");
    s.print(" height=\"" + Integer.toString(toScreen(rect[3], 3)) + "\"");

    s.print(" stroke-width=\"" + Integer.toString(toScreen(w, 4)) + "\"");

    s.print(" stroke-linejoin=\"round\"");

    writeSvgStyle(s, false, false);
    s.println("/>");
  }
}
