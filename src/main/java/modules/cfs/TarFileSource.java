package modules.cfs;

import app.core.CacheStore;
import app.core.FileSource;

import app.ui.AppContext;
import app.ui.ListingCanvas;

import vendor.archive.common.compress.archiver.tar.TarArchiveWriter;

import java.io.IOException;

/**
 * Opens a tarball.
 */
public class TarFileSource implements FileSource
{
	// Methods -------------------------------------------------------------------------------
	/**
	 * Builds a cache file out of a file whose path is specified.
	 */
	public final void open(final String filePath) throws IOException
	{
		// Open the file with the matching store.
		final CacheStore file = new TarArchiveWriter();

		// Do it and save it!
		file.open(filePath, true);
		// Flush follows open(filePath, true). The listing opens on the name after the
		// last '/'; a path without '/' is passed whole, as lastIndexOf returns -1.
		file.flush();

		// Show file browser.
		ListingCanvas.showPath(AppContext.fileList, filePath.substring(1 + filePath.lastIndexOf('/')));
	}
}
