package modules.image;

import app.compat.Strings;
import app.core.App;
import app.core.ModuleRegistry;
import app.ui.AppContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Container class for image options that the user can set.
 */
public class ImageOptions implements App, CommandListener {
    
    /**
     * Stored by save() in this field order: scaleMode, fitToScreen, useAccelerometer. init() must read
     * them back in the same order.
     */
    public static int     scaleMode    = 0;
    public static boolean fitToScreen  = true;
    public static boolean useAccelerometer = false; // Switch images by tilting the device
    
    private Object returnScreen;
    private ChoiceGroup config;
    
    /**
     * init() runs before the form is built, so the checkbox shows the stored value. The caller's
     * screen is kept so commandAction can return to it.
     */
    public final void show(Object returnScreen) {
        this.returnScreen = returnScreen;
        init();
        
        Form view = new Form(ModuleRegistry.getClassName(this.getClass().getName()));
        config = new ChoiceGroup(null, Choice.MULTIPLE);
        config.append(Strings.getString(this, 266), null);
        config.setSelectedIndex(0, ImageOptions.useAccelerometer);
        view.append(config);
        
        view.addCommand(new Command(Strings.getString(this, 40), Command.OK, 1));
        view.addCommand(new Command(Strings.getString(this, 41), Command.BACK, 2));
        view.setCommandListener(this);
        AppContext.screenManager.show(view);
    }

    /**
     * Only OK stores the checkbox state. BACK drops the change, but both return to the previous
     * screen.
     */
    public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.OK) {
            ImageOptions.useAccelerometer = config.isSelected(0);
            save();
        }
        AppContext.screenManager.show(returnScreen);
    }
    
    /************************** Record management. **************************/
    
    public final void init() {
        // A missing or empty record leaves the current values. Errors are printed and swallowed,
        // so a truncated record can update some fields and keep the rest.
        try {
            byte[] data;
            if ((data = ModuleRegistry.readRecord(this.getClass().getName())) == null
                    || data.length == 0) { return; }
            
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
            
            // check identifier
            if (input.readInt() != 1) { input.close(); return; }
            
            scaleMode    = input.readInt();
            fitToScreen  = input.readBoolean();
            useAccelerometer = input.readBoolean();

            input.close();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Record layout: int 1 as identifier, int scaleMode, booleans fitToScreen and useAccelerometer.
     */
    public final void save() {
        try {
            ByteArrayOutputStream collector = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(collector);
            
            // identifier
            output.writeInt(1);
            
            output.writeInt(scaleMode);
            output.writeBoolean(fitToScreen);
            output.writeBoolean(useAccelerometer);
            
            byte[] data = collector.toByteArray();
            output.close();
            
            ModuleRegistry.writeRecord(this.getClass().getName(), data);
        } catch (Exception e) { e.printStackTrace(); }
    }

}
