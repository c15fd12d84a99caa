package modules.color;

import app.core.CacheFile;
import app.core.CachedByteStream;
import app.core.FileSource;

import app.ui.AppContext;
import app.ui.ListingCanvas;
import app.ui.Palette;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Saves the current colour scheme into a cache file.
 */
public class ColorFileSource implements FileSource
{
	// Methods -------------------------------------------------------------------------------
	/**
	 * Builds a cache file out of a file whose path is specified.
	 */
	public final void open(final String filePath) throws IOException
	{
		// Open the cache file.
		final CacheFile file = new CacheFile();

		// Put colour scheme out.
		file.open(filePath, true);
		// The palette is written to memory first, so its bytes can be wrapped as a cache entry.
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		Palette.saveColors(output);

		// Put the scheme out as a file.
		final byte[] rawData = output.toByteArray();
		output.close();
		// The scheme becomes a single entry named scheme.ini, and it must be added before the
		// flush below.
		file.addEntry(new CachedByteStream(rawData), "scheme.ini", -1L, true, null);

		// Do it and save it!
		file.flush();

		// Show file browser.
		ListingCanvas.showPath(AppContext.fileList, filePath.substring(1 + filePath.lastIndexOf('/')));
	}
}
