/*
 * Turns a packed string file back into text: it reads a count and then that many UTF strings,
 * unescapes each into an IniConfig, and writes that config through an EncodedWriter to a temporary
 * file. The source is then deleted and the temporary file is renamed to the source's name.
 */
package modules.langpack;

import app.core.ArrayUtil;
import app.core.Carousel;
import app.core.EntryVisitor;
import app.core.IniConfig;
import app.core.provider.FileHandle;
import app.core.provider.ResourceLoader;
import app.compat.EncodedWriter;

import java.io.DataInputStream;
import java.io.IOException;

/**
 *  Unpacker for text files.
 */
public class StringUnpacker implements EntryVisitor
{
	public StringUnpacker()
	{
	}

	public final void	visit( String name, Carousel carousel )
		throws IOException
	{
		String				prefixedName;
		FileHandle			fr, fw;
		String				tmpName;
		int					size;
		IniConfig		conf;
		EncodedWriter		bcw;
		DataInputStream		din;
		String				value;

		prefixedName = "file:///" + name;
		fr = (FileHandle)ResourceLoader.openConnection( prefixedName );

		tmpName = ResourceLoader.createTempPath( name, true );
		prefixedName = "file:///" + tmpName;
		fw = (FileHandle)ResourceLoader.openConnection( prefixedName );
		fw.create();

		// read the packed strings
		din = fr.openDataInput();
		conf = new IniConfig( false );
		size = din.readInt();
		// The count is also the name of the only section, for example 3 strings give section "3"
		// with keys "0", "1" and "2"; a count of 0 adds no values.
		value = Integer.toString( size );
		for (int i = 0; i < size; i++)
		{
			conf.setValue( value, Integer.toString(i), ArrayUtil.unescape( din.readUTF(), -1 ) );
		}
		din.close();

		// write
		bcw = new EncodedWriter( fw.openOutput(), -1 );
		conf.writeTo( bcw );
		bcw.close();

		// move to target
		name = fr.getName();
		fr.delete();
		fr.close();
		fw.rename( name );
		fw.close();

		// the temporary file now has the source's name: only its temp path is released
		ResourceLoader.releaseTempPath( tmpName );
	}
}
