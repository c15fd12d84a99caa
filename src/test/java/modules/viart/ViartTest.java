/*
 * Drives the VIArt vector editor with no user. Documents are made from the file manager's new-file
 * list, shapes are drawn by key presses on the shared GameCanvas, and layer-list rows are picked
 * and their commands fired through private fields read with Screens.field. Exports wait for the
 * menu that follows the name box, then read the written file and check its format header. Tests
 * share ViartMain's static document, so most of them make a new document or drawing first.
 */
package modules.viart;

import static galbezo.Screens.current;
import static galbezo.Screens.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import app.compat.BaseCanvas;
import app.core.EntryVisitor;
import app.core.FileSource;
import app.core.GameCanvas;
import app.core.PathNavigator;
import app.core.ModuleRegistry;
import app.svg.Effect;
import app.svg.Element;
import app.svg.Group;
import app.svg.Keyframe;
import app.svg.MviDocument;
import app.ui.AppContext;
import app.ui.ListScreen;
import app.ui.OptionList;
import galbezo.Phone;
import galbezo.Screens;

public class ViartTest {
	/**
	 * One OK of type OK and priority 1, passed to forms, lists and the editor's tool list alike.
	 */
	private static Command OK;
	private static GameCanvas canvas;

	@BeforeClass
	public static void boot() throws Exception {
		Screens.start();
		canvas = AppContext.screenManager.getScreenCanvas();
		OK = new Command("OK", Command.OK, 1);
	}

	/** What is shown once it is of the given kind (the phone sets forms and boxes a moment later). */
	private static Object shown(Class kind) throws InterruptedException {
		return shown(kind, null);
	}

	private static Object shown(Class kind, Object notThis) throws InterruptedException {
		// Waits up to 800 times 25 ms, about 20 s; notThis lets a caller wait for a different
		// screen of the same kind.
		for (int i = 0; i < 800 && (!kind.isInstance(current()) || current() == notThis); i++)
			Thread.sleep(25);
		assertTrue(kind.getName() + " expected, not " + current(), kind.isInstance(current()));
		return current();
	}

	private static void press(int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}

	private static void move(int key, int times) {
		for (int i = 0; i < times; i++)
			press(key);
	}

	/** The file manager's "new file" list in folder c/, with VIArt chosen and the name typed. */
	private static OptionList newFile(String name) throws Exception {
		AppContext.currentFolder = "c/";
		OptionList list = new OptionList(current(), 0);
		int index = 0;
		// The row chosen is VectorFileSource's position in ModuleRegistry.getFileSources, which
		// the list is taken to show in the same order; if that class is not registered,
		// nextElement throws.
		for (Enumeration e = ModuleRegistry.getFileSources(); !VectorFileSource.class.getName().equals(e.nextElement());)
			index++;
		list.setSelectedIndex(index, true);
		list.commandAction(List.SELECT_COMMAND, list);
		((TextField) field(list, "nameField")).setString(name);
		// The name goes through the list's own name form and OK command, as typing it would.
		list.commandAction((Command) field(list, "okCommand"), (Form) field(list, "nameForm"));
		return list;
	}

	/** A new document made from the file manager, past its document form. */
	private static MviDocument newDocument() throws Exception {
		newFile("new.mvi");
		ChunkEditor form = (ChunkEditor) shown(ChunkEditor.class);
		// Back closes the document form, after which the editor document must be the canvas
		// screen.
		form.commandAction(new Command("Back", Command.BACK, 1), form);
		assertEquals(ViartMain.document, canvas.getScreen());
		return ViartMain.document.getGrid();
	}

	/** Picks a drawing tool from the editor's tool list, as its OK command does. */
	private static void tool(int type) {
		// The list that showFileMenu gives with these arguments is the tool list, and the row
		// picked is the tool type.
		ViartMain.showFileMenu(ViartMain.document, true, false, false, 0);
		ListScreen list = (ListScreen) canvas.getScreen();
		list.setSelectedIndex(type);
		ViartMain.document.commandAction(OK, canvas);
		assertEquals(ViartMain.document, canvas.getScreen());
	}

	/** New document with a rectangle, an ellipse and a polygon drawn with the keys. */
	private static Group drawing() throws Exception {
		MviDocument doc = newDocument();
		// Tool 3 draws the rectangle, 2 the ellipse and 7 the polygon, which gives the type codes
		// "3 2 7 ". Each shape starts with fire and is dragged with the arrow keys; the ellipse
		// takes three fires after its drag, and the polygon ends with two fires on its last point.
		tool(3);
		press(BaseCanvas.keyFire);
		move(BaseCanvas.keyDown, 12);
		move(BaseCanvas.keyRight, 8);
		press(BaseCanvas.keyFire);
		tool(2);
		press(BaseCanvas.keyFire);
		move(BaseCanvas.keyDown, 10);
		move(BaseCanvas.keyRight, 10);
		for (int i = 0; i < 3; i++)
			press(BaseCanvas.keyFire);
		tool(7);
		press(BaseCanvas.keyFire);
		move(BaseCanvas.keyDown, 9);
		press(BaseCanvas.keyFire);
		move(BaseCanvas.keyRight, 9);
		press(BaseCanvas.keyFire);
		press(BaseCanvas.keyFire);
		return (Group) doc.layerEnumeration().nextElement();
	}

	private static String types(Group layer) {
		StringBuffer codes = new StringBuffer();
		// Each code is followed by a space, so three elements give "3 2 7 " with a trailing space.
		for (Enumeration e = layer.childElements(); e.hasMoreElements();)
			codes.append(Element.typeCodeOf((Element) e.nextElement())).append(' ');
		return codes.toString();
	}

	private static int count(Enumeration e) {
		int n = 0;
		for (; e.hasMoreElements(); e.nextElement())
			n++;
		return n;
	}

	private static byte[] bytes(MviDocument doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Documents are compared by the bytes that save writes.
		doc.save(new DataOutputStream(out));
		return out.toByteArray();
	}

	/** Types a name into the save box for the format and presses OK; waits for an export thread. */
	private static File save(String name, int format) throws Exception {
		ViartMain.showNameBox(name, format);
		assertEquals(ViartMain.nameBox, shown(TextBox.class));
		// A new FileBrowserListener takes OK on the name box. The returned path is the box's text
		// afterwards, which can have gained an extension: c/pic gives pic.mvi.
		new FileBrowserListener().commandAction(OK, ViartMain.nameBox);
		shown(ArtMenu.class);
		return new File(Phone.root(), ViartMain.nameBox.getString());
	}

	@Test
	public void newDocumentStartsEmptyAtTheGivenPath() throws Exception {
		MviDocument doc = newDocument();
		assertEquals(0, count(doc.layerEnumeration()));
		// A new document has no layers and keeps the typed name under the current folder, giving
		// c/new.mvi.
		assertEquals("c/new.mvi", ViartMain.currentPath);
	}

	@Test
	public void keysDrawARectangleAnEllipseAndAPolygon() throws Exception {
		Group layer = drawing();
		assertEquals("3 2 7 ", types(layer));
		Element rect = (Element) layer.childElements().nextElement();
		// Properties 4 and 5 of the first element, the rectangle, are read as Double and must be
		// above zero.
		assertTrue(((Double) rect.getProperty(4, -1)).doubleValue() > 0);
		assertTrue(((Double) rect.getProperty(5, -1)).doubleValue() > 0);
	}

	@Test
	public void layerListAddsAKeyframeAndAnEffect() throws Exception {
		Group layer = drawing();
		ViartMain.showHistoryItem(1);
		EditorMenu history = (EditorMenu) field(ViartMain.class, "history");
		ListScreen list = (ListScreen) canvas.getScreen();
		// Open the layer, then New: the type list holds 32 elements, 25 keyframe kinds, effects
		history.commandAction((Command) field(history, "openCommand"), canvas);
		history.commandAction((Command) field(history, "newCommand"), canvas);
		// Row 32 + 2 is keyframe kind 2 and row 57 + 5 is effect 5, the ids checked at the end.
		list.setSelectedIndex(32 + 2);
		history.commandAction(OK, canvas);
		shown(SettingsForm.class);
		ViartMain.showHistoryItem(0);
		history.commandAction((Command) field(history, "newCommand"), canvas);
		list.setSelectedIndex(57 + 5);
		history.commandAction(OK, canvas);
		shown(ModelEditorForm.class);
		assertEquals(1, count(layer.keyframes()));
		assertEquals(2, ((Keyframe) layer.keyframes().nextElement()).getPropertyId());
		assertEquals(5, Effect.getTypeId((Effect) layer.attributeElements().nextElement()));
	}

	@Test
	public void savedDocumentReopensWithTheSameDrawing() throws Exception {
		drawing();
		byte[] drawn = bytes(ViartMain.document.getGrid());
		// Format 0 writes the editor's own file type.
		File file = save("c/pic", 0);
		assertEquals("pic.mvi", file.getName());
		// the menu that follows the save has its items laid out
		assertTrue(((int[][]) field(current(), "itemBounds"))[0][2] > 0);

		// the menu's Open lists the roots, then the folder, and opens the file chosen
		new FileBrowserListener().onSelected(1);
		ListScreen list = (ListScreen) canvas.getScreen();
		FileBrowser browser = (FileBrowser) field(ViartMain.class, "selector");
		list.selectItemText("c/");
		browser.commandAction((Command) field(browser, "enterCommand"), canvas);
		list.selectItemText("pic.mvi");
		browser.commandAction((Command) field(browser, "openCommand"), canvas);
		assertEquals(ViartMain.document, canvas.getScreen());
		assertArrayEquals(drawn, bytes(ViartMain.document.getGrid()));

		// and the file manager opens it too
		ViartMain.document.setGrid(null);
		((EntryVisitor) ModuleRegistry.instantiate(VectorModule.class.getName())).visit("c/pic.mvi", null);
		// The grid was cleared before VectorModule opened the file, so this compare can only pass
		// on what it loaded.
		assertArrayEquals(drawn, bytes(ViartMain.document.getGrid()));
		assertEquals("3 2 7 ", types((Group) ViartMain.document.getGrid().layerEnumeration().nextElement()));
	}

	@Test
	public void newDocumentWithAnEmptyNameIsRefused() throws Exception {
		ViartMain.currentPath = null;
		// currentPath was cleared above, so a blank name must neither open the document form nor
		// set a path.
		newFile(" ");
		Thread.sleep(200);
		assertFalse(current() instanceof ChunkEditor);
		assertEquals(null, ViartMain.currentPath);
	}

	@Test
	public void exportsSvgzSvgPngFramesAndGif() throws Exception {
		drawing();
		MviDocument doc = ViartMain.document.getGrid();
		// End frame 2 gives frames 0, 1 and 2, hence the three PNG files below.
		doc.setEndFrame(2);
		OptionsEditor.compressSvg = true;
		// With compressSvg set, format 1 gives an .svgz file; its gzip stream is read once into
		// 4096 bytes, enough here to find <svg.
		File svgz = save("c/art", 1);
		assertEquals("art.svgz", svgz.getName());
		byte[] svg = new byte[4096];
		int n = new GZIPInputStream(new ByteArrayInputStream(Files.readAllBytes(svgz.toPath()))).read(svg);
		assertTrue(new String(svg, 0, n, "UTF-8").contains("<svg"));
		OptionsEditor.compressSvg = false;
		// With the flag cleared, the same name gives plain SVG text.
		assertTrue(new String(Files.readAllBytes(save("c/art", 1).toPath()), "UTF-8").contains("<svg"));

		byte[] png = Files.readAllBytes(save("c/art", 2).toPath());
		Image image = Image.createImage(png, 0, png.length);
		// Format 2 is a PNG as wide as the document.
		assertEquals(doc.width, image.getWidth());

		// a name ending in '/' gives a folder of numbered PNG frames
		ViartMain.showNameBox("c/frames/", 2);
		ViartMain.nameBox.setString("c/frames/");
		new FileBrowserListener().commandAction(OK, ViartMain.nameBox);
		shown(ArtMenu.class);
		String[] frames = new File(Phone.root(), "c/frames").list();
		java.util.Arrays.sort(frames);
		assertArrayEquals(new String[] {"0.png", "1.png", "2.png"}, frames);

		// the GIF takes the palette colour chooser's 256 colours unless quantizing is chosen
		OptionsEditor.optimisedPalette = false;
		byte[] gif = Files.readAllBytes(save("c/art", 3).toPath());
		// Format 3 must give a GIF89a header and end with the GIF trailer byte 0x3b.
		assertEquals("GIF89a", new String(gif, 0, 6, "ISO-8859-1"));
		assertEquals(0x3b, gif[gif.length - 1]);
	}

	@Test
	public void optionsOkIsKeptAndStored() throws Exception {
		OptionsEditor page = (OptionsEditor) ModuleRegistry.instantiate(OptionsEditor.class.getName());
		boolean svgz = OptionsEditor.compressSvg;
		Object back = current();
		page.show(back);
		((ChoiceGroup) field(page, "groupOne")).setSelectedIndex(0, !svgz);
		// Row 0 of groupOne was set above to the opposite of compressSvg, so the change is visible
		// once OK takes it over.
		page.commandAction(OK, null);
		assertEquals(!svgz, OptionsEditor.compressSvg);
		// shown again (the form reloads the stored flags) and read at the next start
		page.show(back);
		assertEquals(!svgz, ((ChoiceGroup) field(page, "groupOne")).isSelected(0));
		OptionsEditor.compressSvg = svgz;
		// A new OptionsEditor's init must read the stored flag back over the value reset by hand.
		new OptionsEditor().init();
		assertEquals(!svgz, OptionsEditor.compressSvg);
	}

	@Test
	public void documentFormTakesAClearedSizeField() throws Exception {
		newFile("size.mvi");
		ChunkEditor form = (ChunkEditor) shown(ChunkEditor.class);
		TextField width = (TextField) field(form, "designWidthField");
		width.setString("");
		// Clearing the width and firing itemStateChanged must not stop Back from reaching the
		// document.
		form.itemStateChanged(width);
		form.commandAction(new Command("Back", Command.BACK, 1), form);
		assertEquals(ViartMain.document, canvas.getScreen());
	}

	@Test
	public void browserShowsAnEmptyFolder() throws Exception {
		new File(Phone.root(), "c/none").mkdirs();
		PathNavigator folders = new PathNavigator();
		folders.enterDirectory("c/");
		folders.enterDirectory("none/");
		ListScreen list = new ListScreen();
		// An empty folder must give a list with no rows.
		new FileBrowser(folders, list).show(null, 1);
		assertEquals(0, list.getItemCount());
	}

	/** A drawing whose layer is open in the layer list: rows 0 to 2 are its elements, row 3 a keyframe. */
	private static EditorMenu layerRows() throws Exception {
		// Same steps as layerListAddsAKeyframeAndAnEffect up to the keyframe, then back to the
		// layer rows.
		drawing();
		ViartMain.showHistoryItem(1);
		EditorMenu history = (EditorMenu) field(ViartMain.class, "history");
		history.commandAction((Command) field(history, "openCommand"), canvas);
		history.commandAction((Command) field(history, "newCommand"), canvas);
		((ListScreen) canvas.getScreen()).setSelectedIndex(32 + 2);
		history.commandAction(OK, canvas);
		shown(SettingsForm.class);
		ViartMain.showHistoryItem(0);
		return history;
	}

	@Test
	public void aRowThatMovesUpAfterARemovalKeepsItsKind() throws Exception {
		EditorMenu history = layerRows();
		ListScreen list = (ListScreen) canvas.getScreen();
		list.setSelectedIndex(2);
		// Removing row 2, the third element, moves the keyframe up from row 3 to row 2. Properties
		// on row 2 must then treat that row as the keyframe, which shows in chapterName matching
		// its text.
		history.commandAction((Command) field(history, "deleteCommand"), canvas);
		list.setSelectedIndex(2);
		history.commandAction((Command) field(history, "propertiesCommand"), canvas);
		assertEquals(list.getItem(2), field(history, "chapterName"));
	}

	@Test
	public void reorderingKeepsAnElementAmongTheElements() throws Exception {
		EditorMenu history = layerRows();
		ListScreen list = (ListScreen) canvas.getScreen();
		list.setSelectedIndex(2);
		String element = list.getItem(2);
		// After reorder and view, the right key moves the selection to row 3, the keyframe, but
		// the element must stay in row 2 rather than swap with it.
		history.commandAction((Command) field(history, "reorderCommand"), canvas);
		history.commandAction((Command) field(history, "viewCommand"), canvas);
		press(BaseCanvas.keyRight);
		assertEquals(3, list.getSelectedIndex());
		assertEquals(element, list.getItem(2));
	}

	@Test
	public void theNextElementPickedWhileEditingIsAnimatedAtCommit() throws Exception {
		Group layer = drawing();
		Enumeration elements = layer.childElements();
		// Editing starts on the rectangle, and '9' moves on to the next element, the ellipse; the
		// commit at frame 2 must give that element keyframes.
		ViartMain.setDocumentStyle((Element) elements.nextElement());
		press('9');
		MviDocument doc = ViartMain.document.getGrid();
		doc.setEndFrame(2);
		doc.seekFrame(2);
		ViartMain.document.commandAction((Command) field(ViartMain.document, "commitCommand"), canvas);
		assertTrue(count(((Element) elements.nextElement()).keyframes()) > 0);
	}
}
