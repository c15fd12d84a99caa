package modules.convert;

import app.core.ColorQuantizer;
import app.core.ErrorLog;
import app.core.ImageTools;
import app.core.ModuleRegistry;
import app.core.PngEncoder;
import app.core.ProgressHost;
import app.core.provider.FileHandle;
import app.core.provider.ResourceLoader;

import app.compat.ProgressListener;

import app.ui.AppContext;
import app.ui.ListingCanvas;

import java.io.DataOutputStream;

/**
 * Saves the image on its own thread and always returns to the file list afterwards.
 */
final class PNGSaveTask implements Runnable
{
	private final PNGConverter converter;
	private final ProgressListener progress;

	PNGSaveTask(PNGConverter converter, ProgressListener progress)
	{
		this.converter = converter;
		this.progress = progress;
	}

	public final void run()
	{
		try
		{
			// Cut off extension in old file name.
			String newPath = converter.filePath.substring(0, converter.filePath.lastIndexOf('.'));
			// Someone's trying to use the same name?
			if (converter.filePath.toLowerCase().endsWith(".png".toLowerCase()))
			{
				// Add ".new" at the file end to avoid destructive saving.
				newPath += ".new";
			}
			// Open the actual file for writing. Create necessary artifacts.
			final FileHandle out = (FileHandle) ResourceLoader.openConnection("file:///" + newPath + ".png");
			// Name: the extension is cut off, ".new" is added when the source is already PNG, then
			// ".png". So "p/a.png" gives "p/a.new.png" and "p/b.jpg" gives "p/b.png". A path with
			// no '.' throws in substring and is caught below.
			if (out.exists())
			{
				// An existing file is truncated so no old bytes are left past the new data.
				out.truncate(0L);
			}
			else
			{
				out.create();
			}
			final DataOutputStream output = out.openDataOutput();

			// Go ahead and resize this image?
			if (PNGOptions.resizeEnabled)
			{
				// Quantize the colours of the image.
				final ColorQuantizer q = new ColorQuantizer(converter.image, PNGOptions.scaleFactor, 711512, true, true, progress);
				// converter.image is replaced, so later previews and saves start from the reduced
				// image.
				converter.image = ImageTools.applyPalette(converter.image, q, PNGOptions.filterEnabled, progress);
			}

			// Now encode the PNG.
			PngEncoder.encode(converter.image, output, PNGConverter.colorTypes[PNGOptions.colorTypeIndex], PNGOptions.filterIndex-1, progress);
			output.close();
			out.close();
		}
		catch (final Throwable anyEncoderException)
		{
			// Log this, too.
			ErrorLog.logError(ModuleRegistry.getCode(PNGConverter.class.getName()), anyEncoderException);
		}
		// Done with the progress screen.
		ProgressHost.popDisplayable();
		// The catch doesn't return, so this runs after a failure too.
		ListingCanvas.showPath(AppContext.fileList, AppContext.currentEntry);
	}
}
