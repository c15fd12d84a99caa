package app.core;

import javax.microedition.lcdui.Graphics;

/**
 * Test canvas that repaints continuously and displays the frame rate.
 */
public final class FpsCanvas extends Screen implements Runnable {
	/** The font used. */
	private TextFont font;
	/** The key code last pressed as a decimal number. */
	private String counterText;
	/** The framerate represented as a decimal number followed by the string {@code " FPS"}. */
	private String fpsText;

	/** The x-position of the label. */
	private int labelX;
	/** The y-position of the label. */
	private int labelY;

	/** Whether the repaint thread is active. */
	private boolean running;
	/** The current timestamp in milliseconds. */
	private long currentTime;
	/** The timestamp of the last portion of frames repainted. */
	private long lastTime;
	/** The time difference since the last portion of frames repainted. */
	private long elapsed;
	/** The total number of frames in the last portion of frames repainted. */
	private int frameCount;

	/**
	 * Creates a new full screen canvas that displays the frame rate and the last key pressed.
	 */
	public FpsCanvas() {
		this.setFullScreen(true);

		this.font = TextFont.getDefault();
		this.counterText = "0";
		this.fpsText = "0 FPS";

		this.labelX = this.getScreenWidth() / 2;
		// The label is centered horizontally and vertically by half the font height.
		this.labelY = (this.getScreenHeight() - this.font.getHeight()) / 2;
	}

	/**
	 * Shows the given key code on the canvas.
	 * 
	 * @param keyCode the key code pressed
	 */
	public final void onKeyPressed(final int keyCode) {
		this.counterText = Integer.toString(keyCode);

		// This is the same show/serviceRepaints pair the repaint loop uses for every frame.
		this.show();
		this.serviceRepaints();
	}

	/**
	 * Creates a thread for testing the repaint speed of this canvas.
	 */
	public final void onShow() {
		// running is set before the thread starts, so its loop does not end at once.
		this.running = true;

		// repaint thread for testing full redraw speed
		new Thread(this, "TestCanvas/Repaint").start();
	}

	/**
	 * Shuts down the repaint thread.
	 */
	public final void onHide() {
		// The repaint thread ends the next time it checks the flag.
		this.running = false;
	}

	/**
	 * Draws the background, the last key code, the frame rate and the timestamp, and updates the frame rate.
	 * 
	 * @param g graphics context
	 */
	public final void render(final Graphics2 g) {
		// background
		g.setColor(0x008080);
		g.fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());

		// label
		g.setColor(0xe0e0e0);
		g.setFont(this.font);
		g.drawString(this.counterText, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawString(this.fpsText, this.getScreenWidth(), 0, Graphics.TOP | Graphics.RIGHT);

		// timestamp, for test redraw speed (flood)
		g.drawString(Long.toString(this.currentTime, 10).toUpperCase(), this.labelX, this.labelY, Graphics.TOP | Graphics.HCENTER);

		// performance measurement to calculate FPS
		this.currentTime = System.currentTimeMillis();

		// lastTime starts at 0, so the first interval spans the whole epoch and the first reading
		// is 0 FPS. The timestamp drawn above is the one from the previous frame.
		this.elapsed = this.currentTime - this.lastTime;
		this.frameCount++;

		if (this.elapsed >= 1000L) {
			// 45 frames in 1500 ms gives 45 * 1000 / 1500 = 30 FPS.
			this.fpsText = Long.toString(this.frameCount * 1000 / this.elapsed, 10).toUpperCase() + " FPS";
			this.lastTime = this.currentTime;
			this.frameCount = 0;
		}
	}

	/**
	 * Repaints the canvas as fast as possible.
	 */
	public final void run() {
		while (this.running) {
			this.show();
			this.serviceRepaints();

			// let other threads run
			Thread.yield();
		}
	}
}
