/*
 * Two-step creator: an implicit list of the registered modules of one kind, then a form that asks
 * for a name. Picking a row remembers that module's id in source and opens the form. OK on the
 * form builds the full path under AppContext.currentFolder and passes it to the open method of a
 * newly instantiated module. Back on the form returns to the list, and Back on the list returns to
 * returnScreen.
 */
package app.ui;

import app.compat.Strings;
import app.core.ErrorLog;
import app.core.FileSource;
import app.core.ModuleRegistry;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Makes a new file (kind 0, the [FileSource] modules) or a new container (kind 1, the
 * [ContainerSource] modules) in the current folder: the list offers the modules, the form asks
 * for the name. The module's type from types.ini [Create] is added as the extension when the name
 * has none.
 */
public final class OptionList extends List implements CommandListener {
    private Object returnScreen;
    /**
     * Module ids in the same order as the list rows, so a row index picks its id.
     */
    private Vector sources = new Vector();
    private Form nameForm;
    private TextField nameField;
    private Command okCommand;
    private Command backCommand;
    private String source;

    public OptionList(Object returnScreen, int kind) {
        super(Strings.getString(null, kind == 0 ? 34 : 111), Choice.IMPLICIT);
        this.returnScreen = returnScreen;
        Enumeration e = kind == 0 ? ModuleRegistry.getFileSources() : ModuleRegistry.getContainerSources();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            sources.addElement(name);
            append(ModuleRegistry.getClassName(name), ModuleRegistry.getImage(name));
        }
        okCommand = new Command(Strings.getString(this, 40), Command.OK, 1);
        backCommand = new Command(Strings.getString(this, 13), Command.BACK, 2);
        addCommand(backCommand);
        setCommandListener(this);
        nameForm = new Form(getTitle());
        nameField = new InputTextField(Strings.getString(this, 223), "", 256, TextField.ANY);
        nameForm.append(nameField);
        // OK exists only on the form, while the one Back command serves both screens;
        // commandAction tells them apart by the displayable.
        nameForm.addCommand(okCommand);
        nameForm.addCommand(backCommand);
        nameForm.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable d) {
        if (d == this) {
            // The size check keeps an empty list from indexing sources.
            if (command == List.SELECT_COMMAND && size() > 0) {
                source = (String) sources.elementAt(getSelectedIndex());
                AppContext.screenManager.show(nameForm);
            } else {
                AppContext.screenManager.show(returnScreen);
            }
            return;
        }
        if (command != okCommand) {
            AppContext.screenManager.show(this);
            return;
        }
        String name = nameField.getString().trim();
        if (name.length() == 0) {
            AppContext.showAlert(Strings.getString(this, 22), Strings.getString(this, 456),
                    AlertType.WARNING, 3000, nameForm);
            return;
        }
        String type = ModuleRegistry.getCreateType(source);
        // For example, with type txt the name notes becomes notes.txt, while a.b is kept because
        // it already has a dot.
        if (type != null && name.indexOf('.') < 0) {
            name = name + "." + type;
        }
        // A failing open is only logged: no alert is shown and this code does not change the
        // screen.
        try {
            ((FileSource) ModuleRegistry.instantiate(source)).open(AppContext.currentFolder + name);
        } catch (Exception e) {
            ErrorLog.logError(145, e);
        }
    }
}
