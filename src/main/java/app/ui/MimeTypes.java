/*
 * Keeps a table from lowercase file extensions to MIME types and a screen for editing it. The
 * table is loaded on first use, either from the record store or, when the store has no records,
 * from the bundled mime.ini defaults, and saveEntries writes it back as one record. open() builds
 * the list screen and edit form once and shares one handler for their commands and list events.
 * keys holds the extensions in the list's sorted order, so a row index maps back to its table key.
 */
package app.ui;

import app.core.ErrorLog;
import app.core.GameCanvas;
import app.core.KeyValue;
import app.core.PathNavigator;
import app.core.Screen;
import app.compat.AppUtil;
import app.compat.IniReader;
import app.compat.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class MimeTypes implements ItemListener, CommandListener {
	private static Hashtable entries;
	private static Object returnScreen;
	private static ListScreen listMenu;
	private static Vector keys;
	private static Form editForm;
	private static TextField extensionField;
	private static TextField mimeField;
	private static Command addCommand;
	private static Command editCommand;
	private static Command deleteCommand;
	private static Command backCommand;
	private static Command saveCommand;
	private static Command cancelCommand;
	private static Class cachedClass;
	private static String editedKey;

	private static void loadEntries() {
		if (entries == null) {
			// entries is assigned before any putEntry call, so putEntry's lazy-load check does not
			// recurse.
			entries = new Hashtable();
		} else {
			entries.clear();
		}

		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore(AppUtil.getStoreName(11), true)).getNumRecords() == 0) {
				// first run: fill the table from the bundled defaults
				store.closeRecordStore();
				IniReader reader = IniReader.openStream(AppUtil.openResource("/config/mime.ini"));

				KeyValue entry;
				while ((entry = KeyValue.readFrom(reader)) != null) {
					putEntry(entry.key, entry.value);
				}

				reader.close();
			} else {
				// Record 1 holds an int count followed by that many extension and type UTF string
				// pairs, as written by saveEntries.
				DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				store.closeRecordStore();
				int count = input.readInt();

				for (int i = 0; i < count; ++i) {
					putEntry(input.readUTF(), input.readUTF());
				}

				input.close();
			}

		} catch (Exception e) {
			// On failure the error is logged and the table keeps whatever was read so far,
			// possibly nothing.
			ErrorLog.logError(140, e);
		}
	}

	public static void saveEntries() {
		// A table that was never loaded has nothing to save.
		if (entries == null) {
			return;
		}

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output;
			(output = new DataOutputStream(bytes)).writeInt(entries.size());
			Enumeration keyList = entries.keys();

			while (keyList.hasMoreElements()) {
				String key;
				output.writeUTF(key = (String) keyList.nextElement());
				output.writeUTF((String) entries.get(key));
			}

			byte[] data = bytes.toByteArray();
			output.close();
			RecordStore store;
			// An empty store gets its first record, which the store numbers 1; otherwise record 1
			// is overwritten.
			if ((store = RecordStore.openRecordStore(AppUtil.getStoreName(11), true)).getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}

			store.closeRecordStore();
		} catch (Exception e) {
			ErrorLog.logError(139, e);
		}
	}

	public static String getMimeType(String fileName) {
		if (entries == null) {
			loadEntries();
		}

		// Returns null for an extension with no entry.
		return (String) entries.get(AppUtil.getExtension(fileName).toLowerCase());
	}

	private static void putEntry(String extension, String mimeType) {
		if (entries == null) {
			loadEntries();
		}

		// Keys are lowercased so that lookups ignore the case of the file name.
		entries.put(extension.toLowerCase(), mimeType);
	}

	private static void removeEntry(String extension) {
		if (entries == null) {
			loadEntries();
		}

		entries.remove(extension);
	}

	public static void open(Object previous) {
		returnScreen = previous;
		// The screens, commands and handler are built only on the first call; later calls only
		// update the return screen.
		if (listMenu == null) {
			String name = (cachedClass == null ? (cachedClass = loadClass("app.ui.MimeTypes")) : cachedClass).getName();
			MimeTypes handler = new MimeTypes();
			keys = new Vector();
			(listMenu = new ListScreen()).setTitle(Strings.getString(name, 407));
			addCommand = new Command(Strings.getString(name, 244), 4, 1);
			editCommand = new Command(Strings.getString(name, 180), 4, 2);
			deleteCommand = new Command(Strings.getString(name, 11), 4, 3);
			// Command types are 4 OK, 2 BACK and 3 CANCEL; Edit and Delete are attached by
			// refreshList only while the list has entries.
			backCommand = new Command(Strings.getString(name, 13), 2, 4);
			saveCommand = new Command(Strings.getString(name, 40), 4, 1);
			cancelCommand = new Command(Strings.getString(name, 41), 3, 2);
			listMenu.addCommand(addCommand);
			listMenu.addCommand(backCommand);
			listMenu.setCommandListener(handler);
			listMenu.setListener(handler);
			editForm = new Form(Strings.getString(name, 180));
			extensionField = new TextField(Strings.getString(name, 78), "", 32, 0);
			mimeField = new TextField(Strings.getString(name, 408), "", 256, 0);
			editForm.append(extensionField);
			editForm.append(mimeField);
			editForm.addCommand(saveCommand);
			editForm.addCommand(cancelCommand);
			editForm.setCommandListener(handler);
			refreshList();
		}

		AppContext.screenManager.show(listMenu);
	}

	private static void refreshList() {
		if (entries == null) {
			loadEntries();
		}

		// clearItems also fires onListEvent; with no items it only blanks the subtitle.
		listMenu.clearItems();
		keys.removeAllElements();
		Enumeration sorted = PathNavigator.sortEntries(entries.keys());

		while (sorted.hasMoreElements()) {
			String key;
			// The key is added to keys before appendItem because appendItem fires onListEvent,
			// which reads keys at the selected index.
			keys.addElement(key = (String) sorted.nextElement());
			listMenu.appendItem(key);
		}

		if (listMenu.getItemCount() > 0) {
			listMenu.addCommand(editCommand);
			listMenu.addCommand(deleteCommand);
		} else {
			listMenu.removeCommand(editCommand);
			listMenu.removeCommand(deleteCommand);
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		// The list's commands arrive with the hosting canvas as the displayable, so the screen it
		// hosts is compared instead.
		if (displayable instanceof GameCanvas) {
			Screen screen;
			if ((screen = ((GameCanvas) displayable).getScreen()) == listMenu) {
				String key;
				if (command == addCommand) {
					editedKey = null;
					extensionField.setString("");
					mimeField.setString("");
					AppContext.screenManager.show(editForm);
				} else if (command == editCommand) {
					extensionField.setString(key = (String) keys.elementAt(listMenu.getSelectedIndex()));
					// editedKey keeps the original extension so that renaming it in the form
					// removes the old entry.
					editedKey = key;
					mimeField.setString((String) entries.get(key));
					AppContext.screenManager.show(editForm);
				} else if (command == deleteCommand) {
					removeEntry((String) keys.elementAt(listMenu.getSelectedIndex()));
					refreshList();
				} else if (command == backCommand) {
					AppContext.screenManager.show(returnScreen);
				}
			}

		} else {
			if (displayable == editForm) {
				if (command == saveCommand) {
					// A save with an empty field returns without leaving the form.
					if (extensionField.size() == 0 || mimeField.size() == 0) {
						return;
					}

					String extension;
					if (editedKey != null) {
						removeEntry(editedKey);
					}
					// Any existing entry under the new extension is replaced.
					removeEntry(extension = extensionField.getString());
					putEntry(extension, mimeField.getString());
					refreshList();
				}

				// Cancel and a completed save both return to the list.
				AppContext.screenManager.show(listMenu);
			}

		}
	}

	public final void onListEvent(ListScreen list, int event) {
		if (list.getItemCount() > 0) {
			// Shows the selected extension's MIME type, shortened from the front so its end stays
			// visible.
			list.setSubtitle((String) entries.get(keys.elementAt(list.getSelectedIndex())), true);
		} else {
			list.setSubtitle("", false);
		}
	}

	private static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A missing class is rethrown as an Error, so callers need no checked-exception
			// handling.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
