/*
 * Drives the tool and settings screens opened from the file list's menu: settings, MIME types,
 * text templates, the key map, colours, the memory, data and panel screens, the main menu and the
 * soft-key menu, and checks a gradient fill. The class setup boots the app once and keeps the
 * screen manager's GameCanvas. Many screens keep their widgets and commands in fields, so tests
 * read them with Screens.field by name and call commandAction themselves, with the canvas or a
 * form as the source. Several tests show the file list again at the end so that later tests start
 * from it.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import app.compat.BaseCanvas;
import app.compat.KeyEntry;
import app.compat.Refresher;
import app.core.GameCanvas;
import app.core.Graphics2;
import galbezo.Screens;

/** The settings and tool screens the file list's menu opens. */
public class ToolScreensTest {
	/**
	 * The canvas is passed as the source for commands on canvas-drawn screens, and key tests press
	 * keys on it.
	 */
	private static GameCanvas canvas;

	@BeforeClass
	public static void boot() throws Exception {
		Ui.start();
		canvas = AppContext.screenManager.getScreenCanvas();
	}

	@Test
	public void settingsFormSavesAChoiceAndOpensModuleOptions() throws Exception {
		SettingsForm form = (SettingsForm) Ui.show(38, SettingsForm.class);
		// The old values are kept so the checks can show that the save flipped showHidden and left
		// vibrationTime as it was.
		int limit = Settings.vibrationTime;
		boolean hidden = Settings.showHidden;
		// a cleared number field keeps its setting and doesn't stop the save
		((TextField) Screens.field(form, "vibrationField")).setString("");
		((ChoiceGroup) form.get(1)).setSelectedIndex(0, !hidden);
		// Row 0 of item 1 has just been set to the opposite of showHidden, so the save must store
		// the flipped value.
		form.commandAction(Ui.command(form, Command.OK), form);
		Screens.waitFor(FileBrowser.class);
		// showHidden is put back before loadSettings, so a flipped value after loading can only
		// come from what the save stored.
		Settings.showHidden = hidden;
		Settings.loadSettings();
		assertEquals(!hidden, Settings.showHidden);
		assertEquals(limit, Settings.vibrationTime);

		form = (SettingsForm) Ui.show(38, SettingsForm.class);
		// The list command opens the module list, and choosing an entry there must move away from
		// that list; the sleep gives the change of screen time to happen before the check.
		form.commandAction((Command) Screens.field(form, "listCommand"), form);
		List modules = (List) Screens.waitFor(List.class);
		form.commandAction(List.SELECT_COMMAND, modules);
		Thread.sleep(300);
		assertNotSame(modules, Screens.current());
	}

	@Test
	public void mimeListTakesANewType() throws Exception {
		// open prepares the screen state for the file list, and a new instance then handles the
		// commands; Add opens the edit form.
		MimeTypes.open(AppContext.fileList);
		MimeTypes list = new MimeTypes();
		list.commandAction((Command) Screens.field(MimeTypes.class, "addCommand"), canvas);
		Screens.waitFor(Form.class);
		((TextField) Screens.field(MimeTypes.class, "extensionField")).setString("xyz");
		((TextField) Screens.field(MimeTypes.class, "mimeField")).setString("text/x-xyz");
		list.commandAction((Command) Screens.field(MimeTypes.class, "saveCommand"),
				(Displayable) Screens.field(MimeTypes.class, "editForm"));
		Screens.waitFor(ListScreen.class);
		// The saved type must be found for any file name ending in .xyz.
		assertEquals("text/x-xyz", MimeTypes.getMimeType("a.xyz"));
		// Edit fills the form from the row's extension (a bare "xyz", not a file name).
		((ListScreen) Screens.field(MimeTypes.class, "listMenu"))
				.setSelectedIndex(((java.util.Vector) Screens.field(MimeTypes.class, "keys")).indexOf("xyz"));
		list.commandAction((Command) Screens.field(MimeTypes.class, "editCommand"), canvas);
		assertEquals("text/x-xyz", ((TextField) Screens.field(MimeTypes.class, "mimeField")).getString());
		// The file list is shown again so later tests start from it.
		AppContext.screenManager.show(AppContext.fileList);
	}

	@Test
	public void mimeTypeEditedToAnotherExtensionMoves() throws Exception {
		MimeTypes.open(AppContext.fileList);
		MimeTypes list = new MimeTypes();
		TextField extension = (TextField) Screens.field(MimeTypes.class, "extensionField");
		Command save = (Command) Screens.field(MimeTypes.class, "saveCommand");
		Displayable form = (Displayable) Screens.field(MimeTypes.class, "editForm");
		list.commandAction((Command) Screens.field(MimeTypes.class, "addCommand"), canvas);
		extension.setString("abc");
		((TextField) Screens.field(MimeTypes.class, "mimeField")).setString("text/x-abc");
		list.commandAction(save, form);
		((ListScreen) Screens.field(MimeTypes.class, "listMenu"))
				.setSelectedIndex(((java.util.Vector) Screens.field(MimeTypes.class, "keys")).indexOf("abc"));
		list.commandAction((Command) Screens.field(MimeTypes.class, "editCommand"), canvas);
		// The entry saved as abc is edited and saved as abd: the new extension must get the old
		// type and the old extension must give null.
		extension.setString("abd");
		list.commandAction(save, form);
		assertEquals("text/x-abc", MimeTypes.getMimeType("a.abd"));
		assertNull(MimeTypes.getMimeType("a.abc"));
		AppContext.screenManager.show(AppContext.fileList);
	}

	@Test
	public void templateGoesIntoTheField() throws Exception {
		// The template chosen later is written into this field.
		TextField field = new InputTextField("t", "", 100, TextField.ANY);
		FileStore.openEditor(field, AppContext.fileList);
		FileStore store = new FileStore();
		store.commandAction((Command) Screens.field(FileStore.class, "newKeyCommand"), canvas);
		Screens.waitFor(Form.class);
		((TextField) Screens.field(FileStore.class, "nameField")).setString("greet");
		((TextField) Screens.field(FileStore.class, "valueField")).setString("Hello");
		Displayable form = (Displayable) Screens.field(FileStore.class, "form");
		// Select on the edit form saves the new template; Select on the menu with the canvas as
		// source must then put the chosen template's value into the field.
		store.commandAction((Command) Screens.field(FileStore.class, "selectCommand"), form);
		Screens.waitFor(ListScreen.class);
		ListScreen menu = (ListScreen) Screens.field(FileStore.class, "menu");
		// The row is found by its text, because the menu may hold other templates.
		for (int i = 0; i < menu.getItemCount(); i++)
			if ("greet".equals(menu.getItem(i)))
				menu.setSelectedIndex(i);
		store.commandAction((Command) Screens.field(FileStore.class, "selectCommand"), canvas);
		assertEquals("Hello", field.getString());
		Screens.waitFor(FileBrowser.class);
	}

	@Test
	public void templateRenamedInTheEditorLeavesNoCopy() throws Exception {
		FileStore.openEditor(new InputTextField("t", "", 100, TextField.ANY), AppContext.fileList);
		FileStore store = new FileStore();
		TextField name = (TextField) Screens.field(FileStore.class, "nameField");
		Command select = (Command) Screens.field(FileStore.class, "selectCommand");
		Displayable form = (Displayable) Screens.field(FileStore.class, "form");
		store.commandAction((Command) Screens.field(FileStore.class, "newKeyCommand"), canvas);
		name.setString("before");
		store.commandAction(select, form);
		ListScreen menu = (ListScreen) Screens.field(FileStore.class, "menu");
		for (int i = 0; i < menu.getItemCount(); i++)
			if ("before".equals(menu.getItem(i)))
				menu.setSelectedIndex(i);
		// before is edited, renamed to after and saved: the menu must then show after and no
		// longer show before.
		store.commandAction((Command) Screens.field(FileStore.class, "editCommand"), canvas);
		name.setString("after");
		store.commandAction(select, form);
		java.util.Vector items = new java.util.Vector();
		for (int i = 0; i < menu.getItemCount(); i++)
			items.addElement(menu.getItem(i));
		assertTrue(items.contains("after"));
		assertFalse(items.contains("before"));
		AppContext.screenManager.show(AppContext.fileList);
	}

	@Test
	public void keyMapEditorGivesAKeyAnAction() throws Exception {
		FilterListScreen keys = (FilterListScreen) Ui.show(150, FilterListScreen.class);
		assertTrue(keys.getItemCount() > 0);
		// Choose action must bring up the shared menu screen.
		keys.commandAction((Command) Screens.field(keys, "chooseActionCommand"), canvas);
		assertSame(AppContext.menuScreen, Screens.current());
		// Picking 297 from that menu must give the selected key that action and show the key map
		// again.
		AppContext.menuScreen.onSelected(297);
		KeyEntry entry = (KeyEntry) ((java.util.Vector) Screens.field(keys, "entries")).elementAt(keys.getSelectedIndex());
		assertEquals(297, Refresher.getAction(entry));
		assertSame(keys, Screens.current());
		keys.commandAction((Command) Screens.field(keys, "backCommand"), canvas);
		// After Back, the menu's selection listener must be a CommandHandler again.
		assertTrue(AppContext.menuScreen.selectionListener instanceof CommandHandler);
	}

	@Test
	public void keyEntryAddedAfterADeletedOneEditsItself() throws Exception {
		FilterListScreen keys = (FilterListScreen) Ui.show(150, FilterListScreen.class);
		keys.commandAction((Command) Screens.field(keys, "editCommand"), canvas); // edit mode
		Displayable form = (Displayable) Screens.field(keys, "editForm");
		TextField pattern = (TextField) Screens.field(keys, "nameField");
		Command save = (Command) Screens.field(keys, "saveCommand");
		// Key 12341 is added and then deleted, and 12342 is added after it; editing afterwards
		// must show k2's pattern.
		for (int i = 1; i <= 2; i++) {
			keys.commandAction((Command) Screens.field(keys, "addKeyCommand"), canvas);
			((TextField) Screens.field(keys, "keyCodeField")).setString("1234" + i);
			pattern.setString("k" + i);
			keys.commandAction(save, form);
			if (i == 1)
				keys.commandAction((Command) Screens.field(keys, "deleteCommand"), canvas);
		}
		keys.commandAction((Command) Screens.field(keys, "editCommand"), canvas);
		assertEquals("k2", pattern.getString());
		keys.commandAction(save, form);
		// The added key is saved and deleted, and two Backs close the editor, so the key map keeps
		// no test entry.
		keys.commandAction((Command) Screens.field(keys, "deleteCommand"), canvas);
		keys.commandAction((Command) Screens.field(keys, "backCommand"), canvas);
		keys.commandAction((Command) Screens.field(keys, "backCommand"), canvas);
	}

	@Test
	public void colourListEditsAColour() throws Exception {
		ColorListScreen colours = (ColorListScreen) Ui.show(152, ColorListScreen.class);
		colours.setSelectedIndex(0);
		colours.commandAction((Command) Screens.field(colours, "editCommand"), canvas);
		ColorPicker picker = (ColorPicker) Screens.waitFor(ColorPicker.class);
		picker.setColor(0xFF123456);
		// OK is sent as a new command with the canvas as source: the picked colour must land in
		// Palette.colors[0], the scheme must become -1, and the colour list must stay current.
		colours.commandAction(new Command("OK", Command.OK, 1), canvas);
		assertEquals(0xFF123456, Palette.colors[0]);
		assertEquals(-1, Settings.colorScheme);
		assertSame(colours, Screens.current());
	}

	@Test
	public void memoryMonitorDataViewAndPanelList() throws Exception {
		MemoryMonitorScreen monitor = (MemoryMonitorScreen) Ui.show(290, MemoryMonitorScreen.class);
		// Key '5' on the monitor must return to the file list.
		monitor.onKeyPressed('5');
		assertSame(AppContext.fileList, Screens.current());
		DataScreen data = (DataScreen) Ui.show(297, DataScreen.class);
		assertTrue(data.getItemCount() > 0);
		ItemListScreen panels = (ItemListScreen) Ui.show(186, ItemListScreen.class);
		// With 10 rows, (here + 1) % 10 is the next panel, wrapping from 9 to 0.
		assertEquals(10, panels.getItemCount());
		// Open leaves the list first, so the panel it was opened over keeps its file list
		int here = AppContext.panelManager.getCurrent();
		// Open on another panel must leave this list before switching, so selecting the first
		// panel again must bring back the same file list object.
		panels.setSelectedIndex((here + 1) % 10);
		panels.commandAction((Command) Screens.field(panels, "openCommand"), canvas);
		Screens.waitFor(FileBrowser.class);
		AppContext.panelManager.select(here);
		assertSame(AppContext.fileList, Screens.waitFor(FileBrowser.class));

		// Add at the drives goes to another panel, and Add there to another again
		Ui.open("", "");
		for (int i = 0; i < 2; i++) {
			panels = (ItemListScreen) Ui.show(186, ItemListScreen.class);
			panels.commandAction((Command) Screens.field(panels, "newCommand"), canvas);
			Screens.waitFor(FileBrowser.class);
			// The first argument reads here before the assignment, so each pass compares the old
			// panel with the new one and keeps the new one for the next pass.
			assertNotEquals(here, here = AppContext.panelManager.getCurrent());
		}
	}

	@Test
	public void mainMenuOfModeOneOpensTheFiles() throws Exception {
		((java.util.Vector) Screens.field(AppContext.fileList, "entries")).removeAllElements(); // never loaded
		// Mode 1 is set only for showMainScreen and reset to 0 before the wait, so later tests run
		// in mode 0.
		Settings.viewMode = 1;
		AppContext.showMainScreen();
		Settings.viewMode = 0;
		MainMenu menu = (MainMenu) Screens.waitFor(MainMenu.class);
		// the start leaves a loaded list, for modules run from the menu to return to
		assertTrue(AppContext.fileList.getEntries().hasMoreElements());
		menu.setSelectedIndex(0, true);
		menu.commandAction(List.SELECT_COMMAND, menu);
		Screens.waitFor(FileBrowser.class);
		// The first menu row opens the file browser at the top level, where the current folder is
		// empty.
		assertEquals("", AppContext.currentFolder);
	}

	@Test
	public void menuRunsTheChosenCommand() throws Exception {
		Ui.file("c/menu/sub/m.txt", "m");
		Ui.open("c/menu/", "sub/");
		// Action 2 must show the shared AppContext.menuScreen itself.
		assertSame(AppContext.menuScreen, Ui.show(2, MenuScreen.class));
		canvas.keyPressed(BaseCanvas.keyFire);
		canvas.keyReleased(BaseCanvas.keyFire); // opens the first row
		canvas.keyPressed(BaseCanvas.keyFire);
		canvas.keyReleased(BaseCanvas.keyFire); // its first item: open
		Screens.waitFor(FileBrowser.class);
		// The first item of the first row, chosen on the selected sub/ entry, must open that
		// folder.
		assertEquals("c/menu/sub/", AppContext.currentFolder);
	}

	@Test
	public void aReleaseWhosePressOpenedTheMenuChoosesNothing() throws Exception {
		Screens.waitFor(FileBrowser.class);
		// The selected column is saved to check that the release, whose press opened the menu,
		// selects nothing.
		Object col = Screens.field(AppContext.menuScreen, "selectedCol");
		Refresher.setAction((KeyEntry) ((java.util.Hashtable) Screens.field(Refresher.class, "entriesById"))
				.get(new Integer(BaseCanvas.edgeKeyLeft)), 2); // the left soft key opens the menu
		Settings.simpleGraphics = true; // simple graphics: the list takes the soft key as it goes down
		canvas.keyPressed(BaseCanvas.edgeKeyLeft);
		canvas.keyReleased(BaseCanvas.edgeKeyLeft);
		// simpleGraphics is reset right after the key events, so a failing check below cannot
		// leave it on for later tests.
		Settings.simpleGraphics = false;
		assertSame(AppContext.menuScreen, Screens.current());
		assertEquals(col, Screens.field(AppContext.menuScreen, "selectedCol"));
		// dismiss closes the menu before the tests that follow.
		AppContext.menuScreen.dismiss();
	}

	@Test
	public void smoothGradientShowsItsColoursWhereTheHostGivesNone() {
		Image image = Image.createImage(1, 20);
		// The gradient runs from 0x40 (64) to 0xC0 (192) in each channel over 20 rows; row 10 is
		// about halfway, so its blue must be near (64 + 192) / 2 = 128 = 0x80, within 8.
		PlayerUiTheme.fillVerticalGradient(new Graphics2(image.getGraphics()), 0x404040, 0xC0C0C0, 0, 0, 1, 20, true);
		int[] rgb = new int[20];
		image.getRGB(rgb, 0, 1, 0, 0, 1, 20);
		assertEquals(0x80, rgb[10] & 0xFF, 8);
	}
}
