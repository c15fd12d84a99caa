/*
 * Lets the user pick the BZip compression level on a form and keeps it in a module record. show
 * runs init first so the gauge opens on the stored level. commandAction applies and saves the
 * gauge value only on OK, and either command then returns to the screen passed to show. The level
 * itself is held by BZipOutputStream, not by this class.
 */
package modules.options;

import app.compat.Strings;
import app.core.App;
import app.core.ModuleRegistry;

import lib.io.codec.compress.streams.bzip.BZipOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public class BZipOptions implements App, CommandListener {
    private Object returnScreen;
    private Gauge levelGauge;

    public final void show(Object returnScreen) {
        // Kept so commandAction can go back to it after OK or BACK.
        this.returnScreen = returnScreen;
        // Loads any saved level into BZipOutputStream before the gauge below reads it back.
        init();

        Form form = new Form(ModuleRegistry.getClassName(this.getClass().getName()));
        // the gauge runs from 0 to 8 for levels 1 to 9
        this.levelGauge = new Gauge(Strings.getString(this, 112), true, 8, BZipOutputStream.getLevel() - 1);
        form.append(this.levelGauge);
        form.addCommand(new Command(Strings.getString(this, 40), Command.OK, 1));
        form.addCommand(new Command(Strings.getString(this, 41), Command.BACK, 2));
        form.setCommandListener(this);
        app.ui.AppContext.screenManager.show(form);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            // Undoes the minus one used for the gauge, so a gauge value of 4 stores level 5.
            BZipOutputStream.setLevel(1 + this.levelGauge.getValue());
            save();
        }
        app.ui.AppContext.screenManager.show(this.returnScreen);
    }

    // record layout: format version (1), then the level
    public final void init() {
        try {
            byte[] data;
            if ((data = ModuleRegistry.readRecord(this.getClass().getName())) != null && data.length != 0) {
                DataInputStream in;
                // A record whose first int is not 1 is ignored and the current level stays; a
                // record too short to read throws and ends in the catch below.
                if ((in = new DataInputStream(new ByteArrayInputStream(data))).readInt() != 1) {
                    in.close();
                    return;
                }
                BZipOutputStream.setLevel(in.readInt());
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeInt(1);
            out.writeInt(BZipOutputStream.getLevel());
            // Taken before closing: writeInt passes each int straight to the byte stream, so it
            // already holds all eight bytes.
            byte[] data = bytes.toByteArray();
            out.close();
            ModuleRegistry.writeRecord(this.getClass().getName(), data);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
