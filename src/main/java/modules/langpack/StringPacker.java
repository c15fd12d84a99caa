package modules.langpack;

import app.core.ArrayUtil;
import app.core.Carousel;
import app.core.ContentLoader;
import app.core.IniConfig;
import app.core.io.FileHandle;
import app.core.io.ResourceLoader;
import app.util.IniReader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 *  Packer for sets of Strings.
 *  This module takes a STRING file as input and prepares a
 *  compact byte version of it.
 */
public class StringPacker implements ContentLoader
{
	public StringPacker()
	{
	}

	public final void	load( String name, Carousel carousel )
		throws IOException
	{
		String			prefixedName;
		FileHandle		fr, fw;
		String			tmpName;
		IniConfig	conf;
		DataOutputStream	dout;
		int				size = 0;
		Enumeration		en;
		String			enumKey = null, key;
		String			value;
		IniReader bcr;

		prefixedName = "file:///" + name;
		fr = (FileHandle)ResourceLoader.open( prefixedName );

		tmpName = ResourceLoader.tempPath( name, true );
		prefixedName = "file:///" + tmpName;
		fw = (FileHandle)ResourceLoader.open( prefixedName );
		fw.create();

		bcr = IniReader.open( fr );
		conf = new IniConfig( bcr, false );
		bcr.close();

		dout = fw.openDataOutput();

		// determining the amount of lines
		// Using the assumption that there is
		// 		only one section in the STRING file
		en = conf.getSectionNames();
		// The section whose name parses as a positive integer gives the count; non-numeric names
		// are skipped, and if none qualifies size stays 0 and only the count is written.
		while (en.hasMoreElements())
		{
			enumKey = (String)en.nextElement();
			try
			{
				size = Integer.parseInt( enumKey );
			}
			catch (NumberFormatException e)
			{
				// ignore this key
				continue;
			}
			if (size > 0) break;
		}
		dout.writeInt( size );

		// write
		for (int i = 0; i < size; i++)
		{
			// Keys must be the decimal indexes; a gap writes an empty entry so later indexes keep
			// their position.
			value = conf.getValue( enumKey, Integer.toString(i) );
			if (value != null)
				dout.writeUTF( ArrayUtil.escape(value) );
			else
			{
				System.out.println("String " + Integer.toString(i) + " is missing!");
				// just keep the text empty
				dout.writeUTF( "" );
			}
		}

		dout.close();

		// move to target
		key = fr.getName();
		// The packed temp file takes the source file's name, then the temp path is deleted.
		fr.sync();
		fr.close();
		fw.rename( key );
		fw.close();

		// remove the temporary file
		ResourceLoader.delete( tmpName );
	}
}
