package modules.video;

/** Background task to refresh the video player display after an options change. */
final class RedrawTask implements Runnable {
	private final VideoPlayer player;

	RedrawTask(VideoPlayer player) {
		this.player = player;
	}

	public final void run() {
		// Yields first so the key handler that started this thread can finish before the redraw.
		Thread.yield();
		player.markRedraw(true);
		player.show();
		player.serviceRepaints();
		// Toggle visibility to refresh the video overlay
		if (player.getVideoControl() != null) {
			// Setting the opposite state and then the real one forces the native overlay to be
			// redrawn while leaving it as it was.
			player.getVideoControl().setVisible(!player.isVisible());
			player.getVideoControl().setVisible(player.isVisible());
		}
	}
}
