/*
 * Runs file manager jobs end to end on the test phone: browsing, panels, marking, copy and move,
 * delete, rename, new folders, attributes, date sorting, encryption, search and new files. The
 * class setup boots the app once with Ui.start. Each test creates its own files under the phone
 * root with Ui.file, opens a folder with Ui.open, then runs numbered actions with Ui.run or opens
 * a screen with Ui.show and sends its commands directly. Screens.waitFor is called after steps
 * that change the screen, and Screens.field reads a screen's fields by name. AppContext and
 * Settings carry over from test to test, so each test uses its own folder.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import app.core.ModuleRegistry;
import galbezo.Phone;
import galbezo.Screens;

/** The file manager's jobs, run on GalbeZo started in the test phone. */
public class FileManagerTest {
	@BeforeClass
	public static void boot() throws Exception {
		Ui.start();
	}

	@Test
	public void firstStartPicksTheFileListModeAndKeepsIt() throws Exception {
		// On a first run the expected mode is 0, and otherwise it is the saved mode; setting 2
		// before loadSettings shows that the loaded value replaces whatever the field holds.
		int mode = Ui.firstRun ? 0 : Settings.viewMode;
		Settings.viewMode = 2;
		Settings.loadSettings();
		assertEquals(mode, Settings.viewMode);
	}

	@Test
	public void browseIntoAFolderAndBack() throws Exception {
		Ui.file("c/browse/sub/f.txt", "x");
		Ui.open("c/browse/", "sub/");
		Ui.run(10);
		Screens.waitFor(FileBrowser.class);
		assertEquals("c/browse/sub/", AppContext.currentFolder);
		assertEquals("f.txt", AppContext.fileList.getEntry(1).getFileName());
		Ui.run(13);
		Screens.waitFor(FileBrowser.class);
		assertEquals("c/browse/", AppContext.currentFolder);
		// After going back, the folder just left is the current entry, so the cursor is on it
		// again.
		assertEquals("sub/", AppContext.currentEntry);
	}

	@Test
	public void panelsKeepTheirFolders() throws Exception {
		Ui.file("c/panel/p.txt", "x");
		Ui.open("c/panel/", "p.txt");
		// The check that follows expects panel 3 to be current; the check after it expects the
		// panel that had c/panel/ open to come back with p.txt still selected.
		Ui.run(141);
		Screens.waitFor(FileBrowser.class);
		assertEquals(3, AppContext.panelManager.getCurrent());
		Ui.run(138);
		Screens.waitFor(FileBrowser.class);
		assertEquals("c/panel/", AppContext.currentFolder);
		assertEquals("p.txt", AppContext.currentEntry);
	}

	@Test
	public void markAllThenOneThenNone() throws Exception {
		Ui.file("c/mark/a", "a");
		Ui.file("c/mark/b", "b");
		Ui.open("c/mark/", "a");
		Ui.run(89);
		// Both files are marked; later, -1 rather than 0 is the count once no file is marked.
		assertEquals(2, AppContext.fileList.getMarkedCount());
		Ui.run(90);
		Ui.run(88);
		assertEquals(1, AppContext.fileList.getMarkedCount());
		Ui.run(90);
		assertEquals(-1, AppContext.fileList.getMarkedCount());
	}

	@Test
	public void copyAndMoveThroughTheBuffer() throws Exception {
		Ui.file("c/buf/x.txt", "xx");
		File y = Ui.file("c/buf/y.txt", "yy");
		new File(Phone.root(), "e/dst").mkdirs();
		Ui.open("c/buf/", "x.txt");
		// The file is put in the buffer from its own folder, and the operation then runs in the
		// destination folder opened afterwards.
		Ui.buffer();
		Ui.open("e/dst/", null);
		operation(CopyOperation.class);
		assertTrue(new File(Phone.root(), "e/dst/x.txt").exists());
		assertEquals(0, TaskScheduler.count());
		Ui.open("c/buf/", "y.txt");
		Ui.buffer();
		Ui.open("e/dst/", null);
		// Unlike the copy, the move must also remove the source, which the last assertion checks.
		operation(MoveOperation.class);
		assertTrue(new File(Phone.root(), "e/dst/y.txt").exists());
		assertFalse(y.exists());
	}

	@Test
	public void deleteAsksFirst() throws Exception {
		File f = Ui.file("c/del/z.txt", "z");
		Ui.open("c/del/", "z.txt");
		PathConfirmAlert alert = (PathConfirmAlert) Ui.show(11, PathConfirmAlert.class);
		// Cancel must leave the file in place; the same action then asks again and OK deletes it.
		alert.commandAction((Command) Screens.field(alert, "cancelCommand"), null);
		assertTrue(f.exists());
		alert = (PathConfirmAlert) Ui.show(11, PathConfirmAlert.class);
		alert.commandAction((Command) Screens.field(alert, "okCommand"), null);
		assertFalse(f.exists());
		Screens.waitFor(FileBrowser.class);
	}

	@Test
	public void renameTheSelectedFile() throws Exception {
		Ui.file("c/ren/old.txt", "o");
		Ui.open("c/ren/", "old.txt");
		RenameForm form = (RenameForm) Ui.show(30, RenameForm.class);
		((TextField) form.get(0)).setString("new.txt");
		form.commandAction(Ui.command(form, Command.OK), form);
		assertTrue(new File(Phone.root(), "c/ren/new.txt").exists());
		// The renamed file must stay the selected row of the list.
		assertEquals("new.txt", AppContext.fileList.getEntry(AppContext.fileList.getSelectedIndex()).getFileName());
	}

	@Test
	public void makeAFolderButNotWithoutAName() throws Exception {
		new File(Phone.root(), "c/mk").mkdirs();
		Ui.open("c/mk/", null);
		NewFolderForm form = (NewFolderForm) Ui.show(137, NewFolderForm.class);
		((TextField) form.get(0)).setString("");
		// An empty name must create nothing, so the folder still lists no entries; the same form
		// then accepts "made".
		form.commandAction(Ui.command(form, Command.OK), form);
		assertEquals(0, new File(Phone.root(), "c/mk").list().length);
		((TextField) form.get(0)).setString("made");
		form.commandAction(Ui.command(form, Command.OK), form);
		assertTrue(new File(Phone.root(), "c/mk/made").isDirectory());
		Screens.waitFor(FileBrowser.class);
	}

	@Test
	public void attributesAndInformation() throws Exception {
		File f = Ui.file("c/attr/r.txt", "12345");
		Ui.open("c/attr/", "r.txt");
		FileFlagsForm form = (FileFlagsForm) Ui.show(29, FileFlagsForm.class);
		// The file holds five bytes, so field 1 must start with 5.
		assertTrue(((TextField) form.get(1)).getString().startsWith("5"));
		// The flags are the form's last item; checking its first box and pressing OK must remove
		// the owner's write permission, read here through POSIX file attributes.
		ChoiceGroup flags = (ChoiceGroup) form.get(form.size() - 1);
		flags.setSelectedIndex(0, true);
		form.commandAction(Ui.command(form, Command.OK), form);
		assertFalse(Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OWNER_WRITE));
		FileInfoForm drive = (FileInfoForm) Ui.show(36, FileInfoForm.class);
		// The information screen must name drive c for a file stored on c.
		assertEquals("c", ((TextField) drive.get(0)).getString());
	}

	@Test
	public void sortByDateKeepsFilesAMonthApartInOrder() throws Exception {
		File old = Ui.file("c/date/old.txt", "o");
		Ui.file("c/date/new.txt", "n");
		// Thirty days is 30 * 24 * 3600 * 1000 = 2,592,000,000 ms, more than an int can hold, so
		// the long 30L keeps the product from overflowing.
		old.setLastModified(old.lastModified() - 30L * 24 * 3600 * 1000);
		int sort = Settings.sortOrder;
		boolean descending = Settings.sortDescending;
		Settings.sortOrder = 4;
		Settings.sortDescending = false;
		// The sort settings are put back in finally even if the open fails; the list keeps the
		// order it was loaded in, which is what the check after it reads.
		try {
			Ui.open("c/date/", null);
		} finally {
			Settings.sortOrder = sort;
			Settings.sortDescending = descending;
		}
		// Ascending date order puts the older file on row 1.
		assertEquals("old.txt", AppContext.fileList.getEntry(1).getFileName());
	}

	@Test(timeout = 10000)
	public void overwriteAnswerGivenBeforeTheWaitIsKept() throws Exception {
		// The answer is given before the wait thread starts, yet the wait must still end within
		// the timeout with yes as the chosen command.
		OverwriteDialog dialog = new OverwriteDialog("x.txt", AppContext.fileList);
		dialog.commandAction(dialog.yesCommand, null);
		dialog.waitThread.start();
		dialog.waitThread.join();
		assertSame(dialog.yesCommand, dialog.selectedCommand);
	}

	@Test
	public void encryptedCopyAndBack() throws Exception {
		File f = Ui.file("c/enc/s.txt", "secret text");
		Ui.open("c/enc/", "s.txt");
		// Pass 0 encrypts with the password pw and pass 1 decrypts the changed file, so the
		// content must differ from the plain text after pass 0 and equal it after pass 1.
		for (int i = 0; i < 2; i++) {
			Ui.buffer();
			// The password's OK is sent to the operation held by the scheduler's handler, which is
			// reached through two fields read by name.
			Ui.run(28);
			TextBox box = (TextBox) Screens.waitFor(TextBox.class);
			box.setString("pw");
			((PathTask) Screens.field(Screens.field(TaskScheduler.class, "handler"), "operation"))
					.commandAction(Ui.command(box, Command.OK), box);
			Ui.finish();
			assertEquals(i == 0, !"secret text".equals(read(f)));
		}
	}

	@Test
	public void findFilesIntoTheBuffer() throws Exception {
		Ui.file("c/find/a.log", "a");
		Ui.file("c/find/deep/b.log", "b");
		Ui.file("c/find/c.txt", "c");
		Ui.open("c/find/", null);
		// The scheduler is cleared before and after, so its count holds only the files this search
		// finds.
		TaskScheduler.clear();
		CopyForm form = (CopyForm) Ui.show(33, CopyForm.class);
		((TextField) form.get(0)).setString("*.log");
		((ChoiceGroup) form.get(2)).setSelectedIndex(1, true);
		// With *.log and the choice in item 2 set, the search must find a.log and deep/b.log but
		// not c.txt: two files.
		form.commandAction(Ui.command(form, Command.OK), form);
		Ui.finish();
		assertEquals(2, TaskScheduler.count());
		assertTrue(TaskScheduler.contains("c/find/deep/b.log"));
		TaskScheduler.clear();
	}

	@Test
	public void newFileFromAModuleNeedsAName() throws Exception {
		new File(Phone.root(), "c/new").mkdirs();
		Ui.open("c/new/", null);
		OptionList list = (OptionList) Ui.show(34, OptionList.class);
		// Choosing the first module opens a name form; OK with the name still empty must show a
		// ProgressAlert and then the same form again.
		list.commandAction(List.SELECT_COMMAND, list);
		Form form = (Form) Screens.field(list, "nameForm");
		Command ok = (Command) Screens.field(list, "okCommand");
		list.commandAction(ok, form);
		assertTrue(Screens.waitFor(ProgressAlert.class) instanceof ProgressAlert);
		assertSame(form, Screens.waitFor(Form.class));
		((TextField) form.get(0)).setString("note");
		list.commandAction(ok, form);
		SlotList panels = AppContext.panelManager;
		// With "note" entered, the new file opens in a panel named c/new/note.txt; removing that
		// panel returns to the browser.
		assertEquals("c/new/note.txt", panels.getDisplayName(panels.getCurrent()));
		panels.removeCurrent();
		Screens.waitFor(FileBrowser.class);
	}

	/** Runs a buffer operation chosen in the list of operations. */
	private static void operation(Class type) throws Exception {
		// Selects the row whose registered operation name matches the class name, sends SELECT to
		// the file list with the list as source, then calls Ui.finish.
		List operations = (List) Ui.show(136, List.class);
		for (int i = 0; i < operations.size(); i++)
			if (ModuleRegistry.getOperation(i).equals(type.getName()))
				operations.setSelectedIndex(i, true);
		AppContext.fileList.commandAction(List.SELECT_COMMAND, operations);
		Ui.finish();
	}

	private static String read(File f) throws Exception {
		FileInputStream in = new FileInputStream(f);
		// The buffer is sized from the file's length and filled with a single read call.
		byte[] b = new byte[(int) f.length()];
		in.read(b);
		in.close();
		return new String(b, "UTF-8");
	}
}
