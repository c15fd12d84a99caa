/*
 * Asks for a folder name and creates that folder inside AppContext.currentFolder. OK runs a chain
 * of checks, each of which stops either silently or with an alert. Only after all of them pass is
 * the directory created and shown in the file list. Any other command goes back to returnTo.
 */
package app.ui;

import app.compat.AppUtil;
import app.compat.Strings;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Make form for entering name for the new folder.
 */
public final class NewFolderForm extends Form implements CommandListener {
 
    private Object returnTo;
    private TextField nameField;
	
    public NewFolderForm(Object returnTo) {
        super("");
        
        setTitle(Strings.getString(this, 60));

        this.returnTo = returnTo;
        
        // Prefilled with AppUtil.formatName(-1L) and limited to 256 characters.
        nameField = new InputTextField(Strings.getString(this, 50), AppUtil.formatName(-1L), 256, TextField.ANY);
        append(nameField);
        
        addCommand(new Command(Strings.getString(this, 41), Command.BACK, 1));
        addCommand(new Command(Strings.getString(this, 40), Command.OK, 1));
        setCommandListener(this);
    }
    
    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            String name;
            // An empty name is ignored, leaving the form open with no message.
            if ((name = nameField.getString()).length() == 0) {
                return;
            }
            
            if (!AppUtil.isValidName(name)) {
                // Builds the forbidden-character list for the message: nine characters joined by
                // eight single spaces gives a capacity of 9 + 1*8 = 17.
                StringBuffer badChars = new StringBuffer();
                String sep = "\\/:*?\"<>|";
                String filler = " ";
                int size = sep.length() + filler.length() * (sep.length() - 1);
                char[] chars;
                badChars.ensureCapacity(size);
                
                badChars.append((chars = sep.toCharArray())[0]);
                for (int i = 1; i < chars.length; i++) {
                    badChars.append(filler).append(chars[i]);
                }
                
                // Validation alerts return to this form so the name can be corrected, while the
                // creation failure below returns to returnTo instead.
                AppContext.showAlert(Strings.getString(this, 22), Strings.getStringReplaced(this, 14, badChars.toString()),
                        AlertType.WARNING, 3000, this);
                
                return;
            }
            
            String path;
            // The new folder path is AppContext.currentFolder plus the name and a trailing slash. If a
            // folder with that path already exists, the name is rejected.
            if (FileUtil.exists(path = AppContext.currentFolder + name + "/")) {
                AppContext.showAlert(Strings.getString(this, 22), Strings.getString(this, 51),
                        AlertType.WARNING, 3000, this);
                
                return;
            }
            
            if (!FileUtil.createDirectories(path)) {
                AppContext.showAlert(Strings.getString(this, 22), Strings.getString(this, 62),
                        AlertType.ERROR, 3000, returnTo);
                
                return;
            }
            
            // The listing is opened with the name as typed plus a slash.
            ListingCanvas.showPath(AppContext.fileList, nameField.getString() + '/');
        } else {
            AppContext.screenManager.show(returnTo);
        }
    }
}
