package app.ui;

import app.core.Graphics2;
import app.core.Screen;
import app.core.TextFont;
import app.compat.AppUtil;
import app.compat.ProgressListener;
import app.compat.Strings;

import javax.microedition.lcdui.Image;

/**
 * Splash screen implementing <code>ProgressListener</code>. Screen draws
 * its own progress bars.
 */
public final class SplashScreen extends Screen implements ProgressListener {
  
  /** Background image used while no desktop image exists. */
  private Image backBuffer;

  /** Image "about" drawn at bottom of splash screen. */
  private Image aboutImage;

  private int width, height;

  private int barX, barY, barWidth, barHeight;

  private int textX, textY, valueWidth;

  private int value, maxValue;

  private int counter, total;

  private long startTime = -1;

  private long startMemory = -1;

  private TextFont font;

  /**
   * Constructs new SplashScreen and initializes resources for drawing. A
   * missing "about" image is ignored.
   */
  public SplashScreen() {
    super();
    setFullScreen(true);
    width = getScreenWidth();
    height = getScreenHeight();
    font = TextFont.getFont(0, 0, 16);

    // Bar spans the width with a 2-pixel margin on each side; e.g. a 240-pixel screen gives a
    // 236-pixel bar starting at x 2.
    barWidth = width - 4;
    barHeight = 3;
    barX = 2;
    barY = 2;
    textX = barX;
    // The second bar sits under the first with the same gap, e.g. 2 + 3 + 2 = 7.
    textY = barY + barHeight + barY;
    value = 0;
    maxValue = 1;

    valueWidth = barWidth;

    Math.min(barWidth, barHeight); // result is not used

    counter = 0;
    total = 1;

    try {
      aboutImage = Image.createImage("/img/about.png");
    }
    catch (Exception e) {
    }
  }

  /**
   * Creates the background image, unless a desktop image already exists.
   * 
   * @see #render(Graphics2)
   */
  public final void renderSplash() {
    if (PlayerUiTheme.screenBackground != null) {
      return;// desktop created
    }
    backBuffer = Image.createImage(width, height);
    Graphics2 g = new Graphics2(backBuffer.getGraphics());

    // gradient background from random palette colors, preferably different
    int color1 = Palette.colors[AppUtil.random(0, Palette.colors.length - 1)];
    int color2;
    int i = 0;
    do {
      color2 = Palette.colors[AppUtil.random(0, Palette.colors.length - 1)];
    }
    while ((color1 & 0x00ffffff) == (color2 & 0x00ffffff)
            && i++ < Palette.colors.length);
    PlayerUiTheme.fillVerticalGradient(g, color1, color2, 0, 0, width, height, true);

    int x = (width - font.stringWidth(Strings.appTitle)) / 2;
    int y = (height - font.getHeight()) / 2;
    g.setColor(PlayerUiTheme.blendColors(Palette.colors[10], Palette.colors[11], 1, 2));
    BouncingAnimation.drawOutlinedText(g, Strings.appTitle, x, y);
    // text
    g.setColor(Palette.colors[9]);
    g.drawString(Strings.appTitle, x, y, 20);
  }

  // implements ProgressListener

  public final int getCounter() {
    return counter;
  }

  public final int getTotal() {
    return total;
  }

  public final int getMaximum() {
    return maxValue;
  }

  public final void setMaximum(int max) {
    // Maximum is at least 1, because render divides by it.
    if (max <= 0) {
      max = 1;
    }
    maxValue = max;
    // Showing and hiding at once forces a repaint of the current progress.
    show();
    serviceRepaints();
  }

  public final void extendMaximum(int i) {
    setMaximum(maxValue + i);
  }

  public final String getMessage() {
    return "";
  }

  public final void setMessage(String s) {
  }

  /**
   * Value is clamped to 0..maxValue so the second bar never grows wider than its track.
   */
  public final void setProgress(int value) {
    if (value < 0) {
      value = 0;
    }
    else if (value > maxValue) {
      value = maxValue;
    }
    this.value = value;
    show();
    serviceRepaints();
  }

  public final void advance(int delta) {
    setProgress(value + delta);
  }

  public final void setPercentMode(boolean b) {
  }

  public final void setCancelled(boolean b) {
  }

  public final boolean isCancelled() {
    return false;
  }

  /**
   * Draws the desktop image or the background image, the "about" image and
   * the progress bars.
   */
  public final void render(app.core.Graphics2 g) {
    if (PlayerUiTheme.screenBackground != null) {
      g.drawImage(PlayerUiTheme.screenBackground, 0, 0, 20);
    }
    else {
      if (backBuffer == null) {
        return;
      }
      g.drawImage(backBuffer, 0, 0, 20);
    }
    if (aboutImage != null) {
      g.drawImage(aboutImage, width, height, 40);
    }
    // progress
    g.setColor(Palette.colors[1]);
    // An out-of-range counter draws a full bar instead of dividing by an invalid ratio.
    if (counter < 0 || counter > total) {
      g.fillRect(barX, barY, barWidth, barHeight);
    }
    else {// ready stage: ?/?
      // Width scales with the completed stages, e.g. 236 * 15 / 30 = 118 pixels.
      g.fillRect(barX, barY, (barWidth * counter / total), barHeight);
    }
    PlayerUiTheme.drawVerticalStripes(g, textX, textY, (valueWidth * value / maxValue), barHeight);
  }

  /**
   * Sets the number of stages; the given value is ignored and 30 is used.
   * 
   * @param total requested number of stages
   */
  public final void reset(int total) {
    // Total is fixed at 30 stages, which also keeps it nonzero for the division in render.
    this.total = 30;
    show();
    serviceRepaints();
  }

  public final void nextStep() {
    finishStep(counter + 1);
  }

  public final void startMeasure(String message) {
    System.out.print(Integer.toString(counter) + "> " + message + "... ");
    // Collecting garbage before reading free memory makes the difference reported by finishStep
    // reflect the step itself.
    System.gc();
    startTime = System.currentTimeMillis();
    startMemory = Runtime.getRuntime().freeMemory();
  }

  public final void finishStep(int c) {
    counter = c;
    System.gc();
    // The timing line is printed only if startMeasure ran first; then both values are reset so a
    // later step without measurement prints nothing.
    if (startTime >= 0) {
      System.out.println(" "
                              + (System.currentTimeMillis() - startTime)
                              + " ms, " + (startMemory - Runtime.getRuntime().freeMemory())
                              + " b");
      startTime = -1;
      startMemory = -1;
    }

    show();
    serviceRepaints();
  }
}
