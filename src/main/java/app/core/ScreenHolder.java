package app.core;

/**
 * Wraps the object to return to, so that DisplayManager.show() unwraps it and shows it even while
 * the error log is the current screen.
 */
public final class ScreenHolder {
	/** The screen or displayable to show; {@code null} when there is none. */
	public Object target;
}
