package modules.text;

import app.core.App;
import app.core.ArrayUtil;
import app.core.ModuleRegistry;
import app.compat.Strings;
import app.ui.AppContext;
import app.ui.ItemSelector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/**
 * Settings form and initialization of settings
 */
public class TextOptions implements App,
									 CommandListener,
									 ItemStateListener
{
	/**
	 * Shared settings; these defaults apply until init reads a stored record.
	 */
	public static int        displayMode   = 0;
	public static int        columnCount   = 8;
	public static int        lastPosition  = 0;
	public static boolean    showLineFeeds = false;
	public static boolean    showCarriageReturns = false;
	public static boolean    autoDetect    = true;
	public static int        lineEndingIndex = 0;
	public static int        bufferSize    = 8192;
	public static boolean    keepOpen      = true;
	public static boolean    ignoreCase    = false;
	public static int        tabSize       = 6;
	/**
	 * tabFills is sized by tabSize and is recreated wherever tabSize changes.
	 */
	public static String[]   tabFills      = ArrayUtil.create(6);
	/**
	 * Viewer font (MIDP face, size and style), set through the viewer's font form.
	 */
	public static int        fontFace      = 0;
	public static int        fontSize      = 8;
	public static int        fontStyle     = 0;
	/**
	 * Where the editor shows the file name: 0 as the TextBox title, 1 as a Ticker.
	 */
	public static int        titleMode     = 0;
	/**
	 * Extra characters of room in the editor, and the size limit for merging replacements.
	 */
	public static int        editReserve   = 1024;
	/**
	 * Whether a saved file starts with a byte-order mark.
	 */
	public static boolean    writeBom      = false;
	/**
	 * Swaps line and page scrolling between the up/down and left/right keys.
	 */
	public static boolean    invertKeys    = false;
	/**
	 * Tab mode read by TextFont (0 keeps tab characters). The screen line layout is read there
	 * from the form's fields: showLineFeeds and showCarriageReturns show LF and CR, tabSize is the
	 * tab stop distance and tabFills[i] the fill for a tab with i columns left before the stop.
	 */
	public static int        tabMode       = 1;

	private Object       previousScreen;
	private ChoiceGroup  optionsGroup;
	private ChoiceGroup  lineEndingGroup;
	private Gauge        tabSizeGauge;
	private TextField    bufferSizeField;

	/**
	 * Display the options form.
	 *
	 * @param screen the parent screen to return to
	 */
	public final void show(final Object screen)
	{
		this.previousScreen = screen;
		// Loading first makes the controls below show the stored values.
		init();

		final Form form = new Form(ModuleRegistry.getClassName(this.getClass().getName()));

		this.optionsGroup = new ChoiceGroup(Strings.getString(this, 165),
		                                    Choice.MULTIPLE);
		this.optionsGroup.append(Strings.getString(this, 166), null);
		// Option order 0 LF, 1 CR, 2 auto-detect, 3 ignore case must match the reads in
		// commandAction.
		this.optionsGroup.setSelectedIndex(0, showLineFeeds);
		this.optionsGroup.append(Strings.getString(this, 167), null);
		this.optionsGroup.setSelectedIndex(1, showCarriageReturns);
		this.optionsGroup.append(Strings.getString(this, 168), null);
		this.optionsGroup.setSelectedIndex(2, autoDetect);
		this.optionsGroup.append(Strings.getString(this, 170), null);
		this.optionsGroup.setSelectedIndex(3, ignoreCase);

		this.lineEndingGroup = new ChoiceGroup(Strings.getString(this, 284),
		                                       Choice.EXCLUSIVE);
		this.lineEndingGroup.append(Strings.getString(this, 285), null);
		this.lineEndingGroup.append(Strings.getString(this, 286), null);
		this.lineEndingGroup.append(Strings.getString(this, 273), null);
		this.lineEndingGroup.setSelectedIndex(lineEndingIndex, true);

		// Gauge values 0..11 map to tab sizes 1..12; the default size 6 shows as gauge value 5.
		this.tabSizeGauge = new Gauge(null, true, 11, tabSize - 1);
		// Called directly so the label shows the tab size before the user moves the gauge.
		itemStateChanged(this.tabSizeGauge);
		this.bufferSizeField = new TextField(Strings.getString(this, 308),
		                                     Integer.toString(bufferSize),
		                                     20,
		                                     TextField.NUMERIC);
		form.append(this.optionsGroup);
		form.append(this.lineEndingGroup);
		form.append(this.tabSizeGauge);
		form.append(this.bufferSizeField);
		form.addCommand(new Command(Strings.getString(this, 40), Command.OK,   1));
		form.addCommand(new Command(Strings.getString(this, 41), Command.BACK, 2));
		form.setCommandListener(this);
		form.setItemStateListener(this);
		AppContext.screenManager.show(form);
	}

	public void itemStateChanged(final Item item)
	{
		if (item == this.tabSizeGauge)
		{
			tabSizeGauge.setLabel(Strings.getStringReplaced(this,
			                                     404,
			                                     Integer.toString(tabSizeGauge.getValue() + 1)));
		}
	}

	public void commandAction(final Command cmd,
							  final Displayable displ)
	{
		if (cmd.getCommandType() == Command.OK)
		{
			showLineFeeds = this.optionsGroup.isSelected(0);
			showCarriageReturns = this.optionsGroup.isSelected(1);
			autoDetect = this.optionsGroup.isSelected(2);
			ignoreCase = this.optionsGroup.isSelected(3);
			lineEndingIndex = this.lineEndingGroup.getSelectedIndex();

			try
			{
				bufferSize = Integer.parseInt(this.bufferSizeField.getString());
			}
			catch (NumberFormatException e)
			{
				// An empty or unreadable entry keeps the current buffer size.
			}

			// Buffer size is at least 1024; FindForm and ReplaceForm use it as their text field
			// length.
			if (bufferSize < 1024)
			{
				bufferSize = 1024;
			}

			tabSize = this.tabSizeGauge.getValue() + 1;
			tabFills = ArrayUtil.create(tabSize);
			save();
		}

		// OK and Back both return to the previous screen, but only OK stores the values.
		AppContext.screenManager.show(this.previousScreen);
	}

	/**
	 * Restore the options from persistent storage.
	 */
	public final void init()
	{
		try
		{
			final byte[] data = ModuleRegistry.readRecord(this.getClass().getName());

			if (data != null && data.length != 0)
			{
				final DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));

				// Record format version 3; any other version leaves all current values untouched.
				if (input.readInt() != 3)
				{
					input.close();
					return;
				}

				// Read order must match save exactly; changing a field means changing both methods
				// and the version number.
				displayMode = input.readInt();
				columnCount = input.readInt();
				lastPosition = input.readInt();
				showLineFeeds = input.readBoolean();
				showCarriageReturns = input.readBoolean();
				autoDetect = input.readBoolean();
				lineEndingIndex = input.readInt();
				bufferSize = input.readInt();
				keepOpen = input.readBoolean();
				ignoreCase = input.readBoolean();
				tabFills = ArrayUtil.create(tabSize = input.readInt());
				fontFace = input.readInt();
				fontSize = input.readInt();
				fontStyle = input.readInt();
				titleMode = input.readInt();
				editReserve = input.readInt();
				writeBom = input.readBoolean();
				invertKeys = input.readBoolean();

				// The key map follows the fixed fields in the record.
				ItemSelector.readMatrix(TextViewer.menuKeys, input);
				input.close();
			}
		}
		catch (Exception e)
		{
			// Errors are only printed; fields read before a failure keep their new values.
			e.printStackTrace();
		}
	}

	/**
	 * Store the options in persistent storage.
	 */
	public final void save()
	{
		try
		{
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output;

			(output = new DataOutputStream(bytes)).writeInt(3);
			output.writeInt(TextOptions.displayMode);
			output.writeInt(TextOptions.columnCount);
			output.writeInt(TextOptions.lastPosition);
			output.writeBoolean(TextOptions.showLineFeeds);
			output.writeBoolean(TextOptions.showCarriageReturns);
			output.writeBoolean(TextOptions.autoDetect);
			output.writeInt(TextOptions.lineEndingIndex);
			output.writeInt(TextOptions.bufferSize);
			output.writeBoolean(TextOptions.keepOpen);
			output.writeBoolean(TextOptions.ignoreCase);
			output.writeInt(TextOptions.tabSize);
			output.writeInt(TextOptions.fontFace);
			output.writeInt(TextOptions.fontSize);
			output.writeInt(TextOptions.fontStyle);
			output.writeInt(TextOptions.titleMode);
			output.writeInt(TextOptions.editReserve);
			output.writeBoolean(TextOptions.writeBom);
			output.writeBoolean(TextOptions.invertKeys);
			ItemSelector.writeMatrix(TextViewer.menuKeys, output);

			// The bytes are taken before the stream is closed.
			byte[] data = bytes.toByteArray();

			output.close();
			ModuleRegistry.writeRecord(this.getClass().getName(), data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
