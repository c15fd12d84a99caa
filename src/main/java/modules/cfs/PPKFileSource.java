package modules.cfs;

import app.core.CacheFile;
import app.core.CacheStore;
import app.core.FileSource;

import app.ui.AppContext;
import app.ui.ListingCanvas;

import java.io.IOException;

/**
 * Imports PPK files.
 */
public class PPKFileSource implements FileSource
{
	// Methods -------------------------------------------------------------------------------
	/**
	 * Builds a cache file out of a file whose path is specified.
	 */
	public final void open(final String filePath) throws IOException
	{
		// Open the file with the matching store.
		final CacheStore file = new CacheFile();

		// Do it and save it!
		file.open(filePath, true);
		// The store is a plain CacheFile, flushed after the path is set. The listing shows the
		// part after the last '/', e.g. "x/y.ppk" gives "y.ppk".
		file.flush();

		// Show file browser.
		ListingCanvas.showPath(AppContext.fileList, filePath.substring(1 + filePath.lastIndexOf('/')));
	}
}
