package modules.convert;

import app.core.Carousel;
import app.core.EntryVisitor;
import app.core.ModuleRegistry;
import app.core.ProgressHost;
import app.core.provider.ResourceLoader;

import app.compat.ProgressListener;
import app.compat.Strings;

import app.ui.AppContext;
import app.ui.ListingCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

/**
 * Displays a PNG image and lets user decide on final output file.
 */
public class PNGConverter implements EntryVisitor, CommandListener, ItemStateListener
{
	// Constants -----------------------------------------------------------------------------
	// TrueColor, Greyscale, Indexed, TrueColor + Alpha, Greyscale + Alpha, Indexed + Alpha.
	public static final int[] colorTypes =
	{
		2, 0, 3, 6, 4, 7
	};
	/**
	 * Indexes here line up with colorTypes, e.g. index 2 "Indexed" gives code 3. Filter indexes
	 * reach the encoder minus one, so "Auto" becomes -1 and "None" 0.
	 */
	private static String[] colorTypeNames =
	{
		"TrueColor", "Greyscale", "Indexed", "TrueColor + Alpha", "Greyscale + Alpha", "Indexed + Alpha"
	};
	// Auto, None, Sub, Up, Avg, Paeth.
	private static String[] filterNames =
	{
		"Auto", "None", "Sub", "Up", "Average", "Paeth"
	};

	// Used Fields ---------------------------------------------------------------------------
	// Full path of source file.
	protected String filePath;
	// Used to display image currently held in memory.
	protected Image image;

	// Component -----------------------------------------------------------------------------
	// Displays image held by this class on itself.
	protected ImageItem imageItem;
	// Lets user de-/increase colour count.
	protected Gauge scaleGauge;
	// Component that lets user indicate whether they want to re-sample colours.
	protected ChoiceGroup flagGroup;
	// Lets user specify colour type.
	private ChoiceGroup colorTypeGroup;
	// Lets user select the filtering method.
	private ChoiceGroup filterGroup;

	// Command to save this image.
	private Command saveCommand = new Command(Strings.getString(this, 40), Command.OK, 1);
	// Applies the new settings to the image displayed.
	private Command previewCommand = new Command(Strings.getString(this, 291), Command.ITEM, 2);
	// Command to "cancel current operation".
	private Command cancelCommand = new Command(Strings.getString(this, 41), Command.CANCEL, 3);

	// Methods -------------------------------------------------------------------------------
	/**
	 * Loads given file and lets user tweak some settings.
	 */
	public final void visit(final String filePath, final Carousel cache) throws IOException
	{
		// Read the file in.
		this.filePath = filePath;

		// Put image in memory.
		final InputStream input = ResourceLoader.openInputStream("file:///" + filePath);
		// The whole image is decoded into memory once; previews and saves all start from this
		// field.
		image = Image.createImage(input);
		input.close();

		// Prepare layout.
		final Form form = new Form(ModuleRegistry.getClassName(this.getClass().getName()));
		imageItem = new ImageItem(null, image, Item.LAYOUT_CENTER|Item.LAYOUT_NEWLINE_AFTER, null);

		// Create different components that will allow for tweaking.
		scaleGauge = new Gauge(null, true, 255, PNGOptions.scaleFactor-1);
		// Called directly so the label shows the count before the gauge is touched. The gauge runs
		// 0..255 and shows value+1, so scaleFactor 256 sets value 255.
		itemStateChanged(scaleGauge);
		// Other code reads these by position: index 0 turns colour reduction on, and index 1 is
		// the filter flag passed to applyPalette.
		flagGroup = new ChoiceGroup(Strings.getString(this, 347), Choice.MULTIPLE);
		flagGroup.append(Strings.getString(this, 348), null);
		flagGroup.setSelectedIndex(0, PNGOptions.resizeEnabled);
		flagGroup.append(Strings.getString(this, 349), null);
		flagGroup.setSelectedIndex(1, PNGOptions.filterEnabled);
		colorTypeGroup = new ChoiceGroup(Strings.getString(this, 78), Choice.EXCLUSIVE, colorTypeNames, null);
		// colorTypeIndex and filterIndex must lie in 0..5 to select an entry.
		colorTypeGroup.setSelectedIndex(PNGOptions.colorTypeIndex, true);
		filterGroup = new ChoiceGroup(Strings.getString(this, 225), Choice.EXCLUSIVE, filterNames, null);
		filterGroup.setSelectedIndex(PNGOptions.filterIndex, true);
		form.append(imageItem);
		form.append(scaleGauge);
		form.append(flagGroup);
		form.append(colorTypeGroup);
		form.append(filterGroup);

		// Add commands to screen.
		form.addCommand(saveCommand);
		form.addCommand(previewCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);
		// Both commands and item changes come back to this object.
		form.setItemStateListener(this);

		// Show screen.
		AppContext.screenManager.show(form);
	}

	/**
	 * Applies the colour count they specified or saves image...
	 */
	public void commandAction(Command command, Displayable calling)
	{
		// See which command was hit.
		if (command == previewCommand)
		{
			// Reindex only if enabled.
			if (flagGroup.isSelected(0))
			{
				// Let's reindex!
				final ProgressListener callback = ProgressHost.getProgressCallback();
				// The progress screen is pushed before the worker starts; the worker pops it when
				// it ends.
				callback.setProgress(0);
				callback.setMaximum(1);
				callback.setMessage(Strings.getString(this, 63));
				ProgressHost.pushDisplayable();

				// Perform reindexing in its own thread.
				final Runnable worker = new PNGPreviewTask(this, callback);
				// Quantizing runs off the UI thread, so commandAction returns at once.
				new Thread(worker).start();
			}
			else
			{
				// Show the original image.
				imageItem.setImage(image);
			}
		}
		else if (command == saveCommand)
		{
			// Let's reindex!
			PNGOptions.scaleFactor = scaleGauge.getValue() + 1;
			// Options go into PNGOptions before the thread starts, because PNGSaveTask reads them
			// there, not from the form.
			PNGOptions.resizeEnabled = flagGroup.isSelected(0);
			PNGOptions.filterEnabled = flagGroup.isSelected(1);
			PNGOptions.colorTypeIndex = colorTypeGroup.getSelectedIndex();
			PNGOptions.filterIndex = filterGroup.getSelectedIndex();
			final ProgressListener callback = ProgressHost.getProgressCallback();
			callback.setProgress(0);
			callback.setMaximum(1);
			callback.setMessage(Strings.getString(this, 63));
			ProgressHost.pushDisplayable();

			// Perform reindexing in its own thread.
			final Runnable worker = new PNGSaveTask(this, callback);
			new Thread(worker).start();
		}
		else
		{
			// Go back to the file list.
			ListingCanvas.showPath(AppContext.fileList, AppContext.currentEntry);
		}
	}

	/**
	 * Property in dialog changed. Find out which one it was.
	 */
	public void itemStateChanged(final Item item)
	{
		// Only the gauge label follows item changes; the other items are read when a command
		// fires.
		if (item == scaleGauge)
		{
			// Change label of scale gauge.
			scaleGauge.setLabel(Strings.getStringReplaced(this, 346, Integer.toString(scaleGauge.getValue()+1)));
		}
	}
}
