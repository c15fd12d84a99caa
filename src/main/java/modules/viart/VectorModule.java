package modules.viart;

import app.core.Carousel;
import app.core.Module;

public class VectorModule implements Module
{
	/**
	 * Prepares the main module, then opens the given document directly.
	 */
	public final void load( String path, Carousel car )
	{
		ViartMain.start3();
		ViartMain.openDocument( path );
	}
}
