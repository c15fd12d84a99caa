/*
 * Drives the 3D figure viewer through the file list and its keys, reading its private state
 * through Screens.field. The files written in boot hold four bytes each, so the tests look at the
 * file name and rotation, not at a drawn figure.
 */
package modules.mascot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import static galbezo.Screens.field;

import org.junit.BeforeClass;
import org.junit.Test;

import app.compat.BaseCanvas;
import app.core.Carousel;
import app.ui.AppContext;
import galbezo.Phone;

public class MascotViewerTest {
	@BeforeClass
	public static void boot() throws Exception {
		File dir = new File(Phone.root(), "c/3d");
		dir.mkdirs();
		for (String name : new String[] { "a.mbac", "a.mtra", "b.mbac" })
			Files.write(new File(dir, name).toPath(), new byte[] { 'M', 'B', 1, 2 });
		galbezo.Screens.start();
	}


	@Test
	public void figureAndActionOpenAndKeysTurnStepAndClose() throws Exception {
		Vector files = new Vector();
		files.addElement("c/3d/a.mtra");
		files.addElement("c/3d/b.mbac");
		// The carousel holds an action file, then a figure file; the viewer singleton must become
		// the current screen and show the first name.
		AppContext.fileList.onFileRead(new Carousel(files.elements()), null, AppContext.panelManager.getCurrent());
		MascotRenderer view = MascotRenderer.getInstance();
		assertSame(view, galbezo.Screens.current());
		assertEquals("a.mtra", field(view, "fileName"));

		// Pressing 6 turns the figure by 40; releasing 5 sets rotationY back to 0.
		view.onKeyPressed(Canvas.KEY_NUM6);
		assertEquals(40, field(view, "rotationY"));
		view.onKeyReleased(Canvas.KEY_NUM5);
		assertEquals(0, field(view, "rotationY"));

		view.onKeyReleased(BaseCanvas.keyDown); // next file, on a thread of its own
		// Waits up to 50 times 100 ms for the second name to be loaded.
		for (int i = 0; i < 50 && !"b.mbac".equals(field(view, "fileName")); i++)
			Thread.sleep(100);
		assertEquals("b.mbac", field(view, "fileName"));

		view.onKeyReleased(BaseCanvas.edgeKeyRight);
		assertSame(AppContext.fileList, galbezo.Screens.current());
	}

	@Test
	public void firstKeyPressAndReleaseTurnOnce() throws Exception {
		// On a fresh instance, a press and then a release of the same key add 40 only once, not
		// twice.
		MascotRenderer view = new MascotRenderer();
		view.onKeyPressed(Canvas.KEY_NUM6);
		view.onKeyReleased(Canvas.KEY_NUM6);
		assertEquals(40, field(view, "rotationY"));
	}
}
