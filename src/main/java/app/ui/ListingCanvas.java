package app.ui;

import app.core.ErrorLog;
import app.core.Graphics2;
import app.core.Screen;

import java.util.Timer;

/**
 * The "please wait" screen shown while a directory is read. The file list is loaded on a thread
 * of its own, the wait animation runs from a timer, and the list is shown when the load is done.
 */
public final class ListingCanvas extends Screen implements Runnable {

    private FileBrowser list;
    private String selectName;
    private Timer timer;
    private int frame;
    private int width;
    private int height;

    public ListingCanvas() {
        setFullScreen(true);
        width = getScreenWidth();
        height = getScreenHeight();
    }

    /**
     * Reloads the file list at the current path (AppContext.currentFolder) and shows it.
     */
    public static void show(Object from) {
        showPath(AppContext.fileList, null);
    }

    /**
     * Reloads the given list at the current path, selects the entry called name and shows the list.
     */
    public static void showPath(FileBrowser list, String name) {
        // One shared wait screen serves every load, so run copies list and selectName into locals
        // before it starts loading.
        ListingCanvas c = AppContext.waitScreen;
        c.list = list;
        c.selectName = name;
        AppContext.screenManager.show(c);
        // The wait screen is shown first and the load runs on its own thread, so the timer
        // animation keeps drawing while the directory is read.
        new Thread(c, "ListingCanvas/Load").start();
    }

    public final void run() {
        FileBrowser l = list;
        String name = selectName;
        try {
            l.loadDirectory(name);
        } catch (Throwable e) {
            // A failed load is only logged, and the list is shown anyway with whatever it holds.
            ErrorLog.logError(144, e);
        }
        AppContext.screenManager.show(l);
    }

    /** Steps the wait animation by one frame. */
    public final void refresh() {
        // Wraps to 0 after the last frame; with 8 frames the counter runs 0 to 7.
        if (++frame >= PlayerUiTheme.waitAnimFrames) {
            frame = 0;
        }
        show();
    }

    public final void onShow() {
        // Cancels any timer left from an earlier show so that only one timer drives the animation.
        onHide();
        frame = 0;
        timer = new Timer();
        // The first step comes after 100 ms, then one every 100 ms.
        timer.schedule(new RefreshTask(this), 100, 100);
    }

    public final void onHide() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public final void render(Graphics2 g) {
        PlayerUiTheme.fillVerticalGradient(g, Palette.colors[7], Palette.colors[8], 0, 0, width, height,
                Settings.smoothGradients);
        if (PlayerUiTheme.waitImage != null) {
            int w = PlayerUiTheme.waitAnimWidth;
            int h = PlayerUiTheme.waitAnimHeight;
            // The frames sit side by side in one image, and frame n starts at x = n * w; the
            // position centres the frame on the screen.
            g.drawRegion(PlayerUiTheme.waitImage, frame * w, 0, w, h, 0,
                    (width - w) / 2, (height - h) / 2, 20);
        }
    }
}
