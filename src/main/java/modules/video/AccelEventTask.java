/*
 * Runs on its own thread to turn a tilt code into navigation: a positive code moves to the next
 * item, a negative one to the previous, and zero does nothing.
 */
package modules.video;

/** Handles accelerometer-triggered forward/back navigation in a background thread. */
final class AccelEventTask implements Runnable {
	private final VideoPlayer player;
	private final int code;

	AccelEventTask(VideoPlayer player, int code) {
		this.player = player;
		this.code = code;
	}

	public final void run() {
		if (code > 0) {
			player.triggerNext();
		} else if (code < 0) {
			player.triggerPrevious();
		}
	}
}
