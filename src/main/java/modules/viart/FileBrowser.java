/*
 * Runs a folder browser on a ListScreen over a PathNavigator in one of three modes: open a
 * document, pick save targets, or return a path to a callback. show stores the mode and callback,
 * fills the list, builds the commands and registers this object as listener, so it must run before
 * any command arrives. commandAction then enters folders, opens or hands back a path, opens the
 * name box for saving, goes up a level, or leaves. onListEvent adds or removes the enter and open
 * commands as the selection moves. A null path from the navigator means the roots, where the save
 * commands are removed.
 */
package modules.viart;

import app.core.PathNavigator;
import app.svg.Element;
import app.compat.Strings;
import app.ui.ItemListener;
import app.ui.ListScreen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class FileBrowser implements ItemListener, CommandListener
{
	/**
	 * Holds the current folder; every full path is built as its path plus an entry's text.
	 */
	private PathNavigator fileBrowser;
	private StringListener callback;

	private ListScreen fileList;

	// 1: open a document, 2: save, 0: pick a path for the callback
	private int mode;
	/**
	 * Only the open command sets this; the next show preselects it, so reopening the browser
	 * returns to the last chosen entry.
	 */
	private String lastSelected;
	private Command enterCommand, openCommand;
	/**
	 * The four save commands map to types 0, 1, 2 and 3, which are passed on to
	 * ViartMain.showNameBox.
	 */
	private Command firstActionCommand, secondActionCommand, thirdActionCommand, fourthActionCommand;
	private Command backCommand, cancelCommand;

	public FileBrowser( PathNavigator fileBrowser, ListScreen f )
	{
		this.fileBrowser = fileBrowser;
		this.fileList = f;
		enterCommand = new Command( Strings.getString( this, 6 ), Command.ITEM, 1 );
		openCommand = new Command( Strings.getString( this, 1 ), Command.OK, 2 );
		firstActionCommand = new Command( Strings.getString( this, 15 ), Command.OK, 2 );
		secondActionCommand = new Command( Strings.getString( this, 103 ), Command.OK, 3 );
		thirdActionCommand = new Command( Strings.getString( this, 104 ), Command.OK, 4 );
		fourthActionCommand = new Command( Strings.getString( this, 128 ), Command.OK, 5 );
		backCommand = new Command( Strings.getString( this, 8 ), Command.BACK, 6 );
		cancelCommand = new Command( Strings.getString( this, 9 ), Command.CANCEL, 7 );
	}

	public final void show( StringListener callback, int m )
	{
		this.callback = callback;
		this.mode = m;
		if( mode == 1 )
			fileList.setTitle( Strings.getString( this, 1 ) );
		else if( mode == 2 )
			fileList.setTitle( Strings.getString( this, 15 ) );
		else
			fileList.setTitle( Strings.getString( this, 122 ) );

		// The subtitle shows the folder (its tail when long), or the root label at the roots.
		if( fileBrowser.getPath() != null )
			fileList.setSubtitle( fileBrowser.getPath(), true );
		else
			fileList.setSubtitle( Strings.getString( this, 10 ), false );
		
		fileList.clearItems();
		// Entries are sorted before they are shown, and folder entries end with "/".
		fileList.appendItems( PathNavigator.sortEntries( fileBrowser.list() ) );
		fileList.selectItemText( lastSelected );
		fileList.updateCommands();
		fileList.addCommand( backCommand );
		fileList.addCommand( cancelCommand );
		
		// An empty list has no selected entry, so the folder check runs only with entries.
		if( fileList.getItemCount() > 0
				&& fileList.getItem( fileList.getSelectedIndex() ).endsWith( "/" ) )
			fileList.addCommand( enterCommand );

		// The save commands are added only inside a folder. At the roots getPath is null and no
		// save location could be built.
		if( mode == 2 ){
			if( fileBrowser.getPath() != null ){
				fileList.addCommand( firstActionCommand );
				fileList.addCommand( secondActionCommand );
				fileList.addCommand( thirdActionCommand );
				fileList.addCommand( fourthActionCommand );
			}
		}
		else
			fileList.addCommand( openCommand );

		fileList.setCommandListener( this );
		fileList.setListener( this );
	}

	public final void commandAction( Command c, Displayable d )
	{
		if( c == enterCommand ){
			// The selected entry is a folder here, since the enter command exists only while a
			// folder is selected.
			fileBrowser.enterDirectory( fileList.getItem( fileList.getSelectedIndex() ) );
			fileList.clearItems();
			fileList.appendItems( PathNavigator.sortEntries( fileBrowser.list() ) );
			fileList.setSubtitle( fileBrowser.getPath(), true );

			// The save commands are added again because entering from the roots leads to a folder
			// where saving becomes possible.
			if( mode == 2 ){
				fileList.addCommand( firstActionCommand );
				fileList.addCommand( secondActionCommand );
				fileList.addCommand( thirdActionCommand );
				fileList.addCommand( fourthActionCommand );
			}
		}
		else if( c == openCommand )	{
			lastSelected = fileList.getItem( fileList.getSelectedIndex() );

			if( mode == 1 ){
				// For folder "docs/" and entry "pic.svg" the opened path is "docs/pic.svg". The
				// other modes hand the same path to the callback when one is set.
				ViartMain.openDocument(
						fileBrowser.getPath() + fileList.getItem( fileList.getSelectedIndex() ) );
			}
			else if( callback != null )
				callback.onString( fileBrowser.getPath() + fileList.getItem( fileList.getSelectedIndex() ) );
		}
		else if( c == firstActionCommand || c == secondActionCommand || c == thirdActionCommand
				|| c == fourthActionCommand )	{

			// The first save command falls through to 0, so only the other three need explicit
			// tests.
			int type = c == secondActionCommand ? 1 : c == thirdActionCommand ? 2 : c == fourthActionCommand ?
					3 : 0;			
			String location = null, itemText = null;
			if( fileList.getItemCount() > 0 )
			{
				itemText = fileList.getItem( fileList.getSelectedIndex() );
				// With a folder selected or an empty list, the save target is the current folder
				// plus the default file name.
				if( itemText.endsWith( "/" ))
					location = fileBrowser.getPath() + Element.defaultFileName();
				else
					location = fileBrowser.getPath() + itemText;
			}
			else
				location = fileBrowser.getPath() + Element.defaultFileName();
			 
			// The name box gets the proposed location and the chosen save type.
			ViartMain.showNameBox( location, type );
		}
		else if( c == backCommand ){
			// Back goes up one level; at the root it leaves the browser instead.
			String curpath = fileBrowser.getPath();

			if( curpath == null ){
				if( mode == 0 && callback != null )
					callback.onString( null );
				else
					ViartMain.refreshDrawing();
			}
			else {
				fileBrowser.enterDirectory( (String)null );
				fileList.clearItems();
				fileList.appendItems( PathNavigator.sortEntries( fileBrowser.list() ) );

				// The path ends with "/", so the last character is dropped before finding the
				// parent; for "a/b/" the preselected entry becomes "b/".
				String trimmed = curpath.substring( 0, curpath.length() - 1 );
				String lastDir = trimmed.substring( trimmed.lastIndexOf( '/' ) + 1 ) + '/';
				fileList.selectItemText( lastDir );

				// Going up can reach the roots, which then need the same root subtitle and command
				// set as show gives them.
				if( fileBrowser.getPath() == null ){
					fileList.setSubtitle( Strings.getString( this, 10 ), false );
					fileList.removeCommand( firstActionCommand );
					fileList.removeCommand( secondActionCommand );
					fileList.removeCommand( thirdActionCommand );
					fileList.removeCommand( fourthActionCommand );
				}
				else
					fileList.setSubtitle( fileBrowser.getPath(), true );
			}
		}
		else if( c == cancelCommand )	{
			// In mode 0 a null string tells the callback that no path was chosen. Other modes go
			// back to the drawing.
			if( mode == 0 && callback != null )
				callback.onString( null );
			else
				ViartMain.refreshDrawing();
		}
	}

	/**
	 * Called when the selection in the file list changes.
	 */
	public final void onListEvent(ListScreen list, int itemId)
	{
		// Only the text of the selected entry decides the commands, so itemId is not needed here.
		if(list.getItemCount()>0){
		String itemText = list.getItem(list.getSelectedIndex());
		if(itemText.endsWith("/"))
		{
			// folders can be entered
			list.addCommand(enterCommand);
		}
		else
			list.removeCommand(enterCommand);
		
		
		// In save mode the save commands take the place of open.
		if (mode != 2)
		{
			list.addCommand(openCommand);
		}
		}
		else{
				// With no entries there is nothing to enter or open.
				list.removeCommand(enterCommand);
				list.removeCommand(openCommand);			
		}
	}
}
