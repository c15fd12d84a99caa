package app.ui;

/**
 * Receives the changes of a {@link ListScreen}: 0 move, 1 selection set, 2 append, 3 delete,
 * 4 item set.
 */
public interface ItemListener {
    /**
     * Called with the list that changed and one of the event codes listed above.
     */
    public void onListEvent(ListScreen list, int event);
}
