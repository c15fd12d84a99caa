package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

/**
 * A single point. pos is in scene units, and points caches its screen position.
 */
public final class DotShape extends Element {
  private double[] pos = new double[2];
  private int[] points = new int[2];

  public DotShape() {
    pos[0] = 0;
    pos[1] = 0;
  }

  /**
   * The read order must match save, and values are stored as floats.
   */
  public final void load(DataInputStream s) throws IOException {
    name = s.readUTF();
    color = s.readInt();
    setFlags(s.readUnsignedByte());

    pos[0] = s.readFloat();
    pos[1] = s.readFloat();

    readBase(s);
  }

  public final void save(DataOutputStream s) throws IOException {
    s.writeUTF(name);
    s.writeInt(color);
    s.writeByte(getFlags());

    s.writeFloat((float) pos[0]);
    s.writeFloat((float) pos[1]);

    writeBase(s);
  }

  /**
   * Must run before paint or writeSvg, because both read points rather than pos.
   */
  public final void refresh() {
    points[0] = toScreen(pos[0], 0);
    points[1] = toScreen(pos[1], 1);
  }

  public final void paint(Graphics g) {
    if (hidden) return;

    if (parent.document.fillBackground) {
      g.setColor(color);
    }
    // A zero-length line marks a single point in the current stroke style.
    g.setStrokeStyle(strokeStyle);
    // draw single pixel color dot
    g.drawLine(points[0], points[1], points[0], points[1]);
  }

  public final void animate(boolean updateFrame, boolean updatePath) {
    int i, property;
    Keyframe keyframe;
    
    for (i = 0; i < keyframeCount; i++) {
      keyframe = (Keyframe) keyframes.elementAt(i);
      // update keyframe state based on current frame
      keyframe.updatePosition(parent.document.currentFrame);

      if (keyframe.isActive()) {
        switch (property = keyframe.getPropertyId()) {
          case 0: setVisibility(ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress()));
            break;

          // The color is read at paint time, so a color change needs no allocate.
          case 1: color = ShapeMath.lerpColor(keyframe.getValue(), keyframe.getProgress());
            break;

          case 2: pos[0] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
            updatePath = true;
            break;

          case 3: pos[1] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
            updatePath = true;
            break;
        }
      }
    }

    // allocate screen coordinates only when something changed
    if (updateFrame && updatePath) {
      // Screen positions are recomputed only if updateFrame is set and a position key changed pos.
      refresh();
    }        
  }
              
  public final Object getProperty(int key, int value) {
    switch (key) {
      case 2:
        return new Double(pos[0]);
        
      case 3:
        return new Double(pos[1]);
    }

    return null;
  }

  /**
   * obj must be a Double for keys 2 and 3, and other keys are ignored. points stays stale until
   * refresh runs.
   */
  public final void setProperty(Object obj, int key, int value) {
    switch (key) {
      case 2: pos[0] = ((Double) obj).doubleValue();
        return;

      case 3: pos[1] = ((Double) obj).doubleValue();
        return;
    }
  }

  public final void writeSvg(PrintStream s) {
    // position and color attributes
    s.print("\t\t\t<circle");
    // The output uses the cached screen positions, so it reflects the last refresh
    // call.
    s.print(" cx=\"" + Integer.toString(points[0]) + "\"");
    s.print(" cy=\"" + Integer.toString(points[1]) + "\"");
    s.print(" r=\"1\"");

    writeSvgStyle(s, false, false);
    s.println("/>");
  }
}
