package app.core;

import app.compat.ProgressListener;
import javax.microedition.lcdui.Displayable;

/**
 * Common class for presenting progress bar full screen.
 */
public final class ProgressHost {
	static {
		// Field declarations without initializers do not overwrite this assignment. A default
		// ProgressForm is therefore in place before setDisplayable is called.
		ProgressHost.setDisplayable(null);
	}

	/** The display manager, or {@code null}. */
	private static DisplayManager manager;
	/** The displayable containing the progress bar. */
	private static Object displayable;
	/** The displayable previously shown, or {@code null}. */
	private static Object previousDisplayable;

	/**
	 * Sets the display manager used by this singleton.
	 *
	 * @param manager the display manager
	 */
	public static void setManager(final DisplayManager manager) {
		ProgressHost.manager = manager;
	}

	/**
	 * Sets the displayable used by this singleton.
	 *
	 * @param displayable the displayable, or {@code null} to create one
	 */
	public static void setDisplayable(final Object displayable) {
		if (displayable != null) {
			// The object must be something showable and a ProgressListener, because
			// getProgressCallback casts it.
			if (!(displayable instanceof Displayable) && !(displayable instanceof Screen)) {
				throw new IllegalArgumentException("No displayable");
			} else if (!(displayable instanceof ProgressListener)) {
				throw new IllegalArgumentException("No progress callback");
			}

			ProgressHost.displayable = displayable;
		} else {
			ProgressHost.displayable = new ProgressForm();
		}
	}

	/**
	 * Returns the progress callback of the set displayable.
	 * 
	 * @return a progress listener callback.
	 */
	public static ProgressListener getProgressCallback() {
		return (ProgressListener) ProgressHost.displayable;
	}

	/**
	 * Replaces the current displayable with the progress displayable.
	 */
	public static void pushDisplayable() {
		// Nothing is recorded while progress is already showing. Otherwise the saved screen would
		// become the progress screen itself.
		if (ProgressHost.manager != null && ProgressHost.manager.currentScreen() != ProgressHost.displayable) {
			ProgressHost.previousDisplayable = ProgressHost.manager.currentScreen();

			ProgressHost.manager.show(ProgressHost.displayable);
		}
	}

	/**
	 * Replaces the progress displayable with the previous displayable.
	 */
	public static void popDisplayable() {
		// Nothing changes if another screen replaced the progress screen meanwhile.
		if (ProgressHost.manager != null && ProgressHost.manager.currentScreen() == ProgressHost.displayable) {
			ProgressHost.manager.show(ProgressHost.previousDisplayable);
		}
	}
}
