package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.EmptyStackException;

import app.core.IntStack;

/**
 * This class represents a flood fill operation on a pixel array.
 */
public final class FloodFill extends Effect {
  private int fillValue;
  private double seedX;
  private double seedY;
  private IntStack xStack;
  private IntStack yStack;

  public FloodFill() {
    xStack = new IntStack();
    yStack = new IntStack();
  }

  public final void readData(DataInputStream input) throws IOException {
    name = input.readUTF();
    disabled = input.readBoolean();
    fillValue = input.readInt();
    seedX = (double) input.readFloat();
    seedY = (double) input.readFloat();
  }

  public final void writeData(DataOutputStream output) throws IOException {
    output.writeUTF(name);
    output.writeBoolean(disabled);
    output.writeInt(fillValue);
    output.writeFloat((float) seedX);
    output.writeFloat((float) seedY);
  }

  /**
   * Fills in place on source; destination is not touched. Seed coordinates are fractions of the
   * tile, so 0.5 on a 100-pixel-wide tile gives x 50.
   */
  public final void apply(int[] source, int[] destination, int width, int height) {
    if (!disabled) {
      // Convert seed point to integers
      int seedPointX = (int) (width * seedX);
      int seedPointY = (int) (height * seedY);
      if (
              (seedPointX >= 0) && (seedPointX < width)
              && (seedPointY >= 0) && (seedPointY < height))
      {
        // Positions still to be visited are kept on two stacks
        xStack.clear();
        yStack.clear();
        int x = seedPointX;
        int y = seedPointY;
        xStack.push(seedPointX);
        yStack.push(seedPointY);

        // Look up color value from source
        int fillFromValue = source[x + y * width];
        if (fillFromValue == fillValue) {
          // The region already has the fill colour
          return;
        }
        source[x + y * width] = fillValue;
        try {
          // The inner loop ends only through exceptions: an empty stack finishes the fill.
          while (true) {
            try {
              while (true) {
                x = xStack.pop();
                y = yStack.pop();
                if (x - 1 >= 0) {
                  if (source[(x - 1) + y * width] == fillFromValue) {
                    xStack.push(x - 1);
                    yStack.push(y);
                    source[(x - 1) + y * width] = fillValue;
                  }
                }
                if (x + 1 < width) {
                  if (source[(x + 1) + y * width] == fillFromValue) {
                    xStack.push(x + 1);
                    yStack.push(y);
                    source[(x + 1) + y * width] = fillValue;
                  }
                }
                if (y - 1 >= 0) {
                  if (source[x + (y - 1) * width] == fillFromValue) {
                    xStack.push(x);
                    yStack.push(y - 1);
                    source[x + (y - 1) * width] = fillValue;
                  }
                }
                if (y + 1 < height) {
                  if (source[x + (y + 1) * width] == fillFromValue) {
                    xStack.push(x);
                    yStack.push(y + 1);
                    source[x + (y + 1) * width] = fillValue;
                  }
                }
              }
            } catch (OutOfMemoryError ex) {
              // Restart from the current position
              xStack.clear();
              yStack.clear();
              xStack.push(x);
              yStack.push(y);
            }
          }
        } catch (EmptyStackException ex) {
          // No positions are left to visit
          return;
        }
      }
    }
  }

  /**
   * Sets value that will be used as fill with this operation.
   *
   * @param fillValue color value to fill any available region.
   */
  public final void setFillValue(int fillValue) {
    this.fillValue = fillValue;
  }

  /**
   * Sets position at which color filling should start.
   *
   * @param seedX horizontal coordinate in relative units.
   * @param seedY vertical coordinate in relative units.
   */
  public final void setSeed(double seedX, double seedY) {
    this.seedX = seedX;
    this.seedY = seedY;
  }

  public final int getFillValue() {
    return fillValue;
  }

  public final double getSeedX() {
    return seedX;
  }

  public final double getSeedY() {
    return seedY;
  }
}
