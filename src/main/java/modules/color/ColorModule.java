package modules.color;

import app.core.CacheFile;
import app.core.Carousel;
import app.core.EntryVisitor;
import app.core.ProgressHost;
import app.core.StringUtil;
import app.core.provider.FileHandle;
import app.core.provider.ResourceLoader;

import app.compat.ProgressListener;
import app.compat.Strings;

import app.ui.AppContext;
import app.ui.ListingCanvas;
import app.ui.Palette;
import app.ui.Settings;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Loads the scheme in a colour file into memory.
 */
public class ColorModule implements EntryVisitor
{
	// Methods -------------------------------------------------------------------------------
	/**
	 * Loads the scheme in a colour file into memory.
	 */
	public final void visit(final String filePath, final Carousel cache) throws IOException
	{
		// Reset the sort flag.
		Settings.colorScheme = -1;

		// Open the requested file.
		final FileHandle file = (FileHandle) ResourceLoader.openConnection("file:///" + filePath);
		// Only the first three bytes are read as a signature; readFully throws EOFException if the
		// file is shorter than that.
		final DataInputStream input = file.openDataInput();
		final byte[] rawHeader = new byte[3];
		input.readFully(rawHeader);
		final String header = StringUtil.fromBytes(rawHeader);

		// Check if it's MCS or Ths.
		if ((header.equals("MCS")) || (header.equals("Ths")))
		{
			// Go ahead and import the colours into memory.
			Palette.readColors(input);
			// The palette is read from the same stream, straight after the signature, so the
			// stream can close only once readColors returns.
			input.close();
			file.close();

			// Open file list.
			if (AppContext.screenManager.currentScreen() != AppContext.fileList)
			{
				// show is called only when the list isn't already the current screen.
				AppContext.screenManager.show(AppContext.fileList);
			}

			// Refresh it.
			AppContext.fileList.show();
		}
		// Else, report error...
		else
		{
			// Close file.
			input.close();
			file.close();

			// Get the callback.
			final ProgressListener callback = ProgressHost.getProgressCallback();
			// Any other signature falls back to reading the file as a cache file, with string 305
			// shown as the progress message meanwhile.
			callback.setProgress(0);
			callback.setMessage(Strings.getString(getClass().getName(), 305));

			// Try loading the colours from the file as a cache file.
			final CacheFile cache2 = new CacheFile();
			cache2.open(filePath, false);
			// On success the lists are rebuilt and the last title reopened. On failure the file
			// list is only refreshed.
			if (Palette.applyScheme(cache2))
			{
				// Refresh and get out!
				AppContext.fileList.refreshLists();
				ListingCanvas.showPath(AppContext.fileList, AppContext.currentEntry);
			}
			else
			{
				// Open file list.
				if (AppContext.screenManager.currentScreen() != AppContext.fileList)
				{
					AppContext.screenManager.show(AppContext.fileList);
				}

				// Refresh it.
				AppContext.fileList.show();
			}
			// cache2 is flushed whichever way applyScheme went.
			cache2.flush();
		}
	}
}
