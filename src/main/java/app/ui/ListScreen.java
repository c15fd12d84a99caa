/*
 * Full-screen list canvas with a title bar, a subtitle bar, a page of item rows, a scroll
 * indicator and a command menu at the bottom. Every mutator keeps items, their centred x in
 * xPositions, the count n, the window start first and the selection in step, recomputes the
 * indicator thumb, restarts the selected row's sideways scroll and reports an event code to the
 * ItemListener. While shown with a positive animation speed, a thread started in onShow steps the
 * bouncing shape and the sideways scroll and repaints. With animation off, each change repaints at
 * once instead.
 */
package app.ui;

import app.core.Graphics2;
import app.core.TextFont;
import app.svg.ShapeMath;
import app.compat.BaseCanvas;
import app.compat.IntList;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

public class ListScreen extends BaseCanvas implements MonitorControl, Runnable {
    /**
     * f1 draws the title, f2 the subtitle and f3 the item rows; all the layout below is derived
     * from their heights.
     */
    private TextFont f1;
    private TextFont f2;
    private TextFont f3;
    private int width;
    private int height;
    private String tTitle;
    private String tSub;
    /**
     * Title bar layout: [0..3] frame x, y, width and height, [4..5] text x and y, [6] widest text
     * allowed before setTitle shortens it, [7] font height; rSub has the same layout for the
     * subtitle.
     */
    private int[] rTitle = new int[8];
    private int[] rSub = new int[8];
    // scroll position indicator above the command bar
    private int[] rItems = new int[7];
    /**
     * tb is the y where the list area starts, below the subtitle, and bb is the height reserved at
     * the bottom for the indicator and the command bar.
     */
    private int tb;
    private int bb;
    /**
     * Y of the first visible item row; the rows are centred vertically in the list area.
     */
    private int title_y;
    private Vector items;
    /**
     * Centred x of each item, kept at the same indices as items.
     */
    private IntList xPositions;
    /**
     * first is the index on the top row, selected the highlighted index (-1 only after the last
     * item is deleted), capacity the number of rows that fit, and n a copy of items.size().
     */
    private int first;
    private int selected;
    private int capacity;
    private int n;
    private int itemHeight;
    private CommandMenu cmd;
    private ItemListener listener;
    private BouncingAnimation ba;
    /**
     * threadAnim runs run(); pAnim is true from onShow to onHide, ends that loop when cleared and
     * gates the immediate repaints.
     */
    private Thread threadAnim;
    private boolean pAnim;
    /**
     * Sideways scroll of the selected item: sw is its pixel width, sp its current x, sd the step
     * per tick (-1, +1, or 0 when it fits), sPause the ticks left to hold at an end, and ss the
     * hold length in ticks, set by run().
     */
    private int sw;
    private int sp;
    private int sd;
    private int sPause;
    private int ss;

    public ListScreen() {
        this.setFullScreen(true);
        this.width = this.getScreenWidth();
        this.height = this.getScreenHeight();
        this.items = new Vector();
        this.xPositions = new IntList();
        this.n = 0;
        this.ba = new BouncingAnimation(1, 1, this.width - 2, this.height - 2);
        this.f1 = TextFont.getFont(0, 1, 0);
        this.f2 = TextFont.getFont(0, 0, 0);
        this.f3 = TextFont.getFont(0, 0, Settings.largeListFont ? 0 : 8);
        this.rTitle[0] = 0;
        this.rTitle[1] = 0;
        this.rTitle[2] = this.width;
        // The bar is a quarter font height taller than the text, with the text centred in it; for
        // example, a 16 px font gives a 20 px bar with the text at y 2.
        this.rTitle[3] = this.f1.getHeight() + this.f1.getHeight() / 4;
        this.rTitle[4] = this.f2.getHeight() / 2;
        this.rTitle[5] = this.rTitle[1] + (this.rTitle[3] - this.f1.getHeight()) / 2;
        this.rTitle[6] = this.rTitle[2] - this.f1.getHeight();
        this.rTitle[7] = this.f1.getHeight();
        this.rSub[0] = 0;
        // Starts one pixel above the title's bottom, so the two frames share a border line.
        this.rSub[1] = this.rTitle[1] + this.rTitle[3] - 1;
        this.rSub[2] = this.width;
        this.rSub[3] = this.f2.getHeight() + this.f2.getHeight() / 4;
        this.rSub[4] = this.f2.getHeight() / 2;
        this.rSub[5] = this.rSub[1] + (this.rSub[3] - this.f2.getHeight()) / 2;
        this.rSub[6] = this.rSub[2] - this.f2.getHeight();
        this.rSub[7] = this.f2.getHeight();
        this.cmd = new CommandMenu(this.getDisplay(), this, this.width, this.height, Settings.largeMenuFont ? 0 : 8, false, true, true, false, false);
        this.rItems[2] = this.width;
        this.rItems[3] = 7;
        this.rItems[0] = 0;
        // The 7 px indicator sits directly above the command bar, and its line runs 3 px below its
        // top.
        this.rItems[1] = this.height - this.cmd.getBarHeight() - this.rItems[3] + 1;
        this.rItems[4] = this.rItems[1] + 3;
        this.rItems[5] = 0;
        this.rItems[6] = this.width;
        this.tb = this.rSub[1] + this.rSub[3];
        this.bb = this.cmd.getBarHeight() + this.rItems[3] - 1;
        this.itemHeight = this.f3.getHeight() + 2;
        // Only whole rows count, and the spare pixels are split above and below them. For example,
        // height 320, tb 40, bb 36 and 16 px rows give capacity 15 and 4 spare pixels, so title_y
        // is 42.
        this.capacity = (this.height - this.tb - this.bb) / this.itemHeight;
        this.title_y = this.tb + (this.height - this.tb - this.bb - this.itemHeight * this.capacity) / 2;
        this.first = 0;
        this.selected = 0;
        // Passing null stores an empty string, so tTitle and tSub are never null when render draws
        // them.
        this.setTitle((String)null);
        this.setSubtitle((String)null, false);
    }

    public final void addCommand(Command command) {
        this.cmd.addCommand(command);
    }

    public final void removeCommand(Command command) {
        this.cmd.removeCommand(command);
    }

    public final void updateCommands() {
        this.cmd.clearCommands();
    }

    public final void setCommandListener(CommandListener commandListener) {
        this.cmd.setCommandListener(commandListener);
    }

    public final void setListener(ItemListener itemListener) {
        this.listener = itemListener;
    }

    public final void setTitle(String title) {
        if (title == null) {
            title = "";
        }

        int textWidth;
        // Shortening drops one character at a time from the end, trims the rest and appends "...",
        // measuring again each time until the result fits within rTitle[6].
        if ((textWidth = this.f1.stringWidth(title)) <= this.rTitle[6]) {
            this.tTitle = title;
        } else {
            int length = title.length();

            do {
                StringBuffer buffer = new StringBuffer();
                --length;
                this.tTitle = buffer.append(title.substring(0, length).trim()).append("...").toString();
            } while ((textWidth = this.f1.stringWidth(this.tTitle)) > this.rTitle[6]);
        }

        // While the animation thread runs it repaints on its next step, so an immediate show() is
        // needed only when the screen is visible with animation off; the same check follows every
        // change below.
        if (this.pAnim && Settings.animationSpeed <= 0.0F) {
            this.show();
        }

    }

    public final void setSubtitle(String subtitle, boolean keepEnd) {
        if (subtitle == null) {
            subtitle = "";
        }

        int textWidth;
        if ((textWidth = this.f2.stringWidth(subtitle)) <= this.rSub[6]) {
            this.tSub = subtitle;
        } else {
            int cut;
            // keepEnd cuts characters from the front and prefixes "..." so the tail stays
            // readable; otherwise the tail is cut as in setTitle.
            if (keepEnd) {
                cut = 0;

                do {
                    StringBuffer buffer = (new StringBuffer()).append("...");
                    ++cut;
                    this.tSub = buffer.append(subtitle.substring(cut).trim()).toString();
                } while ((textWidth = this.f2.stringWidth(this.tSub)) > this.rSub[6]);
            } else {
                cut = subtitle.length();

                do {
                    StringBuffer buffer = new StringBuffer();
                    --cut;
                    this.tSub = buffer.append(subtitle.substring(0, cut).trim()).append("...").toString();
                } while ((textWidth = this.f2.stringWidth(this.tSub)) > this.rSub[6]);
            }
        }

        if (this.pAnim && Settings.animationSpeed <= 0.0F) {
            this.show();
        }

    }

    private int centerX(String item) {
        int text_width = this.f3.stringWidth(item);
        int off = (this.width - text_width) / 2;
        // Never less than 1, to match the one-pixel left clip in render; for example, width 240
        // and a 100 px item give 70, while a 300 px item gives 1.
        if (off > 0) return off;
        return 1;
    }

    public final void setItem(String item, int index) {
        this.items.setElementAt(item, index);
        this.xPositions.set(index, centerX(item));
        // The selected item's width may have changed, so its sideways scroll starts over.
        if (index == this.selected) {
            this.resetScroll();
        }

        if (this.listener != null) {
            // Event codes sent to the listener: 0 key navigation, 1 setSelectedIndex, 2 append, 3
            // delete or clear, 4 replace.
            this.listener.onListEvent(this, 4);
        }

        if (this.pAnim && Settings.animationSpeed <= 0.0F) {
            this.show();
        }

    }

    public final void appendItem(String item) {
        this.items.addElement(item);
        this.xPositions.add(centerX(item));
        this.n = this.items.size();
        // n is at least 1 here. For example, width 240, 30 items, capacity 15 and first 5 put the
        // thumb at x 40 with width 120.
        this.rItems[5] = this.width * this.first / this.n;
        this.rItems[6] = this.width * this.capacity / this.n;
        // The first item becomes the one at the selected index 0, so its width must be measured
        // for scrolling.
        if (this.n == 1) {
            this.resetScroll();
        }

        if (this.listener != null) {
            this.listener.onListEvent(this, 2);
        }

        if (this.pAnim && Settings.animationSpeed <= 0.0F) {
            this.show();
        }

    }

    public final void appendItems(Enumeration newItems) {
        if (newItems == null) return;
        int before = this.items.size();
        while (newItems.hasMoreElements()) {
            String item;
            this.items.addElement(item = (String)newItems.nextElement());
            this.xPositions.add(centerX(item));
        }

        this.n = this.items.size();
        if (this.n > 0) {
            this.rItems[5] = this.width * this.first / this.n;
            this.rItems[6] = this.width * this.capacity / this.n;
        } else {
            this.rItems[5] = 0;
            this.rItems[6] = this.width;
        }

        // Only an append to an empty list changes which item the selection points at.
        if (before == 0 && this.n > 0) {
            this.resetScroll();
        }

        if (this.listener != null) {
            this.listener.onListEvent(this, 2);
        }

        if (this.pAnim && Settings.animationSpeed <= 0.0F) {
            this.show();
        }

    }

    public final void deleteItem(int index) {
        this.items.removeElementAt(index);
        this.xPositions.removeRange(index, 1);
        this.n = this.items.size();
        // Keeps first on an existing index; when the list becomes empty, first falls to 0 and
        // selected to -1.
        if (this.first > this.n - 1) {
            this.first = this.n - 1;
            if (this.first < 0) {
                this.first = 0;
            }
        }

        if (this.selected >= this.n) {
            this.selected = this.n - 1;
        }

        if (this.n > 0) {
            this.rItems[5] = this.width * this.first / this.n;
            this.rItems[6] = this.width * this.capacity / this.n;
        } else {
            this.rItems[5] = 0;
            this.rItems[6] = this.width;
        }

        // resetScroll checks items.size(), so a selected index of -1 on an empty list is never
        // read.
        this.resetScroll();
        if (this.listener != null) {
            this.listener.onListEvent(this, 3);
        }

        if (this.pAnim && Settings.animationSpeed <= 0.0F) {
            this.show();
        }

    }

    public final void clearItems() {
        this.items.removeAllElements();
        // xPositions is emptied over its whole count to stay parallel to items.
        this.xPositions.removeRange(0, this.xPositions.count());
        this.n = 0;
        this.first = 0;
        this.selected = 0;
        this.rItems[5] = 0;
        this.rItems[6] = this.width;
        this.resetScroll();
        if (this.listener != null) {
            this.listener.onListEvent(this, 3);
        }

        if (this.pAnim && Settings.animationSpeed <= 0.0F) {
            this.show();
        }

    }

    public final String getItem(int index) {
        return (String)this.items.elementAt(index);
    }

    public final int getSelectedIndex() {
        return this.selected;
    }

    public final void setSelectedIndex(int index) {
        // An out-of-range index is ignored, with no event and no repaint.
        if (index >= 0 && index < this.n) {
            this.selected = index;
            // first moves one row at a time until the selection is visible, so a jump down lands
            // on the bottom row and a jump up on the top row; for example, capacity 15, first 0
            // and index 20 give first 6.
            if (this.selected >= this.first + this.capacity) {
                do {
                    ++this.first;
                } while(this.selected >= this.first + this.capacity);
            } else if (this.selected < this.first) {
                do {
                    --this.first;
                } while(this.selected < this.first);
            }

            if (this.n > 0) {
                this.rItems[5] = this.width * this.first / this.n;
                this.rItems[6] = this.width * this.capacity / this.n;
            } else {
                this.rItems[5] = 0;
                this.rItems[6] = this.width;
            }

            this.resetScroll();
            if (this.listener != null) {
                this.listener.onListEvent(this, 1);
            }

            if (this.pAnim && Settings.animationSpeed <= 0.0F) {
                this.show();
            }

        }
    }

    public final void selectItemText(String text) {
        int sel = -1;
        // Takes the first exact, case-sensitive match; with no match the selection stays and the
        // listener is not called.
        for(int index = 0; index < this.n; ++index) {
            if (((String)this.items.elementAt(index)).equals(text)) {
                sel = index;
                break;
            }
        }

        if (sel >= 0) {
            this.setSelectedIndex(sel);
        }

    }

    // The selected item scrolls sideways only when it is wider than the screen.
    private void resetScroll() {
        // Each new selection starts at x 1, moving left (sd -1), after a hold of ss ticks at the
        // start of the text.
        this.sp = 1;
        this.sPause = this.ss;
        if (this.items.size() > 0) {
            this.sw = this.f3.stringWidth((String)this.items.elementAt(this.selected));
        } else {
            this.sw = 0;
        }

        // width - 2 leaves a one-pixel margin on each side.
        if (this.sw > this.width - 2) {
            this.sd = -1;
            return;
        }
        this.sd = 0;

    }

    public final int getItemCount() {
        return this.n;
    }

    public final void onShow() {
        // The previous thread ends once pAnim is cleared; onShow can come again without onHide
        // when the canvas returns. Waiting for it keeps two threads from stepping the same scroll
        // state.
        if (this.threadAnim != null && this.threadAnim.isAlive()) {
            this.pAnim = false;
            try {
                // The thread may be waiting in serviceRepaints for this (event) thread.
                this.threadAnim.interrupt();
                this.threadAnim.join();
            } catch (Exception e) {
            }
        }

        // With animation off no thread starts, but pAnim still enables the immediate repaints in
        // the setters.
        this.pAnim = true;
        if (Settings.animationSpeed > 0.0F) {
            (this.threadAnim = new Thread(this, "ListMenu/Animation")).start();
        }

    }

    public final void onHide() {
        this.pAnim = false;
    }

    public final void onTick(int time) {
    }

    public final void onKeyPressed(int keyCode) {
        int key = this.gameActionToKey(keyCode);
        // The command menu sees the key first; if it consumes the key, only a repaint follows and
        // the list does not move.
        if (this.cmd.handleKeyPressed(key)) {
            if (this.pAnim && Settings.animationSpeed <= 0.0F) {
                this.show();
            }

        } else if (this.n != 0) {
            // Reached only for a non-empty list; an empty list ignores navigation keys.
            int action;
            if ((action = this.translateKey(key)) == keyDown) {
                ++this.selected;
                // Down past the last item wraps to the top.
                if (this.selected >= this.n) {
                    this.selected = 0;
                    this.first = 0;
                } else if (this.selected >= this.first + this.capacity) {
                    ++this.first;
                }
            } else if (action == keyUp) {
                --this.selected;
                if (this.selected < 0) {
                    this.selected = this.n - 1;
                    // Up past the top wraps to the last item and shows a full last page, with
                    // first clamped at 0 when n is below capacity.
                    this.first = this.n - this.capacity;
                    if (this.first < 0) {
                        this.first = 0;
                    }
                } else if (this.selected < this.first) {
                    --this.first;
                }
            } else if (action == keyRight) {
                // Right pages down by capacity, clamped to the last item, and wraps to the top
                // only from the last item; for example, n 40, capacity 15, selected 30 and first
                // 20 give selected 39 and first 25.
                if (this.selected == this.n - 1) {
                    this.selected = 0;
                    this.first = 0;
                } else {
                    this.selected += this.capacity;
                    if (this.selected > this.n - 1) {
                        this.selected = this.n - 1;
                    }

                    while(this.selected >= this.first + this.capacity) {
                        ++this.first;
                    }
                }
            } else {
                // Keys other than the four directions end here, without a repaint or an event.
                if (action != keyLeft) {
                    return;
                }

                // Left mirrors Right: it pages up, and from item 0 it wraps to the last page.
                if (this.selected == 0) {
                    this.selected = this.n - 1;
                    this.first = this.n - this.capacity;
                    if (this.first < 0) {
                        this.first = 0;
                    }
                } else {
                    this.selected -= this.capacity;
                    if (this.selected < 0) {
                        this.selected = 0;
                    }

                    while(this.selected < this.first) {
                        --this.first;
                    }
                }
            }

            if (this.n > 0) {
                this.rItems[5] = this.width * this.first / this.n;
                this.rItems[6] = this.width * this.capacity / this.n;
            } else {
                this.rItems[5] = 0;
                this.rItems[6] = this.width;
            }

            this.resetScroll();
            if (this.listener != null) {
                this.listener.onListEvent(this, 0);
            }

            if (this.pAnim && Settings.animationSpeed <= 0.0F) {
                this.show();
            }

        }
    }

    /** Keys handed back by the command menu move the list. */
    public final void onKey(int key) {
        this.onKeyPressed(key);
    }

    public final void onKeyReleased(int keyCode) {
        int key = this.gameActionToKey(keyCode);
        // Key releases matter only to the command menu.
        if (this.cmd.handleKeyReleased(key) && this.pAnim && Settings.animationSpeed <= 0.0F) {
            this.show();
        }

    }

    public final void render(Graphics2 gfx) {
        gfx.setClip(0, 0, this.width, this.height);
        // Drawing order is background, bouncing shape, title, subtitle, indicator, item rows, and
        // finally the command menu on top.
        PlayerUiTheme.fillVerticalGradient(gfx, Palette.colors[7], Palette.colors[8], 0, 0, this.width, this.height, Settings.smoothGradients);
        if (!Settings.simpleGraphics && Settings.animationSpeed > 0.0F) {
            // The shape is clipped to the list area so it never covers the bars.
            gfx.setClip(0, this.tb, this.width, this.height - this.tb - this.bb);
            gfx.setColor(Palette.colors[3]);
            this.ba.draw(gfx);
            gfx.setClip(0, 0, this.width, this.height);
        }

        gfx.setFont(this.f1);
        gfx.setColor(Palette.colors[0]);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        gfx.drawString(this.tTitle, this.rTitle[4], this.rTitle[5], 20);
        gfx.setColor(Palette.colors[3]);
        gfx.drawRect(this.rTitle[0], this.rTitle[1], this.rTitle[2] - 1, this.rTitle[3] - 1);
        gfx.setFont(this.f2);
        gfx.setColor(Palette.colors[0]);
        gfx.drawString(this.tSub, this.rSub[4], this.rSub[5], 20);
        gfx.setColor(Palette.colors[3]);
        gfx.drawRect(this.rSub[0], this.rSub[1], this.rSub[2] - 1, this.rSub[3] - 1);
        gfx.setColor(Palette.colors[3]);
        // Draws the track across the full width in colour 3, then a thumb 3 px thick in colour 0
        // from rItems[5] for rItems[6] pixels.
        gfx.drawLine(this.rItems[0], this.rItems[4], this.rItems[0] + this.rItems[2], this.rItems[4]);
        gfx.setColor(Palette.colors[0]);
        gfx.drawLine(this.rItems[5], this.rItems[4], this.rItems[5] + this.rItems[6], this.rItems[4]);
        gfx.drawLine(this.rItems[5] + 1, this.rItems[4] - 1, this.rItems[5] + this.rItems[6] - 1, this.rItems[4] - 1);
        gfx.drawLine(this.rItems[5] + 1, this.rItems[4] + 1, this.rItems[5] + this.rItems[6] - 1, this.rItems[4] + 1);
        gfx.setColor(Palette.colors[3]);
        gfx.drawRect(this.rItems[0], this.rItems[1], this.rItems[2] - 1, this.rItems[3] - 1);
        gfx.setFont(this.f3);
        // Keeps item text out of column 0, where the selected row's frame is drawn.
        gfx.setClip(1, 0, this.width - 1, this.height);
        // Masking with 0xFFFFFF compares only the RGB parts of the two gradient ends. The outlines
        // use the background colour and are drawn before the main pass, so the plain text lands on
        // top of them.
        if (!Settings.simpleGraphics && (Palette.colors[7] & 16777215) == (Palette.colors[8] & 16777215)) {
            // on a flat background the unselected items get an outline
            gfx.setColor(Palette.colors[7]);
            int index = this.first;
            int row = 0;
            while (index < this.n && index < this.first + this.capacity) {
                if (index != this.selected) {
                    BouncingAnimation.drawOutlinedText(gfx, (String)this.items.elementAt(index), this.xPositions.get(index), this.title_y + row * this.itemHeight);
                }

                ++index;
                ++row;
            }
        }

        int index = this.first;
        int row = 0;
        while (index < this.n && index < this.first + this.capacity) {
            String sTmp = (String)this.items.elementAt(index);
            int sTmpX = this.xPositions.get(index);
            int itemY = this.title_y + row * this.itemHeight;
            if (index == this.selected) {
                // A scrolling selected item is drawn at the scroll position sp instead of its
                // centred x.
                if (this.sd != 0) {
                    sTmpX = this.sp;
                }

                // The clip is widened to the full width for the highlight and its frame, then
                // narrowed again for the rows that follow.
                gfx.setClip(0, 0, this.width, this.height);
                PlayerUiTheme.fillHorizontalGradient(gfx, Palette.colors[10], Palette.colors[11], 0, itemY - 1, this.width, this.itemHeight, Settings.smoothGradients);
                gfx.setColor(Palette.colors[9]);
                gfx.drawString(sTmp, sTmpX, itemY, 20);
                gfx.setColor(Palette.colors[3]);
                gfx.drawRect(0, itemY - 1, this.width - 1, this.itemHeight - 1);
                gfx.setClip(1, 0, this.width - 1, this.height);
            } else {
                gfx.setColor(Palette.colors[0]);
                gfx.drawString(sTmp, sTmpX, itemY, 20);
            }

            ++index;
            ++row;
        }

        this.cmd.paint(gfx);
    }

    public void run() {
        try {
            long animDelay = this.ba.getDelay();
            // The scroll step in ms scales with speed and screen size. For example, speed 1.0 on a
            // 240x320 screen gives 8000 / 240 = 33 ms, and ss = 600 / 33 = 18 ticks, a hold of
            // about 0.6 s.
            long scrollStep = (int)(8000.0F / Settings.animationSpeed / (float)Math.min(this.width, this.height));
            this.ss = (int)(600L / scrollStep);
            // With simpleGraphics the bouncing shape is not drawn, and it is stepped at the scroll rate.
            if (Settings.simpleGraphics) {
                animDelay = scrollStep;
            }

            long sleepStep;
            // The loop wakes at the common period of both delays, but never more often than every
            // 10 ms.
            if ((sleepStep = ShapeMath.commonPeriod((int)animDelay, (int)scrollStep)) < 10L) {
                sleepStep = 10L;
            }

            long lastScroll = System.currentTimeMillis();
            long lastAnim = System.currentTimeMillis();
            boolean bChanged = false;

            while(this.pAnim) {
                long now = System.currentTimeMillis();

                // Both catch-up loops advance their timestamps by whole steps, so after a late
                // wake-up the missed ticks are replayed and the pace does not drift.
                while(now - lastScroll >= scrollStep) {
                    lastScroll += scrollStep;
                    if (this.sd != 0) {
                        // wait at each end before reversing the direction
                        if (this.sPause > 0) {
                            --this.sPause;
                        } else {
                            this.sp += this.sd;
                        }

                        // Moving right, the text stops back at x 1. Moving left, it stops where
                        // its end meets x width - 1; for example, width 240 and a 300 px item
                        // travel between 1 and -61. Each reversal restarts the hold.
                        if (this.sd > 0) {
                            if (this.sp > 1) {
                                this.sp = 1;
                                this.sd = -this.sd;
                                this.sPause = this.ss;
                            }
                        } else if (this.sp < this.width - 1 - this.sw) {
                            this.sp = this.width - 1 - this.sw;
                            this.sd = -this.sd;
                            this.sPause = this.ss;
                        }

                        bChanged = true;
                    }
                }

                while(now - lastAnim >= animDelay) {
                    lastAnim += animDelay;
                    this.ba.step();
                    bChanged = true;
                }

                // Repaints only when the scroll or the shape has moved.
                if (bChanged) {
                    this.show();
                    bChanged = false;
                }

                long wait;
                // Sleeps for what remains of sleepStep counted from the older of the two last tick
                // times; a zero or negative remainder loops again at once.
                if ((wait = sleepStep - (now - Math.min(lastScroll, lastAnim))) > 0L) {
                    Thread.sleep(wait);
                }
            }
        } catch (InterruptedException e) {
        }

        // Cleared on exit so that onShow's alive check finds no running thread.
        this.threadAnim = null;
    }
}
