/*
 * Forwards MIDP canvas lifecycle, paint and input events to whichever Screen is current, which
 * starts as a NoopHandler so it is never null. The shown flag tracks the visibility that
 * showNotify and hideNotify report, and setScreen uses it to decide whether to send onHide and
 * onShow during a switch. keyScreen pairs each release with its press, and the static display and
 * vibration length give every key press, key repeat and pointer press a short vibration.
 */
package app.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas subclass for game rendering and input handling.
 * Bridges MIDP Canvas lifecycle events to the current Screen.
 */
public final class GameCanvas extends Canvas {
	private Screen screen;
	/** The screen that took the last key or pointer press: only it takes the release. */
	private Screen keyScreen;
	private boolean shown;
	private boolean fullScreen = true;
	private Graphics graphics;
	/**
	 * Rebuilt only when paint receives a different Graphics object, so one wrapper is reused
	 * across repaints.
	 */
	private Graphics2 canvasGraphics;
	private static Display display;
	private static int vibrateDuration;

	public GameCanvas() {
		this.setFullScreenMode(true);
		this.shown = false;
		this.screen = new NoopHandler(this);
	}

	/**
	 * Switches to a different screen, notifying old and new screens.
	 */
	public final void setScreen(Screen screen) {
		// While hidden, neither screen is notified, because showNotify will later call onShow on
		// whichever screen is current by then.
		if (this.shown) {
			this.screen.onHide();
			screen.onShow();
		}

		this.screen = screen;
		// Calling serviceRepaints after repaint makes the new screen paint before setScreen
		// returns.
		this.repaint();
		this.serviceRepaints();
	}

	public final Screen getScreen() {
		return this.screen;
	}

	/**
	 * Requests from screens that are no longer current are ignored, so a screen that was replaced
	 * cannot trigger a repaint.
	 */
	public final void repaintScreen(Screen screen) {
		if (this.screen == screen) {
			this.repaint();
		}

	}

	public final void flushScreen(Screen screen) {
		if (this.screen == screen) {
			this.serviceRepaints();
		}

	}

	public final void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
		this.setFullScreenMode(fullScreen);
	}

	/**
	 * Delegates rendering to the current screen via the graphics adapter.
	 */
	public final void paint(Graphics gc) {
		if (gc != this.graphics) {
			this.graphics = gc;
			this.canvasGraphics = new Graphics2(gc);
		}

		this.screen.render(this.canvasGraphics);
	}

	public final void showNotify() {
		// Full-screen mode is reapplied on each show.
		this.setFullScreenMode(this.fullScreen);
		this.screen.onShow();
		this.shown = true;
	}

	public final void hideNotify() {
		this.screen.onHide();
		this.shown = false;
	}

	public final boolean isShown() {
		return this.shown;
	}

	public final void keyPressed(int keyCode) {
		vibrate();
		this.keyScreen = this.screen;
		this.screen.onKeyPressed(keyCode);
	}

	public final void keyRepeated(int keyCode) {
		vibrate();
		this.screen.onKeyRepeated(keyCode);
	}

	public final void keyReleased(int keyCode) {
		// If the screen changed between press and release, for example when a press opens a new
		// screen, the release is dropped and the new screen never sees it.
		if (this.keyScreen == this.screen) {
			this.screen.onKeyReleased(keyCode);
		}
	}

	public final void pointerPressed(int x, int y) {
		vibrate();
		this.keyScreen = this.screen;
		this.screen.onPointerPressed(x, y);
	}

	public final void pointerDragged(int x, int y) {
		this.screen.onPointerDragged(x, y);
	}

	public final void pointerReleased(int x, int y) {
		if (this.keyScreen == this.screen) {
			this.screen.onPointerReleased(x, y);
		}
	}

	public static void setDisplay(Display dpy) {
		display = dpy;
	}

	public static void setVibration(int ms) {
		vibrateDuration = ms;
	}

	private static void vibrate() {
		// A duration of zero or less, or a display that was never set, turns vibration off.
		if (display != null && vibrateDuration > 0) {
			display.vibrate(vibrateDuration);
		}

	}
}
