package app.ui;

import app.compat.Strings;
import app.core.Graphics2;
import app.core.Screen;
import app.core.TextFont;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Memory monitor: polls the free and total heap at a set interval, keeps a history of the used
 * share and draws it as a graph. When the free heap falls below the threshold (in KB) and refresh
 * is requested, the garbage collector is run. Any key returns to the screen it was opened from.
 */
public final class MemoryMonitorScreen extends Screen {
    private int width;
    private int height;
    private TextFont font;
    /** Used heap per sample, in per mille of the total; history[next] is the oldest. */
    private int[] history;
    private int next;
    private long free;
    private long total;
    private int interval = 1000;
    private int threshold;
    private boolean refresh;
    private Timer timer;
    private Object returnTo;

    public MemoryMonitorScreen() {
        setFullScreen(true);
        width = getScreenWidth();
        height = getScreenHeight();
        font = TextFont.getDefault();
        // One sample per pixel column inside the 1-pixel frame, and at least one slot so the
        // modulo in sample never divides by zero.
        history = new int[width > 2 ? width - 2 : 1];
        sample();
    }

    /** Sets the polling interval in milliseconds; values below 100 are raised to 100. */
    public final void setUpdateInterval(int ms) {
        // A running timer is restarted so the new interval takes effect, and the current refresh
        // flag is kept.
        interval = ms < 100 ? 100 : ms;
        if (timer != null) {
            requestRefresh(refresh);
        }
    }

    /** Sets the free memory, in KB, below which the garbage collector is run. */
    public final void setThreshold(int kb) {
        threshold = kb;
    }

    /** Starts polling; with enable the garbage collector runs when memory gets low. */
    public final void requestRefresh(boolean enable) {
        refresh = enable;
        // Any earlier timer is cancelled so repeated calls never run two pollers at once.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                sample();
                show();
            }
        }, interval, interval);
    }

    /** Shows the monitor; a key press returns to returnTo. */
    public final void show(Object returnTo) {
        this.returnTo = returnTo;
        AppContext.screenManager.show(this);
    }

    final void sample() {
        Runtime rt = Runtime.getRuntime();
        free = rt.freeMemory();
        total = rt.totalMemory();
        // The threshold is in KB, so 64 triggers a collection when fewer than 65536 bytes are
        // free.
        if (refresh && free < (long) threshold * 1024) {
            System.gc();
            free = rt.freeMemory();
            total = rt.totalMemory();
        }
        // The used share is in per mille: 3 MB used of 4 MB total gives 750. A zero total records
        // 0.
        history[next] = total > 0 ? (int) ((total - free) * 1000 / total) : 0;
        // next moves round the ring, so it always points at the oldest sample.
        next = (next + 1) % history.length;
    }

    public final void render(Graphics2 g) {
        PlayerUiTheme.fillVerticalGradient(g, Palette.colors[7], Palette.colors[8], 0, 0, width, height,
                Settings.smoothGradients);
        g.setFont(font);
        int lh = font.getHeight();
        g.setColor(Palette.colors[0]);
        g.drawString(Strings.getString(this, 290), 1, 0, 20);
        g.drawString(unitLine(total - free) + " / " + unitLine(total), 1, lh, 20);
        int top = lh * 2 + 2;
        int h = height - top - 2;
        g.setColor(Palette.colors[3]);
        g.drawRect(0, top, width - 1, h + 1);
        g.setColor(Palette.colors[1]);
        // Samples are drawn from oldest to newest, left to right. A bar is v * h / 1000 tall, so
        // 500 on a 100-pixel graph draws 50 pixels.
        for (int i = 0; i < history.length; i++) {
            int v = history[(next + i) % history.length];
            int bar = v * h / 1000;
            if (bar > 0) {
                g.drawLine(1 + i, top + h - bar + 1, 1 + i, top + h);
            }
        }
        if (total > 0) {
            g.setColor(Palette.colors[2]);
            // Marks the used level at which free memory equals the threshold, and is drawn only
            // when that level falls inside the graph.
            int y = top + h - (int) ((total - (long) threshold * 1024) * h / total);
            if (y > top && y <= top + h) {
                g.drawLine(1, y, width - 2, y);
            }
        }
    }

    /** The first line of FileUtil.formatSize (the size in its unit); the byte count line is left out. */
    private static String unitLine(long size) {
        String s = FileUtil.formatSize(size, true);
        int nl = s.indexOf('\n');
        return nl < 0 ? s : s.substring(0, nl);
    }

    public final void onKeyPressed(int key) {
        // Falls back to the file list when no screen was given.
        AppContext.screenManager.show(returnTo != null ? returnTo : AppContext.fileList);
    }
}
