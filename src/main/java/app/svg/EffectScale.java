package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Blends every pixel with one colour (effect type 5). Mode 0 scales each colour channel by the
 * colour's channel (multiply), mode 1 adds the colour's channels, mode 2 mixes the colour in by
 * its alpha. The pixel keeps its own alpha.
 */
public final class EffectScale extends Effect {
  public static final String[] MODES = { "Multiply", "Add", "Mix" };

  private int mode;
  /**
   * Opaque white: multiply leaves pixels unchanged, and mix with alpha 255 replaces each channel
   * by 255.
   */
  private int value = 0xFFFFFFFF;

  /**
   * Layout: name, disabled flag, mode byte, colour.
   */
  public final void readData(DataInputStream in) throws IOException {
    name = in.readUTF();
    disabled = in.readBoolean();
    // The mode is stored as one byte, and writeByte keeps its low 8 bits.
    mode = in.readUnsignedByte();
    value = in.readInt();
  }

  public final void writeData(DataOutputStream out) throws IOException {
    out.writeUTF(name);
    out.writeBoolean(disabled);
    out.writeByte(mode);
    out.writeInt(value);
  }

  /**
   * Works in place on source, like ColorMap.
   */
  public final void apply(int[] source, int[] destination, int width, int height) {
    if (disabled) return;

    // The colour's alpha weights mix mode only.
    int alpha = value >>> 24;
    for (int i = 0; i < source.length; i++) {
      int pixel = source[i];
      int result = pixel & 0xFF000000;
      for (int shift = 0; shift < 24; shift += 8) {
        // Shifts 0, 8 and 16 cover blue, green and red. Bits 24 and up are the pixel's alpha, kept
        // unchanged.
        int c = (pixel >> shift) & 255;
        int v = (value >> shift) & 255;
        if (mode == 0) {
          // For example c = 200 and v = 128 give 25600 / 255 = 100.
          c = c * v / 255;
        } else if (mode == 1) {
          // Capping at 255 keeps the sum from carrying into the next channel.
          c = Math.min(255, c + v);
        } else {
          // Any mode other than 0 or 1 mixes. c = 0, v = 255 and alpha = 128 give 128.
          c = c + (v - c) * alpha / 255;
        }
        result |= c << shift;
      }
      source[i] = result;
    }
  }

  public final int getMode() {
    return mode;
  }

  public final void setMode(int mode) {
    this.mode = mode;
  }

  public final int getValue() {
    return value;
  }

  public final void setValue(int value) {
    this.value = value;
  }
}
