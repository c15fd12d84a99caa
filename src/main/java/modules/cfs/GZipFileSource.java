package modules.cfs;

import app.core.CacheStore;
import app.core.FileSource;

import app.ui.AppContext;
import app.ui.ListingCanvas;

import vendor.archive.common.compress.stream.gzip.GZipArchiveWriter;

import java.io.IOException;

/**
 * Opens a gzip archive.
 */
public class GZipFileSource implements FileSource
{
	// Methods -------------------------------------------------------------------------------
	/**
	 * Builds a cache file out of a file whose path is specified.
	 */
	public final void open(final String filePath) throws IOException
	{
		// Open the file with the matching store.
		final CacheStore file = new GZipArchiveWriter();

		// Do it and save it!
		file.open(filePath, true);
		// Flush follows open(filePath, true). With no '/' in the path, lastIndexOf gives
		// -1, so substring(0) passes the whole path to the listing.
		file.flush();

		// Show file browser.
		ListingCanvas.showPath(AppContext.fileList, filePath.substring(1 + filePath.lastIndexOf('/')));
	}
}
