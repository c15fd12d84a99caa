/*
 * Exports through FileStore.exportFile to the given path and then shows the file's name in the
 * file list. Any exception is logged with the module's code instead.
 */
package modules.temp;

import app.core.ErrorLog;
import app.core.FileSource;
import app.core.ModuleRegistry;
import app.ui.AppContext;
import app.ui.FileStore;
import app.ui.ListingCanvas;

public class TMSFileSource implements FileSource
{
	public final void open(final String path)
	{
		try
		{
			FileStore.exportFile(path);
			ListingCanvas.showPath(AppContext.fileList, path.substring(path.lastIndexOf('/') + 1));
		}
		catch (final Exception exception)
		{
			ErrorLog.logError(ModuleRegistry.getCode(this.getClass().getName()),
									exception);
		}
	}
}
