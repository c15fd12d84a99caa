/*
 * Collects a search text, a replacement text and three independent checkbox options. Each text
 * field is limited to TextOptions.bufferSize characters as that value stands when the form is
 * built. The caller's listener receives OK and Back and then reads the form through getFind,
 * getReplace and isOptionSelected.
 */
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
	private TextField    findField;
	private TextField    replaceField;
	private ChoiceGroup  optionGroup;

	public FindForm(final CommandListener listener)
	{
		super("");

		this.setTitle(Strings.getString(this, 335));
		// The limit is read once here, so a later change to TextOptions.bufferSize does not resize
		// a form that already exists.
		this.findField = new InputTextField(Strings.getString(this, 233),
		                                     "",
		                                     TextOptions.bufferSize,
		                                     TextField.ANY);
		this.replaceField   = new InputTextField(Strings.getString(this, 259),
		                                     "",
		                                     TextOptions.bufferSize,
		                                     TextField.ANY);
		// A multiple choice, so any mix of the three can be ticked. isOptionSelected takes
		// positions 0 to 2 in the order they are appended below.
		this.optionGroup = new ChoiceGroup(null, Choice.MULTIPLE);

		this.optionGroup.append(Strings.getString(this, 247), null);
		this.optionGroup.append(Strings.getString(this, 336), null);
		this.optionGroup.append(Strings.getString(this, 337), null);

		this.append(this.findField);
		this.append(this.replaceField);
		this.append(this.optionGroup);
		this.addCommand(new Command(Strings.getString(this, 258), Command.OK,   2));
		this.addCommand(new Command(Strings.getString(this, 13),  Command.BACK, 3));
		this.setCommandListener(listener);
	}

	/**
	 * Returns the first field's text; getReplace returns the second field's text.
	 */
	public final String getFind()
	{
		return this.findField.getString();
	}

	public final String getReplace()
	{
		return this.replaceField.getString();
	}

	public final boolean isOptionSelected(final int index)
	{
		return this.optionGroup.isSelected(index);
	}
}
