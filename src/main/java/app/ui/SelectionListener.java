package app.ui;

/**
 * Receives the command code chosen in a menu.
 */
public interface SelectionListener {
    /**
     * Called once for each choice, with that entry's command code.
     */
    public void onSelected(int code);
}
