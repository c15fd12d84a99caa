package app.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Graphics wrapper that renders text through a TextFont.
 * 
 * @see Graphics
 */
public final class Graphics2 {
	/** The encapsulated Graphics. */
	private Graphics graphics;

	/** The TextFont used by all text rendering calls. */
	private TextFont font;

	// Constructors.

	/**
	 * Initializes the Graphics2 with the specified Graphics to which to draw,
	 * using the default TextFont.
	 * 
	 * @param graphics
	 *            the Graphics to encapsulate.
	 */
	public Graphics2(Graphics graphics) {
		this.graphics = graphics;
		// Text drawn through this wrapper uses TextFont.getDefault() until setFont is called.
		font = TextFont.getDefault();
	}

	/** Returns the Graphics encapsulated by this Graphics2. */
	public final Graphics getGraphics() {
		// Calling setFont on the returned Graphics does not affect text drawn by this wrapper,
		// which always renders through its own TextFont.
		return graphics;
	}

	// Graphics.

	public final void drawChar(char ch, int x, int y, int anchor) {
		font.drawCharAligned(graphics, ch, x, y, anchor);
	}

	public final void drawChars(char[] chars, int off, int len, int x, int y,
			int anchor) {
		font.drawChars(graphics, chars, off, len, x, y, anchor);
	}

	public final void drawImage(Image img, int x, int y, int anchor) {
		graphics.drawImage(img, x, y, anchor);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void drawRect(int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
	}

	public final void drawRegion(Image img, int xSrc, int ySrc, int width,
			int height, int trans, int xDest, int yDest, int anchor) {
		graphics.drawRegion(img, xSrc, ySrc, width, height, trans, xDest, yDest,
				anchor);
	}

	public final void drawRGB(int[] rgb, int off, int scan, int x, int y,
			int width, int height, boolean processAlpha) {
		graphics.drawRGB(rgb, off, scan, x, y, width, height, processAlpha);
	}

	public final void drawRoundRect(int x, int y, int width, int height,
			int arcWidth, int arcHeight) {
		graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	public final void drawString(String str, int x, int y, int anchor) {
		// Text is rendered by the TextFont onto the same Graphics, so translate and setClip apply
		// to it as well.
		font.drawString(graphics, str, x, y, anchor);
	}

	public final void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	public final void fillRoundRect(int x, int y, int width, int height,
			int arcWidth, int arcHeight) {
		graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	public final void setClip(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	public final void setColor(int rgb) {
		// BitmapFont reads the Graphics color when drawing each glyph, so this also sets the text
		// color.
		graphics.setColor(rgb);
	}

	public final void setColor(int r, int g, int b) {
		graphics.setColor(r, g, b);
	}

	public final void translate(int x, int y) {
		graphics.translate(x, y);
	}

	// Graphics2.

	/** Sets the font for text rendering to the specified TextFont. */
	public final void setFont(TextFont font) {
		// This affects only later text calls. The value is not checked for null.
		this.font = font;
	}
}
