/*
 * Holds snippets in two static tables: values maps each full key to its text, and folders records
 * the folder paths of those keys through PathTable. Every accessor loads the record store on first
 * use, and edits stay in memory until saveStore writes them back. openEditor builds the list
 * screen, form and text box once. commandAction is shared by all three and moves between them:
 * browsing currentDir, inserting a snippet at the target's caret, and adding, editing, renaming or
 * deleting snippets and folders. Export and import use one tab-separated line per key; importXml
 * reads an item/record layout instead.
 */
package app.ui;

import app.compat.AppUtil;
import app.compat.EncodedWriter;
import app.compat.InputBuffer;
import app.compat.IniReader;
import app.compat.Strings;
import app.core.ArrayUtil;
import app.core.ErrorLog;
import app.core.GameCanvas;
import app.core.KeyValue;
import app.core.PathNavigator;
import app.core.PathTable;
import app.core.RewindableStream;
import app.core.Screen;
import app.core.provider.FileHandle;
import app.core.provider.ResourceLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

// Keeps named text snippets, grouped into folders by "/" in their keys.
// They are saved to a record store, can be exported to and imported from
// files, and one can be inserted into a text field or text box.
public class FileStore implements CommandListener {
    private static Hashtable values;
    private static Hashtable folders;

    private static ListScreen menu;
    /**
     * Folder being browsed: empty at the root, otherwise a path ending in '/', such as "a/b/".
     * Item names are appended to it to form full keys.
     */
    private static String currentDir = "";

    /**
     * The TextField or TextBox that receives the chosen snippet, and the screen shown again after
     * a selection or cancel.
     */
    private static Object target;
    private static Object returnScreen;

    private static Form form;
    private static TextField nameField;
    private static TextField valueField;

    private static TextBox textBox;
    /**
     * True when the text box names a new folder, false when it renames the selected folder.
     */
    private static boolean folderMode;
    /**
     * Full key of the snippet being edited in the form, or null when the form adds a new one.
     */
    private static String editKey;

    private static Command selectCommand;
    private static Command newKeyCommand;
    private static Command newFolderCommand;
    private static Command editCommand;
    private static Command deleteCommand;
    private static Command upCommand;
    private static Command cancelCommand;

    /**
     * Resolved once by refreshMenu through classForName and reused afterward.
     */
    private static Class cachedClass;

    /**
     * Reuses the tables if they exist, so a reload drops unsaved edits. The tables are set before
     * any putValue call below, so putValue's lazy load does not re-enter. The store holds one
     * record: an int count followed by that many key/value UTF pairs, the format saveStore writes.
     */
    private static void loadStore() {
        if(values == null) {
            values = new Hashtable();
            folders = new Hashtable();
        } else {
            values.clear();
            folders.clear();
        }

        try {
            RecordStore rs;

            rs = RecordStore.openRecordStore(
                AppUtil.getStoreName(9), true
            );

            // An empty store means nothing was saved yet, so the bundled template index is read
            // instead. Its entries stay in memory only until saveStore.
            if(rs.getNumRecords() == 0) {
                rs.closeRecordStore();

                // Nothing stored yet: start from the bundled templates.
                String filename = "/temp/template.ini";

                IniReader reader = IniReader.openStream(
                    AppUtil.openResource(filename)
                );

                KeyValue entry;
                // Each index entry gives the snippet's key and, as its value, the base name of a
                // text resource; e.g. value "greet" reads "/temp/greet.txt". A resource that fails
                // to load is reported and skipped, and the rest still load.
                while((entry = KeyValue.readFrom(reader)) != null) {
                    try {
                        filename = "/temp/" + entry.value + ".txt";

                        IniReader textReader = IniReader.openStream(
                            AppUtil.openResource(filename)
                        );

                        StringBuffer buffer = new StringBuffer(
                            textReader.available()
                        );

                        while(textReader.available() > 0) {
                            buffer.append(textReader.readChar());
                        }
                        textReader.close();

                        putValue(entry.key, buffer.toString());
                    } catch(Throwable e) {
                        System.out.println(
                            e.toString() + " when loading " + entry.key
                        );
                    }
                }
                reader.close();
                return;
            }

            DataInputStream dis = new DataInputStream(
                new ByteArrayInputStream(rs.getRecord(1))
            );

            rs.closeRecordStore();

            // Reads the count, then that many key/value pairs; a count of 0 leaves the tables
            // empty.
            int i = dis.readInt();
            while(i-- > 0) {
                putValue(dis.readUTF(), dis.readUTF());
            }
            dis.close();
        } catch(Exception e) {
            ErrorLog.logError(89, e);
        }
    }

    /**
     * Does nothing if the store was never loaded, so the stored record is left as it is.
     */
    public static void saveStore() {
        if(values == null) {
            return;
        }

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(buffer);

            // Count first, then each key and its text, in the order loadStore reads them back.
            dos.writeInt(values.size());
            Enumeration e = values.keys();

            String key;
            while(e.hasMoreElements()) {
                key = (String)e.nextElement();
                dos.writeUTF(key);
                dos.writeUTF(getValue(key));
            }

            byte[] data = buffer.toByteArray();
            dos.close();

            RecordStore rs = RecordStore.openRecordStore(
                AppUtil.getStoreName(9), true
            );

            // In a new store the first added record gets ID 1, which later saves overwrite and
            // loadStore reads.
            if(rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch(Exception e) {
            ErrorLog.logError(139, e);
        }
    }

    /**
     * Replaces any existing file's content. Keys are written sorted, one per line: the key, a tab,
     * '=', a tab, then the escaped text, ending with CRLF. importFile reads this back with
     * unescape.
     */
    public static void exportFile(String name) throws IOException {
        if(values == null) {
            loadStore();
        }

        FileHandle fh = (FileHandle)
            ResourceLoader.openConnection("file:///" + name);

        if(fh.exists()) {
            fh.truncate(0L);
        } else {
            fh.create();
        }
        EncodedWriter ew = new EncodedWriter(fh.openOutput(), -1);
        ew.writeBom();

        String key;
        Enumeration e = PathNavigator.sortEntries(values.keys());

        while(e.hasMoreElements()) {
            key = (String)e.nextElement();
            ew.writeString(key);
            ew.writeString("\t=\t");
            ew.writeString(
                ArrayUtil.escape(getValue(key), -1)
            );
            ew.writeString("\r\n");
        }
        ew.close();
        fh.close();
    }

    /**
     * Merges into the current snippets: a key already present is overwritten and all others are
     * kept. Nothing is saved until saveStore.
     */
    public static void importFile(String name) throws IOException {
        FileHandle fh = (FileHandle)
            ResourceLoader.openWithMode("file:///" + name, 1);

        IniReader reader = IniReader.openSource(fh);

        KeyValue entry;
        while((entry = KeyValue.readFrom(reader)) != null) {
            putValue(entry.key, ArrayUtil.unescape(entry.value));
        }
        reader.close();
        fh.close();
    }

    public static void importXml(String name) throws IOException {
        FileHandle fh = (FileHandle)
            ResourceLoader.openWithMode("file:///" + name, 1);

        IniReader reader = new IniReader(
            new InputBuffer(new RewindableStream(fh)), -1, 0
        );

        StringBuffer buffer = new StringBuffer();

        // readChar signals the end of input with EOFException, which ends this loop.
        try {
            while(true) {
                buffer.append(reader.readChar());
            }
        } catch(EOFException e) {
            // the whole file has been read
        }
        reader.close();
        fh.close();

        String xml = buffer.toString();
        String[] strings = new String[4];

        int lidx, uidx, i = 0;

        // When no further item exists, indexOf gives -1, so lidx becomes li - 1 and the loop
        // stops. A tag found at 5 gives lidx 13, the start of its content.
        int li = "<p_item>".length();
        int lr = "<p_record>".length();

        // Each <p_item> holds four <p_record> fields; only items whose
        // fourth field is "0" are taken.
        while((lidx = xml.indexOf("<p_item>", i) + li) >= li) {
            // i moves to this item's closing tag, so the next search starts after it; an item with
            // no closing tag ends the parse.
            i = xml.indexOf("</p_item>", lidx);
            if(i < 0) {
                break;
            }
            uidx = lidx;

            // The four records are taken in order, each search starting where the previous record
            // ended.
            for(int j = 0; j < 4; j++) {
                lidx = xml.indexOf("<p_record>", uidx) + lr;
                uidx = xml.indexOf("</p_record>", lidx);

                strings[j] = xml.substring(lidx, uidx);
            }

            if(strings[3].equals("0")) {
                // The key drops the first character of the first field and appends the second;
                // e.g. fields "/a/" and "b" give "a/b". The third field is the text.
                putValue(strings[0].substring(1) + strings[1], strings[2]);
            }
        }
    }

    /**
     * A duplicate key replaces the earlier text. The key's folder path is registered so its
     * folders show in the listing.
     */
    private static void putValue(String key, String value) {
        if(values == null) {
            loadStore();
        }
        values.put(key, value);
        PathTable.insertPath(folders, key);
    }

    private static void removeValue(String key) {
        if(values == null) {
            loadStore();
        }
        values.remove(key);
        PathTable.removePath(folders, key);
    }

    /**
     * Does nothing when oldKey is absent. Going through removeValue and putValue keeps the folder
     * table in step with values.
     */
    private static void renameValue(String oldKey, String newKey) {
        if(values == null) {
            loadStore();
        }

        String value = (String)values.get(oldKey);
        if(value != null) {
            removeValue(oldKey);
            putValue(newKey, value);
        }
    }

    private static void addFolder(String key) {
        if(values == null) {
            loadStore();
        }
        PathTable.insertPath(folders, key);
    }

    /**
     * key ends with '/', so the prefix test matches only keys inside that folder: "a/" matches
     * "a/x" but not "ab".
     */
    private static void removeFolder(String key) {
        if(values == null) {
            loadStore();
        }

        String item;
        Enumeration keys = values.keys();

        while(keys.hasMoreElements()) {
            item = (String)keys.nextElement();
            if(item.startsWith(key)) {
                removeValue(item);
            }
        }
        PathTable.removePath(folders, key);
    }

    /**
     * Moves every key under oldKey by swapping that prefix; e.g. with old "a/" and new "c/", "a/x"
     * becomes "c/x". renameValue registers the new paths, and the old folder path is removed
     * afterward.
     */
    private static void renameFolder(String oldKey, String newKey) {
        if(values == null) {
            loadStore();
        }

        String item;
        Enumeration keys = values.keys();

        int oldKeyLen = oldKey.length();
        while(keys.hasMoreElements()) {
            item = (String)keys.nextElement();
            if(item.startsWith(oldKey)) {
                renameValue(
                    item, newKey + item.substring(oldKeyLen)
                );
            }
        }
        PathTable.removePath(folders, oldKey);
    }

    /**
     * Returns, sorted, the names held directly under key in the folder table.
     */
    private static Enumeration listChildren(String key) {
        if(values == null) {
            loadStore();
        }
        return PathNavigator.sortEntries(
            PathTable.listKeys(folders, key)
        );
    }

    private static String getValue(String key) {
        if(values == null) {
            loadStore();
        }
        return (String)values.get(key);
    }

    /**
     * Any target other than a TextField or TextBox is rejected before any state changes. Screens
     * and commands are built only on the first call, so later calls keep the folder last browsed.
     */
    public static void openEditor(Object o, Object ret) {
        if(ret == null) {
            ret = AppContext.screenManager.currentScreen();
        }

        if(!(o instanceof TextField) && !(o instanceof TextBox)) {
            throw new IllegalArgumentException(
                "\"" + o + "\" is not an acceptable target"
            );
        }

        target = o;
        returnScreen = ret;

        if(menu == null) {
            String base = FileStore.class.getName();

            FileStore processor = new FileStore();

            menu = new ListScreen();
            menu.setTitle(Strings.getString(base, 239));

            selectCommand = new Command(
                Strings.getString(base, 40), Command.SCREEN, 1
            );

            newKeyCommand = new Command(
                Strings.getString(base, 244), Command.SCREEN, 2
            );

            newFolderCommand = new Command(
                Strings.getString(base, 60), Command.SCREEN, 3
            );

            editCommand = new Command(
                Strings.getString(base, 180), Command.SCREEN, 4
            );

            deleteCommand = new Command(
                Strings.getString(base, 11), Command.SCREEN, 5
            );

            upCommand = new Command(
                Strings.getString(base, 13), Command.BACK, 6
            );

            cancelCommand = new Command(
                Strings.getString(base, 41), Command.CANCEL, 7
            );

            // Select, edit and delete are added to the menu by refreshMenu, and only when the
            // folder has items.
            menu.addCommand(newKeyCommand);
            menu.addCommand(newFolderCommand);
            menu.addCommand(upCommand);
            menu.addCommand(cancelCommand);
            menu.setCommandListener(processor);

            form = new Form(Strings.getString(base, 180));

            nameField = new TextField(
                Strings.getString(base, 50), "", 256, TextField.ANY
            );

            valueField = new TextField(
                Strings.getString(base, 369), "", 8192, TextField.ANY
            );

            form.append(nameField);
            form.append(valueField);
            form.addCommand(selectCommand);
            form.addCommand(cancelCommand);
            form.setCommandListener(processor);

            textBox = new TextBox(
                Strings.getString(base, 44), "", 256, TextField.ANY
            );
            textBox.addCommand(selectCommand);
            textBox.addCommand(cancelCommand);
            textBox.setCommandListener(processor);

            refreshMenu();
        }
        AppContext.screenManager.show(menu);
    }

    private static void refreshMenu() {
        if(values == null) {
            loadStore();
        }

        // At the root the subtitle is a localized string looked up under this class's name;
        // elsewhere it is the folder path.
        if(currentDir.length() > 0) {
            menu.setSubtitle(currentDir, true);
        } else {
            Class cls = cachedClass != null ? cachedClass
                : (cachedClass = classForName("app.ui.FileStore"));

            menu.setSubtitle(
                Strings.getString(cls.getName(), 322), false
            );
        }

        menu.clearItems();
        menu.appendItems(listChildren(currentDir));

        // Commands that act on a selected item are offered only when there is one, so the handlers
        // below can always read a selected item.
        if(menu.getItemCount() > 0) {
            menu.addCommand(selectCommand);
            menu.addCommand(editCommand);
            menu.addCommand(deleteCommand);
        } else {
            menu.removeCommand(selectCommand);
            menu.removeCommand(editCommand);
            menu.removeCommand(deleteCommand);
        }
    }

    public void commandAction(Command c, Displayable d) {
        Screen screen;
        String item;
        int i;

        // The menu's events arrive from the GameCanvas displaying it, so the menu is recognized
        // through the canvas's screen.
        if(d instanceof GameCanvas) {
            if((screen = ((GameCanvas)d).getScreen()) == menu) {
                if(c == selectCommand) {
                    // An item ending in '/' is a folder, and selecting it descends into it; e.g.
                    // "a/" plus "b/" gives "a/b/".
                    if((item = menu.getItem(
                        menu.getSelectedIndex()
                    )).endsWith("/")) {
                        currentDir = currentDir + item;
                        refreshMenu();
                        return;
                    }

                    // The snippet is inserted at the caret: text "abcd" with caret 2 and snippet
                    // "X" becomes "abXcd".
                    if(target instanceof TextField) {
                        TextField tf = (TextField)target;

                        tf.setString(
                            tf.getString().substring(
                                0, tf.getCaretPosition()
                            ) + (
                                getValue(currentDir + item)
                            ) + tf.getString().substring(
                                tf.getCaretPosition()
                            )
                        );
                    } else if(target instanceof TextBox) {
                        TextBox tf = (TextBox)target;

                        tf.setString(
                            tf.getString().substring(
                                0, tf.getCaretPosition()
                            ) + (
                                getValue(currentDir + item)
                            ) + tf.getString().substring(
                                tf.getCaretPosition()
                            )
                        );
                    } else {
                        throw new RuntimeException(
                            "Internal error: invalid target"
                        );
                    }
                    AppContext.screenManager.show(returnScreen);
                } else if(c == newKeyCommand) {
                    // A null editKey tells the form handler this is a new snippet; the name field
                    // starts from AppUtil.formatName.
                    editKey = null;
                    nameField.setString(AppUtil.formatName(-1L));
                    valueField.setString("");
                    AppContext.screenManager.show(form);
                } else if(c == editCommand) {
                    // A snippet opens in the form under its full key. A folder opens in the text
                    // box, with its trailing '/' removed, for renaming.
                    if(!(item = menu.getItem(
                        menu.getSelectedIndex()
                    )).endsWith("/")) {
                        nameField.setString(item);
                        editKey = currentDir + item;

                        valueField.setString(
                            getValue(currentDir + item)
                        );
                        AppContext.screenManager.show(form);
                    } else {
                        textBox.setString(
                            item.substring(0, item.length() - 1)
                        );

                        folderMode = false;
                        AppContext.screenManager.show(textBox);
                    }
                } else if(c == deleteCommand) {
                    item = menu.getItem(menu.getSelectedIndex());

                    // A folder is deleted together with every snippet under it.
                    if((item = currentDir + item).endsWith("/")) {
                        removeFolder(item);
                    } else {
                        removeValue(item);
                    }
                    refreshMenu();
                } else if(c == newFolderCommand) {
                    textBox.setString(AppUtil.formatName(-1L));

                    folderMode = true;
                    AppContext.screenManager.show(textBox);
                } else if(c == upCommand) {
                    // Searching from length - 2 skips the trailing '/'. "a/b/" finds '/' at 1 and
                    // becomes "a/"; "a/" finds none and becomes the root. At the root the start
                    // index is -2, so no '/' is found.
                    if((i = currentDir.lastIndexOf(
                        '/', currentDir.length() - 2
                    )) >= 0) {
                        currentDir = currentDir.substring(0, i + 1);
                    } else {
                        currentDir = "";
                    }
                    refreshMenu();
                } else if(c == cancelCommand) {
                    AppContext.screenManager.show(returnScreen);
                }
            }
        } else if(d == form) {
            if(c == selectCommand) {
                // An empty name is ignored and the form stays shown.
                if(nameField.getString().length() == 0) {
                    return;
                }

                // Removing editKey first turns a changed name into a rename. For a new snippet it
                // removes the key about to be written, if present, before putValue stores it.
                removeValue(editKey != null ? editKey
                    : currentDir + nameField.getString());
                putValue(currentDir + nameField.getString(),
                    valueField.getString()
                );
                refreshMenu();
            }
            // Cancel, and select after a save, both return to the menu.
            AppContext.screenManager.show(menu);
        } else if(d == textBox) {
            if(c == selectCommand) {
                if(textBox.getString().length() == 0) {
                    return;
                }

                if(folderMode) {
                    // The typed name passes through AppUtil.escapeName and gets a trailing '/',
                    // the form every folder key takes.
                    addFolder(currentDir
                        + AppUtil.escapeName(textBox.getString())
                        + "/"
                    );
                } else {
                    // Renames the folder still selected in the menu, the one the edit command
                    // opened the text box for.
                    renameFolder(
                        currentDir + menu.getItem(
                            menu.getSelectedIndex()
                        ),
                        currentDir
                            + AppUtil.escapeName(textBox.getString())
                            + "/"
                    );
                }
                refreshMenu();
            }
            AppContext.screenManager.show(menu);
        }
    }

    /**
     * Wraps the checked ClassNotFoundException in an unchecked error so callers need not handle
     * it.
     */
    private static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
