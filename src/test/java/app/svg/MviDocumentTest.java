/*
 * Tests the animation document: save and load, painting at a view size, keyframe interpolation
 * over frames, SVG export and layer effects. A document holds layer Groups whose children are
 * Elements made by Element.create from a type code, and effects are attached to a layer as
 * attributes. The casts show that code 3 gives a RectShape and code 21 a PatternShape, and that
 * effect codes 0, 1 and 6 give a ColorMap, a FloodFill and a ColorBlender. The pixel helper paints
 * the whole document into a new 100 by 100 image and returns one pixel, which is how most tests
 * read the result.
 */
package app.svg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import galbezo.Phone;

public class MviDocumentTest {
	@BeforeClass
	public static void boot() {
		Phone.boot();
	}

	/**
	 * Writes through a DataOutputStream into memory, so two saves can be compared byte for byte.
	 */
	private static byte[] save(MviDocument doc) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		doc.save(new DataOutputStream(bytes));
		return bytes.toByteArray();
	}

	private static MviDocument load(byte[] data) throws Exception {
		return new MviDocument(new DataInputStream(new ByteArrayInputStream(data)));
	}

	@Test
	public void everyElementTypeSurvivesSaveAndLoad() throws Exception {
		MviDocument doc = new MviDocument();
		doc.setTitle("t");
		doc.setEndFrame(9);
		doc.setFrameRate(5);
		Group layer = new Group();
		doc.addLayer(layer);
		// Codes 0 to 31 are each created, coloured and given one keyframe, so every type code goes
		// through the save and load below.
		for (int code = 0; code < 32; code++) {
			Element e = Element.create(code);
			e.init();
			layer.addChild(e);
			e.setColor(0xFF102030 + code);
			e.addKeyframe(new Keyframe(new PathPoint(0.0, 1.0), 2, 1, 0, 9, 0, 0, 0), true);
		}
		layer.addAttribute(Effect.create(5));
		byte[] first = save(doc);
		MviDocument copy = load(first);
		// Saving the loaded copy must give exactly the first bytes, so load must read back
		// everything that save writes.
		assertArrayEquals(first, save(copy));

		Group loaded = (Group) copy.layerEnumeration().nextElement();
		int code = 0;
		for (java.util.Enumeration e = loaded.childElements(); e.hasMoreElements(); code++) {
			Element element = (Element) e.nextElement();
			// Children come back in the order they were added, so the child at position n must
			// have type code n.
			assertEquals(code, Element.typeCodeOf(element));
			assertEquals(1, countKeyframes(element));
		}
		assertEquals(32, code);
	}

	private static int countKeyframes(Element e) {
		int n = 0;
		for (java.util.Enumeration k = e.keyframes(); k.hasMoreElements(); k.nextElement())
			n++;
		return n;
	}

	private static RectShape rect(Group layer, double x) {
		// Builds a red filled rectangle whose property 2 is the given x; refresh runs only after
		// all four properties are set.
		RectShape r = (RectShape) Element.create(3);
		layer.addChild(r);
		r.setColor(0xFFFF0000);
		r.setFilled(true);
		r.setProperty(new Double(x), 2, -1);
		r.setProperty(new Double(0.25), 3, -1);
		r.setProperty(new Double(0.5), 4, -1);
		r.setProperty(new Double(0.5), 5, -1);
		r.refresh();
		return r;
	}

	/**
	 * getRGB copies the one pixel at x,y, and the mask drops the alpha byte so that results
	 * compare as 0xRRGGBB.
	 */
	private static int pixel(MviDocument doc, int x, int y) {
		Image image = Image.createImage(100, 100);
		doc.paint(image.getGraphics(), 0, 0);
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void aSavedDrawingLoadsAndPaintsAtTheViewSize() throws Exception {
		MviDocument doc = new MviDocument();
		Group layer = new Group();
		doc.addLayer(layer);
		rect(layer, 0.25);
		MviDocument copy = load(save(doc));
		// The size is set on the loaded copy, and pixel then paints it into a 100 by 100 image.
		copy.setSize(100, 100);
		// With x at 0.25 the red rectangle covers the centre at 50,50 but not 10,10, which stays
		// black.
		assertEquals(0xFF0000, pixel(copy, 50, 50));
		assertEquals(0x000000, pixel(copy, 10, 10));
	}

	@Test
	public void keyframesInterpolateBetweenTheirStartAndEndFrame() {
		MviDocument doc = new MviDocument();
		doc.setEndFrame(20);
		Group layer = new Group();
		doc.addLayer(layer);
		RectShape r = rect(layer, 0.0);
		// x runs from 0 to 0.5 over frames 10..20; before and after it holds its ends
		r.addKeyframe(new Keyframe(new PathPoint(0.0, 0.5), 2, 0, 10, 20, 0, 0, 0), true);
		// Frame 15 is halfway through 10..20, so x = 0 + (0.5 - 0) * (15 - 10) / (20 - 10) = 0.25.
		doc.seekFrame(15);
		assertEquals(0.25, ((Double) r.getProperty(2, -1)).doubleValue(), 1e-9);
		doc.seekFrame(20);
		assertEquals(0.5, ((Double) r.getProperty(2, -1)).doubleValue(), 1e-9);
		// At the end frame, with the loop count left as it is, nextFrame returns false; with -1 it
		// wraps to frame 0, where x is back to its start value 0.
		assertFalse(doc.nextFrame());
		doc.setLoopCount(-1);
		assertTrue(doc.nextFrame());
		assertEquals(0, doc.currentFrame);
		assertEquals(0.0, ((Double) r.getProperty(2, -1)).doubleValue(), 1e-9);
	}

	@Test
	public void svgExportFromALaterFrameStartsAtFrameZero() {
		MviDocument doc = new MviDocument();
		doc.setEndFrame(20);
		Group layer = new Group();
		doc.addLayer(layer);
		RectShape r = rect(layer, 0.0);
		r.addKeyframe(new Keyframe(new PathPoint(0.0, 0.5), 2, 0, 10, 20, 0, 0, 0), true);
		doc.setSize(100, 100);
		doc.seekFrame(20);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The export is made while the document is at frame 20, where x is 0.5, but the rect must
		// still start with x="0", its value at frame 0.
		doc.exportSvg(new java.io.PrintStream(out), null, null);
		String svg = out.toString();
		assertTrue(svg, svg.substring(svg.indexOf("<rect x=")).startsWith("<rect x=\"0\""));
	}

	@Test
	public void oneShotVisibilityKeyframesShowAPictureForItsFrameOnly() {
		MviDocument doc = new MviDocument();
		doc.setEndFrame(4);
		Group layer = new Group();
		doc.addLayer(layer);
		RectShape r = rect(layer, 0.25);
		// Two keyframes on property 0, starting at frames 2 and 3, must leave the rectangle
		// visible at the centre at frame 2 only.
		r.addKeyframe(new Keyframe(new PathPoint(0.0, 1.0), 0, 2, 2, 4), true);
		r.addKeyframe(new Keyframe(new PathPoint(1.0, 0.0), 0, 3, 3, 4), true);
		doc.setSize(100, 100);
		boolean[] shown = new boolean[5];
		for (int f = 0; f <= 4; f++) {
			doc.seekFrame(f);
			shown[f] = pixel(doc, 50, 50) == 0xFF0000;
		}
		assertFalse(shown[1]);
		assertTrue(shown[2]);
		assertFalse(shown[3]);
		assertFalse(shown[4]);
	}

	@Test
	public void patternTriangleWithoutBackgroundFillIsPaintedAsATriangle() {
		MviDocument doc = new MviDocument();
		// With background fill off, the white that a new mutable Image starts with stays outside
		// the triangle, so 70,70 is white while 30,30, inside the corners, is black.
		doc.fillBackground = false;
		doc.setSize(100, 100);
		Group layer = new Group();
		doc.addLayer(layer);
		PatternShape p = (PatternShape) Element.create(21);
		double[] corners = {0.25, 0.25, 0.75, 0.25, 0.25, 0.75};
		// Corner i is stored at index i + 1 of properties 2 and 3, so the three corners use
		// indices 1 to 3.
		for (int i = 0; i < 3; i++) {
			p.setProperty(new Double(corners[2 * i]), 2, i + 1);
			p.setProperty(new Double(corners[2 * i + 1]), 3, i + 1);
		}
		p.allocate();
		layer.addChild(p);
		assertEquals(0x000000, pixel(doc, 30, 30));
		assertEquals(0xFFFFFF, pixel(doc, 70, 70));
	}

	@Test
	public void colorBlenderWithEqualColorsTintsThatColor() {
		ColorBlender blender = (ColorBlender) Effect.create(6);
		// The pixel equals both colours and the result must be the first tint, 0xFF00FF00.
		blender.setColors(0xFFFF0000, 0xFFFF0000);
		blender.setTints(0xFF00FF00, 0xFF0000FF);
		int[] pixels = {0xFFFF0000};
		blender.apply(pixels, new int[1], 1, 1);
		assertEquals(0xFF00FF00, pixels[0]);
	}

	@Test(timeout = 5000)
	public void floodFillOfARegionAlreadyInTheFillColorEnds() {
		FloodFill fill = (FloodFill) Effect.create(1);
		fill.setFillValue(0xFF00FF00);
		int[] pixels = {0xFF00FF00, 0xFF00FF00};
		// Both pixels already hold the fill colour, so the fill must return and leave them green;
		// the timeout turns a fill that never returns into a failure.
		fill.apply(pixels, new int[2], 2, 1);
		assertEquals(0xFF00FF00, pixels[1]);
	}

	@Test
	public void layerEffectsAndRotationArePaintedThroughTheBuffer() {
		MviDocument doc = new MviDocument();
		Group layer = new Group();
		doc.addLayer(layer);
		rect(layer, 0.0);
		ColorMap map = (ColorMap) Effect.create(0);
		map.setFromColor(0xFFFF0000);
		map.setToColor(0xFF00FF00);
		layer.addAttribute(map);
		doc.setSize(100, 100);
		// The colour map turns the red rectangle green at 20,50, and 80,50 stays black.
		assertEquals(0x00FF00, pixel(doc, 20, 50));
		assertEquals(0x000000, pixel(doc, 80, 50));
		// With layer property 11 set to 180 the green moves to 80,50, and once the map is disabled
		// the same spot shows the rectangle's own red.
		layer.setProperty(new Integer(180), 11, -1);
		assertEquals(0x000000, pixel(doc, 20, 50));
		assertEquals(0x00FF00, pixel(doc, 80, 50));
		map.setEnabled(false);
		assertEquals(0xFF0000, pixel(doc, 80, 50));
	}
}
