package modules.viart;

import app.core.App;
import app.core.ModuleRegistry;
import app.compat.Strings;
import app.ui.AppContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Options page with two multi-select groups whose four flags are static, so they persist for the
 * whole run and are read elsewhere without an instance.
 */
public class OptionsEditor implements App, CommandListener
{
	public static boolean compressSvg = true;
	public static boolean optimisedPalette = true;
	public static boolean dithering = false;
	public static boolean scaleImages = true;

	private Object returnScreen;
	private ChoiceGroup groupOne, groupTwo;

	/**
	 * Reloads stored flags before building the form, so the check boxes show the saved state
	 * rather than any unsaved change.
	 */
	public final void show( Object param )
	{
		returnScreen = param;
		init();

		Form f = new Form( ModuleRegistry.getClassName( getClass().getName() ) );

		groupOne = new ChoiceGroup( null, ChoiceGroup.MULTIPLE );
		groupOne.append( Strings.getString( this, 106 ), null );
		// Index 0 is selectable only because the first entry was just appended; each append must
		// come before its setSelectedIndex.
		groupOne.setSelectedIndex( 0, compressSvg );
		
		groupOne.append( Strings.getString( this, 131 ), null );
		groupOne.setSelectedIndex( 1, scaleImages);

		groupTwo = new ChoiceGroup( null, ChoiceGroup.MULTIPLE );
		groupTwo.append( Strings.getString( this, 129 ), null );
		groupTwo.setSelectedIndex( 0, optimisedPalette );
		
		groupTwo.append( Strings.getString( this, 130 ), null );
		groupTwo.setSelectedIndex( 1, dithering);
		
		f.append( groupOne );
		f.append( groupTwo );

		f.addCommand( new Command( Strings.getString( this, 7 ), Command.OK, 1 ) );
		f.addCommand( new Command( Strings.getString( this, 9 ), Command.CANCEL, 2 ) );
		f.setCommandListener( this );
		AppContext.screenManager.show( f );
	}

	/**
	 * Flags change only on OK; any other command drops the form edits and keeps the previous
	 * values.
	 */
	public void commandAction( Command c, Displayable d )
	{
		if( c.getCommandType() == Command.OK ){
			compressSvg = groupOne.isSelected( 0 );
			scaleImages = groupOne.isSelected( 1 );
			
			optimisedPalette = groupTwo.isSelected( 0 );
			dithering = groupTwo.isSelected( 1 );			
			// Stored at once, so the next show, which reloads the stored flags, keeps them.
			save();
			// Lets the main screen rebuild its commands from the new flags before it is shown
			// again. Opened from the settings list before the editor ever ran, there are no
			// screens to update yet.
			if( ViartMain.document != null )
				ViartMain.updateCommands();
		}

		AppContext.screenManager.show( returnScreen );
	}

	/**
	 * Leaves the current flags untouched when nothing is stored, the buffer is empty or the
	 * version is not 1; a short buffer throws and is only logged.
	 */
	public final void init()
	{
		try{
			byte[] buffer = ModuleRegistry.readRecord( getClass().getName() );

			if( buffer == null || buffer.length == 0 )
				return;

			DataInputStream dis = new DataInputStream( new ByteArrayInputStream( buffer ) );

			if( dis.readInt() != 1 ){
				dis.close();
				return;
			}

			// Read order must match the write order in save, which is not the declaration
			// order of the fields.
			compressSvg = dis.readBoolean();
			optimisedPalette = dis.readBoolean();
			dithering = dis.readBoolean();
			scaleImages = dis.readBoolean();

			dis.close();
		}
		catch( Exception ex ){
			ex.printStackTrace();
		}
	}

	/**
	 * Layout: int version 1, then four booleans, one byte each, five bytes after the int, eight
	 * bytes in all.
	 */
	public final void save()
	{
		try{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( bos );

			dos.writeInt( 1 ); // version
			dos.writeBoolean( compressSvg );
			dos.writeBoolean( optimisedPalette );
			dos.writeBoolean( dithering );
			dos.writeBoolean( scaleImages );

			// The bytes are taken before close; closing a byte-array stream does not discard what
			// was written.
			byte[] buffer = bos.toByteArray();
			dos.close();
			ModuleRegistry.writeRecord( getClass().getName(), buffer );
		}
		catch( Exception xcp ){
			xcp.printStackTrace();
		}
	}
}
