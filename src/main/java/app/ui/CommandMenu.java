/*
 * Draws and drives a two-soft-key command bar along the bottom of the screen, plus a pop-up list
 * for extra commands, for a canvas that forwards its key events and paint calls here. addCommand
 * and removeCommand keep the commands sorted by priority. They also recompute the labels, label
 * positions and pop-up geometry that paint reads. On non-touch devices a soft-key press only marks
 * its half of the bar as held, and the release fires the command or opens the pop-up, so each key
 * must reach both handleKeyPressed and handleKeyReleased. Commands triggered by keys reach the
 * listener together with the displayable given to the constructor.
 */
package app.ui;

import app.core.Graphics2;
import app.core.TextFont;
import app.compat.BaseCanvas;
import app.compat.Strings;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class CommandMenu {
    private Displayable displayable;
    private TextFont font;
    /**
     * Each flag is set while the matching half of the bar is pressed. paint fills that half with a
     * gradient, and the key release clears the flag and uses it to decide whether to fire.
     */
    private boolean leftHeld;
    private boolean rightHeld;
    private String leftLabel;
    private String rightLabel;
    private int leftLabelX;
    private int rightLabelX;
    private int labelY;
    private int barHeight;
    private int halfWidth;
    private int barTop;
    private int width;
    private int height;
    /**
     * Commands sorted by ascending priority. Index 0 is the left soft key, and index 1 is the
     * right soft key when there are exactly two. With more than two, indexes 1 and up fill the
     * pop-up.
     */
    private Vector commands;
    private boolean menuOpen;
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuHeight;
    private int itemHeight;
    private CommandListener listener;
    /**
     * Pop-up row counted from 0 over commands 1 to size-1, so row i is command i+1. It is not
     * reset when commands change and is only clamped when the pop-up opens.
     */
    private int selectedIndex;
    /**
     * Used only with typedCommands. These hold the index of the first command of type 4 or 8 and
     * the first of type 3, 2 or 7, or -1 when there is none; altKeyA and altKeyB fire these
     * commands directly.
     */
    private int leftCommandIndex;
    private int rightCommandIndex;
    /**
     * Record that altKeyA or altKeyB went down, so that a release without a matching press fires
     * nothing.
     */
    private boolean leftPressed;
    private boolean rightPressed;
    private MonitorControl monitorControl;
    private boolean numberPending;
    /**
     * In passThrough mode the bar is drawn and acts only while this is true. The first edge-key
     * press sets it, and a fired command or any other key clears it.
     */
    private boolean keyConsumed;
    private Image background;
    private boolean wideMenu;
    private boolean typedCommands;
    private boolean numericMenu;
    private boolean passThrough;
    private boolean translucent;

    public CommandMenu(Displayable displayable, MonitorControl monitorControl, int width, int height, int fontStyle,
            boolean wideMenu, boolean typedCommands, boolean numericMenu, boolean passThrough, boolean translucent) {
        this.displayable = displayable;
        this.monitorControl = monitorControl;
        this.width = width;
        this.height = height;
        this.wideMenu = wideMenu;
        this.typedCommands = typedCommands;
        this.numericMenu = numericMenu;
        this.passThrough = passThrough;
        this.translucent = translucent;
        if (translucent) {
            // Builds one full-screen ARGB image of a single palette colour with alpha processing
            // on, so paint can lay it over the scene behind the active bar or pop-up.
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = Palette.colors[23];
            }
            background = Image.createRGBImage(pixels, width, height, true);
        }
        font = TextFont.getFont(0, 0, fontStyle);
        // The bar is a third taller than the font: a font height of 12 gives 12 + 4 = 16.
        barHeight = font.getHeight() + font.getHeight() / 3;
        halfWidth = width / 2;
        barTop = height - barHeight;
        leftLabel = "";
        rightLabel = "";
        leftHeld = false;
        rightHeld = false;
        // Centres text vertically; with a bar of 16 and a font of 12, labels start 2 pixels below
        // barTop. The x values centre each label in its half: with width 240, a 40-pixel label
        // sits at x 40 on the left and at 160 on the right.
        labelY = barTop + (barHeight - font.getHeight()) / 2;
        leftLabelX = (halfWidth - font.stringWidth(leftLabel)) / 2;
        rightLabelX = halfWidth + (halfWidth - font.stringWidth(rightLabel)) / 2;
        keyConsumed = false;
        commands = new Vector();
        leftCommandIndex = -1;
        rightCommandIndex = -1;
        leftPressed = false;
        rightPressed = false;
        menuOpen = false;
        // These defaults place the pop-up over the right half. The narrow layout in addCommand
        // keeps this x and only sets the height and y.
        menuWidth = halfWidth;
        menuHeight = 0;
        menuX = halfWidth;
        menuY = height - barHeight - menuHeight;
        itemHeight = barHeight;
    }

    public final int getBarHeight() {
        return barHeight;
    }

    public final boolean isMenuOpen() {
        return menuOpen;
    }

    public final void addCommand(Command command) {
        // Duplicates are ignored, so adding a command that is already present leaves order, labels
        // and layout unchanged.
        if (commands.contains(command)) { return; }
        int inserted = 0;
        // Inserts before the first command with a strictly higher priority value, so lower values
        // come first and a command with the same priority as existing ones goes after them.
        // Example: priorities 1, 3 plus a new 2 give 1, 2, 3.
        for (int i = 0; i < commands.size(); i++) {
            if (((Command)commands.elementAt(i)).getPriority() > command.getPriority()) {
                commands.insertElementAt(command, i);
                inserted = 1;
                break;
            }
        }
        if (inserted == 0) {
            commands.addElement(command);
        }
        // Indexes shift after an insert, so the typed mapping is rebuilt from scratch. Because of
        // the else-if, one command can fill at most one of the two slots.
        leftCommandIndex = -1;
        rightCommandIndex = -1;
        if (typedCommands) {
            for (int i = 0; i < commands.size(); i++) {
                Command cmd = (Command)commands.elementAt(i);
                if (leftCommandIndex < 0 && (cmd.getCommandType() == 4 || cmd.getCommandType() == 8)) {
                    leftCommandIndex = i;
                } else if (rightCommandIndex < 0 && (cmd.getCommandType() == 3 || cmd.getCommandType() == 2 || cmd.getCommandType() == 7)) {
                    rightCommandIndex = i;
                }
            }
        }
        // The list is non-empty here, so element 0 always exists.
        leftLabel = ((Command)commands.elementAt(0)).getLabel();
        if (commands.size() == 2) {
            rightLabel = ((Command)commands.elementAt(1)).getLabel();
        } else if (commands.size() > 2) {
            // With three or more commands, the right key shows a fixed string and opens the pop-up
            // of commands 1 onward.
            rightLabel = Strings.getString(this, 2);
            if (wideMenu) {
                menuWidth = 0;
                for (int i = 1; i < commands.size(); i++) {
                    int w;
                    // Width of the longest pop-up label plus twice a third of the font height as
                    // side padding. For example, a 60-pixel label with font height 12 gives 60 + 8
                    // = 68.
                    if ((w = font.stringWidth(((Command)commands.elementAt(i)).getLabel()) + (font.getHeight() / 3 << 1)) > menuWidth) {
                        menuWidth = w;
                    }
                }
                // The wide pop-up is centred on the whole screen on both axes.
                menuX = (width - menuWidth) / 2;
                menuHeight = (commands.size() - 1) * itemHeight;
                menuY = (height - menuHeight) / 2;
            } else {
                // The narrow pop-up sits directly above the bar, and the +1 puts its bottom border
                // row on barTop, the bar's top border row. Example: height 320, bar 16 and three
                // rows of 16 give menuY = 320 - 16 - 48 + 1 = 257, so the bottom row is 257 + 47 =
                // 304.
                menuHeight = (commands.size() - 1) * itemHeight;
                menuY = height - barHeight - menuHeight + 1;
            }
        } else {
            rightLabel = "";
        }
        // Recentres both labels because their widths may have changed.
        leftLabelX = (halfWidth - font.stringWidth(leftLabel)) / 2;
        rightLabelX = halfWidth + (halfWidth - font.stringWidth(rightLabel)) / 2;
    }

    /**
     * Repeats addCommand's recalculation and adds an empty case that blanks both labels. When two
     * or fewer commands remain, the pop-up size keeps its old values, since the pop-up only opens
     * with more than two.
     */
    public final void removeCommand(Command command) {
        if (!commands.contains(command)) { return; }
        commands.removeElement(command);
        leftCommandIndex = -1;
        rightCommandIndex = -1;
        if (typedCommands) {
            for (int i = 0; i < commands.size(); i++) {
                Command cmd = (Command)commands.elementAt(i);
                if (leftCommandIndex < 0 && (cmd.getCommandType() == 4 || cmd.getCommandType() == 8)) {
                    leftCommandIndex = i;
                } else if (rightCommandIndex < 0 && (cmd.getCommandType() == 3 || cmd.getCommandType() == 2 || cmd.getCommandType() == 7)) {
                    rightCommandIndex = i;
                }
            }
        }
        if (commands.size() > 0) {
            leftLabel = ((Command)commands.elementAt(0)).getLabel();
            if (commands.size() == 2) {
                rightLabel = ((Command)commands.elementAt(1)).getLabel();
            } else if (commands.size() > 2) {
                rightLabel = Strings.getString(this, 2);
                if (wideMenu) {
                    menuWidth = 0;
                    for (int i = 1; i < commands.size(); i++) {
                        int w;
                        if ((w = font.stringWidth(((Command)commands.elementAt(i)).getLabel()) + (font.getHeight() / 3 << 1)) > menuWidth) {
                            menuWidth = w;
                        }
                    }
                    menuX = (width - menuWidth) / 2;
                    menuHeight = (commands.size() - 1) * itemHeight;
                    menuY = (height - menuHeight) / 2;
                } else {
                    menuHeight = (commands.size() - 1) * itemHeight;
                    menuY = height - barHeight - menuHeight + 1;
                }
            } else {
                rightLabel = "";
            }
        } else {
            leftLabel = "";
            rightLabel = "";
        }
        leftLabelX = (halfWidth - font.stringWidth(leftLabel)) / 2;
        rightLabelX = halfWidth + (halfWidth - font.stringWidth(rightLabel)) / 2;
    }

    /**
     * Empties the bar without touching the pop-up geometry or selectedIndex.
     */
    public final void clearCommands() {
        commands.removeAllElements();
        leftCommandIndex = -1;
        rightCommandIndex = -1;
        leftLabel = "";
        rightLabel = "";
        leftLabelX = (halfWidth - font.stringWidth(leftLabel)) / 2;
        rightLabelX = halfWidth + (halfWidth - font.stringWidth(rightLabel)) / 2;
    }

    public final int getCommandCount() {
        return commands.size();
    }

    public final void setCommandListener(CommandListener listener) {
        this.listener = listener;
    }

    /**
     * Routes a command through the same listener with a displayable chosen by the caller. It does
     * nothing while no listener is set.
     */
    public final void dispatchCommand(Command command, Displayable displayable) {
        if (listener != null) {
            listener.commandAction(command, displayable);
        }
    }

    /**
     * Returns true when the bar or pop-up used the key, and false when the caller should handle
     * it.
     */
    public final boolean handleKeyPressed(int key) {
        // after '#', a digit key picks a command by its index
        if (numericMenu && numberPending) {
            numberPending = false;
            int index;
            // key - '0' maps the characters '0' to '9' onto indexes 0 to 9. A key outside the
            // command range, or a missing listener, sends the key to monitorControl instead, and
            // the key is reported as used either way.
            if ((index = key - '0') >= 0 && index < commands.size() && listener != null) {
                listener.commandAction((Command)commands.elementAt(index), displayable);
            } else if (monitorControl != null) {
                monitorControl.onKey(key);
            }
            return true;
        }
        if (typedCommands) {
            // Game-action keys are first converted to key codes, then '1' and '3' act as the left
            // and right soft keys. handleKeyReleased applies the same remapping so that presses
            // and releases match.
            if ((key = BaseCanvas.gameActionToKey(key)) == '1') {
                key = BaseCanvas.edgeKeyLeft;
            } else if (key == '3') {
                key = BaseCanvas.edgeKeyRight;
            }
        }
        if (menuOpen) {
            // While the pop-up is open, every key is handled here. Left, back and altKeyB close it
            // without firing; right, altKeyA and the two fire keys fire the selected command; up
            // and down move the selection with wraparound; any other key is reported as unused.
            if (key != BaseCanvas.edgeKeyLeft && key != BaseCanvas.BACK && key != BaseCanvas.altKeyB) {
                if (key != BaseCanvas.edgeKeyRight && key != BaseCanvas.altKeyA && key != BaseCanvas.keyFire && key != BaseCanvas.FIRE_ALT) {
                    if (key == BaseCanvas.keyUp) {
                        // Rows run from 0 to size-2. With four commands there are three rows, and
                        // up from row 0 wraps to row 2.
                        if (--selectedIndex < 0) {
                            selectedIndex = commands.size() - 2;
                        }
                    } else {
                        if (key != BaseCanvas.keyDown) {
                            return false;
                        }
                        if (++selectedIndex > commands.size() - 2) {
                            selectedIndex = 0;
                        }
                    }
                } else {
                    menuOpen = false;
                    keyConsumed = false;
                    if (listener != null) {
                        // Row i shows command i+1, because command 0 stays on the left soft key.
                        listener.commandAction((Command)commands.elementAt(selectedIndex + 1), displayable);
                    }
                }
            } else {
                menuOpen = false;
                keyConsumed = false;
            }
            return true;
        }
        // '#' arms the digit choice handled at the top of this method.
        if (numericMenu && key == '#') {
            numberPending = true;
            return true;
        }
        if (typedCommands) {
            if (key == BaseCanvas.altKeyA) {
                // On touch devices the typed command fires at once on press, and passThrough
                // decides whether the key counts as used. Otherwise the press only marks a bar
                // half as held, and the release fires the command.
                if (Settings.touchEnabled) {
                    keyConsumed = false;
                    if (leftCommandIndex >= 0 && listener != null) {
                        listener.commandAction((Command)commands.elementAt(leftCommandIndex), displayable);
                    }
                    return passThrough;
                }
                leftPressed = true;
                // Highlights the bar half that shows this command. Index 0 is the left label, and
                // index 1 is the right label only when exactly two commands exist.
                if (leftCommandIndex == 0) {
                    leftHeld = true;
                    keyConsumed = passThrough;
                } else if (leftCommandIndex == 1 && commands.size() == 2) {
                    rightHeld = true;
                    keyConsumed = passThrough;
                }
                return true;
            }
            if (key == BaseCanvas.altKeyB) {
                if (Settings.touchEnabled) {
                    keyConsumed = false;
                    if (rightCommandIndex >= 0 && listener != null) {
                        listener.commandAction((Command)commands.elementAt(rightCommandIndex), displayable);
                    }
                    return passThrough;
                }
                rightPressed = true;
                if (rightCommandIndex == 0) {
                    leftHeld = true;
                    keyConsumed = passThrough;
                } else if (rightCommandIndex == 1 && commands.size() == 2) {
                    rightHeld = true;
                    keyConsumed = passThrough;
                }
                return true;
            }
        }
        // In passThrough mode a hidden bar ignores every key except the edge keys. The first
        // edge-key press only reveals the bar, and the next press acts on it.
        if (!keyConsumed && passThrough) {
            if (key != BaseCanvas.edgeKeyLeft && key != BaseCanvas.edgeKeyRight) {
                return false;
            }
            keyConsumed = true;
            return true;
        }
        if (key == BaseCanvas.edgeKeyLeft) {
            // On touch devices the left command fires on press. Otherwise the half is marked held
            // and fires on release.
            if (Settings.touchEnabled) {
                keyConsumed = false;
                if (commands.size() > 0 && listener != null) {
                    listener.commandAction((Command)commands.elementAt(0), displayable);
                }
                return passThrough;
            }
            leftHeld = true;
        } else if (key == BaseCanvas.edgeKeyRight) {
            if (Settings.touchEnabled) {
                // More than two commands open the pop-up with the selection clamped into range,
                // and exactly two fire the second command. With fewer, the key only hides a
                // pass-through bar.
                if (commands.size() > 2) {
                    menuOpen = true;
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                    } else if (selectedIndex > commands.size() - 2) {
                        selectedIndex = commands.size() - 2;
                    }
                    return true;
                }
                keyConsumed = false;
                if (commands.size() == 2 && listener != null) {
                    listener.commandAction((Command)commands.elementAt(1), displayable);
                }
                return passThrough;
            }
            rightHeld = true;
        } else {
            // Any other key hides a pass-through bar but is still reported as used.
            if (!passThrough) {
                return false;
            }
            keyConsumed = false;
        }
        return true;
    }

    /**
     * Completes the soft-key presses started in handleKeyPressed and returns true when the release
     * was used.
     */
    public final boolean handleKeyReleased(int key) {
        // Releases are swallowed while the pop-up is open, so the release after a touch-mode press
        // that opened it does nothing.
        if (menuOpen) { return true; }
        if (typedCommands) {
            if ((key = BaseCanvas.gameActionToKey(key)) == '1') {
                key = BaseCanvas.edgeKeyLeft;
            } else if (key == '3') {
                key = BaseCanvas.edgeKeyRight;
            }
            if (key == BaseCanvas.altKeyA) {
                // A release fires only after a recorded press. The held highlight is cleared
                // before the listener runs.
                if (leftPressed) {
                    leftPressed = false;
                    if (leftCommandIndex == 0) {
                        leftHeld = false;
                        keyConsumed = false;
                    } else if (leftCommandIndex == 1 && commands.size() == 2) {
                        rightHeld = false;
                        keyConsumed = false;
                    }
                    if (leftCommandIndex >= 0 && listener != null) {
                        listener.commandAction((Command)commands.elementAt(leftCommandIndex), displayable);
                    }
                    return true;
                }
            } else if (key == BaseCanvas.altKeyB && rightPressed) {
                rightPressed = false;
                if (rightCommandIndex == 0) {
                    leftHeld = false;
                    keyConsumed = false;
                } else if (rightCommandIndex == 1 && commands.size() == 2) {
                    rightHeld = false;
                    keyConsumed = false;
                }
                if (rightCommandIndex >= 0 && listener != null) {
                    listener.commandAction((Command)commands.elementAt(rightCommandIndex), displayable);
                }
                return true;
            }
        }
        // Edge-key releases act only while the bar is active. That is always the case without
        // passThrough, and with passThrough only after an edge key revealed the bar.
        if (keyConsumed || !passThrough) {
            if (key == BaseCanvas.edgeKeyLeft) {
                if (leftHeld) {
                    leftHeld = false;
                    keyConsumed = false;
                    if (commands.size() > 0 && listener != null) {
                        listener.commandAction((Command)commands.elementAt(0), displayable);
                    }
                    return true;
                }
            } else if (key == BaseCanvas.edgeKeyRight && rightHeld) {
                rightHeld = false;
                // The pop-up opens on release. keyConsumed stays set, so a pass-through bar stays
                // drawn beneath it.
                if (commands.size() > 2) {
                    menuOpen = true;
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                    } else if (selectedIndex > commands.size() - 2) {
                        selectedIndex = commands.size() - 2;
                    }
                } else {
                    keyConsumed = false;
                    if (commands.size() == 2 && listener != null) {
                        listener.commandAction((Command)commands.elementAt(1), displayable);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Draws in layers: the optional dimming image, then the bar, then the pop-up on top.
     */
    public final void paint(Graphics2 graphics) {
        graphics.setFont(font);
        // Dims the screen only while the pop-up or an active bar is showing.
        if (translucent && (menuOpen || keyConsumed)) {
            graphics.drawImage(background, 0, 0, 20);
        }
        // Uses the same visibility rule as key handling, so a pass-through bar is drawn only after
        // an edge key revealed it.
        if (keyConsumed || !passThrough) {
            if (leftHeld) {
                // The two halves use the same colour pair in opposite directions, so their held
                // highlights mirror each other.
                PlayerUiTheme.fillHorizontalGradient(graphics, Palette.colors[21], Palette.colors[22], 0, barTop, halfWidth, barHeight, Settings.smoothGradients);
                graphics.setColor(Palette.colors[20]);
            } else {
                graphics.setColor(Palette.colors[19]);
            }
            graphics.drawString(leftLabel, leftLabelX, labelY, 20);
            if (rightHeld) {
                PlayerUiTheme.fillHorizontalGradient(graphics, Palette.colors[22], Palette.colors[21], halfWidth, barTop, halfWidth, barHeight, Settings.smoothGradients);
                graphics.setColor(Palette.colors[20]);
            } else {
                graphics.setColor(Palette.colors[19]);
            }
            graphics.drawString(rightLabel, rightLabelX, labelY, 20);
            graphics.setColor(Palette.colors[3]);
            // drawRect spans width + 1 pixels, so the left box ends on column halfWidth, where the
            // right box's outline begins.
            graphics.drawRect(0, barTop, halfWidth, barHeight - 1);
            graphics.drawRect(halfWidth, barTop, halfWidth - 1, barHeight - 1);
        }
        if (menuOpen) {
            PlayerUiTheme.fillVerticalGradient(graphics, Palette.colors[14], Palette.colors[15], menuX, menuY, menuWidth, menuHeight, Settings.smoothGradients);
            graphics.setColor(Palette.colors[3]);
            graphics.drawRect(menuX, menuY, menuWidth - 1, menuHeight - 1);
            // Draws commands 1 onward, each label centred in its row. The selected row gets a
            // gradient, its own text colour and an outline.
            for (int i = 0; i < commands.size() - 1; i++) {
                String label = ((Command)commands.elementAt(i + 1)).getLabel();
                int x = menuX + (menuWidth - font.stringWidth(label)) / 2;
                int y = menuY + i * itemHeight + (itemHeight - font.getHeight()) / 2;
                if (i == selectedIndex) {
                    PlayerUiTheme.fillHorizontalGradient(graphics, Palette.colors[17], Palette.colors[18], menuX, menuY + i * itemHeight, menuWidth, itemHeight, Settings.smoothGradients);
                    graphics.setColor(Palette.colors[16]);
                    graphics.drawString(label, x, y, 20);
                    graphics.setColor(Palette.colors[3]);
                    graphics.drawRect(menuX, menuY + i * itemHeight, menuWidth - 1, itemHeight - 1);
                } else {
                    graphics.setColor(Palette.colors[12]);
                    graphics.drawString(label, x, y, 20);
                }
            }
        }
    }
}
