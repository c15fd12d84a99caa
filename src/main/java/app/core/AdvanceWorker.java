package app.core;

/**
 * Locates the current index of a carousel within its sequence.
 */
public final class AdvanceWorker extends BackgroundTask {
	/** The associated carousel composition. */
	private final Carousel owner;

	/**
	 * Creates a new image sequence task.
	 * 
	 * @param carousel the associated carousel
	 */
	protected AdvanceWorker(final Carousel carousel) {
		this.owner = carousel;
	}

	/** Stores the position of the current index within the sequence. */
	public final void run() {
		// Stops early once running is cleared. If the index is absent, sequenceIndex keeps its old
		// value.
		for (int i = 0; i < this.owner.items.length && this.running; i++) {
			if (this.owner.sequence[i] == this.owner.index) {
				this.owner.sequenceIndex = i;

				break;
			}
		}

		// Cleared here so the task reads as finished.
		this.running = false;
	}
}
