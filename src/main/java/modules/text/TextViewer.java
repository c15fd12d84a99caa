/*
 * Displays a text stream one screen page at a time, letting the user scroll, search, replace, edit
 * a byte range, undo and redo, change encoding and save. open or create wraps a stream in an
 * InputBuffer and an IniReader, after detecting its encoding. fillPage then decodes lineCount
 * wrapped lines starting at the reader's position, and the scroll methods leave the reader
 * standing at bottomPos. Edits never touch the file directly: applyEdit stacks an
 * InsertedInputStream patch on the current stream into versions. Undo and redo move through that
 * stack, and saveChanges writes it back to the file. Key presses, the pop-up ItemSelector menu,
 * and commandAction from the forms and alerts all drive these same methods on one shared instance.
 */
package modules.text;

import app.compat.AppUtil;
import app.compat.BaseCanvas;
import app.compat.Codec;
import app.compat.EncodedWriter;
import app.compat.IniReader;
import app.compat.InputBuffer;
import app.compat.IntList;
import app.compat.Strings;
import app.core.CachedByteStream;
import app.core.ErrorLog;
import app.core.GameCanvas;
import app.core.Graphics2;
import app.core.InsertedInputStream;
import app.core.ModuleRegistry;
import app.core.PatternSearchStream;
import app.core.RewindableStream;
import app.core.Screen;
import app.core.TextFont;
import app.core.provider.FileHandle;
import app.core.provider.ResourceLoader;
import app.ui.AppContext;
import app.ui.FileStore;
import app.ui.FileUtil;
import app.ui.ItemSelector;
import app.ui.ListingCanvas;
import app.ui.Palette;
import app.ui.PlayerUiTheme;
import app.ui.ProgressAlert;
import app.ui.SelectionListener;
import app.ui.Settings;

import regex.engine.impl.RegexReplacer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.Ticker;

public class TextViewer extends BaseCanvas implements SelectionListener, CommandListener {
  /**
   * Current top of the versions stack. applyEdit, undo and redo replace it, and closeFile and
   * saveChanges set it back to element 0 to reach the original.
   */
  private PatternSearchStream stream = null;
  /**
   * Byte-position reader the decoder pulls from. Its position is the shared cursor for every page
   * method, and its source is switched whenever stream changes so the decoder sees the latest
   * version.
   */
  private InputBuffer reader = null;
  private IniReader decoder = null;
  // Edit history: element 0 is the original stream, later ones are patches on top of it
  private Vector versions = null;
  /**
   * Index into versions of the stream being shown: -1 while no file is open, 0 when nothing has
   * been edited.
   */
  private int version = -1;

  /**
   * Byte offset where text begins after any prefix found by detectEncoding. Scrolling, go-to and
   * searches are kept at or above it.
   */
  private int dataStart;
  /**
   * Encoding code shared by the decoder, Codec and EncodedWriter. Negative values are treated
   * apart from named ones in the encoding list and in the save conversion.
   */
  private int encoding;
  /**
   * Byte offsets of the first visible line and of the end of the last one, kept equal to
   * lineOffsets[0] and lineOffsets[lineCount].
   */
  private int topPos;
  private int bottomPos;

  private String fileName = "";

  private int clockWidth;
  private int titleWidth;
  private int titleX;

  private Image icon;

  /**
   * Rows that fit on screen, set by applyLayout. lines has this many entries and lineOffsets one
   * more.
   */
  private int lineCount;
  private int width;
  private int height;

  private TextFont font;
  /**
   * Row pitch in pixels: the font height plus one pixel of spacing.
   */
  private int lineHeight;

  private String[] lines;
  /**
   * Start offset of each visible row, with an extra final entry holding the end of the last row.
   */
  private int[] lineOffsets;

  private int textWidth;
  private boolean fullScreen;
  private int headerHeight;
  private int footerHeight;
  /**
   * Byte offset where the fire key started a selection, or -1 when there is none. The selection
   * runs from here to bottomPos.
   */
  private int selectionStart;
  /**
   * Byte range of the stream that the editor's text replaces when saved; editEnd is exclusive.
   */
  private int editStart;
  private int editEnd;

  private TextBox editor;
  private String editText;
  /**
   * Times the editor text has been recoded through the encoding list. While it is non-zero, later
   * recodes start from the box contents and saving reverts once.
   */
  private int recodeCount;
  private List editMenu;

  /**
   * True only for text opened or created by path. edit refuses to run otherwise.
   */
  private boolean isFile;
  /**
   * Set for created files not yet written, so the first save goes through the save form.
   */
  private boolean isNew;
  /**
   * Tells exit to refresh the file listing at this name.
   */
  private boolean modified;
  /**
   * Set when the user asked to leave, so a finished save ends in exit instead of returning to the
   * page.
   */
  private boolean closing;
  private String filePath;

  /**
   * Command types follow MIDP: 4 is OK, 2 is BACK and 3 is CANCEL. The last argument is the
   * priority, which the search and regex forms read to tell their buttons apart.
   */
  private final Command yesCommand = new Command(Strings.getString(this, 18), 4, 1);
  private final Command noCommand = new Command(Strings.getString(this, 19), 2, 2);
  private final Command saveEditCommand = new Command(Strings.getString(this, 40), 4, 1);
  private final Command menuCommand = new Command(Strings.getString(this, 2), 4, 2);
  private final Command insertCommand = new Command(Strings.getString(this, 239), 4, 2);
  private final Command clearCommand = new Command(Strings.getString(this, 21), 4, 3);
  private final Command encodingCommand = new Command(Strings.getString(this, 276), 4, 4);
  private final Command revertEncodingCommand = new Command(Strings.getString(this, 277), 4, 5);
  private final Command regexCommand = new Command(Strings.getString(this, 335), 4, 6);
  private final Command backCommand = new Command(Strings.getString(this, 13), 2, 7);
  private final Command cancelCommand = new Command(Strings.getString(this, 41), 3, 8);

  /**
   * Slot in the panel manager. It is allocated once per session and reset to -1 by exit.
   */
  private int taskId;
  private int repeatCount;

  /**
   * Set on each press and cleared on show and when a long press fires, so the release that follows
   * a long press is ignored.
   */
  private boolean keyHeld = false;

  private ProgressForm goToForm;
  private BaseScreen fontForm;
  private EncodingChoiceForm encodingForm;
  private TextEncodingForm saveForm;
  private ReplaceForm searchForm;
  private FindForm regexForm;
  private ProgressAlert saveAlert;
  private ProgressAlert restartSearchAlert;

  private String searchText = "";
  private boolean caseSensitive = true;
  private String replaceText = "";
  private boolean replaceMode = false;
  private ItemSelector menu;

  private List encodingList;

  private static TextViewer instance;

  /**
   * Scroll-bar geometry, recomputed in every windowed render.
   */
  private int scrollHeight;
  private int thumbTop;
  private int thumbBottom;
  /**
   * Ordered selection bounds, shared by edit and render.
   */
  private int rangeStart;
  private int rangeEnd;

  /**
   * Menu pages of item identifiers. Each identifier is the value onSelected receives when its
   * entry is chosen.
   */
  private static int[][] menuItems = {{
    104, 20, 229, 227
  }, {
    230, 180, 88, 231, 232
  }, {
    235, 182, 183, 148
  }, {
    181, 233, 234, 169, 242, 243
  }};

  /**
   * Same shape as menuItems. onKeyPressed rewrites several slots from the current state before
   * each showing of the menu.
   */
  private static boolean[][] menuEnabled = {{
    false, false, true, true
  }, {
    false, false, false, false, false
  }, {
    false, true, false, true
  }, {
    false, true, true, true, true, true
  }};

  // Keys with 0x40000000 set are long presses
  public static int[][] menuKeys = {{
    42, 42 | 0x40000000, 48 | 0x40000000
  }, {
    53, 53 | 0x40000000, 51 | 0x40000000, 57 | 0x40000000
  }, {
    49, 55, 35
  }, {
    51, 57, 48, 49 | 0x40000000, 55 | 0x40000000
  }};

  private static boolean[] menuFlags = {true, true, true, true, false, true, false, true, false, true, false, true};

  /**
   * Creates the shared viewer lazily. exit drops it when freeMemoryOnExit is set, so the next call
   * builds a fresh one.
   */
  public static TextViewer getInstance() {
    if (instance == null) {
      instance = new TextViewer();
    }
    return instance;
  }

  /**
   * Builds the layout from the stored font, creates the forms that commandAction dispatches on,
   * and makes two confirmation alerts. Their timeout of -2 (Alert.FOREVER) keeps them up until a
   * command is chosen.
   */
  public TextViewer() {
    closing = modified = false;
    setFullScreen(true);

    width = getScreenWidth();
    height = getScreenHeight();

    // applyFont ends in applyLayout, which needs width and height already set. decoder is still
    // null here, so no page is filled.
    applyFont(TextFont.getFont(TextOptions.fontFace, TextOptions.fontStyle, TextOptions.fontSize));
    selectionStart = -1;

    stream = null;
    reader = null;
    decoder = null;

    goToForm = new ProgressForm(this);
    fontForm = new BaseScreen(this);
    encodingForm = new EncodingChoiceForm(this);
    saveForm = new TextEncodingForm(this);
    searchForm = new ReplaceForm(this);
    regexForm = new FindForm(this);
    saveAlert = new ProgressAlert(Strings.getString(this, 15), Strings.getString(this, 228), PlayerUiTheme.getAlertIcon(AlertType.CONFIRMATION),
        AlertType.CONFIRMATION);
    saveAlert.setTimeout(-2);
    saveAlert.addCommand(yesCommand);
    saveAlert.addCommand(noCommand);
    saveAlert.addCommand(backCommand);
    saveAlert.setCommandListener(this);
    restartSearchAlert = new ProgressAlert(Strings.getString(this, 181), Strings.getString(this, 241), PlayerUiTheme.getAlertIcon(AlertType.CONFIRMATION),
        AlertType.CONFIRMATION);
    restartSearchAlert.setTimeout(-2);
    restartSearchAlert.addCommand(yesCommand);
    restartSearchAlert.addCommand(noCommand);
    restartSearchAlert.setCommandListener(this);

    menu = new ItemSelector(menuItems, menuKeys, menuFlags);
    menu.setListener(this);
    // -1 makes registerTask allocate a panel slot on the first open.
    taskId = -1;
  }

  /**
   * Formats the clock as HH:MM with zero padding; for example, 9:05 gives "09:05".
   */
  private static String currentTime() {
    Calendar now = Calendar.getInstance();
    int hour = now.get(Calendar.HOUR_OF_DAY);
    int minute = now.get(Calendar.MINUTE);
    return (hour < 10 ? "0" : "") + hour + (minute < 10 ? ":0" : ":") + minute;
  }

  /**
   * Stores the font choice back into TextOptions and recomputes the line pitch. It also computes
   * the title width left after the icon, the clock and 10 pixels of padding, then lays the page
   * out again.
   */
  private void applyFont(TextFont newFont) {
    TextOptions.fontFace = newFont.getFontFace();
    TextOptions.fontStyle = newFont.getFontStyle();
    TextOptions.fontSize = newFont.getFontSize();
    font = newFont;
    lineHeight = font.getHeight() + 1;
    clockWidth = font.stringWidth(currentTime());
    titleWidth = width - PlayerUiTheme.scaledIconWidth - clockWidth - 10;
    applyLayout(fullScreen);
  }

  /**
   * Full screen with height 320 and lineHeight 17 gives 320/17 = 18 rows. Windowed with
   * scaledIconWidth 16 gives a header of max(20, 18) = 20, a footer of 8 and (320-20-8-2)/17 = 17
   * rows.
   */
  private void applyLayout(boolean full) {
    fullScreen = full;

    if (fullScreen) {
      footerHeight = headerHeight = 0;
      lineCount = height / lineHeight;
      textWidth = width - 4;
    } else {
      headerHeight = Math.max(PlayerUiTheme.scaledIconWidth + 4, lineHeight + 1);
      footerHeight = 8;
      lineCount = (height - headerHeight - footerHeight - 2) / lineHeight;
      textWidth = width - 7;
    }

    scrollHeight = height - headerHeight - footerHeight;
    // Fresh arrays sized to lineCount. When a file is open they are refilled from topPos, so the
    // page keeps its first line across layout and font changes.
    lines = new String[lineCount];
    lineOffsets = new int[lineCount + 1];

    if (decoder != null)
      try {
        reader.seek(topPos);
        fillPage(true);
      } catch (Exception e) {
        ErrorLog.logError(18, e);
      }

    show();
  }

  /**
   * Registers this viewer in its panel slot with the current path and brings it to the front.
   */
  private void registerTask() {
    if (taskId < 0) {
      taskId = AppContext.panelManager.allocateId();
    }

    AppContext.panelManager.setItem(this, taskId);
    AppContext.panelManager.setPath(taskId, filePath);
    AppContext.panelManager.select(taskId);
  }

  /**
   * Opens text from an input stream that has no path, so isFile stays false and editing is
   * refused. The stream is wrapped in a CachedByteStream.
   */
  public final boolean open(InputStream input, String name) {
    closeFile();
    isFile = isNew = modified = false;
    selectionStart = -1;
    clearPage();
    filePath = null;

    if (name != null)
      fileName = name;
    else
      fileName = "";

    icon = ModuleRegistry.getImage(AppUtil.getExtension(name));

    if (icon == null)
      icon = ModuleRegistry.getImage("txt");

    registerTask();

    // Resume position that closeFile saved under the same name. It is raised to dataStart below so
    // it never lands inside the prefix.
    int position = Settings.getShortcut(fileName);

    try {
      stream = new CachedByteStream(input);
      // detectEncoding leaves the stream after any prefix it recognised. That position becomes
      // dataStart before the stream is rewound.
      encoding = IniReader.detectEncoding(stream, Settings.textEncoding);

      dataStart = stream.getPosition();
      stream.reset();
      versions = new Vector();
      versions.addElement(stream);
      version = 0;
      reader = new InputBuffer(stream);
      decoder = new IniReader(reader, encoding, dataStart);

      if (position < dataStart)
        position = dataStart;

      reader.seek(position);
      fillPage(true);
      show();
      return true;
    } catch (Exception e) {
      ErrorLog.logError(19, e);
      return false;
    }
  }

  /**
   * Opens a file through a RewindableStream over a connection opened with mode 1, which keeps the
   * handle so closeFile can close it. On failure isFile is cleared, so edit stays disabled.
   */
  public final boolean open(String path) {
    closeFile();
    isFile = true;
    isNew = modified = false;
    selectionStart = -1;
    clearPage();
    this.filePath = path;
    fileName = this.filePath.substring(this.filePath.lastIndexOf('/') + 1);
    icon = ModuleRegistry.getImage(AppUtil.getExtension(fileName));

    if (icon == null)
      icon = PlayerUiTheme.getIcon(0);

    registerTask();

    int position = Settings.getShortcut(fileName);

    try {
      FileHandle file = (FileHandle) ResourceLoader
          .openWithMode(new StringBuffer().append("file:///").append(this.filePath).toString(), 1);
      stream = new RewindableStream(file);

      encoding = IniReader.detectEncoding(stream, Settings.textEncoding);

      dataStart = stream.getPosition();
      stream.reset();
      versions = new Vector();
      versions.addElement(stream);
      version = 0;
      reader = new InputBuffer(stream);
      decoder = new IniReader(reader, encoding, dataStart);

      if (position < dataStart)
        position = dataStart;

      reader.seek(position);
      fillPage(true);
      show();
      return true;
    } catch (Exception e) {
      ErrorLog.logError(116, e);
      isFile = false;
      return false;
    }
  }

  /**
   * Starts a file that does not exist yet from the given text, encoded with code -1 into memory,
   * and goes straight to the editor.
   */
  public final boolean create(String path, String text, int flags) {
    closeFile();
    isFile = isNew = modified = true;
    selectionStart = -1;
    clearPage();
    this.filePath = path;
    fileName = this.filePath.substring(this.filePath.lastIndexOf('/') + 1);
    icon = ModuleRegistry.getImage(AppUtil.getExtension(fileName));

    if (icon == null)
      icon = PlayerUiTheme.getIcon(0);

    registerTask();

    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      EncodedWriter writer = new EncodedWriter(buffer, -1);
      if (text != null) {
        for (int i = 0; i < text.length(); ++i) {
          writer.writeChar(text.charAt(i));
        }
      }
      writer.close();
      buffer.flush();
      stream = new CachedByteStream(buffer.toByteArray());
      encoding = -1;
      dataStart = 0;
      versions = new Vector();
      versions.addElement(stream);
      version = 0;
      reader = new InputBuffer(stream);
      decoder = new IniReader(reader, encoding, dataStart);
      reader.seek(dataStart);
      fillPage(true);
      // selectionStart is -1, so the editor opens on the first page.
      edit();
      return true;
    } catch (Exception e) {
      ErrorLog.logError(117, e);
      isFile = false;
      return false;
    }
  }

  /**
   * Records topPos as the resume shortcut and goes back to versions element 0 to reach the file
   * handle. It then closes the decoder and the handle and drops the version history; with no file
   * open it does nothing.
   */
  private void closeFile() {
    try {
      if (decoder != null) {
        Settings.putShortcut(fileName, topPos);
        stream = (PatternSearchStream) versions.elementAt(0);
        FileHandle file = null;

        if (stream instanceof RewindableStream)
          file = ((RewindableStream) stream).getSource();

        decoder.close();
        decoder = null;
        reader = null;
        stream = null;

        if (file != null)
          file.close();

        versions = null;
        version = -1;
      }

      return;
    } catch (Exception e) {
      ErrorLog.logError(20, e);
      return;
    }
  }

  /**
   * Reads one display line of at most textWidth pixels. Errors are logged and give null, and
   * render skips null rows.
   */
  private String readLine(boolean consume) {
    try {
      return font.readLineForward(decoder, textWidth, consume);
    } catch (Exception e) {
      ErrorLog.logError(21, e);
      return null;
    }
  }

  private String readLineBack(boolean consume) {
    try {
      return font.readLineBackward(decoder, textWidth, consume);
    } catch (Exception e) {
      ErrorLog.logError(22, e);
      return null;
    }
  }

  /**
   * Decodes lineCount lines from wherever the reader stands and records each start offset, so the
   * page begins exactly at the reader's position. topPos and bottomPos come from the first and
   * final offsets.
   */
  private void fillPage(boolean full) {
    try {
      for (int i = 0; i < lineCount; ++i) {
        lineOffsets[i] = reader.getPosition();
        lines[i] = readLine(true);
      }

      lineOffsets[lineCount] = reader.getPosition();
      topPos = lineOffsets[0];
      bottomPos = lineOffsets[lineCount];
    } catch (Exception e) {
      ErrorLog.logError(23, e);
    }
  }

  /**
   * Empties the page so nothing stale is drawn while files are switched.
   */
  private void clearPage() {
    for (int i = 0; i < lineCount; ++i) {
      lineOffsets[i] = 0;
      lines[i] = null;
    }

    lineOffsets[lineCount] = 0;
  }

  /**
   * Scrolls back one line. The last row falls off, so its start becomes the new bottom, the rows
   * shift down, and one line is decoded backward from the old top. The reader then returns to
   * bottomPos so lineDown can keep reading forward. At dataStart nothing moves.
   */
  private void lineUp(boolean refresh) {
    try {
      if (topPos > dataStart) {
        reader.seek(topPos);
        bottomPos = lineOffsets[lineCount] = lineOffsets[lineCount - 1];

        for (int i = lineCount - 1; i > 0; --i) {
          lines[i] = lines[i - 1];
          lineOffsets[i] = lineOffsets[i - 1];
        }

        lines[0] = readLineBack(true);
        topPos = lineOffsets[0] = reader.getPosition();
        reader.seek(bottomPos);
      }
    } catch (Exception e) {
      ErrorLog.logError(24, e);
    }

    show();
  }

  /**
   * Scrolls forward one line by dropping the first row and decoding one more from the reader,
   * which must already stand at bottomPos. It stops once bottomPos reaches the stream size.
   * Passing false for refresh lets callers step several lines with one redraw.
   */
  private void lineDown(boolean refresh) {
    if (bottomPos < reader.getSize()) {
      topPos = lineOffsets[1];

      for (int i = 0; i < lineCount - 1; ++i) {
        lines[i] = lines[i + 1];
        lineOffsets[i] = lineOffsets[i + 1];
      }

      lineOffsets[lineCount - 1] = lineOffsets[lineCount];
      lines[lineCount - 1] = readLine(true);
      lineOffsets[lineCount] = bottomPos = reader.getPosition();
    }

    if (refresh) {
      show();
    }
  }

  /**
   * Steps back lineCount lines from the top, then refills forward, so the new page ends near where
   * the old one began.
   */
  private void pageUp() {
    try {
      reader.seek(topPos);

      for (int i = 0; i < lineCount; ++i) {
        readLineBack(true);
      }

      fillPage(true);
    } catch (Exception e) {
      ErrorLog.logError(26, e);
    }

    show();
  }

  /**
   * The reader already stands at bottomPos, so refilling from there shows the next page without a
   * seek.
   */
  private void pageDown() {
    try {
      if (bottomPos < reader.getSize()) {
        fillPage(true);
      }
    } catch (Exception e) {
      ErrorLog.logError(27, e);
    }

    show();
  }

  /**
   * Any version above the original counts as unsaved changes.
   */
  private boolean hasChanges() {
    return version > 0;
  }

  /**
   * Edits the visible page when nothing is selected, otherwise the selection from selectionStart
   * to bottomPos. An empty selection is simply cancelled and the page redrawn.
   */
  private void edit() {
    if (!isFile) {
      return;
    }

    if (selectionStart < 0) {
      openEditor(topPos, bottomPos);
      return;
    }

    rangeStart = selectionStart;
    rangeEnd = bottomPos;
    selectionStart = -1;

    // The XOR swap puts the smaller offset in rangeStart; for example, 500 and 200 become 200 and
    // 500.
    if (rangeEnd < rangeStart) {
      rangeStart ^= rangeEnd;
      rangeEnd ^= rangeStart;
      rangeStart ^= rangeEnd;
    }

    if (rangeEnd > rangeStart) {
      openEditor(rangeStart, rangeEnd);
    } else {
      show();
    }
  }

  /**
   * Decodes the bytes in [start, end) into a TextBox. If the read fails, editText becomes null and
   * no editor is shown.
   */
  private void openEditor(int start, int end) {
    editStart = start;
    editEnd = end;
    editText = "";
    recodeCount = 0;

    try {
      reader.seek(editStart);
      byte[] bytes = new byte[editEnd - editStart];
      int read;

      if ((read = reader.read(bytes)) > 0) {
        editText = Codec.decodeBytes(bytes, 0, read, encoding);
      }
    } catch (Exception e) {
      ErrorLog.logError(29, e);
      editText = null;
      return;
    }

    // The capacity is the text length plus editReserve characters of room to grow. titleMode 0
    // puts the file name in the title, and 1 puts it in a ticker.
    editor = new TextBox(TextOptions.titleMode == 0 ? fileName : null, "", editText.length()
        + TextOptions.editReserve, 0);
    int maxSize = editor.getMaxSize();

    // If the device caps the box below the text length, only the prefix that fits is edited.
    // editEnd is recomputed from that prefix's encoded length, so the bytes after it stay as they
    // are.
    if (editText.length() > maxSize) {
      editText = editText.substring(0, maxSize);
      editEnd = editStart + Codec.byteLength(editText, encoding);
    }

    editor.setString(editText);
    editor.addCommand(saveEditCommand);
    editor.addCommand(menuCommand);
    editor.setCommandListener(this);

    if (TextOptions.titleMode == 1) {
      editor.setTicker(new Ticker(fileName));
    }

    // List type 3 is IMPLICIT. Its entries are matched by index in commandAction, so their order
    // must stay in step with that switch.
    editMenu = new List(menuCommand.getLabel(), 3);
    editMenu.append(insertCommand.getLabel(), null);
    editMenu.append(clearCommand.getLabel(), null);
    editMenu.append(encodingCommand.getLabel(), null);
    editMenu.append(revertEncodingCommand.getLabel(), null);
    editMenu.append(regexCommand.getLabel(), null);
    editMenu.addCommand(backCommand);
    editMenu.addCommand(cancelCommand);
    editMenu.setCommandListener(this);

    AppContext.screenManager.show(editor);
  }

  /**
   * Stacks a patch that replaces bytes [start, end) of the current stream with the encoded text,
   * and makes it the current version. Versions after the current one are discarded: with s0, p1,
   * p2 and version 1 after an undo, a new edit sets the size to 3 and puts the new patch at index
   * 2, so p2 can no longer be redone.
   */
  private void applyEdit(String text, int start, int end) {
    try {
      InsertedInputStream patch = new InsertedInputStream(stream);
      patch.insertBytes(Codec.encode(text, encoding), start, end);

      if (versions.size() <= ++version)
        versions.addElement(patch);
      else {
        versions.setSize(version + 1);
        versions.setElementAt(patch, version);
      }

      stream = patch;
      // The reader follows the new stream and returns to topPos, so the caller's fillPage redraws
      // the same place.
      reader.setSource(stream);
      reader.seek(topPos);
    } catch (Exception e) {
      ErrorLog.logError(79, e);
    }
  }

  private boolean canUndo() {
    return version > 0;
  }

  private boolean canRedo() {
    return version < versions.size() - 1;
  }

  /**
   * Prefills the save form with the file's path, or with the current folder plus the name for text
   * opened from a stream. It also fills in the encoding and the BOM setting.
   */
  private void showSaveForm() {
    if (isFile) {
      saveForm.setText(filePath);
    } else {
      saveForm.setText(new StringBuffer().append(AppContext.currentFolder).append(fileName).toString());
    }

    saveForm.setEncoding(encoding);
    saveForm.setWriteBom(TextOptions.writeBom);
    AppContext.screenManager.show(saveForm);
  }

  /**
   * Saving to a new or different path writes the whole decoded text through a fresh encoder and
   * reopens the result. Saving to the same path writes the patches back with saveChanges, then
   * converts the file if the encoding changed. Afterwards it exits when closing is set, otherwise
   * it returns to the page.
   */
  private void save(String path, int newEncoding, boolean bom) {
    if (isNew || !path.equals(filePath)) {
      try {
        int nameStart = path.lastIndexOf('/') + 1;
        String dir;

        // Missing parent directories are created first. A path with no slash has nameStart 0 and
        // skips this.
        if (nameStart > 0 && !FileUtil.exists(dir = path.substring(0, nameStart))) {
          FileUtil.createDirectories(dir);
        }

        FileHandle file = (FileHandle) ResourceLoader.openConnection(new StringBuffer().append("file:///").append(path).toString());

        // An existing target is truncated to zero length rather than recreated.
        if (file.exists()) {
          file.truncate(0L);
        } else {
          file.create();
        }

        OutputStream output = file.openOutput();
        EncodedWriter writer = new EncodedWriter(output, newEncoding);
        TextOptions.writeBom = bom;

        if (bom) {
          writer.writeBom();
        }

        // Stored before open runs, so detectEncoding receives the new encoding as its default.
        Settings.textEncoding = newEncoding;
        // Reading from dataStart skips the old prefix. decoder.available() drives the copy to the
        // end of the current version, edits included.
        reader.seek(dataStart);

        while (decoder.available() > 0) {
          writer.writeChar(decoder.readChar());
        }

        output.flush();
        writer.close();

        file.close();

        // topPos becomes relative to the start of the text. closeFile, run inside open, records
        // this adjusted value under fileName.
        if (topPos >= dataStart) {
          topPos -= dataStart;
        }

        // Two-byte encodings need an even offset
        if ((newEncoding == -2 || newEncoding == -3) && topPos % 2 != 0) {
          --topPos;
        }

        open(path);
        // Makes exit refresh the file listing at this name.
        modified = true;
      } catch (Exception e) {
        ErrorLog.logError(82, e);
        return;
      }
    } else {
      saveChanges();

      if (newEncoding != encoding) {
        Settings.textEncoding = newEncoding;

        try {
          // closeFile closes the handle the text was read through, so the file is opened again.
          closeFile();
          FileHandle source = (FileHandle) ResourceLoader
              .openConnection(new StringBuffer().append("file:///").append(filePath).toString());

          // The file is converted in place only when both encodings are non-negative and the
          // existing prefix state (dataStart non-zero) matches the requested BOM. Otherwise the
          // text goes to a temporary file, the source is deleted, and the temporary file takes its
          // name.
          if (encoding >= 0 && newEncoding >= 0 && dataStart != 0 == bom) {
            Codec.convertFile(source, source, encoding, newEncoding, bom);
            source.close();
          } else {
            String tempPath = ResourceLoader.createTempPath(filePath, true);
            FileHandle target = (FileHandle) ResourceLoader
                .openConnection(new StringBuffer().append("file:///").append(tempPath).toString());
            target.create();
            Codec.convertFile(source, target, encoding, newEncoding, bom);
            String name = source.getName();
            source.delete();
            source.close();
            target.rename(name);
            target.close();
            ResourceLoader.releaseTempPath(tempPath);
          }

          open(filePath);
        } catch (Exception e) {
          ErrorLog.logError(66, e);
          return;
        }
      }
    }

    if (closing) {
      exit();
    } else {
      AppContext.screenManager.show(this);
    }
  }

  /**
   * Writes the current version back to the file: AppUtil.rebuild takes the original handle and the
   * latest patch, then the file is reopened with the reader at editStart. New files go to the save
   * form instead, and with no edits it returns at once.
   */
  private void saveChanges() {
    if (version <= 0) {
      return;
    }

    if (isNew) {
      showSaveForm();
    } else {
      Settings.putShortcut(fileName, topPos);

      try {
        FileHandle source;

        // Only the original stream holds the file handle. When it is not a RewindableStream, the
        // file is opened by path instead.
        stream = (PatternSearchStream) versions.elementAt(0);

        if (stream instanceof RewindableStream) {
          source = ((RewindableStream) stream).getSource();
        } else {
          source = (FileHandle) ResourceLoader
              .openConnection(new StringBuffer().append("file:///").append(filePath).toString());
        }

        FileHandle result = AppUtil.rebuild(source, (InsertedInputStream) versions.elementAt(version), null);
        result.close();
        int position = editStart;
        open(filePath);
        reader.seek(position);
      } catch (Exception e) {
        ErrorLog.logError(30, e);
      }

      if (!closing) {
        // Shown for 1500 ms before returning to this canvas, and skipped when the save is part of
        // leaving.
        AppContext.showAlert(Strings.getString(this, 164), Strings.getString(this, 80), AlertType.INFO, 1500, this);
      }

      fillPage(true);
      show();
    }
  }

  /**
   * Paints the gradient background and the visible rows. In windowed mode it also draws the header
   * with icon, clipped title and clock (swapped sides when mirrorKeys is set), the footer marks
   * and the scroll bar.
   */
  public final void render(Graphics2 painter) {
    PlayerUiTheme.fillVerticalGradient(painter, Palette.colors[7], Palette.colors[8], 0, 0, width, height, Settings.smoothGradients);
    painter.setColor(Palette.colors[0]);
    painter.setFont(font);

    for (int i = 0; i < lineCount; ++i) {
      if (lines[i] != null) {
        // Anchor 20 is TOP|LEFT. Rows start two pixels below the header at lineHeight intervals.
        painter.drawString(lines[i], 2, headerHeight + 2 + i * lineHeight, 20);
      }
    }

    if (fullScreen == false) {
      if (icon != null) {
        painter.drawImage(icon, 2, (headerHeight - PlayerUiTheme.scaledIconWidth) / 2, 20);
      }

      titleX = Settings.mirrorKeys ? PlayerUiTheme.scaledIconWidth + clockWidth + 8 : PlayerUiTheme.scaledIconWidth + 4;
      painter.setColor(Palette.colors[0]);
      painter.setClip(titleX, 0, titleWidth, headerHeight);
      painter.drawString(fileName, titleX, (headerHeight - lineHeight) / 2, 20);
      painter.setColor(Palette.colors[1]);
      painter.setClip(0, 0, width, height);

      if (Settings.mirrorKeys) {
        painter.drawString(currentTime(), PlayerUiTheme.scaledIconWidth + 4, (headerHeight - lineHeight) / 2, 20);
      } else {
        // Anchor 24 is TOP|RIGHT, so the clock ends two pixels from the right edge.
        painter.drawString(currentTime(), width - 2, (headerHeight - lineHeight) / 2, 24);
      }

      painter.setColor(Palette.colors[4]);
      painter.drawLine(0, headerHeight - 1, width, headerHeight - 1);
      painter.drawLine(0, height - footerHeight, width, height - footerHeight);
      painter.setColor(Palette.colors[0]);
      painter.drawLine(width - footerHeight + 2, height - footerHeight + 2, width - footerHeight + 6, height - footerHeight + 6);
      painter.drawLine(width - footerHeight + 6, height - footerHeight + 2, width - footerHeight + 2, height - footerHeight + 6);
      painter.drawLine(3, height - footerHeight / 2 - 1, 3, height - footerHeight / 2 - 1);
      painter.drawLine(5, height - footerHeight / 2 - 1, 5, height - footerHeight / 2 - 1);
      painter.drawLine(7, height - footerHeight / 2 - 1, 7, height - footerHeight / 2 - 1);
      // Clips to the three-pixel strip at the right edge where the scroll bar is drawn.
      painter.setClip(width - 3, headerHeight, 3, height - headerHeight - footerHeight);
      painter.setColor(Palette.colors[24]);
      painter.drawLine(width - 2, headerHeight, width - 2, height - footerHeight);

      // With a selection, the thumb spans the selected bytes in colour 2; otherwise it spans the
      // visible page in colour 25.
      if (selectionStart >= 0) {
        rangeStart = selectionStart;
        rangeEnd = bottomPos;

        if (rangeEnd < rangeStart) {
          rangeStart ^= rangeEnd;
          rangeEnd ^= rangeStart;
          rangeStart ^= rangeEnd;
        }

        try {
          thumbTop = headerHeight + scrollHeight * rangeStart / reader.getSize();
          thumbBottom = headerHeight + scrollHeight * rangeEnd / reader.getSize();
        } catch (Exception e) {
          thumbTop = headerHeight;
          thumbBottom = headerHeight + scrollHeight;
        }

        // Clamped so the thumb never runs into the footer.
        if (thumbBottom > height - footerHeight) {
          thumbBottom = height - footerHeight;
        }

        painter.setColor(Palette.colors[2]);
      } else {
        try {
          // Byte offsets are scaled to the track. With header 20, scrollHeight 292, topPos 1000
          // and size 4000, the top is 20 + 292*1000/4000 = 93. A zero size throws
          // ArithmeticException, which is caught to draw a full-height thumb.
          thumbTop = headerHeight + scrollHeight * topPos / reader.getSize();
          thumbBottom = headerHeight + scrollHeight * bottomPos / reader.getSize();
        } catch (Exception e) {
          thumbTop = headerHeight;
          thumbBottom = headerHeight + scrollHeight;
        }

        if (thumbBottom > height - footerHeight) {
          thumbBottom = height - footerHeight;
        }

        painter.setColor(Palette.colors[25]);
      }

      painter.drawLine(width - 1, thumbTop, width - 1, thumbBottom);
      painter.drawLine(width - 3, thumbTop, width - 3, thumbBottom);
      painter.drawLine(width - 2, thumbTop - 1, width - 2, thumbBottom + 1);
    }
  }

  /**
   * Dispatches on the screen that raised the command: the editor and its menu, the go-to, font,
   * encoding, save, search and regex forms, the encoding list, and the two alerts shown inside a
   * GameCanvas.
   */
  public void commandAction(Command command, Displayable displayable) {
    int value;

    if (displayable == editor) {
      if (command == saveEditCommand) {
        if (editor != null) {
          AppContext.screenManager.show(this);
          editText = editor.getString();

          // When the text was recoded, Recoder.revert is applied once before the edit is stored.
          if (recodeCount > 0) {
            editText = Recoder.revert(editText);
          }

          applyEdit(editText, editStart, editEnd);
          fillPage(true);
          show();
        }

        return;
      }

      if (command == backCommand) {
        if (editor != null) {
          AppContext.screenManager.show(this);
          show();
          // Dropping the editor discards what was typed. The stream is left unchanged.
          editor = null;
          editMenu = null;
        }

        return;
      }

      if (command == menuCommand) {
        AppContext.screenManager.show(editMenu);
        return;
      }

      if (command == clearCommand) {
        editor.setString("");
        return;
      }

      if (command == insertCommand) {
        FileStore.openEditor(editor, editor);
        return;
      }

      if (command == encodingCommand) {
        encodingList = new List(Strings.getString(this, 183), 3, Codec.names, null);
        encodingList.insert(0, "Unicode UTF-8", null);
        // Index 0 of the list is UTF-8, which was inserted ahead of Codec.names. Named
        // encodings are therefore shifted by one, and negative values select UTF-8.
        encodingList.setSelectedIndex(encoding >= 0 ? encoding + 1 : 0, true);
        encodingList.addCommand(backCommand);
        encodingList.setCommandListener(this);
        AppContext.screenManager.show(encodingList);
        return;
      }

      // Each revert takes one step off the recode count, never going below zero.
      if (command == revertEncodingCommand) {
        editText = Recoder.revert(editor.getString());
        editor.setString(editText);

        if (recodeCount > 0) {
          --recodeCount;
        }
      } else if (command == regexCommand) {
        AppContext.screenManager.show(regexForm);
        return;
      }
    } else if (displayable == editMenu) {
      // The editor is shown again first, so each menu choice returns there unless its action shows
      // another screen.
      AppContext.screenManager.show(editor);

      if (command == List.SELECT_COMMAND) {
        value = editMenu.getSelectedIndex();
        // Indices follow the append order in openEditor.
        switch (value) {
          case 0:
            commandAction(insertCommand, editor);
            return;
          case 1:
            commandAction(clearCommand, editor);
            return;
          case 2:
            commandAction(encodingCommand, editor);
            return;
          case 3:
            commandAction(revertEncodingCommand, editor);
            return;
          case 4:
            commandAction(regexCommand, editor);
            return;
          case 5:
            commandAction(cancelCommand, editor);
            return;
          default:
            return;
        }
      }

      if (command == cancelCommand) {
        commandAction(backCommand, editor);
      }

      return;
    } else {
      if (displayable == goToForm) {
        if (command.getCommandType() == Command.OK) {
          try {
            // A positive line count is passed to skipLines, which starts from the reader's
            // position; after fillPage that is bottomPos. Otherwise the percentage maps to a byte
            // offset: 50 of 4000 bytes gives 2000, raised to dataStart if lower.
            if ((value = goToForm.getLine()) > 0) {
              decoder.skipLines(value);
            } else {
              value = goToForm.getProgress() * reader.getSize() / 100;

              if (value < dataStart) {
                value = dataStart;
              }

              reader.seek(value);
            }

            fillPage(true);
          } catch (Exception e) {
            ErrorLog.logError(33, e);
          }
        }

        AppContext.screenManager.show(this);
        return;
      }

      if (displayable == fontForm) {
        if (command.getCommandType() == Command.OK)
          applyFont(fontForm.getMode());

        AppContext.screenManager.show(this);
        return;
      }

      if (displayable == encodingForm) {
        if (command.getCommandType() == Command.OK) {
          int selected;
          // The chosen encoding also becomes the default for files opened later.
          Settings.textEncoding = selected = encodingForm.getEncoding();

          try {
            encoding = selected;

            // A negative choice re-runs detection from byte 0, which sets both the encoding and
            // dataStart. A named encoding assumes there is no prefix.
            if (encoding < 0) {
              stream.seek(0);
              encoding = IniReader.detectEncoding(stream, encoding);
              dataStart = stream.getPosition();
            } else {
              dataStart = 0;
            }

            // A new decoder is built because encoding and start are given at construction.
            // applyLayout then refills the page from topPos.
            decoder = new IniReader(reader, encoding, dataStart);
            applyLayout(fullScreen);
          } catch (Exception e) {
            ErrorLog.logError(36, e);
          }
        }

        AppContext.screenManager.show(this);
        return;
      }

      if (displayable == saveForm) {
        // 2 is BACK and 4 is OK.
        switch (command.getCommandType()) {
          case 2:
            AppContext.screenManager.show(this);
            return;
          case 4:
            save(saveForm.getText(), saveForm.getEncoding(), saveForm.isWriteBom());
            return;
          default:
            return;
        }
      } else if (displayable == searchForm) {
        if (command.getCommandType() == Command.OK) {
          searchText = searchForm.getFind();
          replaceText = searchForm.getReplace();
          caseSensitive = searchForm.getOption();

          // The priority tells the OK buttons apart: 1 finds, 2 replaces the next match, and 3
          // replaces all.
          switch (command.getPriority()) {
            case 1:
              AppContext.screenManager.show(this);
              replaceMode = false;
              findNext(false);
              return;
            case 2:
              AppContext.screenManager.show(this);
              replaceMode = true;
              findNext(false);
              return;
            case 3:
              replaceMode = true;
              replaceAll();
              return;
            default:
              return;
          }
        } else {
          AppContext.screenManager.show(this);
          return;
        }
      } else {

        if (displayable == regexForm) {
          if (command.getCommandType() == Command.OK) {
            // Option 0 sets flag bit 1 and option 1 sets bit 2. Priority 1 sets mode bit 1 and
            // option 2 sets mode bit 2.
            int flags = 0;

            if (regexForm.isOptionSelected(0)) {
              flags = 1;
            }

            if (regexForm.isOptionSelected(1)) {
              flags |= 2;
            }

            RegexReplacer replacer = new RegexReplacer(regexForm.getFind(), flags);
            int mode = 0;

            if (command.getPriority() == 1) {
              mode = 1;
            }

            if (regexForm.isOptionSelected(2)) {
              mode |= 2;
            }

            // The replacement works on the editor's text only; the stream changes when the editor
            // is saved.
            editor.setString(replacer.replace(editor.getString(), regexForm.getReplace(), mode));
          }

          AppContext.screenManager.show(editor);
          return;
        }

        if (displayable == encodingList) {
          if (editor == null) {
            return;
          }

          if (command == List.SELECT_COMMAND) {
            // The first recode starts from the text as loaded into the editor, later ones from
            // what the box holds. Subtracting one removes the UTF-8 entry at index 0, which
            // therefore passes -1.
            editText = recodeCount++ == 0 ? editText : editor.getString();
            editText = Recoder.recode(editText, encodingList.getSelectedIndex() - 1);
            editor.setString(editText);
          }

          AppContext.screenManager.show(editor);
          return;
        }

        if (displayable instanceof GameCanvas) {
          Screen popup;

          // The alerts are shown with showTimed inside a GameCanvas, so which alert answered is
          // found through getScreen.
          if ((popup = ((GameCanvas) displayable).getScreen()) == saveAlert) {
            if (command != yesCommand) {
              if (command == noCommand) {
                exit();
              } else {
                AppContext.screenManager.show(this);
              }

              return;
            }

            // For a new file saveChanges only opens the save form. save then exits because closing
            // is set.
            saveChanges();

            if (isNew) {
              return;
            }

            exit();
            return;
          }

          if (popup == restartSearchAlert) {
            if (command == yesCommand) {
              findNext(true);
            }

            AppContext.screenManager.show(this);
            return;
          }
        }
      }
    }
  }

  /**
   * Runs the menu entry whose identifier was chosen, after detaching the menu so a screen shown
   * here is not covered. Entries whose condition fails break out and do nothing.
   */
  public final void onSelected(int item) {
    menu.detach();

    switch (item) {
      case 20:
        if (hasChanges()) {
          saveChanges();
          return;
        }
        break;
      case 148:
        applyLayout(!fullScreen);
        return;
      case 169:
        // The current position as a percentage: topPos 1000 of 4000 gives 25. An empty stream
        // gives 0.
        goToForm.setProgress(reader.getSize() > 0 ? topPos * 100 / reader.getSize() : 0);
        AppContext.screenManager.show(goToForm);
        return;
      case 180:
        if (isFile) {
          edit();
          return;
        }
        break;
      case 182:
        fontForm.setFace(font.getFontFace());
        fontForm.setSize(font.getFontSize());
        fontForm.setStyle(font.getFontStyle());
        AppContext.screenManager.show(fontForm);
        return;
      case 183:
        encodingForm.setEncoding(encoding);
        AppContext.screenManager.show(encodingForm);
        return;
      case 227:
        try {
          AppContext.screenManager.show(null);
          return;
        } catch (Exception e) {
          break;
        }
      case 229:
        showSaveForm();
        return;
      case 231:
        // Undo moves to the previous version and redraws from the same topPos. The later versions
        // stay available for redo until applyEdit truncates them.
        if (canUndo()) {
          if (canUndo()) {
            try {
              stream = (PatternSearchStream) versions.elementAt(--version);
              reader.setSource(stream);
              reader.seek(topPos);
            } catch (Exception e) {
              ErrorLog.logError(80, e);
            }

            fillPage(true);
            show();
          }
          return;
        }
        break;
      case 232:
        if (canRedo()) {
          if (canRedo()) {
            try {
              stream = (PatternSearchStream) versions.elementAt(++version);
              reader.setSource(stream);
              reader.seek(topPos);
            } catch (Exception e) {
              ErrorLog.logError(81, e);
            }

            fillPage(true);
            show();
          }
          return;
        }
        break;
      case 233:
        showSearchForm();
        return;
      case 234:
        findNext(false);
        return;
      case 242:
        try {
          reader.seek(dataStart);
          fillPage(true);
        } catch (Exception e) {
          ErrorLog.logError(91, e);
        }

        show();
        return;
      case 243:
        try {
          // Steps back lineCount lines from the end and fills forward. It then moves down a line
          // at a time without redrawing until bottomPos reaches the size, so the last page ends at
          // the last byte even if backward and forward wrapping split lines differently.
          reader.seek(reader.getSize());

          for (int i = 0; i < lineCount; ++i) {
            readLineBack(false);
          }

          fillPage(true);

          while (bottomPos < reader.getSize()) {
            lineDown(false);
          }
        } catch (Exception e) {
          ErrorLog.logError(92, e);
        }

        show();
        return;
      default:
        break;
    }
  }

  /**
   * The busy flag stays set while the viewer is on screen and is cleared when it is hidden.
   */
  public final void onShow() {
    keyHeld = false;
    AppContext.setBusy(true);
  }

  public final void onHide() {
    AppContext.setBusy(false);
  }

  /**
   * Digit keys 2, 8, 6 and 4 act like up, down, right and left, and invertKeys swaps the line and
   * page steps. Fire starts or cancels a selection at topPos.
   */
  public final void onKeyPressed(int keyCode) {
    int key = gameActionToKey(keyCode);
    keyHeld = true;

    if (key == keyUp || key == 50) {
      if (TextOptions.invertKeys) {
        pageUp();
      } else {
        lineUp(true);
      }
    } else if (key == keyDown || key == 56) {
      if (TextOptions.invertKeys) {
        pageDown();
      } else {
        lineDown(true);
      }
    } else if (key == keyRight || key == 54) {
      if (TextOptions.invertKeys) {
        lineDown(true);
      } else {
        pageDown();
      }
    } else if (key == keyLeft || key == 52) {
      if (TextOptions.invertKeys) {
        lineUp(true);
      } else {
        pageUp();
      }
    } else if (key == keyFire) {
      if (selectionStart < 0) {
        selectionStart = topPos;
      } else {
        selectionStart = -1;
      }

      show();
    } else if (key == edgeKeyLeft) {
      // Enabled flags follow the state: saving with unsaved changes, the next two entries only for
      // files, and undo and redo only when possible.
      menuEnabled[0][1] = hasChanges();
      menuEnabled[1][1] = isFile;
      menuEnabled[1][2] = isFile;
      menuEnabled[1][3] = canUndo();
      menuEnabled[1][4] = canRedo();
      menuEnabled[2][2] = true;
      menu.applyEnabledMask(menuEnabled);
      menu.attach(this);
    } else if (key == edgeKeyRight) {
      // closing makes a save chosen in the alert end in exit.
      closing = true;

      if (hasChanges()) {
        AppContext.screenManager.showTimed(saveAlert, this);
      } else {
        exit();
      }
    } else {
      if (key == altKeyB) {
        AppContext.panelManager.select(AppContext.panelManager.getPrevious());
        return;
      }

      if (key == altKeyA) {
        edit();
      }
    }
  }

  /**
   * Repeats of menu keys count toward a long press. Other keys repeat their press action, which
   * gives continuous scrolling.
   */
  public final void onKeyRepeated(int keyCode) {
    int key = gameActionToKey(keyCode);

    if (menu.isInputKey(key)) {
      // The third repeat counts as a long press
      if (++repeatCount == 3) {
        repeatCount = 0;
        keyHeld = false;
        // Selects the long-press code that menuKeys lists for this key.
        menu.selectByCode(key | 0x40000000);
        return;
      }
    } else {
      onKeyPressed(keyCode);
    }
  }

  /**
   * A release selects the plain key code only after fewer than three repeats, and only for dial
   * keys. keyHeld false means the press was already used as a long press or the canvas was just
   * shown.
   */
  public final void onKeyReleased(int keyCode) {
    int key = gameActionToKey(keyCode);

    if (!keyHeld)
      return;

    if (menu.isInputKey(key) && repeatCount < 3 && isDialKey(key)) {
      menu.selectByCode(key);
    }

    repeatCount = 0;
  }

  /**
   * Clears the page, closes the file and removes the panel, and refreshes the listing when a file
   * was written. It resets taskId and closing so the next open registers a fresh panel.
   */
  private void exit() {
    clearPage();

    closeFile();
    AppContext.panelManager.removeCurrent();

    if (modified) {
      ListingCanvas.showPath(AppContext.fileList, fileName);
      modified = false;
    }

    taskId = -1;
    closing = false;

    if (Settings.freeMemoryOnExit) {
      instance = null;
    }
  }

  /**
   * Fills the form with the last search, and count -1 resets its match counter.
   */
  private void showSearchForm() {
    searchForm.setFind(searchText);
    searchForm.setReplace(replaceText);
    searchForm.setOption(caseSensitive);
    searchForm.setCount(-1);
    AppContext.screenManager.show(searchForm);
  }

  /**
   * Searches forward from one search length past topPos, so the match that opened the current page
   * is skipped. fromStart searches from dataStart up to topPos after the user confirms restarting.
   * In replace mode the match is replaced before the page moves to it.
   */
  private void findNext(boolean fromStart) {
    int found;

    if (searchText.length() == 0) {
      showSearchForm();
      return;
    }

    try {
      int length = Codec.byteLength(searchText, encoding);

      if (fromStart) {
        found = decoder.indexOf2(searchText, dataStart, topPos, !caseSensitive);
      } else {
        found = topPos + length;

        // The restart question appears only when nothing follows and the page is not already at
        // the start. Otherwise a negative result fails the dataStart check below and nothing
        // moves.
        if ((found = decoder.indexOf2(searchText, found, -1, !caseSensitive)) < 0 && topPos >= dataStart + length) {
          AppContext.screenManager.showTimed(restartSearchAlert, this);
          return;
        }
      }

      if (found >= dataStart) {
        if (replaceMode) {
          applyEdit(replaceText, found, found + length);
        }

        reader.seek(found);
        fillPage(true);
        show();
      }
    } catch (Exception e) {
      ErrorLog.logError(88, e);
    }
  }

  /**
   * Collects every match first, then replaces them in blocks, each applied with one applyEdit, so
   * a replace-all adds one or more versions.
   */
  private void replaceAll() {
    if (searchText.length() == 0) {
      showSearchForm();
      return;
    }

    try {
      int position = dataStart;
      int searchLength = Codec.byteLength(searchText, encoding);
      int replaceLength = Codec.byteLength(replaceText, encoding);
      int count = 0;
      int found;
      IntList matches = new IntList();

      // Stops when the remaining bytes cannot hold another match or no match is found at or after
      // dataStart.
      while (position + searchLength <= reader.getSize()
          && (found = decoder.indexOf2(searchText, position, -1, !caseSensitive)) >= dataStart) {
        matches.add(found);
        // The next search starts at the end of this match, so matches never overlap.
        position = found + searchLength;
        searchForm.setCount(count++);
      }

      if (matches.count() > 0) {
        StringBuffer buffer = new StringBuffer();
        // Matches close enough together are merged into one edit while the text fits the editor limit
        position = 0;
        int blockStart = -1;
        int index = 0;
        // Size change of the blocks already applied: the matches are offsets in the text before
        // any of them, and each applied block moves the text after it.
        int shift = 0;

        while (true) {
          found = matches.get(index);

          if (blockStart < 0) {
            blockStart = found;
          }

          buffer.append(replaceText);
          position += replaceLength;

          if (++index >= matches.count()) {
            applyEdit(buffer.toString(), blockStart + shift, found + searchLength + shift);
            break;
          }

          int next;

          // With editReserve 50, replaceLength 2, searchLength 3 and matches at 100 and 120, the
          // test gives 2 + 120 - 100 - 3 + 2 = 21, which fits. The 17 bytes between are copied,
          // and one edit covers 100 to 123.
          if (position + (next = matches.get(index)) - found - searchLength + replaceLength <= TextOptions.editReserve) {
            // Shifted offsets are used because earlier blocks have already been applied to the
            // stream.
            reader.seek(found + searchLength + shift);

            while (reader.getPosition() < next + shift) {
              buffer.append(decoder.readChar());
            }

            position += next - found - searchLength;
          } else {
            applyEdit(buffer.toString(), blockStart + shift, found + searchLength + shift);
            // A 2-byte block that replaced bytes 100 to 103 adds -1, so a later match found at 200
            // now lies at 199.
            shift += Codec.byteLength(buffer.toString(), encoding) - (found + searchLength - blockStart);
            buffer.delete(0, buffer.length());
            position = 0;
            blockStart = -1;
          }
        }
      }

      // Returns to the page top so the redraw shows the same place after the edits.
      reader.seek(topPos);
      fillPage(true);
      AppContext.screenManager.show(this);
      return;
    } catch (Exception e) {
      ErrorLog.logError(95, e);
    }
  }
}
