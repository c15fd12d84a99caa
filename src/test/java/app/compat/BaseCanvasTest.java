package app.compat;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import app.core.GameCanvas;
import app.core.Graphics2;
import app.core.Screen;
import galbezo.Phone;

public class BaseCanvasTest {
	@BeforeClass
	public static void boot() {
		Phone.boot();
		Codec.loadTables(false);
		BaseCanvas.loadKeymap();
	}

	@Test
	public void keymapRowsSetTheKeysAndRotationSwapsTheArrows() {
		int se = java.util.Arrays.asList(BaseCanvas.keymapNames).indexOf("Sony Ericsson");
		assertEquals(se, BaseCanvas.applyKeymap(se, 0));
		// columns: l r u d fire softL softR altA altB; "0" stands for a missing key
		assertEquals(-1, BaseCanvas.keyUp);
		assertEquals(-4, BaseCanvas.keyRight);
		assertEquals(-5, BaseCanvas.keyFire);
		assertEquals(-6, BaseCanvas.edgeKeyLeft);
		assertEquals(0, BaseCanvas.altKeyA);
		assertEquals(-8, BaseCanvas.altKeyB);
		// dial keys stand for arrows
		assertEquals(BaseCanvas.keyLeft, BaseCanvas.translateKey('4'));
		// a screen turned half way swaps left with right and up with down
		BaseCanvas.applyKeymap(se, 1);
		assertEquals(-2, BaseCanvas.keyUp);
		assertEquals(-3, BaseCanvas.keyRight);
		// An index one past the last name is refused with -1.
		assertEquals(-1, BaseCanvas.applyKeymap(BaseCanvas.keymapNames.length, 0));
		// The keys are static fields, so rotation 0 is restored for other tests.
		BaseCanvas.applyKeymap(se, 0);
	}

	@Test
	public void aTapIsFireAndADragStepsTheCursor() {
		Screen.setDisplay(new GameCanvas());
		// Keymap 0 at rotation 0 fixes keyFire and keyRight before the canvas compares against
		// them.
		BaseCanvas.applyKeymap(0, 0);
		// With 10 pixel steps a 25 pixel drag gives two steps, the remaining 5 being dropped.
		BaseCanvas.stepX = BaseCanvas.stepY = 10;
		BaseCanvas.bottomMargin = 0;
		final StringBuffer keys = new StringBuffer();
		// Records each press as a letter: F for fire, D for right, ? for any other key.
		BaseCanvas canvas = new BaseCanvas() {
			public void render(Graphics2 g) {}
			public void onKeyPressed(int key) {
				keys.append(key == BaseCanvas.keyFire ? "F" : key == BaseCanvas.keyRight ? "D" : "?");
			}
		};
		canvas.onPointerPressed(10, 10);
		canvas.onPointerReleased(10, 10);
		// a tap far from the last one is still one fire
		canvas.onPointerPressed(60, 10);
		canvas.onPointerReleased(60, 10);
		assertEquals("FF", keys.toString());
		// dragging 25 pixels right moves twice and does not fire on release
		keys.setLength(0);
		canvas.onPointerPressed(10, 10);
		canvas.onPointerDragged(35, 12);
		canvas.onPointerReleased(35, 12);
		assertEquals("DD", keys.toString());
	}
}
