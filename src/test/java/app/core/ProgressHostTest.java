/*
 * Tests the progress screen the progress host supplies. Pushing it shows it over the current
 * screen, its gauge label shows progress as a percentage of the maximum, and popping it shows the
 * screen beneath again. setDisplayable refuses a screen that is not a progress callback.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import org.junit.BeforeClass;
import org.junit.Test;

import app.compat.ProgressListener;
import app.ui.AppContext;
import galbezo.Screens;

public class ProgressHostTest {
	@BeforeClass
	public static void boot() {
		Screens.startWiring();
	}

	@Test
	public void progressFormShowsOverTheCurrentScreenAndGoesBack() throws Exception {
		DisplayManager manager = AppContext.screenManager;
		Display display = AppContext.midlet.getDisplay();
		Form screen = new Form("screen");
		manager.show(screen);
		Screens.settle(display);
		ProgressListener progress = ProgressHost.getProgressCallback();
		ProgressHost.pushDisplayable();
		Screens.settle(display);
		assertSame(progress, manager.currentScreen());

		// The gauge is the form's first item: 50 of 200 labels it 25%, and advance(50) adds to the
		// current value, giving 100 of 200, which is 50%.
		Gauge gauge = (Gauge) ((Form) progress).get(0);
		progress.setMaximum(200);
		progress.setProgress(50);
		assertEquals("25%", gauge.getLabel());
		progress.advance(50);
		assertEquals("50%", gauge.getLabel());
		// a value past the maximum raises it; a maximum below 1 becomes 1
		progress.setProgress(300);
		assertEquals(300, progress.getMaximum());
		progress.setMaximum(0);
		assertEquals(1, progress.getMaximum());

		ProgressHost.popDisplayable();
		Screens.settle(display);
		assertSame(screen, manager.currentScreen());
	}

	@Test(expected = IllegalArgumentException.class)
	public void aDisplayableWithoutProgressCallbackIsRefused() {
		// A plain Form does not implement ProgressListener, so it must be refused with
		// IllegalArgumentException.
		ProgressHost.setDisplayable(new Form("plain"));
	}
}
