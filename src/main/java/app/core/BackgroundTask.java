package app.core;

/**
 * Abstract base class for background tasks that run in a separate thread.
 * Subclasses implement the run() method to perform work.
 */
public abstract class BackgroundTask implements Runnable {
	protected boolean running;
	private Thread thread;

	public final void start() {
		this.running = true;
		this.thread = new Thread(this, "ExtThread/Task");
		this.thread.start();
	}

	public final void stop() {
		this.running = false;
	}

	public final boolean isRunning() {
		return this.running;
	}

	/**
	 * Waits for the task to finish.
	 */
	public final void join() throws InterruptedException {
		if (this.running && this.thread != null) {
			this.thread.join();
		}
	}
}
