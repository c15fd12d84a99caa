package app.core;

/**
 * Makes a given item of a carousel current: finds its index, then its position within the
 * sequence.
 */
public final class ItemChangeWorker extends BackgroundTask {
	/** The associated carousel. */
	private final Carousel owner;

	/** The item to make current; set before the task is started. */
	protected String target;

	protected ItemChangeWorker(final Carousel carousel) {
		this.owner = carousel;
	}

	/** Sets the index of the target item and the matching sequence position. */
	public final void run() {
		// Stops early once running is cleared. An absent target leaves the index as it is.
		for (int i = 0; i < this.owner.items.length && this.running; i++) {
			// A null target never matches, so the index stays as it is.
			if (this.owner.items[i].equals(this.target)) {
				this.owner.index = i;

				for (int j = 0; j < this.owner.sequence.length && this.running; j++) {
					// The first position that holds i wins. If no position holds it, sequenceIndex
					// is left unchanged.
					if (this.owner.sequence[j] == i) {
						this.owner.sequenceIndex = j;
						break;
					}
				}
				break;
			}
		}

		// Cleared here so the task reads as finished.
		this.running = false;
	}
}
