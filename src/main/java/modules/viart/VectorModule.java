/*
 * For a visited entry, calls ViartMain.start3 and then opens the path as a document.
 */
package modules.viart;

import app.core.Carousel;
import app.core.EntryVisitor;

public class VectorModule implements EntryVisitor
{
	public final void visit( String path, Carousel car )
	{
		ViartMain.start3();
		ViartMain.openDocument( path );
	}
}
