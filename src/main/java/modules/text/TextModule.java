/*
 * Opens the visited file in the shared TextViewer; the Carousel entry is not used.
 */
package modules.text;

import app.core.Carousel;
import app.core.EntryVisitor;

public class TextModule implements EntryVisitor
{
	public final void visit(final String path,
							final Carousel entry)
	{
		TextViewer.getInstance().open(path);
	}
}
