/*
 * Full-screen editor for a 32-bit ARGB color, shown as five stacked strips: red, green, blue and
 * alpha ramps plus a preview of the current color with its hex value. Key presses change the four
 * channel fields and call notifyPainter. A background thread started by the constructor then
 * refills the gradient arrays and redraws the whole frame into an offscreen buffer, which render
 * copies. paintLock, with the paintPending and paintWaiting flags, hands requests to that thread,
 * while drawing and copying both lock the buffer so a half-drawn frame is never copied. Commands
 * live on a drawn CommandMenu that gets the first chance at every key.
 */
package app.ui;

import app.compat.BaseCanvas;
import app.compat.Strings;
import app.core.Graphics2;
import app.core.TextFont;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for color selection.
 */
public final class ColorPicker extends BaseCanvas implements Runnable
{
  /**
   * Side of one checkerboard square, a quarter of the strip height; strip sizes are rounded to
   * whole multiples of it.
   */
  private int cellSize;
  
  private TextFont textStyle;
  private TextFont cursorStyle;
  private int lineHeight;
  private int cursorLineHeight;
  
  private int canvasWidth;
  private int canvasHeight;

  private int titleX;
  private int titleY;
  private int headerHeight;
  private int headerLineEnd;
  
  private Image checkerImage;
  private int stripLeft;
  private int stripWidth;
  private int sliderHeight;
  /**
   * Top y of each strip, in drawing order: red, green, blue, alpha, then the current color
   * preview.
   */
  private int[] sliderTops = new int[5];

  /**
   * Channel values of the edited color; the key handlers keep each in 0..255 so the packed shifts
   * never overlap.
   */
  private int red;
  private int green;
  private int blue;
  private int alpha;
  /**
   * One ARGB pixel per strip column; each strip is drawn by repeating its array on every row.
   */
  private int[] redGradient;
  private int[] greenGradient;
  private int[] blueGradient;
  private int[] alphaGradient;
  private int[] currentGradient;
  /**
   * When false, the channel strips show fixed ramps, and the preview and channel strips are drawn
   * without alpha processing.
   */
  private boolean gradientsVisible;

  private String hexText;
  private int hexTextX;
  private int hexTextY;

  private CommandMenu commandPanel;

  private Image buffer;
  private Graphics2 bufferGraphics;
  /** Asynchronous RGB values drawing thread */
  private Thread paintThread;
  /**
   * Guards paintPending (a new frame was requested) and paintWaiting (the thread is busy
   * painting).
   */
  private Object paintLock;
  private boolean paintWaiting;
  private boolean paintPending;
  /**
   * Set while shown; the painter fills the buffer either way but only calls show when active.
   */
  private boolean active;
  private KeyRepeater keyRepeater;
  
  /**
   * Creates canvas.
   */
  public ColorPicker()
  {
    super();
    setFullScreen(true);
    canvasWidth = getScreenWidth();
    canvasHeight = getScreenHeight();
    buffer = Image.createImage(canvasWidth, canvasHeight);
    bufferGraphics = new Graphics2(buffer.getGraphics());
    
    textStyle = TextFont.getFont(0, 0, 0);
    cursorStyle = TextFont.getFont(0, 0, Settings.largeMenuFont
        ? 0 : 8);
    lineHeight = textStyle.getHeight();
    cursorLineHeight = cursorStyle.getHeight();
    // The header underline runs one line height past the title text.
    headerLineEnd = lineHeight + textStyle
        .stringWidth(Strings.getString(this, 302));
    // The header is 1.5 lines tall, with the title indented and vertically centred: for a 16-pixel
    // line, headerHeight 24, titleX 8, titleY 4.
    headerHeight = lineHeight + (lineHeight >> 1);
    titleX = lineHeight >> 1;
    titleY = (headerHeight - lineHeight) >> 1;

    commandPanel = new CommandMenu(getDisplay(), null, canvasWidth, 
        canvasHeight, Settings.largeMenuFont ? 0 : 8, true, 
        false, false, false, false);
    sliderHeight = (canvasHeight - headerHeight - commandPanel.getBarHeight() 
        - (lineHeight << 1)) / 5;
    cellSize = sliderHeight / 4;
    sliderHeight -= sliderHeight % cellSize; 
    sliderHeight += 2;
    // Width leaves half a cursor line on each side and is rounded to whole cells plus the border:
    // 240 - 16 = 224, cells of 11 give 220, then 222, and stripLeft is (240 - 222) / 2 = 9.
    stripWidth = canvasWidth - cursorLineHeight; 
    stripWidth -= stripWidth % cellSize;
    stripWidth += 2;

    stripLeft = (canvasWidth - stripWidth) / 2;
    // Consecutive strips step by sliderHeight - 1 so neighbours share one border line; the stack
    // is centred vertically between header and command bar.
    sliderTops[0] = headerHeight + ((canvasHeight - headerHeight 
        - commandPanel.getBarHeight() - (sliderHeight - 1) * 5) / 2);
    sliderTops[1] = sliderTops[0] + sliderHeight - 1;
    sliderTops[2] = sliderTops[1] + sliderHeight - 1;
    sliderTops[3] = sliderTops[2] + sliderHeight - 1;
    sliderTops[4] = sliderTops[3] + sliderHeight - 1;
    hexTextX = stripLeft + (cursorLineHeight >> 1);
    // The hex text sits inside the preview strip, vertically centred in it.
    hexTextY = sliderTops[4] + ((sliderHeight - cursorLineHeight) / 2);

    Image om;
    Graphics g;
    (g = (om = Image.createImage(stripWidth, sliderHeight)).getGraphics())
        .setColor(0xFFFFFF);
    g.fillRect(0, 0, stripWidth, sliderHeight);
    g.setColor(0);
    boolean checker = false;
    for (int x = 0, y; x < stripWidth; x += cellSize)
      for (checker = !checker, y = checker ? 0 : cellSize; y < sliderHeight; 
          y += cellSize << 1)
        g.fillRect(x, y, cellSize, cellSize);
    checkerImage = om;
    
    redGradient = new int[stripWidth];
    greenGradient = new int[stripWidth];
    blueGradient = new int[stripWidth];
    alphaGradient = new int[stripWidth];
    currentGradient = new int[stripWidth];
    gradientsVisible = true;
    
    // These go to the drawn command panel through the private addCommand below.
    addCommand(new Command(Strings.getString(this, 
        40), Command.OK, 1));
    addCommand(new Command(Strings.getString(this, 
        301), Command.ITEM, 2));
    addCommand(new Command(Strings.getString(this, 
        41), Command.CANCEL, 3));

    paintLock = new Object();
    (paintThread = new Thread(this, "ColorSelector/AsyncPaint")).start();
    keyRepeater = new KeyRepeater(this);
  }
  
  /**
   * Toggles gradient visibility.
   * 
   * @param state <CODE>true</CODE> for visible gradients
   */
  public final void setGradientsVisible(boolean state)
  {
    gradientsVisible = state;
    // Hidden gradients get fixed ramps, independent of the current color: red, green and blue run
    // from black to the full channel with alpha 0, then drawn without alpha processing; alpha runs
    // from transparent to opaque black. run does not refill them while hidden, and no repaint is
    // requested here.
    if (!gradientsVisible)
    {
      fillGradient(alphaGradient, 0, 0, 0, 0, 0xFF, 0, 0, 0);
      fillGradient(redGradient,   0, 0, 0, 0, 0, 0xFF, 0, 0);
      fillGradient(greenGradient, 0, 0, 0, 0, 0, 0, 0xFF, 0);
      fillGradient(blueGradient,  0, 0, 0, 0, 0, 0, 0, 0xFF);
    }
  }

  /**
   * Updates current color.
   * 
   * @param c new color
   */
  public final void setColor(int c)
  {
    // The unsigned shift keeps alpha in 0..255 when the top bit is set: 0x80FF0000 gives alpha
    // 0x80, red 0xFF, green and blue 0.
    alpha = c >>> 24;
    red = (c >> 16) & 0xFF;
    green = (c >> 8) & 0xFF;
    blue = c & 0xFF;
    notifyPainter();
  }
  
  /**
   * Returns current color.
   * 
   * @return current color
   */
  public final int getColor()
  {
    int c;
    return c = (alpha << 24) | (red << 16) | (green << 8) | blue;
  }

  /** Wakes the paint thread, or marks a frame as pending while it is busy painting. */
  private void notifyPainter()
  {
    // While a frame is being painted, paintWaiting is true and the request is kept pending. The
    // next frame starts as soon as the current one is finished.
    synchronized (paintLock)
    {
      paintPending = true;
      if (!paintWaiting)
        paintLock.notifyAll();
    }
  }
  
  public final void onShow()
  {
    // Requesting a frame on show brings the buffer up to date with changes made while hidden.
    active = true;
    notifyPainter();
  }
  
  public final void onHide()
  {
    active = false;
    // Stops any key repeat started in onKeyPressed.
    keyRepeater.stopRepeat();
  }
  
  /**
   * Draws cached image.
   * 
   * @param g destination graphics
   */
  public final void render(Graphics2 g)
  {
    // The paint thread holds the same lock while drawing, so this copy never sees a partly drawn
    // frame.
    synchronized (buffer)
    {      
      g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Updates background and slider images asynchronously.
   */
  public final void run()
  {
    try
    {
      for (;;)
      {
        synchronized (paintLock)
        {
          // Announces the previous frame as finished, then sleeps unless a request arrived
          // meanwhile. Taking the request clears paintPending, so any number of requests made
          // during painting produce one more frame.
          paintWaiting = false;
          paintLock.notifyAll();
          if (!paintPending)
            paintLock.wait();
          paintPending = false;
          paintWaiting = true;
        }
        
        // The preview strip is one flat color. Each channel strip runs its channel from 0 to 0xFF
        // with the other channels at their current values, so it shows what moving that slider
        // would give.
        fillGradient(currentGradient, alpha, red, green, blue, alpha , red, green, blue);
        if (gradientsVisible)
        {
          fillGradient(alphaGradient, 0, red, green, blue, 0xFF, red, green, blue);
          fillGradient(redGradient, alpha, 0, green, blue, alpha, 0xFF, green, blue);
          fillGradient(greenGradient, alpha, red, 0, blue, alpha, red, 0xFF, blue);
          fillGradient(blueGradient, alpha, red, green, 0, alpha, red, green, 0xFF);
        }

        // toHexString drops leading zeros, so a color with alpha 0 such as 0x00FF0000 shows as
        // FF0000.
        hexText = Integer.toHexString(getColor()).toUpperCase();

        synchronized (buffer)
        {
          PlayerUiTheme.fillVerticalGradient(bufferGraphics, Palette.colors[7], 
              Palette.colors[8], 0, 0, canvasWidth, canvasHeight, Settings.smoothGradients);

          bufferGraphics.setColor(Palette.colors[0]);
          bufferGraphics.setFont(textStyle);
          bufferGraphics.drawString(Strings.getString(this, 302), 
              titleX, titleY, Graphics.LEFT | Graphics.TOP);

          bufferGraphics.setColor(Palette.colors[3]);
          bufferGraphics.drawLine(0, headerHeight, headerLineEnd, headerHeight);
        
          // Clipping to the strip stack keeps the checker images, placed one pixel inside each
          // border, from spilling outside it.
          bufferGraphics.setClip(stripLeft, sliderTops[0], stripWidth, 1 + (sliderHeight - 1) * 5);
          bufferGraphics.drawImage(checkerImage, stripLeft + 1, sliderTops[0] + 1, Graphics.LEFT | Graphics.TOP);
          bufferGraphics.drawImage(checkerImage, stripLeft + 1, sliderTops[1] + 1, Graphics.LEFT | Graphics.TOP);
          bufferGraphics.drawImage(checkerImage, stripLeft + 1, sliderTops[2] + 1, Graphics.LEFT | Graphics.TOP);
          bufferGraphics.drawImage(checkerImage, stripLeft + 1, sliderTops[3] + 1, Graphics.LEFT | Graphics.TOP);
          bufferGraphics.drawImage(checkerImage, stripLeft + 1, sliderTops[4] + 1, Graphics.LEFT | Graphics.TOP);
          
          // Each strip's one-row array is drawn once per row; the alpha strip always processes
          // alpha.
          for (int i = 0; i < sliderHeight; ++i)
          {
            bufferGraphics.drawRGB(redGradient, 0, stripWidth, stripLeft, sliderTops[0] + i, stripWidth, 1, gradientsVisible);
            bufferGraphics.drawRGB(greenGradient, 0, stripWidth, stripLeft, sliderTops[1] + i, stripWidth, 1, gradientsVisible);
            bufferGraphics.drawRGB(blueGradient, 0, stripWidth, stripLeft, sliderTops[2] + i, stripWidth, 1, gradientsVisible);
            bufferGraphics.drawRGB(alphaGradient, 0, stripWidth, stripLeft, sliderTops[3] + i, stripWidth, 1, true);
            bufferGraphics.drawRGB(currentGradient, 0, stripWidth, stripLeft, sliderTops[4] + i, stripWidth, 1, gradientsVisible);
          }
         
          int c = getColor();
          // Grey with all three channels equal to alpha, used to contrast the alpha marker.
          int alphaColor = (alpha << 16) | (alpha << 8) | alpha;
          // XOR with 0xC0C0C0 flips the top two bits of each RGB channel, so the markers differ
          // clearly from the current color.
          bufferGraphics.setColor(c ^ 0xC0C0C0);
          int sliderX = stripLeft + (stripWidth * red / 256);
          bufferGraphics.drawLine(sliderX, sliderTops[0], 
              sliderX, sliderTops[0] + 3);
          bufferGraphics.drawLine(sliderX - 1, sliderTops[0] + 2, 
              sliderX + 1, sliderTops[0] + 2);
          bufferGraphics.drawLine(sliderX - 2, sliderTops[0] + 1, 
              sliderX + 2, sliderTops[0] + 1);
          bufferGraphics.drawLine(sliderX, sliderTops[0] + sliderHeight - 1, 
              sliderX, sliderTops[0] + sliderHeight - 4);
          bufferGraphics.drawLine(sliderX - 1, sliderTops[0] + sliderHeight - 3, 
              sliderX + 1, sliderTops[0] + sliderHeight - 3);
          bufferGraphics.drawLine(sliderX - 2, sliderTops[0] + sliderHeight - 2, 
              sliderX + 2, sliderTops[0] + sliderHeight - 2);
          bufferGraphics.setColor(c ^ 0xC0C0C0);
          sliderX = stripLeft + (stripWidth * green / 256);
          bufferGraphics.drawLine(sliderX, sliderTops[1], 
              sliderX, sliderTops[1] + 3);
          bufferGraphics.drawLine(sliderX - 1, sliderTops[1] + 2, 
              sliderX + 1, sliderTops[1] + 2);
          bufferGraphics.drawLine(sliderX - 2, sliderTops[1] + 1, 
              sliderX + 2, sliderTops[1] + 1);
          bufferGraphics.drawLine(sliderX, sliderTops[1] + sliderHeight - 1, 
              sliderX, sliderTops[1] + sliderHeight - 4);
          bufferGraphics.drawLine(sliderX - 1, sliderTops[1] + sliderHeight - 3, 
              sliderX + 1, sliderTops[1] + sliderHeight - 3);
          bufferGraphics.drawLine(sliderX - 2, sliderTops[1] + sliderHeight - 2, 
              sliderX + 2, sliderTops[1] + sliderHeight - 2);
          bufferGraphics.setColor(c ^ 0xC0C0C0);
          sliderX = stripLeft + (stripWidth * blue / 256);
          bufferGraphics.drawLine(sliderX, sliderTops[2], 
              sliderX, sliderTops[2] + 3);
          bufferGraphics.drawLine(sliderX - 1, sliderTops[2] + 2, 
              sliderX + 1, sliderTops[2] + 2);
          bufferGraphics.drawLine(sliderX - 2, sliderTops[2] + 1, 
              sliderX + 2, sliderTops[2] + 1);
          bufferGraphics.drawLine(sliderX, sliderTops[2] + sliderHeight - 1, 
              sliderX, sliderTops[2] + sliderHeight - 4);
          bufferGraphics.drawLine(sliderX - 1, sliderTops[2] + sliderHeight - 3, 
              sliderX + 1, sliderTops[2] + sliderHeight - 3);
          bufferGraphics.drawLine(sliderX - 2, sliderTops[2] + sliderHeight - 2, 
              sliderX + 2, sliderTops[2] + sliderHeight - 2);
          bufferGraphics.setColor(c ^ alphaColor);
          sliderX = stripLeft + (stripWidth * alpha / 256);
          bufferGraphics.drawLine(sliderX, sliderTops[3], 
              sliderX, sliderTops[3] + 3);
          bufferGraphics.drawLine(sliderX - 1, sliderTops[3] + 2, 
              sliderX + 1, sliderTops[3] + 2);
          bufferGraphics.drawLine(sliderX - 2, sliderTops[3] + 1, 
              sliderX + 2, sliderTops[3] + 1);
          bufferGraphics.drawLine(sliderX, sliderTops[3] + sliderHeight - 1, 
              sliderX, sliderTops[3] + sliderHeight - 4);
          bufferGraphics.drawLine(sliderX - 1, sliderTops[3] + sliderHeight - 3, 
              sliderX + 1, sliderTops[3] + sliderHeight - 3);
          bufferGraphics.drawLine(sliderX - 2, sliderTops[3] + sliderHeight - 2, 
              sliderX + 2, sliderTops[3] + sliderHeight - 2);
          bufferGraphics.setFont(cursorStyle);
          // With gradients visible the preview strip holds the color itself, so the text gets an
          // outline in that color beneath the XOR-colored text.
          if (gradientsVisible)
          {
            bufferGraphics.setColor(c);
            // outline: draw the text at every offset up to 3 pixels around
            for (int ox = hexTextX - 3; ox <= hexTextX + 3; ++ox)
              for (int oy = hexTextY - 3; oy <= hexTextY + 3; ++oy)
                bufferGraphics.drawString(hexText, ox, oy, 
                    Graphics.TOP | Graphics.LEFT);
          }
          bufferGraphics.setColor(c ^ 0xC0C0C0);
          bufferGraphics.drawString(hexText, hexTextX, hexTextY, Graphics.TOP | Graphics.LEFT);

          // Borders are drawn last, over the strip contents and the checker edges.
          bufferGraphics.setColor(Palette.colors[3]);
          bufferGraphics.drawRect(stripLeft, sliderTops[0], 
              stripWidth - 1, sliderHeight - 1);
          bufferGraphics.drawRect(stripLeft, sliderTops[1], 
              stripWidth - 1, sliderHeight - 1);
          bufferGraphics.drawRect(stripLeft, sliderTops[2], 
              stripWidth - 1, sliderHeight - 1);
          bufferGraphics.drawRect(stripLeft, sliderTops[3], 
              stripWidth - 1, sliderHeight - 1);
          bufferGraphics.drawRect(stripLeft, sliderTops[4], 
              stripWidth - 1, sliderHeight - 1);
          // The clip is reset so the command panel paints over the full canvas.
          bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
          
          commandPanel.paint(bufferGraphics);
        }
        
        // A hidden canvas keeps the new frame in the buffer for the next render.
        if (active)
        {
          show();
        }
      }
    }
    catch (InterruptedException ex) {}
  }
  
  private void addCommand(Command cmd)
  {
    commandPanel.addCommand(cmd);
  }
  
  public final void setCommandTarget(CommandListener listener)
  {
    commandPanel.setCommandListener(listener);
  }
  
  public final void onKeyPressed(int k)
  {
    // After game actions are mapped to keys, the command panel sees each key first; a key it
    // consumes only triggers a repaint, without starting a repeat.
    k = gameActionToKey(k);
    if (commandPanel.handleKeyPressed(k))
    {
      notifyPainter();
      return;
    }
    keyRepeater.startRepeat(k);
    boolean update = true;
    
    // Keys 1/3, 4/6, 7/9 and star/pound step red, green, blue and alpha down or up, stopping at 0
    // and 0xFF. Keys 2, 5, 8 and 0 invert a channel, e.g. 0x30 becomes 0xCF. Other keys change
    // nothing and request no repaint.
    if ((k == KEY_NUM1) &&  (red > 0)) --red; 
    else if ((k == KEY_NUM3) &&  (red < 0xFF)) ++red;
    else if ((k == KEY_NUM4) &&  (green > 0)) --green;
    else if ((k == KEY_NUM6) &&  (green < 0xFF)) ++green;
    else if ((k == KEY_NUM7) &&  (blue > 0)) --blue;
    else if ((k == KEY_NUM9) &&  (blue < 0xFF)) ++blue;
    else if ((k == KEY_STAR) &&  (alpha > 0)) --alpha;
    else if ((k == KEY_POUND) &&  (alpha < 0xFF)) ++alpha;
    else if (k == KEY_NUM2) red = 0xFF-red; 
    else if (k == KEY_NUM5) green = 0xFF-green; 
    else if (k == KEY_NUM8) blue = 0xFF-blue;
    else if (k == KEY_NUM0) alpha = 0xFF-alpha;
    else update = false;
    
    if (update)
      notifyPainter();
  }
  
  public final void onKeyReleased(int k)
  {
    k = gameActionToKey(k);
    // Any release stops the repeat before the panel sees the key.
    keyRepeater.stopRepeat();
    if (commandPanel.handleKeyReleased(k))
    {
      notifyPainter();
      return;
    }
  }
  
  public final void onKeyRepeated(int k) 
  {
    k = gameActionToKey(k);
    // Platform repeats are forwarded only while the command menu is open.
    if (commandPanel.isMenuOpen())
      onKeyPressed(k);
  }

  /**
   * Fills g with a linear ARGB ramp whose first and last elements are exactly the two end colors.
   * Interior element i weights the ends by items - i and i over items = length - 2, with integer
   * division. For length 5 and red 0 to 255, items is 3 and gives 85, 170, 255, so the last
   * interior element equals the end color. With length 2 the loop does not run; every array here
   * has stripWidth, which includes the 2-pixel border.
   */
  private static void fillGradient(int[] g, int sa, int sr, int sg, int sb,
                                   int ea, int er, int eg, int eb)
  {
    g[0] = (sa << 24) | (sr << 16) | (sg << 8) | sb;
    g[g.length - 1] = (ea << 24) | (er << 16) | (eg << 8) | eb;
    int items = g.length - 2;
    for (int i = 1; i <= items; ++i)
    {
      int s = items - i;
      g[i] = ((sa*s + ea*i)/items << 24) | ((sr*s + er*i)/items << 16) 
           | ((sg*s + eg*i)/items << 8) | ((sb*s + eb*i)/items);
    }
  }
}
