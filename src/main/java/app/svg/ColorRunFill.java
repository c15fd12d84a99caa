/*
 * Pixel effect that paints the stretches lying between alternating runs of one chosen color with
 * that color, working in place on the pixel array. readData and writeData handle name, disabled
 * flag and fill value in the same order.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ColorRunFill extends Effect {
  private int fillValue;

  public final void readData(DataInputStream input) throws IOException {
    name = input.readUTF();
    disabled = input.readBoolean();
    fillValue = input.readInt();
  }

  public final void writeData(DataOutputStream output) throws IOException {
    output.writeUTF(name);
    output.writeBoolean(disabled);
    output.writeInt(fillValue);
  }

  /**
   * Scans source as one flat sequence across row ends and writes into it in place. Each new run of
   * fill-colored pixels flips filling on or off, so fill F on [a,F,b,c,F,d] gives [a,F,F,F,F,d].
   */
  public final void apply(int[] source, int[] destination, int width, int height) {
    if (!disabled) {
      int colorFilled = 0;
      boolean lastColorMatched = true;
      for (int i = 0; i < source.length; i++) {
        if (source[i] == fillValue) {
          if (lastColorMatched) {
            colorFilled = (colorFilled == 0 ? 1 : 0);
            lastColorMatched = false;
          }
        } else {
          if (colorFilled != 0) {
            source[i] = fillValue;
          }
          lastColorMatched = true;
        }
      }
    }
  }

  /**
   * Sets value that will be used as fill for this operation.
   *
   * @param fillValue color value to fill any available region.
   */
  public final void setFillValue(int fillValue) {
    this.fillValue = fillValue;
  }

  public final int getFillValue() {
    return fillValue;
  }
}
