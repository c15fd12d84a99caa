/*
 * Imports the visited file through FileStore.importFile and then shows a 1500 ms info alert that
 * returns to the file list. It differs from the XML import only in the FileStore call. Failures
 * are logged with the module's code, and no alert is shown then.
 */
package modules.temp;

import app.compat.Strings;
import app.core.Carousel;
import app.core.EntryVisitor;
import app.core.ErrorLog;
import app.core.ModuleRegistry;
import app.ui.AppContext;
import app.ui.FileStore;

import javax.microedition.lcdui.AlertType;

public class TMSModule implements EntryVisitor
{
	public final void visit(final String path,
	                        final Carousel entry)
	{
		try
		{
			FileStore.importFile(path);
			AppContext.showAlert(Strings.getString(this, 164),
			                             Strings.getString(this, 84),
			                             AlertType.INFO,
			                             1500,
			                             AppContext.fileList);
		}
		catch (final Exception exception)
		{
			ErrorLog.logError(ModuleRegistry.getCode(this.getClass().getName()),
									exception);
		}
	}
}
