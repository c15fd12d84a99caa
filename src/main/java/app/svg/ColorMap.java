/*
 * Replaces, in place, each pixel exactly equal to one stored color with a second stored color,
 * unless the effect is disabled. The two colors are serialized after the name and disabled flag,
 * in the order readData expects.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ColorMap extends Effect {
  private int fromColor;
  private int toColor;

  public final void readData(DataInputStream s) throws IOException {
    name = s.readUTF();
    disabled = s.readBoolean();

    fromColor = s.readInt();
    toColor = s.readInt();
  }

  public final void writeData(DataOutputStream s) throws IOException {
    s.writeUTF(name);
    s.writeBoolean(disabled);

    s.writeInt(fromColor);
    s.writeInt(toColor);
  }                         

  public final void apply(int[] pixelData, int[] canvasData, int pixelBias, int pixelWidth) {
    if (disabled) return;

    for (int i = 0; i < pixelData.length; ++i) {
      // The match compares the whole int, alpha bits included, so a pixel that differs only in
      // alpha is left unchanged.
      if (pixelData[i] == fromColor) {
        pixelData[i] = toColor;
      }
    }
  }

  public final void setFromColor(int c) {
    fromColor = c;
  }

  public final void setToColor(int c) {
    toColor = c;
  }

  public final int getFromColor() {
    return fromColor;
  }

  public final int getToColor() {
    return toColor;
  }
}
