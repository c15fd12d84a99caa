/*
 * Full-screen canvas alert that draws a title, a centered and wrapped message and an optional
 * progress bar, serving both as a ProgressListener for long tasks and as an AutoAdvanceTask that
 * can dismiss itself. The constructor derives all geometry from the screen size and font height.
 * Each setter recomputes the derived fields it affects (areaHeight, messageY, filledWidth,
 * progressText) and calls refresh. Once onShow has run, refresh repaints at most once per 100 ms.
 * Keys go to the CommandMenu first and otherwise scroll an overflowing message, while run waits
 * out the timeout and then dispatches the dismiss command.
 */
package app.ui;

import app.compat.AppUtil;
import app.compat.BaseCanvas;
import app.compat.ProgressListener;
import app.core.AutoAdvanceTask;
import app.core.DisplayManager;
import app.core.Graphics2;
import app.ui.Palette;
import app.core.TextFont;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public class ProgressAlert extends BaseCanvas implements ProgressListener, AutoAdvanceTask {
  /**
   * Set through setDisplay and read only by onShow to play the alert sound; while it is null no
   * sound is played.
   */
  private static Display display2;

  private int width;
  private int height;


  private int headerHeight;
  private int buttonHeight; // command bar height and padding

  private CommandMenu commandBar;

  /**
   * A negative maximum marks indeterminate progress: clamping is skipped and updateProgressLayout
   * shows only the raw value with an empty bar.
   */
  private long maxValue;
  private long value;

  // Progess bar

  private int contentX;
  private int barY;
  private int barWidth;
  private int barHeight;
  private int filledWidth;
  private String progressText;
  private int progressTextX, progressTextY;
  private boolean showProgress, showPercent;
  private boolean busy;

  private Image icon;

  // Header

  private String title;
  private int halfLine;
  private int titleY;
  private int titleWidth;

  private int iconX, iconY;

  // Message

  private String message;
  private String[] messageLines;
  private int[] lineX;
  private int messageY;
  private int messageHeight;
  private int messageWidth;

  private int areaHeight; // message box height (with or without progress bar)
  private int linesPerPage; // number of text lines per message box

  private TextFont font;
  private int fontHeight;

  private boolean pressed = false;
  private long lastRepaint;
  
  private AlertType alertType;
  private int timeout;

  public static void setDisplay(Display d) {
    ProgressAlert.display2 = d;
  }

  // Constructors

  public ProgressAlert(String title, String message, Image picture, AlertType type) {
    setFullScreen(true);

    this.width = getScreenWidth();
    this.height = getScreenHeight();

    this.commandBar = new CommandMenu(getDisplay(), null, width, height, 0, false, true, true, false, false);

    this.font = TextFont.getFont(0, 0, 0);
    this.fontHeight = font.getHeight();
    // TRICKY: font height, one extra pixel for the separation line, and half a font height on top and bottom area borders
    this.headerHeight = ((fontHeight * 3) / 2) + 1;
    this.buttonHeight = this.commandBar.getBarHeight() + 1;

    this.halfLine = fontHeight / 2;
    // Centers the title in the header above the separator pixel, e.g. fontHeight 12 gives
    // headerHeight 19 and titleY (19 - 12 - 1) / 2 = 3.
    this.titleY = (headerHeight - fontHeight - 1) / 2;

    // message
    this.contentX = halfLine;

    // progress bar
    this.barWidth = width - (contentX << 1) - 1;
    this.barHeight = (fontHeight * 3) / 2;
    // Puts the bar one font height above the command bar.
    this.barY = height - commandBar.getBarHeight() - barHeight - fontHeight;
    this.showPercent = true;
    // center the progress text vertically in the bar
    this.progressTextY = barY + ((barHeight - fontHeight) / 2);

    // message
    this.messageWidth = barWidth; // same width as the progress bar
    
    // Order matters. setProgress clamps against the max set just before, and setShowProgress computes
    // areaHeight, which setMessage needs.
    setMaximum(1);
    setProgress(0);
    this.timeout = Alert.FOREVER;
    setShowProgress(false);
    setTitle(title);
    setMessage(message);
    setIcon(picture);
    this.alertType = type;
  }

  // CommandBar

  public final void addCommand(Command cmd) {
    commandBar.addCommand(cmd);
    refresh();
  }

  public final void removeCommand(Command cmd) {
    commandBar.removeCommand(cmd);
    refresh();
  }

  public final void setCommandListener(CommandListener l) {
    commandBar.setCommandListener(l);
  }

  // Header

  public final void setTitle(String s) {
    if (s != null) {
        title = s;
    } else {
        title = "";
    }
    // The extra font height lengthens the separator line that render draws under the title.
    titleWidth = font.stringWidth(title) + fontHeight;
  }

  public final void setIcon(Image img) {
    this.icon = img;
    if (icon != null) {
      // Pins the icon to the top-right corner, inset by a quarter line.
      this.iconX = width - icon.getWidth() - (halfLine / 2);
      this.iconY = halfLine / 2;
    }
  }

  // Body

  public final void setShowProgress(boolean enable) {
    showProgress = enable;
    if (enable) {
      // With the bar visible, the message box spans from below the header to above the bar, less
      // one font height of padding on each side.
      this.areaHeight = barY - headerHeight - (fontHeight << 1);
    } else {
      this.areaHeight = height - buttonHeight - headerHeight - (fontHeight << 1);
    }
    this.linesPerPage = areaHeight / fontHeight;
    // Re-wraps the current message so messageY is centered against the new areaHeight; in the
    // constructor message is still null here and becomes "" until setMessage runs.
    setMessage(this.message); // recalculate line count etc
  }

  public final void setMessage(String s) {
    if (s != null) {
	message = s;
    } else {
      message = "";
    }

    messageLines = font.wrapLines(message, messageWidth);
    messageHeight = fontHeight * messageLines.length;
    lineX = new int[messageLines.length];
    for (int i = 0; i < messageLines.length; i++) {
	lineX[i] = contentX + ((messageWidth - font.stringWidth(messageLines[i])) / 2);
    }
    messageY = (areaHeight - messageHeight) / 2;
    if (messageY < 0) {
	messageY = 0;
	// -2 is the value of Alert.FOREVER, so a message taller than its box turns off auto-dismiss in
	// isEnabled and the user must scroll and dismiss by command.
	timeout = -2;
    }
    // Converts the offset into screen coordinates; the scroll keys move messageY by whole lines
    // from here.
    messageY += headerHeight + fontHeight; // scrolling
    refresh();
  }

  public final void setTimeout(int i) {
    timeout = i;
  }

  public final void setAlertType(AlertType type) {
    this.alertType = type;
  }

  // Progress

  public final void setMaximum(int val) {
    maxValue = val;
    if (maxValue >= 0) {
	if (maxValue < 1) {
	    maxValue = 1;
	}
	// Keeps value within range when the maximum is lowered.
	if (value > maxValue) {
	    value = maxValue;
	}
    }
    updateProgressLayout();
  }

  public final void setProgress(int val) {
    value = val;
    if (maxValue >= 0) {
	if (value < 0) {
	    value = 0;
	} else if (value > maxValue) {
	    value = maxValue;
	}
    }
    updateProgressLayout();
  }

  public final void extendMaximum(int val) {
    // An indeterminate (negative) maximum is left unchanged.
    if (maxValue < 0) {
	return;
    }
    // Grows the maximum by val.
    setMaximum(val + (int)maxValue);
  }

  public final void advance(int val) {
    // Adds to the current value, so a caller can report bytes per chunk; setProgress then clamps
    // the total to the maximum.
    setProgress(val + (int)value);
  }
  
  private void updateProgressLayout() {
    if (maxValue > 0) {
        // E.g. barWidth 227, value 50 and maxValue 200 give filledWidth 56 and, in percent mode,
        // "25%".
        filledWidth = (int)((barWidth * value) / maxValue);
	if (showPercent) {
	    progressText = Integer.toString((int)((value * 100) / maxValue)) + "%";
	} else {
	    if (maxValue >= 0) {
		progressText = AppUtil.formatNumber(value) + " / "
			+ AppUtil.formatNumber(maxValue);
	    }
	}
    } else {
        filledWidth = 0;
	progressText = AppUtil.formatNumber(value);
    }
    // Centers the text horizontally in the bar; the text can be wider than the bar, which makes
    // the offset negative.
    this.progressTextX = contentX + ((barWidth - font.stringWidth(progressText)) / 2);
    // Progress updates only trigger a redraw while the bar is visible.
    if (showProgress) {
	refresh();
    }	
  }

  // Access

  public final void setText(String s) {
    setMessage(s);
  }

  public final int getMaximum() {
    return (int)maxValue;
  }

  public final String getMessage() {
    return message;
  }

  public final void setPercentMode(boolean enable) {
    showPercent = enable;
  }

  public final void setCancelled(boolean b) {
    // The busy flag doubles as the cancel flag that copy loops poll through isCancelled.
    busy = b;
  }

  public final boolean isCancelled() {
    return busy;
  }

  public final void onShow() {
	// Marks the alert as visible, which allows refresh to force repaints.
	pressed = true;
	if (Settings.fullScreen && alertType != null && display2 != null) {
	alertType.playSound(display2);
	}
    // Flags the application as busy while the alert is shown; onHide clears it.
    AppContext.setBusy(true);
  }
  
  public final void onHide() {
    pressed = false;
    AppContext.setBusy(false);
    
  }
  
  private void refresh() {
    show();
    if (pressed) {
	// repaint at most every 100 ms
	if ((System.currentTimeMillis() - lastRepaint) > 100) {
	    serviceRepaints();
	    lastRepaint = System.currentTimeMillis();
	}
    }	
  }

  // Rendering

  public final void render(Graphics2 g) {
	PlayerUiTheme.fillVerticalGradient(g, Palette.colors[7], Palette.colors[8],
				 0, 0, width, height, Settings.smoothGradients);

    // header

    g.setFont(font);
    g.setColor(Palette.colors[0]);
    g.drawString(title, halfLine, titleY, 20);

    g.setColor(Palette.colors[3]);
    // Separator under the title, titleWidth pixels long.
    g.drawLine(0, headerHeight - 1, titleWidth, headerHeight - 1);

    if (icon != null) {
	g.drawImage(icon, iconX, iconY, 20);
    }

    // message box
    g.setClip(contentX, headerHeight + fontHeight, messageWidth, areaHeight);
    g.setColor(Palette.colors[0]);
    for (int i = 0; i < messageLines.length; i++) {
	g.drawString(messageLines[i], lineX[i], messageY + (i * fontHeight), 20);
    }
    if (showProgress) {
	// progress bar
	// TRICKY: Progress background draws on the border too
	g.setClip(contentX, barY, filledWidth, barHeight);
	PlayerUiTheme.fillHorizontalGradient(g, Palette.colors[10], Palette.colors[11], contentX, barY, barWidth, barHeight, Settings.smoothGradients);
	g.setColor(Palette.colors[9]);
	g.drawString(progressText, progressTextX, progressTextY, 20);

	g.setClip(contentX + filledWidth, barY, barWidth - filledWidth, barHeight);
	g.setColor(Palette.colors[0]);
	g.drawString(progressText, progressTextX, progressTextY, 20);

	g.setClip(contentX, barY, barWidth, barHeight);
	g.setColor(Palette.colors[3]);
	g.drawRect(contentX, barY, barWidth - 1, barHeight - 1);
    }

    // command bar
    g.setClip(0, 0, width, height);
    commandBar.paint(g);
  }

  // Key handling

  public final void onKeyPressed(int keyCode) {
    int key = gameActionToKey(keyCode);

    // The command bar consumes its keys first; otherwise up/down scroll by one line and left/right
    // by a page, only while the message overflows and an end is not yet reached; other keys return
    // without refreshing.
    if (!commandBar.handleKeyPressed(key)) {
	// scroll physically
	if (key == keyUp) {
	    if ((messageHeight > areaHeight) && (messageY < headerHeight + 2)) {
		messageY += fontHeight;
	    }
	} else {
	    if (key == keyDown) {
		if ((messageHeight > areaHeight)
			&& ((messageY + messageHeight) > headerHeight + 2
				+ areaHeight)) {
		    messageY -= fontHeight;
		}
	    } else {
		if (key == keyLeft) {
		    if ((messageHeight > areaHeight)
			    && (messageY < headerHeight + 2)) {
			messageY += fontHeight * linesPerPage;
		    }
		} else {
		    if (key == keyRight) {
			if ((messageHeight > areaHeight)
				&& ((messageY + messageHeight) > headerHeight
					+ 2 + areaHeight)) {
			    messageY -= fontHeight * linesPerPage;
			}
		    } else {
			return;
		    }
		}
	    }
	}
    }
    refresh();
  }

  public final void onKeyReleased(int keyCode) {
    int key = gameActionToKey(keyCode);
    if (commandBar.handleKeyReleased(key)) {
	refresh();
    }
  }
  
  public final boolean isEnabled() {
	// Auto-dismiss applies only with a finite timeout and at most one command.
	if ((timeout != Alert.FOREVER) && (commandBar.getCommandCount() < 2)) {
	    return true;
    }
    return false;
  } 
  
  /** The manager showing this alert receives its commands, the timeout's dismiss among them. */
  public final void attach(DisplayManager manager) {
    // The manager becomes the command listener, so it receives both the user's commands and the
    // dismiss sent by run.
    setCommandListener(manager);
  }

  public void run() {
	if (isEnabled()) {
	    try {
		// Sleeps for the timeout in milliseconds and then dispatches the dismiss through the
		// command bar; an interrupt cancels the dismiss.
		Thread.sleep(timeout);
		commandBar.dispatchCommand(Alert.DISMISS_COMMAND, getDisplay());
	    } catch (InterruptedException e) { }
	}
  }
}
