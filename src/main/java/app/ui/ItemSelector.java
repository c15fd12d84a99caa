/*
 * Shows a two-level pop-up menu over a previous screen: a list of rows, each opening a submenu of
 * string-id items, and passes the chosen item's id to a SelectionListener. onKey moves through
 * selectedRow and selectedCol (-1 while no submenu is open), render draws the list and the open
 * submenu from that same state, and the enabled matrix decides which rows and items can be
 * reached. Holding a '*', '#' or digit key on a sub-item stores that key as a shortcut in marks,
 * which selectByCode later resolves, and readMatrix and writeMatrix persist such matrices. Call
 * attach to show the menu and detach to go back.
 */
package app.ui;

import app.compat.BaseCanvas;
import app.compat.Strings;
import app.core.Graphics2;
import app.core.Screen;
import app.core.TextFont;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ItemSelector extends BaseCanvas {

    private SelectionListener listener;
    /**
     * Screen that was showing before attach; render draws it underneath the menu and detach
     * returns to it.
     */
    private Object source;
    private TextFont font;
    private int screenWidth;
    private int screenHeight;
    private int lineHeight;
    /**
     * Index 0 is '*', index 1 is '#', and digit d uses index d + 2.
     */
    private boolean[] keyEnabled; // * # 0 1 ...
    private int rowHeight;
    private int colWidth;
    private int subWidth;
    private int listX;
    private int subX;
    private int listY;
    private int subY;
    private int listHeight;
    private int subHeight;
    private int selectedRow;
    /**
     * Position of the highlighted sub-item, one less than its column in items; -1 while only the
     * main list is active.
     */
    private int selectedCol;
    /**
     * Repeat events of the held key since the last release; 3 stores a shortcut, 7 adds the
     * long-press flag.
     */
    private int pressCount;
    /**
     * Column 0 holds the row label's string id, columns 1 onward the sub-item string ids.
     */
    private int[][] items; // 数据
    /**
     * marks[r][j] belongs to items[r][j + 1]; 0 means no shortcut, and bit 0x40000000 flags a long
     * press.
     */
    private int[][] marks; // 记录
    /**
     * Same shape as items; column 0 is true when the row has at least one enabled sub-item.
     */
    private boolean[][] enabled; // 使能

    public final void setListener(SelectionListener selectionlistener) {
        listener = selectionlistener;
    }

    /**
     * Copies flags row by row (each flags row must fit its enabled row), then overwrites column 0
     * so a row is enabled exactly when any of its sub-items is; e.g. {x, false, true} becomes
     * {true, false, true}.
     */
    public final void applyEnabledMask(boolean[][] flags) {
        for (int i = 0; i < enabled.length; i++)
            System.arraycopy(flags[i], 0, enabled[i], 0, flags[i].length);
        for (int i = 0; i < enabled.length; i++) {
            enabled[i][0] = false;
            for (int j = 1; j < enabled[i].length; j++)
                if (enabled[i][j]) {
                    enabled[i][0] = true;
                    break;
                }
        }
    }

    /**
     * Remembers the screen to return to and opens on the first row with no submenu.
     */
    public final void attach(Object obj) {
        source = obj;
        selectedRow = 0;
        selectedCol = -1;
        AppContext.screenManager.show(this);
    }

    public final void onKey(int key) {
        // Left and right swap when Settings.mirrorKeys is set, before any case is chosen.
        int keyfl = keyToAction(key);
        if (Settings.mirrorKeys)
            if (keyfl == KEY_LEFT)
                keyfl = KEY_RIGHT;
            else if (keyfl == KEY_RIGHT)
                keyfl = KEY_LEFT;
        if (keyfl == KEY_DOWN) {
            if (selectedCol == -1) {
                // Remembering the start row stops the wrap-around search after one full cycle when
                // no row is enabled, leaving the selection unchanged.
                int chk_row = selectedRow;
                int mod_row = items.length;
                do
                    selectedRow = (selectedRow + 1) % mod_row;
                while (!enabled[selectedRow][0] && selectedRow != chk_row);
            } else {
                int chk_col = selectedCol;
                // The modulus is the sub-item count; e.g. with 4 sub-items, selectedCol 3 wraps to
                // 0.
                int mod_col = items[selectedRow].length - 1;
                do
                    selectedCol = (selectedCol + 1) % mod_col;
                while (!enabled[selectedRow][1 +
                        selectedCol] && selectedCol != chk_col);
            }
            repaint();
            return;
        }
        if (keyfl == KEY_UP) {
            if (selectedCol == -1) {
                int chk_row = selectedRow;
                int mod_row = items.length;
                do
                    selectedRow = (selectedRow - 1 + mod_row) % mod_row;
                while (!enabled[selectedRow][0] && selectedRow != chk_row);
            } else {
                int chk_col = selectedCol;
                int mod_col = items[selectedRow].length - 1;
                do
                    selectedCol = (selectedCol - 1 + mod_col) % mod_col;
                while (!enabled[selectedRow][1 +
                        selectedCol] && selectedCol != chk_col);
            }
            repaint();
            return;
        }
        // Back closes an open submenu first; only at the top level does it leave the menu.
        if (keyfl == KEY_LEFT || keyfl == KEY_BACK || keyfl == KEY_CANCEL) {
            if (selectedCol == -1) {
                detach();
                return;
            }
            selectedCol = -1;
            repaint();
            return;
        }
        if (keyfl == KEY_FIRE || keyfl == KEY_SELECT || keyfl == KEY_RIGHT
                || keyfl == KEY_ACCEPT) {
            // Opening a submenu lands on its first enabled sub-item. A row without one
            // (enabled[row][0] false) does not open.
            if (selectedCol == -1) {
                if (!enabled[selectedRow][0])
                    return;
                selectedCol = 0;
                // Stops on an enabled sub-item, which exists because enabled[row][0] is true; that
                // holds after applyEnabledMask and in the all-true state the constructor sets up.
                while (!enabled[selectedRow][1 + selectedCol])
                    selectedCol++;
                repaint();
                return;
            }
            // Only a sub-item selection is reported, as its string id.
            if (listener != null)
                listener.onSelected(items[selectedRow][1 + selectedCol]);
            return;
        }
    }

    /**
     * Fewer than three repeats counts as a short press and is passed on as a normal key if
     * isKeyEnabledAction allows it. A longer hold has already stored a shortcut on the selected
     * sub-item, so any other cell holding the same code is cleared, keeping each code bound to one
     * sub-item. pressCount is reset either way.
     */
    public final void onKeyReleased(int key) {
        key = keyToAction(key);
        if (pressCount < 3) {
            if (isKeyEnabledAction(key))
                onKey(actionToKey(key));
        } else {
            for (int i = 0; i < marks.length; i++) {
                for (int j = 0; j < marks[i].length; j++) {
                    if (marks[i][j] == marks[selectedRow][selectedCol]
                            && (i != selectedRow || j != selectedCol))
                        marks[i][j] = 0;
                }
            }
            repaint();
        }
        pressCount = 0;
    }

    public final void render(Graphics2 gfx) {
        // Text anchor passed to every drawString in this method.
        int attr = 20;
        // A saved Screen stays visible under the menu; with any other source a full-screen
        // gradient fills the background.
        if (source instanceof Screen) {
            ((Screen) source).render(gfx);
            // Masks the previous screen's picture with stripes of the current color, leaving it
            // visible behind the menu.
            PlayerUiTheme.drawVerticalStripes(gfx, 0, 0, screenWidth, screenHeight);
            // The screen below may leave a narrow clip set (the text viewer's scroll bar).
            gfx.setClip(0, 0, screenWidth, screenHeight);
        } else {
            PlayerUiTheme.fillVerticalGradient(gfx,
                    Palette.colors[14],
                    Palette.colors[15], 0, 0,
                    screenWidth, screenHeight, Settings.smoothGradients);
        }

        gfx.setColor(Palette.colors[14]);
        PlayerUiTheme.fillVerticalGradient(gfx,
                Palette.colors[14],
                Palette.colors[15],
                listX, listY, colWidth, listHeight, Settings.smoothGradients);
        gfx.setColor(Palette.colors[5]);
        gfx.drawRect(listX, listY, colWidth - 1, listHeight - 1);

        gfx.setFont(font);
        // Enabled rows draw in color 12, or in color 16 over the highlight when selected; rows
        // with no enabled sub-item draw in color 6.
        for (int i = 0; i < items.length; i++) {
            if (enabled[i][0]) {
                if (i == selectedRow) {
                    gfx.setColor(Palette.colors[17]);
                    if (Settings.flatHighlight) {
                        gfx.drawRect(listX + 1, listY + 1 + i * rowHeight,
                                colWidth - 3, rowHeight);
                    } else {
                        PlayerUiTheme.fillHorizontalGradient(gfx,
                                Palette.colors[17],
                                Palette.colors[18],
                                listX + 1, listY + 1 + i * rowHeight,
                                colWidth - 2, rowHeight + 1,
                                Settings.smoothGradients);
                    }
                    gfx.setColor(Palette.colors[16]);
                    // rowHeight equals lineHeight, so the centering term is 0; with a font height
                    // of 10, row 2's text sits at y = 7 + 2 + 22 = 31.
                    gfx.drawString(Strings.getString(this, items[i][0]), listX + 2, listY + 2 +
                            i * rowHeight + (rowHeight - lineHeight) / 2, attr);
                } else {
                    gfx.setColor(Palette.colors[12]);
                    gfx.drawString(Strings.getString(this, items[i][0]), listX + 2, listY + 2 + i *
                            rowHeight + (rowHeight - lineHeight) / 2, attr);
                    gfx.setColor(Palette.colors[13]);
                }
            } else {
                gfx.setColor(Palette.colors[6]);
                gfx.drawString(Strings.getString(this, items[i][0]), listX + 2, listY + 2 + i *
                        rowHeight + (rowHeight - lineHeight) / 2, attr);
            }
            // Every row gets the '>' arrow at x = listX + colWidth - 2, in the space reserved by
            // "W>" in the constructor.
            gfx.drawChar('>', listX + colWidth - 2, listY + 2 + i * rowHeight +
                    (rowHeight - lineHeight) / 2, 24);

        }
        if (selectedCol >= 0) {
            int bound = items[selectedRow].length - 1;
            // The submenu lines up with its row but is pushed up to leave 14 pixels at the bottom,
            // then clamped at 0; e.g. screenHeight 160, rowHeight 11 and 6 sub-items give
            // subHeight 69, and row 8 starts at 95, which passes 146, so subY becomes 160 - 69 -
            // 14 = 77.
            subHeight = bound * rowHeight + 3;
            subY = listY + selectedRow * rowHeight;
            if (subY + subHeight > screenHeight - 14)
                subY = screenHeight - subHeight - 14;
            if (subY < 0)
                subY = 0;
            gfx.setColor(Palette.colors[14]);
            PlayerUiTheme.fillVerticalGradient(gfx,
                    Palette.colors[14],
                    Palette.colors[15], subX, subY,
                    subWidth, subHeight, Settings.smoothGradients);
            gfx.setColor(Palette.colors[5]);
            gfx.drawRect(subX, subY, subWidth - 1, subHeight - 1);
            for (int j = 0; j < bound; j++) {
                if (enabled[selectedRow][j + 1]) {
                    if (j == selectedCol) {
                        gfx.setColor(Palette.colors[17]);
                        if (Settings.flatHighlight)
                            gfx.drawRect(subX + 1, subY + 1 + j * rowHeight,
                                    subWidth - 3, rowHeight);
                        else {
                            PlayerUiTheme.fillHorizontalGradient(gfx,
                                    Palette.colors[17],
                                    Palette.colors[18],
                                    subX + 1, subY + 1 + j * rowHeight,
                                    subWidth - 2, rowHeight + 1,
                                    Settings.smoothGradients);
                        }
                        gfx.setColor(Palette.colors[16]);
                        gfx.drawString(Strings.getString(this, items[selectedRow][j + 1]),
                                subX + 2, subY + 2 + j * rowHeight +
                                        (rowHeight - lineHeight) / 2, attr);
                    } else {
                        gfx.setColor(Palette.colors[12]);
                        gfx.drawString(Strings.getString(this, items[selectedRow][j + 1]),
                                subX + 2, subY + 2 + j * rowHeight +
                                        (rowHeight - lineHeight) / 2, attr);
                        gfx.setColor(Palette.colors[13]);
                    }
                } else {
                    gfx.setColor(Palette.colors[6]);
                    gfx.drawString(Strings.getString(this, items[selectedRow][j + 1]), subX + 2,
                            subY + 2 + j * rowHeight + (rowHeight - lineHeight)
                            / 2, attr);
                }
                // A mark is drawn as two characters at the right of the sub-item row, in the "W0+"
                // space reserved in the constructor.
                if (marks[selectedRow][j] != 0) {
                    int mark = marks[selectedRow][j];
                    // flag bit set by a long press: key shown with a trailing '+'
                    if ((mark & 0x40000000) != 0) {
                        // Clearing the flag bit gives back the key code, followed by '+' (43).
                        charBuffer[0] = (char) (mark & 0xbfffffff);
                        charBuffer[1] = 43;
                    } else {
                        // A short-press mark gets a leading space (32), so both forms take two
                        // characters.
                        charBuffer[0] = 32;
                        charBuffer[1] = (char) mark;
                    }
                    gfx.drawChars(charBuffer, 0, 2, subX + subWidth - 2,
                            subY + 2 + j * rowHeight + (rowHeight - lineHeight) /
                                    2, 24);
                }
            }
        }
    }

    /**
     * Returns to the saved screen unless it is already showing; clearing source makes later calls
     * do nothing.
     */
    public void detach() {
        if (source != null) {
            if (AppContext.screenManager.currentScreen() != source)
                AppContext.screenManager.show(source);
            source = null;
        }
    }

    /**
     * Scans row by row and reports the first sub-item whose mark equals code, returning whether
     * one was found.
     */
    public final boolean selectByCode(int code) {
        for (int i = 0; i < marks.length; i++) {
            for (int j = 0; j < marks[i].length; j++)
                if (marks[i][j] == code) {
                    listener.onSelected(items[i][j + 1]);
                    return true;
                }
        }
        return false;
    }

    /**
     * Counts repeats of a held shortcut key: the third stores the code on the selected sub-item,
     * and the seventh adds the long-press flag. Repeats of any other key act as further presses,
     * so navigation keys auto-repeat.
     */
    public final void onKeyRepeated(int code) {
        code = keyToAction(code);
        if (isInputKey(code)) {
            pressCount++;
            if (pressCount == 3) {
                marks[selectedRow][selectedCol] = code;
                repaint();
                return;
            }
            if (pressCount == 7) {
                marks[selectedRow][selectedCol] |= 0x40000000;
                repaint();
                return;
            }
        } else {
            onKey(actionToKey(code));
        }
    }

    /**
     * For example, '5' (53) checks keyEnabled[53 - 48 + 2] = keyEnabled[7].
     */
    public final boolean isInputKey(int key) {
        return key == '*' && keyEnabled[0] ||
                key == '#' && keyEnabled[1] ||
                key >= '0' && key <= '9' && keyEnabled[(key - 48) + 2];
    }

    /**
     * Reads ints row-major into the existing array, so its shape must match what was written; no
     * dimensions are stored.
     */
    public static void readMatrix(int[][] data, DataInputStream in) throws IOException {
        for (int i = 0; i < data.length; i++)
            for (int j = 0; j < data[i].length; j++) {
                data[i][j] = in.readInt();
            }
    }

    /**
     * Writes each int row-major and big-endian, as DataOutputStream does, without dimensions.
     */
    public static void writeMatrix(int[][] data, DataOutputStream out) throws IOException {
        for (int i = 0; i < data.length; i++)
            for (int j = 0; j < data[i].length; j++) {
                out.writeInt(data[i][j]);
            }
    }

    /**
     * Sizes the layout from the font and the item strings; every item starts enabled, with the
     * selection on row 0 and no submenu.
     */
    public ItemSelector(int[][] items, int[][] marks, boolean[] keyEnabled) {
        this.items = items;
        this.marks = marks;
        this.keyEnabled = keyEnabled;
        selectedRow = 0;
        selectedCol = -1;
        setFullScreen(true);
        screenWidth = getScreenWidth();
        screenHeight = getScreenHeight();
        font = TextFont.getFont(0, 0, 8);
        // Adds one pixel of spacing below each text line.
        lineHeight = font.getHeight() + 1;
        rowHeight = lineHeight;
        int markWidth = font.stringWidth("W0+");
        int arrowWidth = font.stringWidth("W>");
        colWidth = 0;
        for (int row = 0; row < items.length; row++) {
            int width = font.stringWidth(Strings.getString(this, items[row][0]));
            // The list width is the widest label plus room for the arrow, with 4 pixels added
            // afterwards.
            if ((width += arrowWidth) > colWidth)
                colWidth = width;
        }
        colWidth += 4;
        listHeight = rowHeight * items.length + 3;
        listY = 7;
        listX = 7;
        subWidth = 0;
        for (int row = 0; row < items.length; row++) {
            for (int col = 1; col < items[row].length; col++) {
                int width = font.stringWidth(Strings.getString(this, items[row][col]));
                // The submenu width is the widest sub-item plus room for a two-character mark.
                if ((width += markWidth) > subWidth)
                    subWidth = width;
            }
        }
        subWidth += 4;
        // Recomputed by render each time it draws an open submenu.
        subHeight = -1;
        // The submenu sits right of the list and shares its one-pixel border; when that would
        // overflow the screen, it is aligned to the right screen edge instead.
        if (listX + colWidth + subWidth > screenWidth)
            subX = screenWidth - subWidth;
        else
            subX = listX + colWidth - 1;
        enabled = new boolean[items.length][];
        for (int row = 0; row < items.length; row++) {
            enabled[row] = new boolean[items[row].length];
            for (int col = 0; col < items[row].length; col++)
                enabled[row][col] = true;
        }
    }

    /**
     * Shared by all instances, used only to draw marks.
     */
    private static char[] charBuffer = new char[2];

}
