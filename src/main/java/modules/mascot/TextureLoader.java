/*
 * Reads a whole file as the shared renderer's texture and shows an info alert for 1500 ms; the
 * texture is bound only to figures loaded after this.
 */
package modules.mascot;

import app.core.Carousel;
import app.core.EntryVisitor;
import app.compat.Strings;

import app.ui.AppContext;

import java.io.IOException;

import javax.microedition.lcdui.AlertType;

public class TextureLoader implements EntryVisitor
{
	public TextureLoader()
	{
	}

	/**
	 *  @param filePath		texture file
	 */
	public final void	visit( String filePath, Carousel carousel )
		throws IOException
	{
		MascotRenderer inst = MascotRenderer.getInstance();
		inst.setTexture( MascotRenderer.loadBytes( filePath ) );
		AppContext.showAlert( Strings.getString(null, 164), 
					Strings.getString(null, 84), AlertType.INFO, 1500, null );
	}
}
