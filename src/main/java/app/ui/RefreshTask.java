/*
 * Timer task that calls refresh on its ListingCanvas each time the timer runs it.
 */
package app.ui;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {

    public RefreshTask(ListingCanvas listingcanvas) {
        owner = listingcanvas;
    }

    public final void run() {
        owner.refresh();
    }

    private ListingCanvas owner;
}
