package app.core;

/**
 * An options page of a module, listed in /config/options.ini. The registry calls {@link #init()}
 * at start (load the saved options) and {@link #save()} at exit (store them); the settings form
 * calls {@link #show(Object)} to edit them.
 */
public interface App {
	/** Loads the saved options. */
	void init();

	/** Stores the options; called when the program exits. */
	void save();

	/**
	 * Shows the options page.
	 *
	 * @param previous the screen to return to
	 */
	void show(Object previous);
}
