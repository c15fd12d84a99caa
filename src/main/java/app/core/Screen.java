/*
 * Defines the hooks a screen subclass overrides, and routes showing, repaint flushing, full-screen
 * mode, size and key-name queries to one GameCanvas held statically for all screens.
 */
package app.core;

/**
 * Base class for full-screen views drawn on the shared GameCanvas. setDisplay must run before
 * show, serviceRepaints or any size query.
 */
public abstract class Screen
{
    /**
     * Shared by every Screen; setDisplay swaps it for all of them at once.
     */
    private static GameCanvas display;

    public abstract void render(Graphics2 g);

    /**
     * Input and visibility hooks do nothing unless a subclass overrides them.
     */
    public void onPointerPressed(int x, int y)
    {
    }

    public void onPointerReleased(int x, int y)
    {
    }

    public void onPointerDragged(int x, int y)
    {
    }

    public void onKeyPressed(int key)
    {
    }

    public void onKeyReleased(int key)
    {
    }

    public void onKeyRepeated(int key)
    {
    }

    public void onShow()
    {
    }

    public void onHide()
    {
    }

    public final void show()
    {
        // Passes this screen to the canvas's repaintScreen; serviceRepaints passes it to
        // flushScreen instead.
        display.repaintScreen(this);
    }

    public final void serviceRepaints()
    {
        display.flushScreen(this);
    }

    public final void setFullScreen(boolean enable)
    {
        display.setFullScreen(enable);
    }

    public static void setDisplay(GameCanvas display)
    {
        Screen.display = display;
    }

    public static GameCanvas getDisplay()
    {
        return display;
    }

    public static int getScreenWidth()
    {
        return display.getWidth();
    }

    public static int getScreenHeight()
    {
        return display.getHeight();
    }

    public static String getKeyName(int key)
    {
        return display.getKeyName(key);
    }
}
