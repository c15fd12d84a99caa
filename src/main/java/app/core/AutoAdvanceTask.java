package app.core;

/**
 * A view shown by DisplayManager.showTimed that runs on its own thread and reports back to the
 * manager (its command listener) when its time is up.
 */
public interface AutoAdvanceTask extends Runnable {
	/**
	 * @return {@code true} if the task has a timeout, so that it is run and its action taken
	 */
	boolean isEnabled();

	/**
	 * Sets the manager to report to when the task ends.
	 *
	 * @param manager the display manager that showed the task
	 */
	void attach(DisplayManager manager);
}
