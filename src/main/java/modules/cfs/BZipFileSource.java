package modules.cfs;

import app.core.CacheStore;
import app.core.FileSource;

import app.ui.AppContext;
import app.ui.ListingCanvas;

import vendor.archive.common.compress.stream.bzip2.BZip2ArchiveWriter;

import java.io.IOException;

/**
 * Opens a bzip file.
 */
public class BZipFileSource implements FileSource
{
	// Methods -------------------------------------------------------------------------------
	/**
	 * Builds a cache file out of a file whose path is specified.
	 */
	public final void open(final String filePath) throws IOException
	{
		// Open the file with the matching store.
		final CacheStore file = new BZip2ArchiveWriter();

		// Do it and save it!
		file.open(filePath, true);
		// flush comes only after open has been given filePath. The listing then opens on
		// the text after the last '/', so "a/b.bz2" shows "b.bz2".
		file.flush();

		// Show file browser.
		ListingCanvas.showPath(AppContext.fileList, filePath.substring(1 + filePath.lastIndexOf('/')));
	}
}
