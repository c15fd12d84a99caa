package app.core;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Font that uses the built-in MIDP bitmapped font and supports Unicode text.
 */
public final class IndexedFont extends TextFont {
	/** The Font instance. */
	private Font font;

	// TextFont.
	/** The total font height in pixels. */
	private int height;

	/** The ascent in pixels. */
	private int baseline;

	// Constructors.

	/**
	 * Initializes the Font with the specified face, style, and size.
	 * 
	 * @param face
	 *            the new face type.
	 * @param style
	 *            the new style.
	 * @param size
	 *            the new size.
	 */
	public IndexedFont(int face, int style, int size) {
		// MIDP may return the closest available font rather than an exact match for face, style
		// and size.
		this(Font.getFont(face, style, size));
	}

	/**
	 * Initializes the Font with the specified MIDP Font.
	 * 
	 * @param font
	 *            the Font to encapsulate.
	 */
	private IndexedFont(Font font) {
		this.font = font;
		height = font.getHeight();
		baseline = font.getBaselinePosition();

		// Store the face, size and style in the TextFont fields
		fontFace = font.getFace();
		fontSize = font.getSize();
		fontStyle = font.getStyle();
	}

	// TextFont.

	public final int getAscent() {
		return baseline;
	}

	public final int getHeight() {
		return height;
	}

	public final int charWidth(char ch) {
		return font.charWidth(ch);
	}

	public final int stringWidth(char[] chars, int offset, int length) {
		return font.charsWidth(chars, offset, length);
	}

	public final int stringWidth(String str) {
		return font.stringWidth(str);
	}

	public final void drawGlyph(Graphics g, char ch, int x, int y) {
		// The font is set on every call because the Graphics is shared and other code may change
		// its font.
		g.setFont(font);

		// 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the glyph's top-left corner, the same
		// as BitmapFont's drawRGB placement.
		g.drawChar(ch, x, y, 20);
	}

	public final void drawChars(Graphics g, char[] chars, int off, int len,
			int x, int y, int anchor) {
		g.setFont(font);

		g.drawChars(chars, off, len, x, y, anchor);
	}

	public final void drawString(Graphics g, String str, int x, int y,
			int anchor) {
		g.setFont(font);

		g.drawString(str, x, y, anchor);
	}
}
