/*
 * Runs the text viewer end to end. Files are written under c/t and opened from the file list, and
 * menu ids passed to onSelected bring up forms whose fields are filled and whose soft keys are
 * pressed through reflection. Shown lines are read from the viewer's lines field, and saved files
 * are read back as UTF-8. Tests that change static options or Settings.textEncoding put them back
 * in finally blocks.
 */
package modules.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.compat.AppUtil;
import app.compat.BaseCanvas;
import app.compat.Codec;
import app.core.ArrayUtil;
import app.core.Carousel;
import app.core.ModuleRegistry;
import app.ui.AppContext;
import app.ui.OptionList;
import app.ui.Settings;
import galbezo.Phone;
import galbezo.Screens;

public class TextViewerTest {
	/**
	 * Set by open and by the new-file test; line and save act on the latest one.
	 */
	private static TextViewer viewer;

	@BeforeClass
	public static void boot() throws Exception {
		Screens.start();
		new File(Phone.root(), "c/t").mkdirs();
	}

	/** The next start is a first start again, as on a new phone. */
	@AfterClass
	public static void forgetSettings() throws Exception {
		RecordStore.deleteRecordStore(AppUtil.getStoreName(0));
		Settings.viewMode = 2;
	}

	/** Opens the file from the file list: types.ini gives .txt to the text module. */
	private static void open(String name, byte[] data) throws Exception {
		Files.write(file(name).toPath(), data);
		AppContext.fileList.onFileRead(new Carousel("c/t/" + name), null, AppContext.panelManager.getCurrent());
		viewer = TextViewer.getInstance();
	}

	private static File file(String name) {
		return new File(Phone.root(), "c/t/" + name);
	}

	private static String text(String name) throws Exception {
		return new String(Files.readAllBytes(file(name).toPath()), "UTF-8");
	}

	/** The screen lines the viewer shows now. */
	private static String line(int i) throws Exception {
		// Index 0 is the top line shown, so scrolling shows up as a change of line(0).
		return ((String[]) Screens.field(viewer, "lines"))[i];
	}

	/** Waits until the display shows a screen of this type (Display.setCurrent is asynchronous). */
	private static <T> T shown(Class<T> type) throws Exception {
		return shown(type, null);
	}

	private static <T> T shown(Class<T> type, String title) throws Exception {
		// Polls up to 500 times 10 ms, about 5 s, and fails naming the screen shown instead; with
		// a title, only a screen with that exact title counts.
		for (int i = 0; i < 500; i++) {
			Object screen = AppContext.screenManager.currentScreen();
			if (type.isInstance(screen) && (title == null || title.equals(((Displayable) screen).getTitle())))
				return type.cast(screen);
			Thread.sleep(10);
		}
		throw new AssertionError(type.getName() + " not shown: " + AppContext.screenManager.currentScreen());
	}

	/** Presses the soft key of the screen that has this type and priority. */
	private static void press(Displayable d, int type, int priority) throws Exception {
		// The first command matching both type and priority is fired through the screen's own
		// listener. Priorities tell apart OK commands of one type, such as find (1) and replace
		// all (3) on ReplaceForm.
		Vector commands = (Vector) call(d, "getCommands");
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getCommandType() == type && c.getPriority() == priority) {
				((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
				return;
			}
		}
		throw new AssertionError("no command " + type + "/" + priority + " on " + d);
	}

	private static Object call(Displayable d, String name) throws Exception {
		// getDeclaredMethod finds the method on Displayable itself even when it is not public;
		// setAccessible lets it be invoked.
		Method m = Displayable.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(d);
	}

	private static void search(String find, String replace, boolean caseSensitive, int priority) throws Exception {
		// 233 is the menu id that brings up ReplaceForm: field 0 is the pattern, 1 the
		// replacement, and 2 holds the case choice at index 0.
		viewer.onSelected(233);
		Form form = shown(ReplaceForm.class);
		((TextField) form.get(0)).setString(find);
		((TextField) form.get(1)).setString(replace);
		((ChoiceGroup) form.get(2)).setSelectedIndex(0, caseSensitive);
		press(form, Command.OK, priority);
	}

	private static String lines(int from, int to) {
		StringBuffer sb = new StringBuffer();
		for (int i = from; i <= to; i++)
			sb.append("line ").append(i).append('\n');
		return sb.toString();
	}

	@Test
	public void openScrollAndGoToLine() throws Exception {
		open("lines.txt", lines(1, 300).getBytes("UTF-8"));
		assertSame(viewer, shown(TextViewer.class));
		assertEquals("line 1", line(0));
		viewer.onKeyPressed('8');
		assertEquals("line 2", line(0));
		viewer.onKeyPressed('2');
		assertEquals("line 1", line(0));
		viewer.onKeyPressed(BaseCanvas.actionToKey(BaseCanvas.KEY_DOWN)); // the joystick, as '8'
		assertEquals("line 2", line(0));

		viewer.onSelected(169);
		ProgressForm goTo = shown(ProgressForm.class);
		((TextField) goTo.get(1)).setString("120");
		press(goTo, Command.OK, 1);
		assertEquals("line 120", line(0));
		assertSame(viewer, shown(TextViewer.class));
	}

	@Test
	public void findAndReplaceAllHonourCaseAndEmptyPatternIsRefused() throws Exception {
		open("find.txt", (lines(1, 100) + "Alpha beta alpha\nbeta alpha").getBytes("UTF-8"));
		search("line 70", "", true, 1);
		assertEquals("line 70", line(0));

		// case sensitive: "Alpha" stays; the match at the very end is replaced too
		search("alpha", "omega", true, 3);
		save();
		assertTrue(text("find.txt").endsWith("Alpha beta omega\nbeta omega"));

		// Ignoring case, the only match left is "Alpha", so "Alpha beta omega" becomes "x beta
		// omega".
		search("ALPHA", "x", false, 3);
		save();
		assertTrue(text("find.txt").endsWith("x beta omega\nbeta omega"));

		search("", "y", false, 3);
		shown(ReplaceForm.class);
		assertTrue(text("find.txt").endsWith("x beta omega\nbeta omega"));
	}

	/** Menu item Save; its notice goes away by itself, from its own thread. */
	private static void save() throws Exception {
		viewer.onSelected(20);
		shown(TextViewer.class);
		// Each thread named DisplayManager/AutoAdvance is joined for up to 5 s, so its notice is
		// gone before the next step looks at the display.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("DisplayManager/AutoAdvance"))
				t.join(5000);
	}

	@Test
	public void regexReplaceInTheEditor() throws Exception {
		open("mail.txt", "bob@home ann@work\n".getBytes("UTF-8"));
		// 180 opens the TextBox editor, and its OK of priority 2 brings up the edit menu.
		viewer.onSelected(180);
		TextBox editor = shown(TextBox.class);
		press(editor, Command.OK, 2);
		List editMenu = shown(List.class);
		editMenu.setSelectedIndex(4, true);
		viewer.commandAction(List.SELECT_COMMAND, editMenu);
		// Row 4 of the edit menu gives FindForm. Groups 1 and 2 swap round the @, so "bob@home"
		// becomes "home:bob".
		FindForm regex = shown(FindForm.class);
		((TextField) regex.get(0)).setString("(\\w+)@(\\w+)");
		((TextField) regex.get(1)).setString("$2:$1");
		press(regex, Command.OK, 2);
		assertSame(editor, shown(TextBox.class));
		assertEquals("home:bob work:ann\n", editor.getString());
		// OK of priority 1 hands the edited text back to the viewer; only the save writes it to
		// the file.
		press(editor, Command.OK, 1);
		save();
		assertEquals("home:bob work:ann\n", text("mail.txt"));
	}

	@Test
	public void codePageAndUtf16FilesShowTheirText() throws Exception {
		// Settings.textEncoding is put back in finally, as the encoding forms can leave it changed
		// for later tests.
		int saved = Settings.textEncoding;
		try {
			int cp1251 = Codec.encodingIndex("cp1251");
			open("ru.txt", Codec.encode("Привет", cp1251));
			viewer.onSelected(183);
			// The choice group has three rows ahead of the code pages, so cp1251 sits at its index
			// plus 3.
			EncodingChoiceForm encodings = shown(EncodingChoiceForm.class);
			((ChoiceGroup) encodings.get(0)).setSelectedIndex(cp1251 + 3, true);
			press(encodings, Command.OK, 1);
			assertEquals("Привет", line(0));
			// saved as UTF-8 in its place
			viewer.onSelected(229);
			// 229 brings up TextEncodingForm. Row 0 of its second choice group rewrites the file
			// as UTF-8 in place, and the view must not change.
			TextEncodingForm saveAs = shown(TextEncodingForm.class);
			((ChoiceGroup) saveAs.get(1)).setSelectedIndex(0, true);
			press(saveAs, Command.OK, 1);
			assertEquals("Привет", text("ru.txt"));
			assertEquals("Привет", line(0));

			// 0xFE 0xFF is the big-endian UTF-16 byte order mark and 0xFF 0xFE the little-endian
			// one; each file must show its text with no encoding chosen.
			open("be.txt", new byte[] {(byte) 0xFE, (byte) 0xFF, 0x04, 0x1C, 0x04, 0x38, 0x04, 0x40, 0, '\n'});
			assertEquals("Мир", line(0));
			open("le.txt", new byte[] {(byte) 0xFF, (byte) 0xFE, 0x1C, 0x04, 0x38, 0x04, 0x40, 0x04});
			assertEquals("Мир", line(0));
		} finally {
			Settings.textEncoding = saved;
		}
	}

	@Test
	public void editUndoSaveAndReopen() throws Exception {
		// After 180 opens the editor, 231 brings back the text before the edit and 232 the edited
		// text again, as the saved file shows.
		open("edit.txt", "hello world\n".getBytes("UTF-8"));
		viewer.onSelected(180);
		TextBox editor = shown(TextBox.class);
		editor.setString("hello there\n");
		press(editor, Command.OK, 1);
		assertEquals("hello there", line(0));
		viewer.onSelected(231);
		assertEquals("hello world", line(0));
		viewer.onSelected(232);
		save();
		assertEquals("hello there\n", text("edit.txt"));

		open("edit.txt", text("edit.txt").getBytes("UTF-8"));
		assertEquals("hello there", line(0));
	}

	@Test
	public void newFileFromTheNewFileListIsEditedAndSaved() throws Exception {
		AppContext.currentFolder = "c/t/";
		// The OptionList over the file list has a row per file source; the row whose text is
		// TextFileSource's registry name is chosen.
		OptionList sources = new OptionList(AppContext.fileList, 0);
		for (int i = 0; i < sources.size(); i++)
			if (sources.getString(i).equals(ModuleRegistry.getClassName(TextFileSource.class.getName())))
				sources.setSelectedIndex(i, true);
		sources.commandAction(List.SELECT_COMMAND, sources);
		Form name = shown(Form.class, sources.getTitle());
		((TextField) name.get(0)).setString("new.txt");
		press(name, Command.OK, 1);

		viewer = TextViewer.getInstance();
		// A new file opens straight in the editor. Save (20) then asks for an encoding on
		// TextEncodingForm, with the path c/t/new.txt filled in.
		TextBox editor = shown(TextBox.class);
		editor.setString("first line\n");
		press(editor, Command.OK, 1);
		viewer.onSelected(20);
		TextEncodingForm saveAs = shown(TextEncodingForm.class);
		assertEquals("c/t/new.txt", saveAs.getText());
		press(saveAs, Command.OK, 1);
		assertEquals("first line\n", text("new.txt"));
		assertEquals("first line", line(0));
	}

	@Test
	public void optionsAreStoredAndTheFontIsApplied() throws Exception {
		open("font.txt", lines(1, 100).getBytes("UTF-8"));
		viewer.onSelected(182);
		// 182 brings up a BaseScreen for the font, and its OK sets TextOptions.fontSize.
		BaseScreen fonts = shown(BaseScreen.class);
		fonts.setSize(Font.SIZE_LARGE);
		press(fonts, Command.OK, 1);
		assertEquals(Font.SIZE_LARGE, TextOptions.fontSize);
		// stored at exit, loaded at the next start
		TextOptions options = new TextOptions();
		// save then init must give back the stored size even though the static was changed in
		// between.
		options.save();
		TextOptions.fontSize = Font.SIZE_SMALL;
		options.init();
		assertEquals(Font.SIZE_LARGE, TextOptions.fontSize);

		open("tabs.txt", "a\tb\nc".getBytes("UTF-8"));
		// With the tab size of 6 that the finally block restores, 'a' and 5 spaces fill columns 0
		// to 5, and b starts at column 6.
		assertEquals("a     b", line(0));
		options.show(viewer);
		Form form = shown(Form.class, ModuleRegistry.getClassName(TextOptions.class.getName()));
		// line feeds shown, tab stops 8 apart (gauge value 7)
		((ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
		((Gauge) form.get(2)).setValue(7);
		((TextField) form.get(3)).setString("100");
		options.commandAction(new Command("OK", Command.OK, 1), form);
		try {
			// the buffer (search field length) is at least 1024
			assertEquals(1024, TextOptions.bufferSize);
			TextOptions.bufferSize = 5000;
			// init reloads the stored 1024 over the 5000 set by hand.
			options.init();
			assertEquals(1024, TextOptions.bufferSize);
			open("tabs.txt", "a\tb\nc".getBytes("UTF-8"));
			// With tab stops 8 apart, the line is 'a' and 7 spaces, then b, and the line feed now
			// shows as a character at the end.
			assertEquals("a       b\n", line(0));
		} finally {
			// The defaults are put back and stored, so later tests and the next start see tab size
			// 6 with line feeds hidden; tabFills is rebuilt from that size.
			TextOptions.showLineFeeds = false;
			TextOptions.tabFills = ArrayUtil.create(TextOptions.tabSize = 6);
			options.save();
		}
	}

	@Test
	public void goToOnAnEmptyFileShowsTheForm() throws Exception {
		open("empty.txt", new byte[0]);
		viewer.onSelected(169);
		shown(ProgressForm.class);
	}

	@Test
	public void unicodeChoiceFollowsTheByteOrderMark() throws Exception {
		int saved = Settings.textEncoding;
		try {
			// Row 0 of the encoding choice must follow the little-endian byte order mark and show
			// the text.
			open("mark.txt", new byte[] {(byte) 0xFF, (byte) 0xFE, 0x1C, 0x04, 0x38, 0x04, 0x40, 0x04});
			viewer.onSelected(183);
			EncodingChoiceForm encodings = shown(EncodingChoiceForm.class);
			((ChoiceGroup) encodings.get(0)).setSelectedIndex(0, true);
			press(encodings, Command.OK, 1);
			assertEquals("Мир", line(0));
		} finally {
			Settings.textEncoding = saved;
		}
	}

	@Test
	public void optionsWithAClearedBufferFieldKeepTheBufferAndReturn() throws Exception {
		open("opts.txt", "x".getBytes("UTF-8"));
		int size = TextOptions.bufferSize;
		TextOptions options = new TextOptions();
		options.show(viewer);
		Form form = shown(Form.class, ModuleRegistry.getClassName(TextOptions.class.getName()));
		((TextField) form.get(3)).setString("");
		options.commandAction(new Command("OK", Command.OK, 1), form);
		assertEquals(size, TextOptions.bufferSize);
		assertSame(viewer, shown(TextViewer.class));
	}

	@Test
	public void anEditAfterACancelledRecodeIsSavedAsTyped() throws Exception {
		// The file starts with U+FEFF. A code page is picked from the editor's encoding list (row
		// cp1251 + 1 there), then the edit menu is left with Cancel, priority 8, before the text
		// is retyped.
		open("recode.txt", "\uFEFFab\n".getBytes("UTF-8"));
		viewer.onSelected(180);
		TextBox editor = shown(TextBox.class);
		viewer.commandAction((Command) Screens.field(viewer, "encodingCommand"), editor);
		List encodings = shown(List.class);
		encodings.setSelectedIndex(Codec.encodingIndex("cp1251") + 1, true);
		viewer.commandAction(List.SELECT_COMMAND, encodings);
		press(editor, Command.OK, 2);
		press((List) Screens.field(viewer, "editMenu"), Command.CANCEL, 8);
		viewer.onSelected(180);
		editor = (TextBox) Screens.field(viewer, "editor");
		editor.setString("Мир\n");
		press(editor, Command.OK, 1);
		save();
		// The typed text must be saved as UTF-8 with the byte order mark still in front.
		assertEquals("\uFEFFМир\n", text("recode.txt"));
	}
}
