package modules.langpack;

import app.core.ArrayUtil;
import app.core.Carousel;
import app.core.EntryVisitor;
import app.core.IniConfig;
import app.core.provider.FileHandle;
import app.core.provider.ResourceLoader;
import app.compat.IniReader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 *  Packer for sets of Strings.
 *  This module takes a STRING file as input and prepares a
 *  compact byte version of it.
 */
public class StringPacker implements EntryVisitor
{
	public StringPacker()
	{
	}

	public final void	visit( String name, Carousel carousel )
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
		fr = (FileHandle)ResourceLoader.openConnection( prefixedName );

		tmpName = ResourceLoader.createTempPath( name, true );
		prefixedName = "file:///" + tmpName;
		fw = (FileHandle)ResourceLoader.openConnection( prefixedName );
		fw.create();

		bcr = IniReader.openSource( fr );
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
		// The source is deleted and the packed temp file takes its name.
		fr.delete();
		fr.close();
		fw.rename( key );
		fw.close();

		// the temporary file now has the source's name: only its temp path is released
		ResourceLoader.releaseTempPath( tmpName );
	}
}
