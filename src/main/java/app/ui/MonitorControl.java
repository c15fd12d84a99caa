package app.ui;

/**
 * Screen that a {@link CommandMenu} hands the keys back to while it is closed.
 */
public interface MonitorControl {
    /**
     * Receives each key code while the menu is closed.
     */
    public void onKey(int key);
}
