package modules.langpack;

import app.core.ArrayUtil;
import app.core.Carousel;
import app.core.ContentLoader;
import app.core.IniConfig;
import app.core.io.FileHandle;
import app.core.io.ResourceLoader;
import app.util.IniWriter;

import java.io.DataInputStream;
import java.io.IOException;

/**
 *  Unpacker for text files.
 */
public class StringUnpacker implements ContentLoader
{
	public StringUnpacker()
	{
	}

	public final void	load( String name, Carousel carousel )
		throws IOException
	{
		String				prefixedName;
		FileHandle			fr, fw;
		String				tmpName;
		int					size;
		IniConfig		conf;
		IniWriter		bcw;
		DataInputStream		din;
		String				value;

		prefixedName = "file:///" + name;
		fr = (FileHandle)ResourceLoader.open( prefixedName );

		tmpName = ResourceLoader.tempPath( name, true );
		prefixedName = "file:///" + tmpName;
		fw = (FileHandle)ResourceLoader.open( prefixedName );
		fw.create();

		// read the packed strings
		din = fr.openDataInput();
		conf = new IniConfig( false );
		size = din.readInt();
		// The section is named after the count, matching what StringPacker looks for when it
		// repacks.
		value = Integer.toString( size );
		for (int i = 0; i < size; i++)
		{
			// Entries are read in order, so index i gets the i-th string; a short file ends in an
			// IOException.
			conf.setValue( value, Integer.toString(i), ArrayUtil.unescape( din.readUTF(), -1 ) );
		}
		din.close();

		// write
		bcw = new IniWriter( fw.openOutputStream(), -1 );
		conf.writeTo( bcw );
		bcw.finish();

		// move to target
		name = fr.getName();
		fr.sync();
		fr.close();
		fw.rename( name );
		fw.close();

		// remove the temporary file
		ResourceLoader.delete( tmpName );
	}
}
