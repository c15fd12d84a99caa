/*
 * Holds the video settings as static fields that the player reads and changes directly. It shows a
 * form with two checkboxes, for progress display and tilt control, and stores all six fields as
 * one versioned record. show calls init to reload the stored values before building the form.
 * commandAction copies the boxes back and saves only on OK, then returns to the caller's screen
 * either way.
 */
package modules.video;

import app.core.App;
import app.core.ModuleRegistry;
import app.ui.AppContext;
import app.compat.Strings;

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

public class VideoOptions implements App, CommandListener {

	/**
	 * Selects a case in VideoPlayer.setDisplayLayout; the star key there cycles it through 0 to 3.
	 */
	public static int aspectMode = 0;
	/**
	 * Level from 0 to 100, kept in step with the player's volume control and moved in steps of 5
	 * by keys.
	 */
	public static int volume = 100;
	public static boolean muted = false;
	public static boolean accelerometer = false;
	public static boolean showSign = false;
	public static boolean showProgress = true;

	private Object returnScreen;
	private ChoiceGroup optionsGroup;

	public final void show(Object returnScreen) {
		this.returnScreen = returnScreen;

		init();

		Form form = new Form(ModuleRegistry.getClassName(
				this.getClass().getName()));

		// Index 0 is the progress option and index 1 the tilt option; commandAction reads them
		// back by the same indexes.
		optionsGroup = new ChoiceGroup(null, Choice.MULTIPLE);
		optionsGroup.append(Strings.getString(this, 162), null);
		optionsGroup.setSelectedIndex(0, showProgress);
		optionsGroup.append(Strings.getString(this, 266), null);
		optionsGroup.setSelectedIndex(1, accelerometer);
		form.append(optionsGroup);

		form.addCommand(new Command(Strings.getString(this, 40), Command.OK, 1));
		form.addCommand(new Command(Strings.getString(this, 41), Command.BACK, 2));
		form.setCommandListener(this);

		AppContext.screenManager.show(form);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command.getCommandType() == Command.OK) {
			showProgress = optionsGroup.isSelected(0);
			accelerometer = optionsGroup.isSelected(1);
			save();
		}
		// Runs for BACK too, so cancelling discards the box states without saving.
		AppContext.screenManager.show(returnScreen);
	}

	public final void init() {
		try {
			byte[] data = ModuleRegistry.readRecord(this.getClass().getName());
			// With no stored record, the static defaults or values loaded earlier stay in place.
			if (data == null || data.length == 0) {
				return;
			}

			DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
			// A record with any other version is ignored as a whole rather than read in part.
			if (input.readInt() != 1) {
				input.close();
				return;
			}

			// Fields must be read in exactly the order save writes them; adding a field
			// means changing both methods and the version.
			aspectMode = input.readInt();
			volume = input.readInt();
			muted = input.readBoolean();
			accelerometer = input.readBoolean();
			showSign = input.readBoolean();
			showProgress = input.readBoolean();
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bytes);
			// Version marker checked by init; bump it whenever the layout below changes.
			dos.writeInt(1);
			dos.writeInt(aspectMode);
			dos.writeInt(volume);
			dos.writeBoolean(muted);
			dos.writeBoolean(accelerometer);
			dos.writeBoolean(showSign);
			dos.writeBoolean(showProgress);

			byte[] data = bytes.toByteArray();
			dos.close();

			ModuleRegistry.writeRecord(this.getClass().getName(), data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
