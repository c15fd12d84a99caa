/*
 * Opens a path by calling ViartMain.start3, storing the path, and showing the editor.
 */
package modules.viart;

import app.core.FileSource;

public class VectorFileSource implements FileSource
{
	public final void open( String path )
	{
		ViartMain.start3();
		ViartMain.setCurrentPath( path );
		ViartMain.showEditor( true );
	}
}
