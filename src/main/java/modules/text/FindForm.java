package modules.text;

import app.compat.Strings;
import app.ui.InputTextField;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class FindForm extends Form
{
	private TextField    startField;
	private TextField    endField;
	private ChoiceGroup  modeGroup2;

	public FindForm(final CommandListener listener)
	{
		super("");

		this.setTitle(Strings.getString(this, 335));
		this.startField = new InputTextField(Strings.getString(this, 233),
		                                     "",
		                                     TextOptions.bufferSize,
		                                     TextField.ANY);
		this.endField   = new InputTextField(Strings.getString(this, 259),
		                                     "",
		                                     TextOptions.bufferSize,
		                                     TextField.ANY);
		this.modeGroup2 = new ChoiceGroup(null, Choice.MULTIPLE);

		this.modeGroup2.append(Strings.getString(this, 247), null);
		this.modeGroup2.append(Strings.getString(this, 336), null);
		this.modeGroup2.append(Strings.getString(this, 337), null);

		this.append(this.startField);
		this.append(this.endField);
		this.append(this.modeGroup2);
		// OK has priority 2 and Back has priority 3.
		this.addCommand(new Command(Strings.getString(this, 258), Command.OK,   2));
		this.addCommand(new Command(Strings.getString(this, 13),  Command.BACK, 3));
		this.setCommandListener(listener);
	}

	/**
	 * Returns the first field's text; sortBits returns the second field's text.
	 */
	public final String getFlags()
	{
		return this.startField.getString();
	}

	public final String sortBits()
	{
		return this.endField.getString();
	}

	/**
	 * Indices 0..2 follow the append order of the three options above.
	 */
	public final boolean applySort(final int index)
	{
		return this.modeGroup2.isSelected(index);
	}
}
