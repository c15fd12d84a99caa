/*
 * Opens an action table in the shared MascotRenderer together with its figure file. The figure's
 * path is the action file's path up to the last dot, plus the suffix AppUtil.classSuffix gives for
 * MascotViewer's registered create type. Both files are read whole and passed to load, and a given
 * carousel becomes the playlist.
 */
package modules.mascot;

import app.core.Carousel;
import app.core.EntryVisitor;
import app.core.ModuleRegistry;
import app.compat.AppUtil;

import java.io.IOException;

public class AnimationViewer implements EntryVisitor
{
	private static Class	mascotViewerClass;

	public AnimationViewer()
	{
	}

	/**
	 *  @param filePath		action table file
	 */
	public final void	visit( String filePath, Carousel carousel )
		throws IOException
	{
		MascotRenderer	renderer;
		String			path, prefix;
		byte[]			mesh, action;

		renderer = MascotRenderer.getInstance();

		if (carousel != null)
			renderer.setPlaylist( carousel );

		// A path with no dot makes lastIndexOf return -1, so substring throws
		// StringIndexOutOfBoundsException.
		prefix = filePath.substring( 0, filePath.lastIndexOf('.') );

		// the figure file has the same base name as the action file
		if (mascotViewerClass == null)
			mascotViewerClass = loadClass("modules.mascot.MascotViewer");
		path = prefix + AppUtil.classSuffix( ModuleRegistry.getCreateType( mascotViewerClass.getName() ) );

		mesh = MascotRenderer.loadBytes( path );

		path = filePath;
		action = MascotRenderer.loadBytes( path );
		renderer.load( mesh, action, path );
	}

	private final static Class	loadClass( final String name )
	{
		try
		{
			return Class.forName( name );
		}
		catch (ClassNotFoundException e)
		{
			throw new java.lang.NoClassDefFoundError( e.getMessage() );
		}
	}
}
