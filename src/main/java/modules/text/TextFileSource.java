/*
 * Shows the shared TextViewer first, then calls its create with the path, null and -1.
 */
package modules.text;

import app.core.FileSource;
import app.ui.AppContext;

public class TextFileSource implements FileSource
{
	public final void open(final String path)
	{
		AppContext.screenManager.show(TextViewer.getInstance());
		TextViewer.getInstance().create(path,
										null,
										-1);
	}
}
