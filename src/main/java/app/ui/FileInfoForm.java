package app.ui;

import app.compat.Strings;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Form with details about files and folders available at the "Information" command.
 */
public final class FileInfoForm extends Form implements CommandListener
{
    private Object returnTo;
	
    public FileInfoForm(Object returnTo) {
        super("");
        setTitle(Strings.getString(this, 5));

        this.returnTo = returnTo;

        String node;
        // A non-empty currentFolder takes precedence over currentEntry as the node described.
        if (AppContext.currentFolder.length() > 0) {
            node = AppContext.currentFolder;
        } else {
            node = AppContext.currentEntry;
        }
        
        int slash;
        if ((slash = node.indexOf('/')) > 0) {
            // only the first path element is shown
            node = node.substring(0, slash);
        }

        // Each field's maximum size equals its text length, so the text just fits.
        append(new TextField(Strings.getString(this, 4), node,
                node.length(), TextField.ANY));

        long length;
        // Size and free space fields are added only when the query returns a non-negative value.
        if ((length = FileUtil.totalSize(node +'/')) >= 0) {
            String size;
            
            append(new TextField(Strings.getString(this, 6),
                    size = FileUtil.formatSize(length, true),
                    size.length(), TextField.ANY));
        }

        long free;
        if ((free = FileUtil.availableSize(node +'/')) >= 0) {
            String freeText;
            
            append(new TextField(Strings.getString(this, 9),
                    freeText = FileUtil.formatSize(free, true),
                    freeText.length(), TextField.ANY));
        }

        addCommand(new Command(Strings.getString(this, 40), Command.BACK, 1));
        setCommandListener(this);
    }
    
    /**
     * The only command is Back, so every command returns to the calling screen.
     */
    public final void commandAction(Command command, Displayable displayable) {
        AppContext.screenManager.show(returnTo);
    }
}
