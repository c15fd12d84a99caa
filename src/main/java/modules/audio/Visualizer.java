/*
 * Draws an animated line pattern: twelve spokes from the centre, each a chain of fourteen
 * connected lines shaped by a chain of phases. While playing, each draw nudges the first phase
 * randomly and picks new colours. Every draw then lets each later phase ease toward the one before
 * it, so motion ripples outward. AudioOptions.waveMode picks the geometry, and mode (1 to 14,
 * cycled by nextMode and prevMode) picks the colouring.
 */
package modules.audio;

import app.core.Graphics2;
import app.core.Settings;

import java.util.Random;

final class Visualizer {

  private static Random random = new Random();

  private Settings colorNoise1;
  private Settings colorNoise2;
  private Settings colorNoise3;
  private Settings colorNoise4;
  private Settings colorNoise5;
  private Settings colorNoise6;
  private int mode;
  private int segments = 12;
  private int pointCount = 15;
  /**
   * There is one phase per point; phases[0] is driven randomly and the rest follow it with lag.
   */
  private float[] phases = new float[(pointCount)];
  private int colorR;
  private int colorG;
  private int colorB;
  private int colorR2;
  private int colorG2;
  private int colorB2;

  public Visualizer(final int ww, final int hh) {
    mode = 1;
    colorNoise1 = new Settings(18, 253, 64, 768);
    colorNoise2 = new Settings(18, 253, 64, 768);
    colorNoise3 = new Settings(18, 253, 64, 768);
    colorNoise4 = new Settings(18, 253, 64, 768);
    colorNoise5 = new Settings(18, 253, 64, 768);
    colorNoise6 = new Settings(18, 253, 64, 768);
    colorR = colorNoise1.next();
    colorG = colorNoise2.next();
    colorB = colorNoise3.next();
    colorR2 = colorNoise4.next();
    colorG2 = colorNoise5.next();
    colorB2 = colorNoise6.next();
  }

  public final void nextMode() {
    mode++;

    if (mode > 14) {
      mode = 1;
    }
  }

  public final void prevMode() {
    mode--;

    if (mode <= 0) {
      mode = 14;
    }
  }

  public final void draw(final Graphics2 g, final int x, final int y,
                          final int w, final int h, final boolean playing) {
    int centerX;
    int centerY;
    float segmentSize;

    if (w > h) {
      // The division is integer before the float store: w 176 and h 208 give 176/15 = 11.
      segmentSize = (h / pointCount);
    } else {
      segmentSize = (w / pointCount);
    }

    float angle = (float)((Math.PI * 2) / segments);

    if (playing) {
      float rndSpeed;

      // nextFloat is in [0,1), so there is a 10% chance of the wider 0 to 1440 degree range
      // instead of 0 to 360.
      if (Math.abs(random.nextFloat()) * 50 < 5) {
        rndSpeed = (float)(Math.abs(random.nextFloat() * 360 * 4)
                           * Math.PI / 180);
      } else {
        rndSpeed = (float)(Math.abs(random.nextFloat() * 360) * Math.PI / 180);
      }

      // The sine is divided by a random 1 to 9, so each nudge moves phases[0] by at most 1.
      phases[0] = (float)(phases[0] + (Math.sin(rndSpeed))
                          / (float)((Math.abs(random.nextInt())) % 9 + 1));

      // Colours change only on frames drawn while playing.
      colorR = colorNoise1.next();
      colorG = colorNoise2.next();
      colorB = colorNoise3.next();
      colorR2 = colorNoise4.next();
      colorG2 = colorNoise5.next();
      colorB2 = colorNoise6.next();
    }

    for (int i = 1; i < pointCount; i++) {
      // Each phase moves 10% of the way toward its predecessor; a phase at 0.0 following one at
      // 1.0 becomes 0.1 on the first draw.
      phases[i] = (float)(phases[i] + ((phases[i - 1] - phases[i]) * 0.1));
    }

    for (int i = 0; i < segments; i++) {
      // Every spoke starts at the centre of the w by h area.
      float lx1 = (float)(0.5 * w);
      float ly1 = (float)(0.5 * h);
      float lx2 = lx1;
      float ly2 = ly1;

      for (int j = 1; j < pointCount; j++) {
        // i0 uses the second phase for every point while k2 uses the point's own phase, so within
        // a spoke the two diverge as the lag grows.
        float i0 = (i * angle) + phases[1];
        float k2 = (i * angle) + phases[j];

        // A waveMode of 0 or above 6 leaves lx2 and ly2 equal to the start, so each line is a
        // single point at the centre.
        if (AudioOptions.waveMode == 1) {
          lx2 = (float)(lx1 + Math.cos(i0) * segmentSize);
          ly2 = (float)(ly1 + Math.sin(k2) * segmentSize);
          lx1 += (float)(Math.cos(k2) * segmentSize);
        } else if (AudioOptions.waveMode == 2) {
          lx2 = (float)(lx1 + Math.sin(k2) * segmentSize);
          ly2 = (float)(ly1 + Math.cos(k2) * segmentSize);
        } else if (AudioOptions.waveMode == 3) {
          lx2 = (float)(lx1 + Math.tan(i0) * segmentSize);
          ly2 = (float)(ly1 + Math.cos(k2) * segmentSize);
          ly1 -= (float)(Math.sin(k2) * segmentSize);
        } else if (AudioOptions.waveMode == 4) {
          lx2 = (float)(lx1 + Math.tan(i0) * segmentSize);
          ly2 = (float)(ly1 + Math.cos(k2) * segmentSize);
          lx1 = ly1 - (float)(Math.sin(k2) * segmentSize);
        } else if (AudioOptions.waveMode == 5) {
          lx2 = (float)(lx1 + Math.tan(i0) * segmentSize);
          ly2 = (float)(ly1 + Math.cos(k2) * segmentSize);
          lx1 = lx1 * ly2 * angle + phases[j]
                - (float)(Math.sin(k2) * segmentSize);
        } else if (AudioOptions.waveMode == 6) {
          lx2 = (float)(lx1 + (Math.cos(i0) * segmentSize));
          ly2 = (float)(ly1 + (Math.sin(i0) * segmentSize));
          lx1 += (float)(Math.sin(k2) * segmentSize);
          ly1 += (float)(Math.cos(k2) * segmentSize);
        }

        // Mode 1 blends two random colours along the spoke: at j 5, red is colorR*10/15 +
        // colorR2*5/15.
        if (mode == 1) {
          g.setColor(
            (colorR * (pointCount - j) / pointCount)
            + (colorR2 * j / pointCount),
            (colorG * (pointCount - j) / pointCount)
            + (colorG2 * j / pointCount),
            (colorB * (pointCount - j) / pointCount)
             + (colorB2 * j / pointCount));
        } else if (mode == 2) {
          // The other modes fade one or more channels with j: 255 - j*255/15 runs from 238 at j 1
          // down to 17 at j 14.
          g.setColor(255, 255 - j * 255 / pointCount, 0);
        } else if (mode == 3) {
          g.setColor(colorR, 255 - j * 255 / pointCount, 255);
        } else if (mode == 4) {
          g.setColor(255 - j * 255 / pointCount, 255, 0);
        } else if (mode == 5) {
          g.setColor(255 - j * 255 / pointCount, 255 - j * 255 / pointCount,
                     255);
        } else if (mode == 6) {
          g.setColor(255 - j * 255 / pointCount, 255, 255);
        } else if (mode == 7) {
          g.setColor(0, 255, 255 - j * 255 / pointCount);
        } else if (mode == 8) {
          g.setColor(255, colorG, 255 - j * 255 / pointCount);
        } else if (mode == 9) {
          g.setColor(255, 255 - j * 255 / pointCount,
                     255 - j * 255 / pointCount);
        } else if (mode == 10) {
          g.setColor(colorR, 255 - j * 255 / pointCount, 0);
        } else if (mode == 11) {
          g.setColor(255, 255 - j * 255 / pointCount, 255);
        } else if (mode == 12) {
          g.setColor(255 - j * 255 / pointCount, 0, 255);
        } else if (mode == 13) {
          g.setColor(255 - j * 255 / pointCount, j * 255 / pointCount, 0);
        } else if (mode == 14) {
          g.setColor(colorB, 255, 255 - j * 255 / pointCount);
        }

        centerX = x + (int)(lx1);
        centerY = y + (int)(ly1);

        g.drawLine(centerX, centerY,
                   x + (int)(lx2), y + (int)(ly2));

        // Carrying the end over as the next start joins the lines into one path per spoke.
        lx1 = lx2;
        ly1 = ly2;
      }
    }
  }
}
