/*
 * Base for modules that unpack a single-file archive; subclasses supply only the decompressing
 * stream through wrapInput. visit shows a form with an editable target path and saves the screen
 * to return to. On OK, commandAction registers a SaveFileTask, which reads nameField and calls
 * wrapInput to do the unpacking. The ITEM command opens an editor for the path, and any other
 * command goes back.
 */
package modules.sfc;

import app.compat.AppUtil;
import app.compat.Strings;
import app.core.Carousel;
import app.core.EntryVisitor;
import app.ui.AppContext;
import app.ui.FileStore;
import app.ui.InputTextField;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public abstract class SFCModule implements EntryVisitor, CommandListener {
    private Form settingsForm;
    /**
     * Protected because SaveFileTask reads the target path from it when the task runs.
     */
    protected TextField nameField;
    private Object returnScreen;

    public abstract InputStream wrapInput(InputStream input);

    public final void visit(String archivePath, Carousel carousel) {
        this.settingsForm = new Form(Strings.getString(this, 97));
        String baseName;
        int dotPos;
        String prefix;
        // default target: current folder plus the archive name without its extension
        if ((dotPos = (baseName = archivePath.substring(archivePath.lastIndexOf(47) + 1)).lastIndexOf(46)) > 0) {
            prefix = baseName.substring(0, dotPos);
        } else {
            prefix = AppUtil.formatName(-1L);
        }
        // The default path is built from currentFolder, not from the folder in archivePath.
        this.nameField = new InputTextField(null, new StringBuffer().append(AppContext.currentFolder).append(prefix).toString(), 1024, 0);
        this.settingsForm.append(this.nameField);
        this.settingsForm.addCommand(new Command(Strings.getString(this, 40), Command.OK, 1));
        this.settingsForm.addCommand(new Command(Strings.getString(this, 41), Command.CANCEL, 3));
        this.settingsForm.setCommandListener(this);
        this.returnScreen = AppContext.screenManager.currentScreen();
        AppContext.screenManager.show(this.settingsForm);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            // The form is left on screen; the task does the unpacking.
            new SaveFileTask(this).register();
            return;
        }
        if (command.getCommandType() == Command.ITEM) {
            FileStore.openEditor(this.nameField, this.settingsForm);
            return;
        }
        AppContext.screenManager.show(this.returnScreen);
    }
}
