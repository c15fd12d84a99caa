/*
 * Shows a full-screen, scrollable list of volume roots, folder contents, a recent-files list or a
 * "buf:/" listing of scheduled entries, and turns key events into menu actions. loadDirectory
 * rebuilds the entries Vector for AppContext.currentFolder and resets the selection. selectIndex
 * keeps selected, firstVisible and the horizontal text-scroll state consistent, and copies the
 * selected name into AppContext.currentEntry, which enterEntry and runAction later read. render
 * draws that state into an off-screen image, and a thread started by onShow moves the long
 * selected name back and forth and steps frameTimer. Three LCDUI Lists let the user pick a module
 * for the current entry, assign favorite slots or register buffer operations. runAction may block
 * on lock until the next loadDirectory calls notifyAll.
 */
package app.ui;

import app.core.Carousel;
import app.core.ErrorLog;
import app.core.EntryVisitor;
import app.core.Graphics2;
import app.core.LoggingTask;
import app.core.ModuleRegistry;
import app.core.provider.PathUtils;
import app.core.provider.ResourceLoader;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Runnable drives the animation thread started in onShow, and CommandListener receives commands
 * from the three module and operation Lists created in the constructor.
 */
public final class FileBrowser extends app.compat.BaseCanvas implements Runnable, CommandListener {

    /* ------------------------------------------------------------------
     * Dimensions and layout
     * ------------------------------------------------------------------ */

    private int width;
    /**
     * Screen height, read once in the constructor; the off-screen buffer and frameTimer are sized
     * from it and are never resized afterwards.
     */
    private int height;
    /**
     * Height of the list area between header and footer, recomputed by setLayout from height minus
     * topOffset and bottomOffset.
     */
    private int listHeight;

    /**
     * Whole rows that fit, by integer division in setLayout: listHeight 280 with rowHeight 18
     * gives 15. render draws one extra row so a partly visible row still appears.
     */
    private int visibleRows;
    /**
     * Row pitch: the larger of the theme icon height and the plain list font height, so both the
     * icon and the name fit in every row.
     */
    private int rowHeight;

    /**
     * Header height, or 0 in compact layout. The list is drawn translated down by this amount.
     */
    private int topOffset;
    /**
     * Footer (soft-key bar) height; setLayout always makes it equal to topOffset.
     */
    private int bottomOffset;

    /**
     * Recomputed on every non-compact render. It is the x where the middle footer region starts,
     * and it is also used as the width of each of the left and right soft-key regions.
     */
    private int centerX;
    /**
     * Width of the middle footer region that holds the fire icon or the app title.
     */
    private int centerWidth;
    /**
     * When true, render draws neither header nor footer, and key presses skip the pressed-button
     * animation.
     */
    private boolean compactLayout;

    /* ------------------------------------------------------------------
     * State
     * ------------------------------------------------------------------ */

    private boolean loaded;
    /**
     * selectIndex keeps this within 0 and entries.size() - visibleRows, clamped at 0 when the list
     * is shorter than the screen.
     */
    private int firstVisible;     // index of the first row drawn at the top
    private int selected;         // index of the currently selected entry
    /**
     * loadDirectory resets this to -1. toggleMark drops it back to -1 when the last mark is
     * removed, so 0 only exists briefly inside the mark methods.
     */
    private int markedCount;      // -1 = no multi-selection; >=0 = count

    /**
     * Besides being drawn, the title is compared with the localized root, favorites and buffer
     * strings in render to pick the header icon.
     */
    private String currentTitle;
    /**
     * FileItem rows. Every listing except the root list puts ".." at index 0, which is why most
     * range checks and sorts start at 1.
     */
    private Vector entries;

    /* Path shown before the last enterEntry() */
    public String previousPath;

    /* Button-press state */
    private boolean leftKeyPressed;
    /**
     * The three pressed flags are set on key press and cleared on the matching release or by
     * loadDirectory. Only render reads them, to draw a soft key as held.
     */
    private boolean rightKeyPressed;
    private boolean centerKeyPressed;

    /* Long-press counting and key modifiers */
    private int keyRepeatCount;
    /**
     * A key release is acted on only while this is true; it is set by a press and cleared by
     * onShow and by a long press, so the release that ends a long press is ignored.
     */
    private boolean keyActive;
    /**
     * When set, the next released key code gets bit 0x20000000 ORed in before dispatch, and the
     * flag is then cleared.
     */
    private boolean shiftToggle;

    /* Animation */
    private boolean running;
    /**
     * Default 24, replaced by loadFireIcon with the icon paired to the fire key's action in
     * MenuScreen.menuItems.
     */
    private int fireIcon;     // icon shown for the center key's action
    /**
     * Pixel width of the selected name in the font render uses for it, so the scroll bounds in run
     * match the drawn text.
     */
    private int textWidth;
    /**
     * X position of the selected name. It starts at the left text edge and run moves it one pixel
     * per tick while scrolling.
     */
    private int textX;
    /**
     * -1 moves the selected name left, +1 moves it right, and 0 means it fits and stays still.
     */
    private int scrollDirection;
    /**
     * Ticks left to hold still at an end of the scroll before moving again.
     */
    private int pauseFrames;
    /**
     * Hold length in ticks, set by run to about 600 ms worth of scroll ticks.
     */
    private int pauseFrameLimit;
    /**
     * The current animation thread, or null. onShow joins an old one before starting a new one.
     */
    private Thread repaintThread;
    /**
     * Stepped by run on its own interval. It is created inset by one pixel from the screen edges.
     */
    private BouncingAnimation frameTimer;
    /**
     * Monitor shared by runAction, which waits on it, and loadDirectory, which notifies it.
     */
    private Object lock;

    /* Off-screen buffer */
    private Image bufferImage;
    /**
     * Everything is drawn here first and copied to the screen in a single drawImage at the end of
     * render.
     */
    private Graphics2 bufferGraphics;

    /* Font selection — adapt to Settings.largeListFont */
    private app.core.StringSplitter hiddenFilter;
    /**
     * Used in loadDirectory together with ResourceLoader.isTempPath to skip names; a name is
     * dropped only when both checks agree.
     */
    private app.core.TextFont normalFont;
    /**
     * The four list fonts are chosen by isFolder and isHidden: bold for folders, italic for hidden
     * entries, both for hidden folders. selectIndex and render must choose the same way.
     */
    private app.core.TextFont folderFont;
    private app.core.TextFont markedFont;
    private app.core.TextFont markedFolderFont;
    /**
     * Height of fontSet, the font for header and footer text; setLayout uses it to size those
     * bars.
     */
    private int fontHeight;
    private app.core.TextFont fontSet;

    /* Command objects */
    private Command openCommand;
    /**
     * Command labels come from numbered string ids; useCommand and clearCommand are shared by
     * rootList and favoritesList, and commandAction tells them apart by the Displayable.
     */
    private Command useCommand;
    private Command clearCommand;
    private Command favoritesCommand;
    private Command backCommand;
    private Command cancelCommand;

    /* Module selector lists */
    private List rootList;
    /**
     * One row per bookmark slot, rebuilt each time it is opened, so row index equals the
     * Settings.bookmarks index.
     */
    private List favoritesList;
    /**
     * Rows follow ModuleRegistry.getOperations order, and commandAction maps the selected row back
     * through getOperation(index).
     */
    private List bufferList;


    /* ------------------------------------------------------------------
     * Construction
     * ------------------------------------------------------------------ */

    /**
      * Remember the current location and switch to the buffer listing.
      */
    public final void openBuffer() {
        // The return point is saved only when leaving a normal listing; saving it while already in
        // "buf:/" would make goUp come back to "buf:/" itself. Requires a valid selected index
        // into entries.
        if (!"buf:/".equals(AppContext.currentFolder)) {
            AppContext.bufferReturnFolder = AppContext.currentFolder;
            AppContext.bufferReturnName = ((FileItem) entries.elementAt(selected)).getFileName();
        }
        AppContext.currentFolder = "buf:/";
        ListingCanvas.show(this);
    }

    /**
     * Creation order matters: entries must exist before setLayout, because setLayout reads
     * entries.size(); normalFont must exist before rowHeight; the Lists must exist before
     * refreshLists fills them.
     */
    public FileBrowser() {
        lock = new Object();
        openCommand = new Command(app.compat.Strings.getString(this, 27), Command.ITEM, 1);
        useCommand = new Command(app.compat.Strings.getString(this, 326), Command.OK, 2);
        clearCommand = new Command(app.compat.Strings.getString(this, 327), Command.OK, 3);
        favoritesCommand = new Command(app.compat.Strings.getString(this, 393), Command.OK, 4);
        backCommand = new Command(app.compat.Strings.getString(this, 13), Command.BACK, 5);
        cancelCommand = new Command(app.compat.Strings.getString(this, 41), Command.BACK, 5);
        setFullScreen(true);

        /* Four fonts: plain, bold, italic, bold italic */
        int fontSize = Settings.largeListFont ? 0 : Font.SIZE_SMALL;
        normalFont = app.core.TextFont.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
        folderFont = app.core.TextFont.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, fontSize);
        markedFont = app.core.TextFont.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, fontSize);
        markedFolderFont = app.core.TextFont.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, fontSize);
        fontSet = app.core.TextFont.getDefault();
        fontHeight = fontSet.getHeight();
        currentTitle = "";
        entries = new Vector();
        hiddenFilter = new app.core.StringSplitter("~*.tmp", true);
        compactLayout = false;
        // Set true so render draws the (still empty) list; loadDirectory sets it false while it
        // rebuilds entries.
        loaded = true;

        setFullScreen(true);
        // Screen size is taken once; the off-screen image, layout and frameTimer all use these
        // values, and later size changes are not followed.
        width = getScreenWidth();
        listHeight = height = getScreenHeight();
        // Must follow creation of normalFont, and must precede setLayout, which divides by it.
        rowHeight = Math.max(PlayerUiTheme.fontHeight, normalFont.getHeight());
        bufferImage = Image.createImage(width, height);
        bufferGraphics = new Graphics2(bufferImage.getGraphics());
        setLayout(compactLayout);
        // Animation bounds stay one pixel inside each screen edge.
        frameTimer = new BouncingAnimation(1, 1, width - 2, height - 2);

        rootList = new List(app.compat.Strings.getString(this, 279), Choice.IMPLICIT);
        favoritesList = new List(app.compat.Strings.getString(this, 393), Choice.IMPLICIT);
        bufferList = new List(app.compat.Strings.getString(this, 107), Choice.IMPLICIT);
        // Filled before commands are attached so every List already has its rows.
        refreshLists();

        // openCommand replaces the default select command, so choosing a row fires openCommand.
        // commandAction still also accepts List.SELECT_COMMAND.
        rootList.addCommand(openCommand);
        rootList.setSelectCommand(openCommand);
        rootList.removeCommand(List.SELECT_COMMAND);
        rootList.addCommand(useCommand);
        rootList.addCommand(clearCommand);
        rootList.addCommand(favoritesCommand);
        rootList.addCommand(cancelCommand);
        rootList.setCommandListener(this);

        // In the favorites list, choosing a row assigns the module highlighted in rootList to that
        // slot, through useCommand.
        favoritesList.addCommand(useCommand);
        favoritesList.setSelectCommand(useCommand);
        favoritesList.removeCommand(List.SELECT_COMMAND);
        favoritesList.addCommand(clearCommand);
        favoritesList.addCommand(backCommand);
        favoritesList.setCommandListener(this);

        // bufferList keeps the default select command; commandAction registers the chosen
        // operation when it arrives.
        bufferList.addCommand(cancelCommand);
        bufferList.setCommandListener(this);

        // Needs keyFire from the base class and MenuScreen.menuItems to be available at
        // construction time.
        loadFireIcon();
    }

    /**
      * Refresh module and buffer lists from the registry.
      */
    public final void refreshLists() {
        // Row order must match ModuleRegistry.getNames, because commandAction converts a selected
        // row back to a key with ModuleRegistry.getName(index). The buffer list relies on the same
        // rule with getOperations and getOperation.
        rootList.deleteAll();
        Enumeration moduleEnum = ModuleRegistry.getNames();

        while (moduleEnum.hasMoreElements()) {
            String name = (String) moduleEnum.nextElement();
            rootList.append(ModuleRegistry.getClassName(name), ModuleRegistry.getImage(name));
        }
        bufferList.deleteAll();
        Enumeration opEnum = ModuleRegistry.getOperations();

        while (opEnum.hasMoreElements()) {
            String name = (String) opEnum.nextElement();
            bufferList.append(ModuleRegistry.getClassName(name), ModuleRegistry.getImage(name));
        }
    }

    /**
      * Return an enumeration of all {@link FileItem} in the current directory.
      */
    public final Enumeration getEntries() {
        // Enumerates the live Vector, so the listing should not be rebuilt while a caller is still
        // walking it.
        return entries.elements();
    }

    /**
      * Return the {@link FileItem} at the specified index.
      */
    public final FileItem getEntry(int index) {
        // Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0..size-1.
        return (FileItem) entries.elementAt(index);
    }

    /**
      * Return the index of the currently selected item.
      */
    public final int getSelectedIndex() {
        return selected;
    }

    /**
     * -1 when mark mode is off; otherwise the number of marked rows.
     */
    public final int getMarkedCount() {
        return markedCount;
    }

    /**
     * Rebuilds entries for AppContext.currentFolder. "" gives the root list; "fav:/", "null:/" and
     * "buf:/" are pseudo folders; anything else is read from the file system. selectName, when
     * non-empty, is the display path to reselect. After it returns entries is never empty, since
     * every branch adds ".." or the favorites row.
     */
    public final void loadDirectory(String selectName) {
        // While false, render skips drawing and only blits the previous image, so a half-built
        // list is never shown.
        loaded = false;
        // Marks live on the FileItem objects, which are all replaced here, so mark mode is always
        // left.
        markedCount = -1;
        if (AppContext.currentFolder.length() == 0) {
        	loadRootList(selectName);
        } else {
        	String fullPath;
        	if (AppContext.currentFolder.equals("fav:/")) {
        		entries.removeAllElements();
        	    firstVisible = 0;
                // Defaults to the first row after "..". If only ".." exists, selectIndex later
                // clamps 1 down to 0.
                selected = 1;
        	    entries.addElement(new FileItem("..", PlayerUiTheme.getIcon(5)));
                String aString;
                Enumeration e = Settings.getRecentFiles();
                // The title is set in the loop's initializer, and the add happens in the update
                // clause after the body has read the next name into aString.
                for (currentTitle = app.compat.Strings.getString(this, 1); e.hasMoreElements();
                 entries.addElement(new FileItem(aString, Settings.favSpecial))) {
                    aString = (String) e.nextElement();
                }

                if (Settings.sortOrder > 0) {
                    // The sort range starts at index 1 so ".." stays first. Sorting is skipped
                    // when sortOrder is 0 or less.
                    FileItem.sort(entries, Settings.sortOrder, Settings.caseSensitive, !Settings.sortDescending, 1, entries.size() - 1);
                }
                // fullPath is simply selectName; the first row whose display path equals it
                // becomes selected, and the search starts at 1 to skip "..".
                if ((fullPath = selectName) != null && fullPath.length() > 0) {
                    for (int i = 1; i < entries.size(); i++) {
                        if (((FileItem) entries.elementAt(i)).getDisplayPath().equals(fullPath)) {
                            selected = i;
                            break;
                        }
                    }
                }
        	} else if (AppContext.currentFolder.equals("null:/")) {
        		// This pseudo folder holds nothing but the ".." row.
        		currentTitle = app.compat.Strings.getString(this, 324);
                entries.removeAllElements();
                firstVisible = 0;
                selected = 1;
        	    entries.addElement(new FileItem("..", PlayerUiTheme.getIcon(5)));
        	} else if (AppContext.currentFolder.equals("buf:/")) {
        		String aString1;
                // Each scheduled entry name becomes a row flagged with Settings.bufSpecial.
                Enumeration enum1 = TaskScheduler.getEntries();
                currentTitle = app.compat.Strings.getString(this, 81);
                entries.removeAllElements();
                firstVisible = 0;
                selected = 1;
                entries.addElement(new FileItem("..", PlayerUiTheme.getIcon(5)));
                while (enum1.hasMoreElements()) {
                    aString1 = (String) enum1.nextElement();
                    entries.addElement(new FileItem(aString1, Settings.bufSpecial));
                }
        	} else {
        		// Retries until a readable folder is found: when listChildren returns null, the
        		// last path segment is removed and the parent is tried, ending at the root list if
        		// no ancestor is readable.
        		while (true) {
                    boolean flag = false;
                    Enumeration enum1;
                    if ((enum1 = FileUtil.listChildren(AppContext.currentFolder, Settings.showHidden)) != null) {
                        // The path is shortened with ".." so it fits between the header icon and
                        // the app title drawn at the right edge, with 6 pixels of padding.
                        currentTitle = fontSet.truncateText(AppContext.currentFolder, "..", width - PlayerUiTheme.scaledIconWidth - 6 - fontSet.stringWidth(app.compat.Strings.appTitle), true);
                        entries.removeAllElements();
                        entries.addElement(new FileItem("..", PlayerUiTheme.getIcon(5)));
                        // In ResourceLoader's root path every child is added without filtering;
                        // elsewhere temporary names are filtered.
                        if (AppContext.currentFolder.equals(ResourceLoader.getRootPath())) {
                            while (enum1.hasMoreElements()) {
                                entries.addElement(new FileItem(AppContext.currentFolder, (String) enum1.nextElement(), false));
                            }
                        } else {
                        	while (enum1.hasMoreElements()) {
                                String str1 = (String) enum1.nextElement();
                                /* Skip temporary files the loader excludes */
                                if (hiddenFilter.matches(str1)
                                 && ResourceLoader.isTempPath(AppContext.currentFolder + str1)) {
                                    continue;
                                }
                                entries.addElement(new FileItem(AppContext.currentFolder, str1, false));
                            }
                        }
                        if (Settings.sortOrder > 0) {
                            FileItem.sort(entries, Settings.sortOrder, Settings.caseSensitive, !Settings.sortDescending, 1, entries.size() - 1);
                        }
                        // Scrolling and selection restart at the first real entry before any
                        // selectName match.
                        firstVisible = 0;
                        selected = 1;
                        if (selectName != null && selectName.length() > 0) {
                            for (int k = 1; k < entries.size(); k++) {
                                if (((FileItem) entries.elementAt(k)).getDisplayPath().equals(selectName)) {
                                    selected = k;
                                    break;
                                }
                            }
                        }
                        // flag tells the outer loop the folder was read; otherwise the parent is
                        // tried.
                        flag = true;
                    }
                    if (flag) {
                        break;
                    }
                    /* Directory unreadable: step up to its parent */
                    int j;
                    if ((j = (AppContext.currentFolder = AppContext.currentFolder.substring(0, AppContext.currentFolder.length() - 1)).lastIndexOf('/')) >= 0) {
                        AppContext.currentFolder = AppContext.currentFolder.substring(0, j);
                    } else {
                        AppContext.currentFolder = "";
                    }
                    // An empty folder means the whole path was unreadable, so the volume list is
                    // shown instead.
                    if (AppContext.currentFolder.length() <= 0) {
                        loadRootList(selectName);
                        break;
                    }
                    // Folder paths keep a trailing '/' so names can be appended directly.
                    AppContext.currentFolder = AppContext.currentFolder + '/';
                }
        	}
        }
        loaded = true;
        // Pressed-state flags are cleared so no soft key is drawn held after a reload.
        centerKeyPressed = false;
        rightKeyPressed = false;
        leftKeyPressed = false;

        /* Restore selection marker and repaint */
        selectIndex(selected);

        /* Wake up a caller waiting in runAction() */
        synchronized (lock) {
            // Releases runAction if it is waiting after opening a single entry with a module.
            lock.notifyAll();
        }
    }

    /**
      * Remove the entry at the specified index from the directory list.
      *
      * @param index
      *            entry to remove
      */
    public final void removeEntry(int index) {
        // Index 0 is never removed, so ".." (or the first volume in the root list) stays.
        // selectIndex re-clamps selected in case the last row was removed.
        if (index > 0 && index < entries.size()) {
            entries.removeElementAt(index);
            selectIndex(selected);
        }
    }

    /**
      * Load the root directory list (volume list + favorites).
      */
    private void loadRootList(String selectName) {
        // The root list has no ".." row, so selection starts at 0. Volumes come first, and the
        // favorites row is always appended last.
        currentTitle = app.compat.Strings.getString(this, 0);
        entries.removeAllElements();
        firstVisible = 0;
        selected = 0;
        Enumeration roots;
        if ((roots = FileUtil.listRoots()) != null) {
            while (roots.hasMoreElements()) {
                String str;
                entries.addElement(new FileItem(str = (String) roots.nextElement(), PlayerUiTheme.getIcon(3)));
                // A volume whose name equals selectName becomes selected; for example "e:/" after
                // goUp from "e:/".
                if (str.equals(selectName)) {
                    selected = entries.size() - 1;
                }
            }
        }
        entries.addElement(new FileItem(app.compat.Strings.getString(this, 1), PlayerUiTheme.getIcon(4)));
        // The favorites row is selected when returning from "fav:/", or when selectName is its
        // localized title.
        if ("fav:/".equals(selectName) || app.compat.Strings.getString(this, 1).equals(selectName)) {
            selected = entries.size() - 1;
        }
    }

    /**
      * Load the attributes of the entry at the specified index.
      */
    public final void openEntry(int index) {
        // Ignores row 0 and the whole root list, whose rows are volumes rather than files.
        if (index > 0 && index < entries.size() && AppContext.currentFolder.length() != 0) {
            ((FileItem) entries.elementAt(index)).loadAttributes();
        }
    }

    /**
      * Rename the entry at the specified index.
      */
    public final void renameEntry(String newName, int index) {
        // The row is rebuilt as a new FileItem in the current folder; pseudo folders pass their
        // special flag. currentEntry is set to the new name so later actions use it.
        if (index > 0 && index < entries.size() && AppContext.currentFolder.length() != 0) {
            boolean special = false;
            if ("fav:/".equals(AppContext.currentFolder)) {
                special = Settings.favSpecial;
            } else if ("buf:/".equals(AppContext.currentFolder)) {
                special = Settings.bufSpecial;
            }
            entries.setElementAt(new FileItem(AppContext.currentFolder, newName, special), index);
            AppContext.currentEntry = newName;
            selectIndex(selected);
        }
    }

    /**
      * Remove all multi-selection marks.
      */
    private void clearMarks() {
        // Starting mark mode: every row is unmarked and the count is set to 0 rather than -1.
        for (Enumeration enum2 = entries.elements(); enum2.hasMoreElements();) {
            ((FileItem) enum2.nextElement()).setSelected(false);
        }
        markedCount = 0;
    }

    /**
      * Toggle the multi-selection mark on the current entry.
      */
    public final void toggleMark() {
        // Trace: with markedCount -1, clearMarks sets 0; marking row 3 makes it 1 and moves the
        // selection to row 4. If row 0 is selected nothing is toggled, the count stays 0 and mark
        // mode ends again.
        if (AppContext.currentFolder.length() > 0) {
            if (markedCount < 0) {
                clearMarks();
            }
            if (selected > 0) {
                FileItem item = (FileItem) entries.elementAt(selected);
                if (item.isSelected()) {
                    item.setSelected(false);
                    markedCount--;
                } else {
                    item.setSelected(true);
                    markedCount++;
                }
            }
            if (markedCount == 0) {
                markedCount = -1;
            } else {
                // Moving to the next row after each toggle lets repeated presses mark a run of
                // entries; selectIndex clamps at the last row.
                selectIndex(selected + 1);
            }
            repaint();
        }
    }

    /**
      * Mark all entries.
      */
    public final void markAll() {
        // All rows, including index 0, get the mark flag, but the count is size - 1, leaving out
        // the first row.
        if (AppContext.currentFolder.length() > 0) {
            if (markedCount < 0) {
                clearMarks();
            }
            for (Enumeration enum3 = entries.elements(); enum3.hasMoreElements();) {
                ((FileItem) enum3.nextElement()).setSelected(true);
            }
            markedCount = entries.size() - 1;
            repaint();
        }
    }

    /**
      * Unmark all entries.
      */
    public final void unmarkAll() {
        // Does nothing unless mark mode is on.
        if (markedCount >= 0) {
            for (Enumeration enum4 = entries.elements(); enum4.hasMoreElements();) {
                ((FileItem) enum4.nextElement()).setSelected(false);
            }
            markedCount = -1;
            repaint();
        }
    }

    /**
      * Navigate to the parent directory or root list.
      */
    public final void goUp() {
        // At the root list there is no parent: the app is destroyed when exitWhenEmpty is set,
        // otherwise nothing happens.
        if (AppContext.currentFolder.length() == 0) {
            if (Settings.exitWhenEmpty) {
                AppContext.destroyApp();
            }
            return;
        }
        String selectName;
        // Leaving favorites returns to the root list with the favorites row selected.
        if (AppContext.currentFolder.equals("fav:/")) {
            selectName = "fav:/";
            AppContext.currentFolder = "";
        } else if (AppContext.currentFolder.equals("buf:/")) {
            // Returns to the folder and entry that openBuffer saved.
            selectName = AppContext.bufferReturnName;
            AppContext.currentFolder = AppContext.bufferReturnFolder;
        } else {
            int j;
            // Cuts after the last '/' before the trailing one. "e:/music/rock/" gives j = 9,
            // selectName "rock/" and folder "e:/music/".
            if ((j = AppContext.currentFolder.substring(0, AppContext.currentFolder.length() - 1).lastIndexOf('/') + 1) > 0) {
                selectName = AppContext.currentFolder.substring(j);
                int dot;
                // For a name such as "pack.ext/", the text between the last '.' and the trailing
                // '/' is taken as the extension. If its kind is 1 the slash is dropped, matching
                // how enterEntry opened kind-1 files as folders by appending '/'.
                if ((dot = selectName.lastIndexOf('.') + 1) > 0 && ModuleRegistry.getKind(selectName.substring(dot, selectName.length() - 1)) == 1) {
                    selectName = selectName.substring(0, selectName.length() - 1);
                }
                AppContext.currentFolder = AppContext.currentFolder.substring(0, j);
            } else {
                // A top-level path such as "e:/" has no earlier '/', so j is 0. The whole path
                // becomes selectName and the root list is shown.
                selectName = AppContext.currentFolder;
                AppContext.currentFolder = "";
            }
        }
        ListingCanvas.showPath(this, selectName);
    }

    /**
      * Navigate into the currently selected entry.
      */
    public final void enterEntry() {
        // Remembered before any navigation so callers can tell where the user came from.
        previousPath = AppContext.currentFolder;
        // currentEntry was set by selectIndex, so this tests whether the selected row is "..".
        if (AppContext.currentEntry.equals("..")) {
            goUp();
        } else {
            FileItem item = (FileItem) entries.elementAt(selected);
            AppContext.currentFolder = item.getParentPath();
            AppContext.currentEntry = item.getFileName();
            // An empty parent path means a root list row, which maps to a pseudo folder or a
            // volume path ending in '/'.
            if (AppContext.currentFolder.length() == 0) {
                if (AppContext.currentEntry.equals(app.compat.Strings.getString(this, 1))) {
                    AppContext.currentEntry = "fav:/";
                } else if (AppContext.currentEntry.equals(app.compat.Strings.getString(this, 324))) {
                    AppContext.currentEntry = "null:/";
                } else {
                    int j;
                    // Cuts just after the last '/': "e:/" stays "e:/", and a name with no '/',
                    // such as "e:", becomes "e:/".
                    if ((j = AppContext.currentEntry.lastIndexOf('/') + 1) > 0) {
                        AppContext.currentEntry = AppContext.currentEntry.substring(0, j);
                    } else {
                        AppContext.currentEntry = AppContext.currentEntry + '/';
                    }
                }
            }
            // A trailing '/' marks a folder, so it is appended to the path and the listing is
            // shown.
            if (AppContext.currentEntry.charAt(AppContext.currentEntry.length() - 1) == '/') {
                AppContext.currentFolder = AppContext.currentFolder + AppContext.currentEntry;
                ListingCanvas.show(this);
            } else {
                int kind;
                // Files whose extension has kind 1 are opened like folders by adding '/'.
                if ((kind = ModuleRegistry.getKind(app.compat.AppUtil.getExtension(AppContext.currentEntry))) == 1) {
                    AppContext.currentFolder = AppContext.currentFolder + AppContext.currentEntry + "/";
                    ListingCanvas.show(this);
                } else {
                    // Any other file: a Carousel is built from the matching files in its folder
                    // and set to this file. The call waits for its workers, then dispatches
                    // through onFileRead on the current panel.
                    String str = AppContext.currentFolder + AppContext.currentEntry;
                    Carousel newPage = new Carousel(FileUtil.listMatching(str, null, Settings.showHidden));
                    newPage.setCurrent(str);
                    newPage.joinWorkers();
                    onFileRead(newPage, null, AppContext.panelManager.getCurrent());
                }
            }
        }
    }

    /**
      * Dispatch the selected entry to the appropriate module.
      *
      * @param page
      *            current file list
      * @param moduleName
      *            module identifier, or null to pick one by file extension
      * @param pageIndex
      *            index of the page the file is opened on
      */
    public final void onFileRead(Carousel page, String moduleName, int pageIndex) {
        // Dispatch order: kind 2 modules open the file directly, otherwise the text viewer is used
        // if enabled and present, otherwise the module picker list is shown.
        String current;
        String normalized = app.compat.AppUtil.getExtension(current = page.currentItem());
        // Only the panel on screen moves its selection to the opened file, found by comparing full
        // paths.
        if (pageIndex == AppContext.panelManager.getCurrent()) {
            String temp = current;
            for (int i = 0; i < entries.size(); i++) {
                FileItem item;
                if ((item = (FileItem) entries.elementAt(i)).getFullPath().equals(temp)) {
                    selectIndex(i);
                    break;
                }
            }
        }
        int kind;
        String actionKey;
        // An explicit moduleName overrides the extension both for the kind lookup and as the key
        // to instantiate; without one, the extension's alias is used.
        if ((kind = ModuleRegistry.getKind((actionKey = moduleName) != null ? actionKey : normalized)) == 2) {
            if (actionKey == null) {
                actionKey = ModuleRegistry.getAlias(normalized);
            }
            try {
                ((EntryVisitor) ModuleRegistry.instantiate(actionKey)).visit(current, page);
            } catch (Exception ex) {
                // A failing module is logged under code 122. The panel annotation below is still
                // set with the module's class name.
                ErrorLog.logError(122, ex);
            }
            AppContext.panelManager.setAnnotation(pageIndex, ModuleRegistry.getClassName(actionKey));
        } else if (Settings.openUnknownAsText && app.compat.AppUtil.hasClass("modules.text.TextViewer")) {
        	modules.text.TextViewer.getInstance().open(current);
        } else {
            showFileList();
        }
    }

    /* ------------------------------------------------------------------
     * CommandListener — root list, buffer list, favorites list
     * ------------------------------------------------------------------ */

    public final void commandAction(Command command, Displayable displayable) {
        // One listener serves all three Lists, told apart by the Displayable argument.
        if (displayable == rootList) {
            /* Module selector: Select, Open or Use → run action / open, "Favorites" command → slot picker */
            if (command == favoritesCommand) {
                // The slot list is rebuilt on each opening. Empty slots show placeholder string
                // ids counted from 394, one per slot.
                favoritesList.deleteAll();
                for (int i = 0; i < Settings.bookmarks.length; i++) {
                    String slotKey;
                    if ((slotKey = Settings.bookmarks[i]).length() > 0) {
                        favoritesList.append(ModuleRegistry.getClassName(slotKey), ModuleRegistry.getImage(slotKey));
                    } else {
                        favoritesList.append(app.compat.Strings.getString(this, i + 394), null);
                    }
                }
                AppContext.screenManager.show(favoritesList);
                return;
            }
            // The canvas is brought back before acting so any module screen opens on top of it.
            AppContext.screenManager.show(this);
            String actionKey;
            if (command == openCommand || command == List.SELECT_COMMAND) {
                // Modules whose kind is not 2 go through runAction with applyToAll false: the
                // association is used once and then restored. Kind 2 modules open the current
                // entry directly.
                if (ModuleRegistry.getKind(actionKey = ModuleRegistry.getName(rootList.getSelectedIndex())) != 2) {
                    /* Single-level module: apply action to current file */
                    runAction(actionKey, false);
                } else {
                    /* Multi-level module: open its file browser */
                    onFileRead(new Carousel(AppContext.currentFolder + AppContext.currentEntry), actionKey, AppContext.panelManager.getCurrent());
                }
            } else if (command == useCommand) {
                // Same as open, but applyToAll true keeps the association and does not wait.
                runAction(ModuleRegistry.getName(rootList.getSelectedIndex()), true);
            } else if (command == clearCommand) {
                // A null module only updates the alias for this entry's key; runAction does not
                // enter the entry.
                runAction(null, true);
            }
        } else if (displayable == bufferList) {
            /* Operation selector */
            AppContext.screenManager.show(this);
            // Only the select command registers an operation; cancel just returns to the canvas.
            if (command == List.SELECT_COMMAND) {
                ((LoggingTask) ModuleRegistry.instantiate(ModuleRegistry.getOperation(bufferList.getSelectedIndex()))).register();
            }
        } else if (displayable == favoritesList) {
            /* Favorite slot editor */
            int slot = favoritesList.getSelectedIndex();
            if (command == useCommand || command == List.SELECT_COMMAND) {
                // Stores the module currently highlighted in rootList, not anything picked in this
                // list.
                Settings.bookmarks[slot] = ModuleRegistry.getName(rootList.getSelectedIndex());
                favoritesList.set(slot, ModuleRegistry.getClassName(Settings.bookmarks[slot]),
                        ModuleRegistry.getImage(Settings.bookmarks[slot]));
            } else if (command == clearCommand) {
                Settings.bookmarks[slot] = "";
                favoritesList.set(slot, app.compat.Strings.getString(this, slot + 394), null);
            } else {
                // Any other command, such as backCommand, returns to the module list.
                AppContext.screenManager.show(rootList);
            }
        }
    }

    /**
      * Apply a module action to the currently selected item or all marked items.
      *
      * @param moduleName
      *            module identifier (null to clear action)
      * @param applyToAll
      *            true to apply to all marked/selected items
      */
    public final void runAction(String moduleName, boolean applyToAll) {
        // Key for the association: the text after the last '.', so "clip.abc" gives "abc"; a name
        // without a dot uses its full path instead.
        String savedActionKey;
        int dotIndex;
        if ((dotIndex = AppContext.currentEntry.lastIndexOf('.') + 1) > 0) {
            savedActionKey = AppContext.currentEntry.substring(dotIndex);
        } else {
            savedActionKey = AppContext.currentFolder + AppContext.currentEntry;
        }

        /* Store the action association and get the previous one for restoration */
        String prevAction = ModuleRegistry.setAlias(savedActionKey, moduleName, applyToAll);
        if (applyToAll) {
            // Cached attributes of every row are dropped so they are reloaded under the new
            // association.
            for (Enumeration e = entries.elements(); e.hasMoreElements();) {
                ((FileItem) e.nextElement()).invalidateAttributes();
            }
        }
        try {
            // The entry's path with '/' appended is unmounted; an IOException is only printed and
            // the action continues.
            PathUtils.unmount(AppContext.currentFolder + AppContext.currentEntry + "/");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (moduleName != null) {
            // The lock is held from enterEntry through wait, so a notifyAll from another thread's
            // loadDirectory cannot arrive in between; wait releases the lock while blocked.
            synchronized (lock) {
                enterEntry();
                if (!applyToAll) {
                    /* Single-item operation: wait for completion, restore previous action */
                    try {
                        // Waits with no timeout until a loadDirectory call notifies; an interrupt
                        // ends the wait silently.
                        lock.wait();
                    } catch (InterruptedException ignored) {
                    }
                    // Puts back the association saved before, so a single-item choice does not
                    // stick.
                    ModuleRegistry.setAlias(savedActionKey, prevAction, applyToAll);
                }
            }
        }
    }

    /**
      * Show the file module list.
      */
    public final void showFileList() {
        // Shows the module picker, whose rows follow refreshLists.
        AppContext.screenManager.show(rootList);
    }

    /**
      * Show the buffer operation list.
      */
    public final void showBufferList() {
        // Shows the operation picker built by refreshLists.
        AppContext.screenManager.show(bufferList);
    }

    /* ------------------------------------------------------------------
     * Selection
     * ------------------------------------------------------------------ */

    /**
      * Move selection to the entry at the specified index and update display
      * metrics for horizontal scrolling.
      *
      * @param index
      *            target index
      */
    private void selectIndex(int index) {
        // Clamps the index and centers it in the view. With visibleRows 10 and 30 entries, index
        // 25 gives firstVisible 20; index 3 gives -2, clamped to 0; with 5 entries it stays 0.
        selected = index;
        if (selected >= entries.size()) {
            selected = entries.size() - 1;
        }
        firstVisible = selected - visibleRows / 2;
        if (firstVisible + visibleRows >= entries.size()) {
            firstVisible = entries.size() - visibleRows;
        }
        if (firstVisible < 0) {
            firstVisible = 0;
        }

        /* Measure the selected item's text width for horizontal scrolling */
        FileItem entry = (FileItem) entries.elementAt(selected);
        // This side effect is what enterEntry, runAction and goUp read as the current entry.
        AppContext.currentEntry = entry.getFileName();
        // The font choice mirrors render so the measured width matches the drawn text.
        if (entry.isFolder()) {
            if (entry.isHidden()) {
                textWidth = markedFolderFont.stringWidth(entry.getDisplayPath());
            } else {
                textWidth = folderFont.stringWidth(entry.getDisplayPath());
            }
        } else if (entry.isHidden()) {
            textWidth = markedFont.stringWidth(entry.getDisplayPath());
        } else {
            textWidth = normalFont.stringWidth(entry.getDisplayPath());
        }

        /* Set up horizontal scroll parameters */
        textX = PlayerUiTheme.scaledIconWidth + 2;
        pauseFrames = pauseFrameLimit;
        // Scrolls only when the name is wider than the text clip used in render (width minus icon
        // minus 5 pixels).
        if (textWidth > width - PlayerUiTheme.scaledIconWidth - 5) {
            scrollDirection = -1;
        } else {
            scrollDirection = 0;
        }
        repaint();
    }

    /**
      * Toggle between compact layout (no header/footer) and normal layout.
      */
    public final void toggleLayout() {
        // Switches between the compact and normal layout through setLayout, which also refits the
        // visible rows.
        setLayout(!compactLayout);
    }

    /**
      * Set compact layout mode and recalculate dimensions.
      *
      * @param compact
      *            true for compact layout (no header/footer)
      */
    private void setLayout(boolean compact) {
        // The header height is the larger of icon height and text height, plus 2. With height 320
        // and 20-pixel bars, listHeight is 280.
        compactLayout = compact;
        if (compactLayout) {
            bottomOffset = 0;
            topOffset = 0;
        } else {
            topOffset = Math.max(PlayerUiTheme.fontHeight + 2, fontHeight + 2);
            bottomOffset = topOffset;
        }
        listHeight = height - topOffset - bottomOffset;
        visibleRows = listHeight / rowHeight;
        // Refits firstVisible to the new row count; skipped while the list is empty, since
        // selectIndex needs a row.
        if (entries.size() > 0) {
            selectIndex(selected);
        }
    }

    /**
      * Resolve the icon shown for the center key's action.
      */
    private void loadFireIcon() {
        // Rows of menuItems hold (action, icon) pairs from index 1; the first pair whose action
        // matches the fire key's action supplies the icon.
        fireIcon = 24;
        int key = app.compat.Refresher.getActionById(keyFire);
        boolean notFound = true;
        for (int i = 0; i < MenuScreen.menuItems.length && notFound; i++) {
            for (int j = 1; j < MenuScreen.menuItems[i].length && notFound; j += 2) {
                if (MenuScreen.menuItems[i][j] == key) {
                    fireIcon = MenuScreen.menuItems[i][j + 1];
                    notFound = false;
                }
            }
        }
    }

    /**
      * Render the entire screen to the off-screen buffer, then blit to the
      * given graphics context.
      */
    public final void render(Graphics2 g) {
        // When not loaded, the previous buffer contents are copied as they are.
        if (loaded) {
            bufferGraphics.setFont(fontSet);
            bufferGraphics.setClip(0, 0, width, height);
            PlayerUiTheme.fillVerticalGradient(bufferGraphics, Palette.colors[7], Palette.colors[8],
                    0, 0, width, height, Settings.smoothGradients);
            // In the buffer listing, rows also get the indicator icon for entries TaskScheduler
            // holds.
            boolean isBufferDir = "buf:/".equals(AppContext.currentFolder);
            if (!compactLayout) {
                bufferGraphics.setColor(Palette.colors[4]);
                bufferGraphics.drawLine(0, topOffset - 1, width, topOffset - 1);
                bufferGraphics.drawLine(0, height - bottomOffset, width, height - bottomOffset);

                /* Path icon: root, favorites, or buffer */
                int pathIcon = 1;
                // Titles ending ":/" are volume paths; the root, favorites and buffer titles are
                // matched by their localized strings.
                if (currentTitle.endsWith(":/")) {
                    pathIcon = 3;
                } else if (currentTitle.equals(app.compat.Strings.getString(this, 0))) {
                    pathIcon = 7;
                } else if (currentTitle.equals(app.compat.Strings.getString(this, 1))) {
                    pathIcon = 4;
                } else if (currentTitle.equals(app.compat.Strings.getString(this, 81))) {
                    pathIcon = 6;
                }
                PlayerUiTheme.drawIcon(bufferGraphics, pathIcon, 1, (topOffset - PlayerUiTheme.fontHeight) / 2);

                /* Title text */
                bufferGraphics.setColor(Palette.colors[0]);
                bufferGraphics.drawString(currentTitle,
                        PlayerUiTheme.scaledIconWidth + 3, (topOffset - fontHeight) / 2,
                        Graphics.TOP | Graphics.LEFT);
                bufferGraphics.setColor(Palette.colors[1]);
                if (Settings.compactHeader) {
                    // Compact header: the middle region is 4/3 of the app title width. A 60-pixel
                    // title on a 240-pixel screen gives centerWidth 80 and centerX 80, so the
                    // soft-key regions are 0..80 and 160..240.
                    centerWidth = (fontSet.stringWidth(app.compat.Strings.appTitle) << 2) / 3;
                    centerX = (width - centerWidth) / 2;
                } else {
                    // Otherwise the middle region is 1.5 icon widths; a 16-pixel icon gives 24 and
                    // centerX 108 on a 240-pixel screen.
                    centerWidth = PlayerUiTheme.scaledIconWidth * 3 / 2;
                    centerX = (width - centerWidth) / 2;
                    if (Settings.showAppName) {
                        bufferGraphics.drawString(app.compat.Strings.appTitle, width - 1,
                                (topOffset - fontHeight) / 2,
                                Graphics.TOP | Graphics.RIGHT);
                    } else {
                        // Without the app name, the one-based panel number is shown as "-n-".
                        bufferGraphics.drawString(
                                "-" + Integer.toString(AppContext.panelManager.getCurrent() + 1) + "-",
                                width - 1, (topOffset - fontHeight) / 2,
                                Graphics.TOP | Graphics.RIGHT);
                    }
                }

                /* Bottom soft-key bar */
                int leftAction = app.compat.Refresher.getActionById(edgeKeyLeft);
                int rightAction = app.compat.Refresher.getActionById(edgeKeyRight);
                // Only at the root list with exitWhenEmpty set, label id 13 is shown as id 3 on
                // either soft key.
                if (Settings.exitWhenEmpty && AppContext.currentFolder.length() == 0) {
                    if (leftAction == 13) {
                        leftAction = 3;
                    }
                    if (rightAction == 13) {
                        rightAction = 3;
                    }
                }

                /* Left button */
                if (leftKeyPressed) {
                    PlayerUiTheme.fillHorizontalGradient(bufferGraphics, Palette.colors[21], Palette.colors[22], 0,
                            height - bottomOffset + 1, centerX, bottomOffset - 1, Settings.smoothGradients);
                    bufferGraphics.setColor(Palette.colors[20]);
                } else {
                    bufferGraphics.setColor(Palette.colors[19]);
                }
                // Clipped to the left region so a long label cannot spill into the middle; the
                // full clip is restored afterwards.
                bufferGraphics.setClip(0, height - bottomOffset + 1, centerX, bottomOffset - 1);
                if (leftAction >= 0) {
                    bufferGraphics.drawString(app.compat.Strings.getString(this, leftAction),
                            centerX / 2, height - bottomOffset + (bottomOffset - fontHeight) / 2,
                            Graphics.TOP | Graphics.HCENTER);
                }
                bufferGraphics.setClip(0, 0, width, height);

                /* Right button */
                if (rightKeyPressed) {
                    PlayerUiTheme.fillHorizontalGradient(bufferGraphics, Palette.colors[22], Palette.colors[21],
                            width - centerX, height - bottomOffset + 1, centerX, bottomOffset - 1, Settings.smoothGradients);
                    bufferGraphics.setColor(Palette.colors[20]);
                } else {
                    bufferGraphics.setColor(Palette.colors[19]);
                }
                bufferGraphics.setClip(width - centerX, height - bottomOffset + 1, centerX, bottomOffset - 1);
                if (rightAction >= 0) {
                    bufferGraphics.drawString(app.compat.Strings.getString(this, rightAction),
                            width - centerX / 2 - 1, height - bottomOffset + (bottomOffset - fontHeight) / 2,
                            Graphics.TOP | Graphics.HCENTER);
                }
                bufferGraphics.setClip(0, 0, width, height);

                /* Center button */
                if (centerKeyPressed) {
                    // The held fire key fills the middle region before its icon or title is drawn
                    // over it.
                    bufferGraphics.setColor(Palette.colors[22]);
                    bufferGraphics.fillRect((width - centerWidth) / 2, height - bottomOffset + 1,
                            centerWidth, bottomOffset - 1);
                }
                if (Settings.compactHeader) {
                    bufferGraphics.setColor(centerKeyPressed ? Palette.colors[9] : Palette.colors[1]);
                    if (Settings.showAppName) {
                        bufferGraphics.drawString(app.compat.Strings.appTitle, width / 2,
                                height - bottomOffset + (bottomOffset - fontHeight) / 2,
                                Graphics.TOP | Graphics.HCENTER);
                    } else {
                        bufferGraphics.drawString(
                                "-" + Integer.toString(AppContext.panelManager.getCurrent() + 1) + "-",
                                width / 2, height - bottomOffset + (bottomOffset - fontHeight) / 2,
                                Graphics.TOP | Graphics.HCENTER);
                    }
                } else {
                    PlayerUiTheme.drawIcon(bufferGraphics, fireIcon, (width - PlayerUiTheme.scaledIconWidth) / 2,
                            height - bottomOffset + (bottomOffset - PlayerUiTheme.fontHeight) / 2);
                }
            }

            /* ---- File listing ---- */
            bufferGraphics.translate(0, topOffset);
            int rowIndex = 0;
            // Draws up to visibleRows + 1 rows so a partial last row shows; the clip cuts it at
            // listHeight.
            for (int i = firstVisible; i < entries.size() && i < firstVisible + visibleRows + 1; i++) {
                FileItem item = (FileItem) entries.elementAt(i);
                // Leaves the rightmost 3 pixels free for the scroll bar.
                bufferGraphics.setClip(0, 0, width - 3, listHeight);

                /* Highlight bar */
                if (i == selected) {
                    if (Settings.useLineHighlight) {
                        bufferGraphics.setColor(Palette.colors[10]);
                        bufferGraphics.drawRect(0, rowIndex * rowHeight, width - 4, rowHeight);
                    } else {
                        PlayerUiTheme.fillHorizontalGradient(bufferGraphics, Palette.colors[10], Palette.colors[11],
                                0, rowIndex * rowHeight, width - 3, rowHeight, Settings.smoothGradients);
                    }
                    bufferGraphics.setColor(Palette.colors[9]);
                } else if (markedCount >= 0 && item.isSelected()) {
                    bufferGraphics.setColor(Palette.colors[2]);
                } else {
                    bufferGraphics.setColor(Palette.colors[0]);
                }

                /* Icon */
                if (markedCount >= 0 && item.isSelected()) {
                    PlayerUiTheme.drawIcon(bufferGraphics, 19, 1, rowIndex * rowHeight);
                } else if (item.getIcon() != null) {
                    bufferGraphics.drawImage(item.getIcon(),
                            1 + (PlayerUiTheme.scaledIconWidth - item.getIcon().getWidth()) / 2,
                            rowIndex * rowHeight + (rowHeight - item.getIcon().getHeight()) / 2,
                            Graphics.TOP | Graphics.LEFT);
                }

                /* Buffer indicator beside files held in the selection */
                if (isBufferDir && i > 0 && TaskScheduler.contains(item.getFullPath())) {
                    PlayerUiTheme.drawIcon(bufferGraphics, 25, 1, rowIndex * rowHeight);
                }

                /* Font for text */
                int lineHeight;
                if (item.isFolder()) {
                    if (item.isHidden()) {
                        lineHeight = markedFolderFont.getHeight();
                        bufferGraphics.setFont(markedFolderFont);
                    } else {
                        lineHeight = folderFont.getHeight();
                        bufferGraphics.setFont(folderFont);
                    }
                } else if (item.isHidden()) {
                    lineHeight = markedFont.getHeight();
                    bufferGraphics.setFont(markedFont);
                } else {
                    lineHeight = normalFont.getHeight();
                    bufferGraphics.setFont(normalFont);
                }

                // Text is clipped to the same width selectIndex uses to decide whether the name
                // scrolls.
                bufferGraphics.setClip(PlayerUiTheme.scaledIconWidth + 2, 0,
                        width - PlayerUiTheme.scaledIconWidth - 5, listHeight);

                /* File name */
                if (i == selected) {
                    // Only the selected row uses the scrolled textX; all others start at the fixed
                    // text edge.
                    bufferGraphics.drawString(item.getDisplayPath(), textX,
                            rowIndex * rowHeight + rowHeight / 2 - lineHeight / 2,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    bufferGraphics.drawString(item.getDisplayPath(),
                            PlayerUiTheme.scaledIconWidth + 2, rowIndex * rowHeight + rowHeight / 2 - lineHeight / 2,
                            Graphics.TOP | Graphics.LEFT);
                }
                rowIndex++;
            }

            /* Scroll bar */
            bufferGraphics.setClip(width - 3, 0, 3, listHeight);
            bufferGraphics.setColor(Palette.colors[24]);
            bufferGraphics.drawLine(width - 2, 0, width - 2, listHeight);
            int thumbTop;
            int thumbHeight;
            if (entries.size() > 0) {
                thumbTop = listHeight * firstVisible / entries.size();
                if ((thumbHeight = listHeight * visibleRows / entries.size()) > listHeight) {
                    thumbHeight = listHeight;
                }
            } else {
                // With no entries the thumb fills the track.
                thumbTop = 0;
                thumbHeight = listHeight;
            }
            bufferGraphics.setColor(Palette.colors[25]);
            bufferGraphics.drawLine(width - 3, thumbTop, width - 3, thumbTop + thumbHeight);
            bufferGraphics.drawLine(width - 1, thumbTop, width - 1, thumbTop + thumbHeight);
            bufferGraphics.drawLine(width - 2, thumbTop - 1, width - 2, thumbTop + thumbHeight + 1);
            bufferGraphics.translate(0, -topOffset);
        }
        // Always blitted, so the last complete frame stays visible during reloads.
        g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /* ------------------------------------------------------------------
     * Animation
     * ------------------------------------------------------------------ */

    public final void run() {
        try {
            long now;
            long animInterval;
            long elapsed;

            // Two clocks run here: scrollPeriod moves the selected name, animInterval steps
            // frameTimer.
            animInterval = frameTimer.getDelay();
            // With animationSpeed 1 and a 240-pixel short side, 8000 / 1 / 240 is 33.3, cast to 33
            // ms; pauseFrameLimit is then 600 / 33 = 18 ticks.
            long scrollPeriod = (int) (8000.0F / Settings.animationSpeed
                    / Math.min(width, height));
            pauseFrameLimit = (int) (600L / scrollPeriod);
            // In simple graphics mode both clocks tick at the scroll period.
            if (Settings.simpleGraphics) {
                animInterval = scrollPeriod;
            }
            // The sleep bound comes from ShapeMath.commonPeriod of both intervals, floored at 10
            // ms so the loop never busy-waits.
            elapsed = app.svg.ShapeMath.commonPeriod((int) animInterval, (int) scrollPeriod);
            if (elapsed < 10L) {
                elapsed = 10L;
            }
            long lastAnimTime = System.currentTimeMillis();
            long lastScrollTime = System.currentTimeMillis();
            boolean needRepaint = false;
            while (running) {
                now = System.currentTimeMillis();
                // Catch-up loop: a late wake-up runs several ticks, and lastAnimTime advances by
                // whole periods so timing does not drift.
                while (now - lastAnimTime >= scrollPeriod) {
                    lastAnimTime += scrollPeriod;
                    if (scrollDirection != 0) {
                        // At each end the name holds still for pauseFrames ticks before moving.
                        if (pauseFrames > 0) {
                            pauseFrames--;
                        } else {
                            textX += scrollDirection;
                        }
                        // Moving right stops at the left text edge; moving left stops when the
                        // text's right end reaches width - 5. A 300-pixel name on a 240-pixel
                        // screen stops at x = -65, then reverses and holds again.
                        if (scrollDirection > 0) {
                            if (textX > PlayerUiTheme.scaledIconWidth + 2) {
                                textX = PlayerUiTheme.scaledIconWidth + 2;
                                scrollDirection = -scrollDirection;
                                pauseFrames = pauseFrameLimit;
                            }
                        } else if (textX < width - 5 - textWidth) {
                            textX = width - 5 - textWidth;
                            scrollDirection = -scrollDirection;
                            pauseFrames = pauseFrameLimit;
                        }
                        needRepaint = true;
                    }
                }
                // frameTimer catches up the same way on its own interval.
                while (now - lastScrollTime >= animInterval) {
                    lastScrollTime += animInterval;
                    frameTimer.step();
                    needRepaint = true;
                }
                if (needRepaint) {
                    repaint();
                    needRepaint = false;
                }
                long sleepTime;
                // Sleeps for the remainder of the bound, counted from the older of the two tick
                // times; no sleep happens if that time has already passed.
                if ((sleepTime = elapsed - (now - Math.min(lastAnimTime, lastScrollTime))) > 0L) {
                    Thread.sleep(sleepTime);
                }
            }
        } catch (InterruptedException ex) {
        }
        // Cleared so onShow sees no live thread.
        repaintThread = null;
    }

    /**
      * Start the animation/repaint thread.
      */
    public final void onShow() {
        // An earlier thread is stopped and joined first so that two animation threads never run
        // at once; the display calls onShow again without onHide when the canvas comes back.
        if (repaintThread != null && repaintThread.isAlive()) {
            // Cleared before the interrupt so the loop also exits if it is between sleeps.
            running = false;
            try {
                // The thread may be waiting in serviceRepaints for this (event) thread.
                repaintThread.interrupt();
                repaintThread.join();
            } catch (Exception ex) {
            }
        }
        running = true;
        // With animationSpeed 0 no thread starts, so long names and frameTimer stay still.
        if (Settings.animationSpeed > 0.0F) {
            repaintThread = new Thread(this, "FileSelect/Repaint");
            repaintThread.start();
        }
        // A release of a key pressed before the canvas appeared is ignored.
        keyActive = false;
    }

    /**
      * Signal the animation thread to stop.
      */
    public final void onHide() {
        // The thread notices this at its next loop check, after its current sleep.
        running = false;
    }

    /* ------------------------------------------------------------------
     * Key handling
     * ------------------------------------------------------------------ */

    public final void toggleShift() {
        // The shift applies to the next released key only, then clears itself.
        shiftToggle = !shiftToggle;
    }

    /**
     * Dial keys wait for release or repeat so a short press and a long press can be told apart. In
     * animated mode the edge and fire keys only draw as held, and their action runs on release;
     * any other key runs its action immediately.
     */
    public final void onKeyPressed(int code) {
        int xlatCode;
        xlatCode = translateKey(code);
        keyActive = true;
        if (isDialKey(xlatCode)) {
            return;
        }
        if (compactLayout || Settings.simpleGraphics) {
            /* No button-press animation in compact or no-animation mode */
        } else if (xlatCode == keyFire) {
            centerKeyPressed = true;
            repaint();
            return;
        } else if (xlatCode == edgeKeyLeft) {
            leftKeyPressed = true;
            repaint();
            return;
        } else if (xlatCode == edgeKeyRight) {
            rightKeyPressed = true;
            repaint();
            return;
        }
        /* Dispatch the key's menu action */
        int action;
        if ((action = app.compat.Refresher.getActionById(xlatCode)) >= 0) {
            AppContext.menuScreen.pendingScreen = this;
            AppContext.menuScreen.selectionListener.onSelected(action);
        }
    }

    /**
     * Runs the menu action bound to the key code, if any, with this canvas as the screen to return
     * to.
     */
    private void dispatchKey(int keyCode) {
        int action;
        if ((action = app.compat.Refresher.getActionById(keyCode)) >= 0) {
            AppContext.menuScreen.pendingScreen = this;
            AppContext.menuScreen.selectionListener.onSelected(action);
        }
    }

    /**
      * Move the selection by the specified D-pad key.
      *
      * @param keyID
      *            D-pad action constant
      */
    public final void moveSelection(int keyID) {
        // Up and down wrap around the whole list. Page and Home jumps skip ".." outside the root
        // list by using 1 instead of 0. Page down from 25 with 10 visible rows and 30 entries
        // lands on 29; pressing it again at 29 wraps to the first entry.
        if (keyID == 134) {
            /* Move down */
            if (++selected >= entries.size()) {
                selected = 0;
            }
        } else if (keyID == 133) {
            /* Move up */
            if (--selected < 0) {
                selected = entries.size() - 1;
            }
        } else if (keyID == 132) {
            /* Page down */
            if (selected == entries.size() - 1) {
                selected = (AppContext.currentFolder.length() == 0) ? 0 : 1;
            } else {
                selected += visibleRows;
                if (selected > entries.size() - 1) {
                    selected = entries.size() - 1;
                }
            }
        } else if (keyID == 131) {
            /* Page up */
            if (AppContext.currentFolder.length() == 0) {
                if (selected == 0) {
                    selected = entries.size() - 1;
                } else {
                    selected -= visibleRows;
                    if (selected <= 0) {
                        selected = 0;
                    }
                }
            } else if (selected == 1) {
                selected = entries.size() - 1;
            } else {
                selected -= visibleRows;
                if (selected <= 0) {
                    selected = 1;
                }
            }
        } else if (keyID == 242) {
            /* Home */
            selected = (AppContext.currentFolder.length() == 0) ? 0 : 1;
        } else if (keyID == 243) {
            /* End */
            selected = entries.size() - 1;
        } else {
            // Unknown ids change nothing and do not repaint.
            return;
        }
        selectIndex(selected);
    }

    /**
      * Handle the center-button action: enter entry or toggle multi-selection mark.
      */
    public final void selectOrMark() {
        // Outside mark mode the center action opens the entry; in mark mode it toggles the current
        // row.
        if (markedCount < 0) {
            enterEntry();
        } else {
            toggleMark();
            repaint();
        }
    }

    /**
     * Ignored after a long press, which cleared keyActive, or if no press was seen since onShow.
     */
    public final void onKeyReleased(int code) {
        int xlatCode = translateKey(code);
        if (!keyActive) {
            return;
        }

        /* Apply pending shift modifier */
        if (shiftToggle) {
            // The shift flag is ORed into the code so the key maps to a different action.
            xlatCode |= 0x20000000;
            shiftToggle = false;
        }
        // Fewer than 3 repeats counts as a short press.
        if (keyRepeatCount < 3 && isDialKey(xlatCode)) {
            /* Short press on a repeatable key: dispatch its action */
            dispatchKey(xlatCode);
        } else if (compactLayout || Settings.simpleGraphics) {
            /* No button-press animation in compact or no-animation mode */
        } else {
            int action;
            action = -1;
            // An action fires only if this key's held flag was set on press, so a release without
            // its press does nothing.
            if (xlatCode == edgeKeyLeft && leftKeyPressed) {
                action = app.compat.Refresher.getActionById(edgeKeyLeft);
                leftKeyPressed = false;
            } else if (xlatCode == edgeKeyRight && rightKeyPressed) {
                action = app.compat.Refresher.getActionById(edgeKeyRight);
                rightKeyPressed = false;
            } else if (xlatCode == keyFire && centerKeyPressed) {
                action = app.compat.Refresher.getActionById(keyFire);
                centerKeyPressed = false;
            }
            if (action >= 0) {
                AppContext.menuScreen.pendingScreen = this;
                AppContext.menuScreen.selectionListener.onSelected(action);
            }
        }
        // Every handled release restarts long-press counting.
        keyRepeatCount = 0;
    }

    /**
     * On the third repeat of a dial key its long-press action, flagged with bit 0x40000000, runs
     * once, and keyActive is cleared so the closing release is ignored. Other keys treat each
     * repeat as a new press.
     */
    public final void onKeyRepeated(int code) {
        int xlatCode = translateKey(code);
        if (isDialKey(xlatCode)) {
            if (++keyRepeatCount == 3) {
                /* Long press: dispatch the key's long-press action */
                keyRepeatCount = 0;
                keyActive = false;
                dispatchKey(xlatCode | 0x40000000);
            }
        } else {
            onKeyPressed(xlatCode);
        }
    }
}
