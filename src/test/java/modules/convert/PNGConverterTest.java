/*
 * Checks that the PNG converter turns a JPEG into a PNG of the same width with no more than 16
 * colours. The test writes a gradient JPEG under Phone.root() and opens it with visit. It then
 * sets the colour gauge and the flag on the form that appears, presses the save command, and polls
 * for photo.png beside the source.
 */
package modules.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import galbezo.Phone;

public class PNGConverterTest {
	@Test
	public void jpegIsSavedAsPngWithFewerColours() throws Exception {
		File dir = new File(Phone.root(), "c/conv");
		dir.mkdirs();
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		// Red is x*4 (0 to 252), green y*5 (0 to 235) and blue x+y (0 to 110), so nearly every
		// pixel differs and only a real reduction can bring the count down to 16 or below.
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++)
				img.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8 | (x + y));
		ImageIO.write(img, "jpg", new File(dir, "photo.jpg"));
		galbezo.Screens.start();

		PNGConverter converter = new PNGConverter();
		converter.visit("c/conv/photo.jpg", null);
		Form form = (Form) galbezo.Screens.waitFor(Form.class);
		converter.scaleGauge.setValue(15); // 16 colours
		converter.flagGroup.setSelectedIndex(0, true); // reduce colours
		converter.commandAction((Command) galbezo.Screens.field(converter, "saveCommand"), form);

		File png = new File(dir, "photo.png");
		BufferedImage out = null;
		// Polls up to 100 times at 100 ms; a read that throws counts as not ready. If out is still
		// null after that, getWidth throws and the test fails.
		for (int i = 0; i < 100 && out == null; i++) {
			Thread.sleep(100);
			try {
				out = png.exists() ? ImageIO.read(png) : null;
			} catch (Exception e) {
				out = null;
			}
		}
		assertEquals(64, out.getWidth());
		Set<Integer> colours = new HashSet<Integer>();
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++)
				colours.add(out.getRGB(x, y));
		assertTrue(colours.size() > 1 && colours.size() <= 16);
	}
}
