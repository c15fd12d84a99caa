package app.core;

/**
 * Abstract base class for background tasks that run in a separate thread.
 * Subclasses implement the run() method to perform work.
 */
public abstract class BackgroundTask implements Runnable {
	protected volatile boolean running;
	private Thread thread;

	public final void start() {
		// Set before the thread starts so run() sees true on its first check.
		this.running = true;
		this.thread = new Thread(this, "ExtThread/Task");
		this.thread.start();
	}

	public final void stop() {
		// Only clears the flag; run() must poll running to exit.
		this.running = false;
	}

	public final boolean isRunning() {
		return this.running;
	}

	/**
	 * Waits for the task to finish.
	 */
	public final void join() throws InterruptedException {
		if (this.thread != null) {
			this.thread.join();
		}
	}
}
