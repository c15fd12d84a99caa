/*
 * Draws a swinging needle gauge whose angle comes from a RandomWalk. setPosition and setLevel
 * forward to the walk's setTarget and setCurrent, and each draw asks for its next value and turns
 * it into a line from a pivot.
 */
package modules.audio;

import app.core.Graphics2;
import app.core.RandomWalk;
import app.svg.ShapeMath;

import app.ui.PlayerUiTheme;

final class Meter {

  private RandomWalk needle;
  private int width;
  private int height;
  private int centerX;
  private int centerY;
  private int length;
  private int baseAngle;

  public Meter(final int w, final int h, final int maxVal, final int padding,
                final int len) {
    width = w;
    height = h;

    // X1,Y1 = X0+Cos(a)*Length,
    // Y0+Sin(a)*Length

    centerX = w / 2;
    // The pivot sits len - padding below the bottom edge, so only the needle's upper part falls
    // inside the area.
    centerY = h - padding + len;
    length = len;

    double a1 = ShapeMath.angle((double)len, (double)(-maxVal / 2));
    double a2 = ShapeMath.angle((double)len, (double)(maxVal / 2));

    a1 = Math.toDegrees(a1);
    a2 = Math.toDegrees(a2);

    baseAngle = (int)a1;
    needle = new RandomWalk(0, (int)a1 - (int)a2, 8, 35, 2, 3);
  }

  public final void setPosition(final int pos) {
    needle.setTarget(pos);
  }

  public final void setLevel(final int level) {
    needle.setCurrent(level);
  }

  public final void draw(final Graphics2 g, final int x, final int y,
                          final boolean playing) {
    g.translate(x, y);
    g.setClip(0, 0, width, height);
    // The walk's value, in degrees, is subtracted from baseAngle (a1), so larger values turn the
    // needle clockwise from a1.
    double a = Math.toRadians(baseAngle - needle.nextValue(playing));
    double sin = Math.sin(a);
    double cos = Math.cos(a);

    int xx1 = centerX + (int)(length * 88 / 100 * cos);
    int yy1 = centerY - (int)(length * 88 / 100 * sin);
    int xx2 = centerX + (int)(length * cos);
    int yy2 = centerY - (int)(length * sin);

    g.setColor(PlayerUiTheme.visArrowLineColor);
    g.drawLine(centerX, centerY, xx1, yy1);
    g.setColor(PlayerUiTheme.visArrowCapColor);

    // Clipping to the box between the 88% point and the tip makes the full-length line paint only
    // the cap; equal x uses a one-pixel-wide box.
    if (xx2 < xx1) {
      g.setClip(xx2, yy2, xx1 - xx2 + 1, yy1 - yy2 + 1);
    } else if (xx2 > xx1) {
      g.setClip(xx1, yy2, xx2 - xx1 + 1, yy1 - yy2 + 1);
    } else {
      g.setClip(xx2, yy2, 1, yy1 - yy2 + 1);
    }

    g.drawLine(centerX, centerY, xx2, yy2);

    g.translate(-x, -y);
  }
}
