package modules.cfs;

import app.core.CacheStore;
import app.core.FileSource;

import app.ui.AppContext;
import app.ui.ListingCanvas;

import app.archive.zip.ZipArchiveWriter;

import java.io.IOException;

/**
 * Opens a zipfile.
 */
public class ZipFileSource implements FileSource
{
	// Methods -------------------------------------------------------------------------------
	/**
	 * Builds a cache file out of a file whose path is specified.
	 */
	public final void open(final String filePath) throws IOException
	{
		// Open the file with the matching store.
		final CacheStore file = new ZipArchiveWriter();

		// Do it and save it!
		file.open(filePath, true);
		// Flush comes after the path is set on the store. The listing shows the text after the
		// last '/', e.g. "d/e.zip" gives "e.zip".
		file.flush();

		// Show file browser.
		ListingCanvas.showPath(AppContext.fileList, filePath.substring(1 + filePath.lastIndexOf('/')));
	}
}
