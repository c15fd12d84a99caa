package app.ui;

import app.compat.BaseCanvas;
import app.compat.Strings;
import app.core.Graphics2;
import app.core.TextFont;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas for choosing a color from a fixed palette of 256 colors, the counterpart of the free
 * ColorPicker. Its commands are OK (color chosen), ITEM (switch to the picker) and CANCEL.
 */
public final class ColorEditor extends BaseCanvas
{
  /**
   * The 256 opaque colors, 3 bits of red, 3 of green and 2 of blue, in this order. The same table
   * is the fixed palette of the GIF export.
   */
  public static int[] palette = new int[256];

  static
  {
    // Index bits are rrrgggbb. Each field is multiplied before dividing, so the top value reaches
    // exactly 255: red 7 gives 255 and red 1 gives 36.
    for (int i = 0; i < 256; ++i)
      palette[i] = 0xFF000000 | ((((i >> 5) & 7) * 255 / 7) << 16)
          | ((((i >> 2) & 7) * 255 / 7) << 8) | ((i & 3) * 255 / 3);
  }

  private int selected;

  private int cellSize;
  private int gridX;
  private int gridY;
  private int canvasWidth;
  private int canvasHeight;
  private TextFont textStyle;
  private int headerHeight;

  private Command okCommand;
  private CommandMenu commandPanel;

  public ColorEditor()
  {
    setFullScreen(true);
    canvasWidth = getScreenWidth();
    canvasHeight = getScreenHeight();
    textStyle = TextFont.getFont(0, 0, 0);
    // The header is one and a half text lines high.
    headerHeight = textStyle.getHeight() + (textStyle.getHeight() >> 1);

    commandPanel = new CommandMenu(getDisplay(), null, canvasWidth,
        canvasHeight, Settings.largeMenuFont ? 0 : 8, true,
        false, false, false, false);
    // 16 x 16 cells, as large as fit between the header and the command bar, centred there.
    cellSize = Math.min(canvasWidth - 2,
        canvasHeight - headerHeight - commandPanel.getBarHeight() - 2) / 16;
    gridX = (canvasWidth - cellSize * 16) / 2;
    gridY = headerHeight + (canvasHeight - headerHeight - commandPanel.getBarHeight()
        - cellSize * 16) / 2;

    commandPanel.addCommand(okCommand = new Command(Strings.getString(this, 40), Command.OK, 1));
    commandPanel.addCommand(new Command(Strings.getString(this, 301), Command.ITEM, 2));
    commandPanel.addCommand(new Command(Strings.getString(this, 41), Command.CANCEL, 3));
  }

  /**
   * Tells whether the color is in the palette; when it is, it becomes the selected one.
   */
  public final boolean selectColor(int rgb)
  {
    for (int i = 0; i < 256; ++i)
      if (palette[i] == (rgb | 0xFF000000))
      {
        selected = i;
        return true;
      }
    return false;
  }

  public final void setListener(CommandListener listener)
  {
    commandPanel.setCommandListener(listener);
  }

  /** Returns the selected color. */
  public final int getColor()
  {
    return palette[selected];
  }

  /** Same as getColor. */
  public final int getValue()
  {
    return getColor();
  }

  public final void render(Graphics2 g)
  {
    g.setClip(0, 0, canvasWidth, canvasHeight);
    g.setColor(Palette.colors[7]);
    g.fillRect(0, 0, canvasWidth, canvasHeight);
    g.setColor(Palette.colors[0]);
    g.setFont(textStyle);
    // The hex text includes the alpha byte, e.g. "FFFF0000".
    g.drawString(Integer.toHexString(getColor()).toUpperCase(), textStyle.getHeight() >> 1,
        (headerHeight - textStyle.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);

    for (int i = 0; i < 256; ++i)
    {
      g.setColor(palette[i]);
      g.fillRect(gridX + (i & 15) * cellSize, gridY + (i >> 4) * cellSize, cellSize, cellSize);
    }
    // The selected cell gets a frame in the inverted color, one pixel outside the cell.
    g.setColor(getColor() ^ 0xFFFFFF);
    // drawRect spans width + 1 pixels, so the frame covers cellSize + 2 pixels around the cell.
    g.drawRect(gridX + (selected & 15) * cellSize - 1, gridY + (selected >> 4) * cellSize - 1,
        cellSize + 1, cellSize + 1);

    commandPanel.paint(g);
  }

  public final void onKeyPressed(int k)
  {
    k = gameActionToKey(k);
    // The command menu gets keys first.
    if (!commandPanel.handleKeyPressed(k))
    {
      // The cursor wraps around within its row and its column.
      if (k == keyUp) selected = (selected & ~15) | ((selected - 1) & 15);
      else if (k == keyDown) selected = (selected & ~15) | ((selected + 1) & 15);
      else if (k == keyLeft) selected = (selected - 16) & 255;
      else if (k == keyRight) selected = (selected + 16) & 255;
      else if (k == keyFire) commandPanel.dispatchCommand(okCommand, getDisplay());
      else return;
    }
    // Unhandled keys return early, so only handled keys repaint.
    show();
  }

  public final void onKeyReleased(int k)
  {
    if (commandPanel.handleKeyReleased(gameActionToKey(k)))
      show();
  }
}
