package app.ui;

/**
 * The file manager's menu. Each row of menuItems holds a label id, then pairs of command code and
 * icon index. The menu is drawn and navigated by {@link ItemSelector}; a chosen command goes to
 * selectionListener, which is a {@link CommandHandler} unless a screen borrows the menu as a
 * picker (mode 256).
 */
public final class MenuScreen extends ItemSelector implements SelectionListener {

    /** Rows: label, then command and icon pairs. */
    public static int[][] menuItems = {
        {430, 10, 1, 27, 24, 279, 24, 30, 24, 11, 24, 29, 24, 36, 3, 35, 7, 137, 1, 34, 0, 111, 1,
                181, 0, 186, 24},
        {431, 88, 19, 89, 19, 90, 24, 135, 24},
        {432, 31, 6, 32, 6, 96, 6, 81, 6, 33, 25, 136, 24, 28, 24},
        {433, 1, 4, 13, 5, 148, 24, 248, 24, 249, 24, 250, 24, 251, 24, 252, 24, 247, 24, 254, 24,
                173, 24},
        {434, 138, 24, 139, 24, 140, 24, 141, 24, 142, 24, 143, 24, 144, 24, 145, 24, 146, 24, 147, 24,
                175, 24, 176, 24, 177, 24, 178, 24, 179, 24},
        {435, 394, 24, 395, 24, 396, 24, 397, 24, 398, 24, 399, 24, 400, 24, 401, 24, 402, 24, 403, 24},
        {436, 38, 24, 150, 24, 152, 24, 290, 24, 297, 24, 39, 24, 227, 24, 3, 24},
    };

    /** Receives the chosen command. */
    public SelectionListener selectionListener;
    /** Screen shown again when the menu closes. */
    public Object pendingScreen;
    /**
     * What the cursor of the file list stands on: 0 an entry in a folder, 1 the root list, 2 the
     * buffer, 3 a parent entry "..", 4 the recent files; 256 means every item is enabled.
     */
    public int mode;

    /**
     * Holds the command codes per row. buildCommands fills it, and both buildMarks and setMode
     * read it.
     */
    private static int[][] commands;

    public MenuScreen() {
        // Java evaluates arguments left to right, so buildCommands fills commands before
        // buildMarks reads it.
        super(buildCommands(), buildMarks(), new boolean[12]);
        selectionListener = new CommandHandler(this);
        setListener(this);
    }

    private static int[][] buildCommands() {
        commands = new int[menuItems.length][];
        for (int i = 0; i < menuItems.length; i++) {
            int[] row = menuItems[i];
            // Slot 0 keeps the label, then there is one slot per command and icon pair. The
            // 9-number row {431, 88, 19, 89, 19, 90, 24, 135, 24} becomes {431, 88, 89, 90, 135}.
            commands[i] = new int[1 + (row.length - 1) / 2];
            commands[i][0] = row[0];
            for (int j = 1; j < commands[i].length; j++) {
                // Pair j starts at 2j - 1 with the command, and the icon at 2j is left out.
                commands[i][j] = row[2 * j - 1];
            }
        }
        return commands;
    }

    private static int[][] buildMarks() {
        int[][] marks = new int[commands.length][];
        for (int i = 0; i < commands.length; i++) {
            // There is one mark per command, and the label gets none.
            marks[i] = new int[commands[i].length - 1];
        }
        return marks;
    }

    public final void onSelected(int code) {
        if (selectionListener != null) {
            selectionListener.onSelected(code);
        }
    }

    /**
     * Sets the mode; 256 enables every item, any other value takes the mode from the file list's
     * current place. The items the mode does not allow are greyed out.
     */
    public final void setMode(int m) {
        // Apart from 256, the checks run in order: an empty folder counts as the root list before
        // the buffer, recent files and ".." tests are made.
        if (m == 256) {
            mode = 256;
        } else if (AppContext.currentFolder.length() == 0) {
            mode = 1;
        } else if ("buf:/".equals(AppContext.currentFolder)) {
            mode = 2;
        } else if ("fav:/".equals(AppContext.currentFolder)) {
            mode = 4;
        } else if ("..".equals(AppContext.currentEntry)) {
            mode = 3;
        } else {
            mode = 0;
        }
        boolean[][] flags = new boolean[commands.length][];
        for (int i = 0; i < commands.length; i++) {
            // Index 0 is the label and stays false.
            flags[i] = new boolean[commands[i].length];
            for (int j = 1; j < commands[i].length; j++) {
                flags[i][j] = isItemEnabled(commands[i][j]);
            }
        }
        applyEnabledMask(flags);
    }

    /** Tells whether a command can run in the current mode. */
    public final boolean isItemEnabled(int command) {
        // Modes 0 and 256 fall through to default, where every command is enabled.
        switch (mode) {
        case 1: // root list: drives and the recent files entry
            switch (command) {
            case 11: case 27: case 28: case 29: case 30: case 31: case 32: case 33: case 34: case 88:
            case 89: case 90: case 96: case 111: case 137: case 181: case 244:
                return false;
            }
            return true;
        case 2: // buffer
        case 4: // recent files
            switch (command) {
            case 28: case 29: case 30: case 31: case 32: case 33: case 34: case 35: case 36: case 96:
            case 111: case 137: case 181: case 244:
                return false;
            }
            return true;
        case 3: // parent entry
            switch (command) {
            case 11: case 27: case 28: case 30: case 31: case 32: case 88: case 244:
                return false;
            }
            return true;
        default:
            return true;
        }
    }

    /** Closes the menu and shows the screen it was opened over. */
    public final void dismiss() {
        AppContext.screenManager.show(pendingScreen != null ? pendingScreen : AppContext.fileList);
    }

    /** Closes the menu for good: shows the screen it was opened over and forgets it. */
    public final void clearReturnTo() {
        // pendingScreen is cleared before showing, so a later dismiss falls back to the file list.
        Object o = pendingScreen;
        pendingScreen = null;
        AppContext.screenManager.show(o != null ? o : AppContext.fileList);
    }

    public final void detach() {
        dismiss();
    }
}
