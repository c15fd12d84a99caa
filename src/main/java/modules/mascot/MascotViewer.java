/*
 * Shows a figure file alone in the shared MascotRenderer, with no action table, so fire makes the
 * figure spin instead of stepping frames; a given carousel becomes the playlist.
 */
package modules.mascot;

import app.core.Carousel;
import app.core.EntryVisitor;

import java.io.IOException;

public class MascotViewer implements EntryVisitor
{
	public MascotViewer()
	{
	}

	/**
	 *  @param name		figure file
	 */
	public final void	visit( String name, Carousel carousel )
		throws IOException
	{
		MascotRenderer		playerInst;
		byte[]				mesh, action;

		playerInst = MascotRenderer.getInstance();

		if (carousel != null)
			playerInst.setPlaylist( carousel );

		mesh = MascotRenderer.loadBytes( name );
		action = null;
		playerInst.load( mesh, action, name );
	}
}
