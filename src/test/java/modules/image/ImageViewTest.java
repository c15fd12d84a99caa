/*
 * Drives ImageView through the file list as a user would: each test hands a Carousel of paths
 * under c/pics to AppContext.fileList.onFileRead, then takes the shared ImageView instance.
 * Private state is read with galbezo.Screens.field, and keys are sent as press and release pairs.
 * ImageOptions.scaleMode and fitToScreen are static and shared across tests; the first and third
 * tests set scaleMode themselves, and the third puts it back to 0. boot writes the sample pictures
 * before the screens start.
 */
package modules.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import static galbezo.Screens.field;

import org.junit.BeforeClass;
import org.junit.Test;

import app.compat.BaseCanvas;
import app.core.Carousel;
import app.core.Graphics2;
import app.svg.Element;
import app.svg.Group;
import app.svg.MviDocument;
import app.ui.AppContext;
import app.ui.ItemSelector;
import galbezo.Phone;

public class ImageViewTest {
	@BeforeClass
	public static void boot() throws Exception {
		File dir = new File(Phone.root(), "c/pics");
		dir.mkdirs();
		// A large 1000x600 landscape PNG and a small 40x30 JPEG.
		ImageIO.write(new BufferedImage(1000, 600, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "a.png"));
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, "b.jpg"));
		galbezo.Screens.start();
	}


	@Test
	public void imagesOpenZoomRotateAndStepToTheNextFile() throws Exception {
		ImageOptions.scaleMode = 0;
		ImageOptions.fitToScreen = true;
		Vector files = new Vector();
		files.addElement("c/pics/a.png");
		files.addElement("c/pics/b.jpg");
		Carousel page = new Carousel(files.elements());
		// Opens the carousel's first path in ImageView, which becomes the current screen.
		AppContext.fileList.onFileRead(page, null, AppContext.panelManager.getCurrent());

		ImageView view = ImageView.getInstance();
		assertSame(view, galbezo.Screens.current());
		assertEquals("a.png", field(view, "fileName"));
		assertEquals(1000, field(view, "imageWidth"));
		// fitted to the screen width, keeping the aspect ratio
		assertEquals(Boolean.TRUE, field(view, "scaled"));
		assertEquals(BaseCanvas.getScreenWidth(), field(view, "displayWidth"));

		view.onSelected(366); // zoom: original size
		assertFalse(ImageOptions.fitToScreen);
		assertEquals(Boolean.FALSE, field(view, "scaled"));
		assertEquals(1000, field(view, "displayWidth"));

		view.onSelected(365); // rotate by 90 degrees
		assertEquals(1, ImageOptions.scaleMode);
		assertEquals(Sprite.TRANS_ROT90, field(view, "transform"));
		// Turned by 90 degrees at original size, the 600-pixel height of a.png becomes the
		// displayed width.
		assertEquals(600, field(view, "displayWidth"));

		view.onKeyPressed(BaseCanvas.keyDown);
		// Down steps to the next path in the carousel; errorText staying null shows the JPEG was
		// decoded.
		view.onKeyReleased(BaseCanvas.keyDown);
		assertEquals("b.jpg", field(view, "fileName"));
		assertEquals(40, field(view, "imageWidth"));
		assertTrue(field(view, "errorText") == null);
	}

	@Test
	public void theMenuLeavesTheImageVisibleBehindIt() throws Exception {
		Vector files = new Vector();
		files.addElement("c/pics/b.jpg");
		AppContext.fileList.onFileRead(new Carousel(files.elements()), null, AppContext.panelManager.getCurrent());
		ImageView view = ImageView.getInstance();
		int w = BaseCanvas.getScreenWidth(), h = BaseCanvas.getScreenHeight();
		Image shown = Image.createImage(w, h), menu = Image.createImage(w, h);
		// The view is drawn alone first, so its pixels can be compared with the same screen once
		// the menu is over it.
		view.render(new Graphics2(shown.getGraphics()));
		// The left edge key opens an ItemSelector menu on top of the view.
		view.onKeyPressed(BaseCanvas.edgeKeyLeft);
		ItemSelector selector = (ItemSelector) galbezo.Screens.current();
		selector.render(new Graphics2(menu.getGraphics()));
		selector.detach();
		// right of the menu box, every other column of the image shows through
		int[] before = new int[w * h], after = new int[w * h];
		shown.getRGB(before, 0, w, 0, 0, w, h);
		menu.getRGB(after, 0, w, 0, 0, w, h);
		// (w - 2) | 1 is the rightmost odd column: w = 240 gives 239 and w = 175 gives 173; adding
		// w moves one row down in that column.
		for (int i = (w - 2) | 1; i < before.length; i += w) // an odd column at the right edge
			assertEquals(before[i], after[i]);
	}

	@Test
	public void landscapeTurnsInMode4AndThePortraitAfterItDoesNot() throws Exception {
		ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "png", new File(Phone.root(), "c/pics/p.png"));
		ImageOptions.scaleMode = 4;
		Vector files = new Vector();
		files.addElement("c/pics/a.png");
		files.addElement("c/pics/p.png");
		AppContext.fileList.onFileRead(new Carousel(files.elements()), null, AppContext.panelManager.getCurrent());
		ImageView view = ImageView.getInstance();
		// a.png is 1000x600, wider than high, so mode 4 turns it by 90 degrees.
		assertEquals(Sprite.TRANS_ROT90, field(view, "transform"));
		view.onKeyPressed(BaseCanvas.keyDown);
		view.onKeyReleased(BaseCanvas.keyDown);
		assertEquals("p.png", field(view, "fileName"));
		// Reset before the check so later tests start in mode 0; transform was already set when
		// p.png loaded, and assigning the static field does not change it.
		ImageOptions.scaleMode = 0;
		// p.png is 30x40, higher than wide, so it is shown without turning.
		assertEquals(0, field(view, "transform"));
	}

	@Test
	public void vectorAnimationPlaysAndSteps() throws Exception {
		MviDocument doc = new MviDocument();
		// Forty frames at 20 frames per second, one layer holding one element, saved as an MVI
		// file.
		doc.setEndFrame(40);
		doc.setFrameRate(20);
		Group layer = new Group();
		doc.addLayer(layer);
		layer.addChild(Element.create(3));
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(Phone.root(), "c/pics/anim.mvi")));
		doc.save(out);
		out.close();

		AppContext.fileList.onFileRead(new Carousel("c/pics/anim.mvi"), null, AppContext.panelManager.getCurrent());
		ImageView view = ImageView.getInstance();
		// 2 is the source type this .mvi file is opened with.
		assertEquals(2, field(view, "sourceType"));
		ImageSource source = (ImageSource) field(view, "source");
		int frame = source.getCurrentFrame();
		view.onKeyPressed(51);
		view.onKeyReleased(51); // '3': next frame
		assertEquals(frame + 1, source.getCurrentFrame());
		view.onKeyPressed(BaseCanvas.keyFire);
		view.onKeyReleased(BaseCanvas.keyFire); // play
		// Playback runs for 400 ms between play and stop, after which the test expects the current
		// frame to have moved off frame + 1.
		Thread.sleep(400);
		view.onKeyPressed(BaseCanvas.keyFire);
		view.onKeyReleased(BaseCanvas.keyFire); // stop
		assertTrue(source.getCurrentFrame() != frame + 1);
	}
}
