/*
 * Starts the Test MIDlet, whose screen is a GameCanvas. The test paints the canvas into off-screen
 * images before and after a key press and compares pixel arrays. It draws an expected label with
 * the program's own font and checks it against the top-left region.
 */
package galbezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.core.GameCanvas;
import app.core.TextFont;

public class TestCanvasTest {
	@Test
	public void canvasPaintsAFrameAndShowsTheKeyPressed() throws Exception {
		GameCanvas canvas = (GameCanvas) Screens.shown(Phone.start(galbezo.Test.class.getName()));
		int w = canvas.getWidth(), h = canvas.getHeight();

		int[] before = frame(canvas, w, h);
		// A bottom-row pixel shows the teal background; the alpha byte is masked off.
		assertEquals(0x008080, before[(h - 1) * w + w / 2] & 0xffffff);

		canvas.keyPressed(Canvas.KEY_NUM5);
		int[] after = frame(canvas, w, h);

		// the top-left label must read the key code, drawn as the program's font draws it
		Image expected = Image.createImage(w, h);
		Graphics g = expected.getGraphics();
		g.setColor(0x008080);
		g.fillRect(0, 0, w, h);
		g.setColor(0xe0e0e0);
		TextFont.getDefault().drawString(g, Integer.toString(Canvas.KEY_NUM5), 0, 0, Graphics.TOP | Graphics.LEFT);
		// The compared region is a third of the width wide and one font line high, enough to hold
		// the key code's digits.
		int[] label = pixels(expected, w / 3, TextFont.getDefault().getHeight());
		assertArrayEquals(label, crop(after, w, w / 3, TextFont.getDefault().getHeight()));
		// The region must differ before the key press, so the match above cannot come from the
		// background alone.
		assertFalse(Arrays.equals(label, crop(before, w, w / 3, TextFont.getDefault().getHeight())));
	}

	private static int[] frame(GameCanvas canvas, int w, int h) {
		Image img = Image.createImage(w, h);
		canvas.paint(img.getGraphics());
		return pixels(img, w, h);
	}

	private static int[] pixels(Image img, int w, int h) {
		int[] rgb = new int[w * h];
		img.getRGB(rgb, 0, w, 0, 0, w, h);
		// Dropping the alpha byte lets images compare by colour only.
		for (int i = 0; i < rgb.length; i++)
			rgb[i] &= 0xffffff;
		return rgb;
	}

	/**
	 * Copies the top-left w by h block out of rows that are scan pixels long; with scan 240 and w
	 * 80, row y starts at index y*240 and its first 80 pixels are kept.
	 */
	private static int[] crop(int[] rgb, int scan, int w, int h) {
		int[] out = new int[w * h];
		for (int y = 0; y < h; y++)
			System.arraycopy(rgb, y * scan, out, y * w, w);
		return out;
	}

}
