/*
 * Holds a find text, a replacement text, one checkbox option and a count line, with four commands
 * that all go to the caller's listener. Three of the commands have type OK with priorities 1 to 3,
 * and Back has priority 4. Because of this, the listener must compare the Command object or its
 * label, not its type, to tell the OK commands apart. The setters fill the form before it is shown
 * and the getters read it back.
 */
package modules.text;

import app.compat.Strings;
import app.ui.InputTextField;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

final class ReplaceForm extends Form
{
	private TextField    findField;
	private TextField    replaceField;
	private ChoiceGroup  optionGroup;
	private StringItem   countLabel;

	public ReplaceForm(final CommandListener listener)
	{
		super("");

		this.setTitle(Strings.getString(this, 181));
		this.findField    = new InputTextField(Strings.getString(this, 233),
		                                       "",
		                                       TextOptions.bufferSize,
		                                       TextField.ANY);
		this.replaceField = new InputTextField(Strings.getString(this, 259),
		                                       "",
		                                       TextOptions.bufferSize,
		                                       TextField.ANY);
		this.optionGroup  = new ChoiceGroup(null, Choice.MULTIPLE);
		this.optionGroup.append(Strings.getString(this, 247), null);
		// Shows the count set through setCount.
		this.countLabel   = new StringItem(null, "");
		this.append(this.findField);
		this.append(this.replaceField);
		this.append(this.optionGroup);
		this.append(this.countLabel);
		// This command reuses string 233, which is also the find field's label.
		this.addCommand(new Command(Strings.getString(this, 233), Command.OK,   1));
		this.addCommand(new Command(Strings.getString(this, 257), Command.OK,   2));
		this.addCommand(new Command(Strings.getString(this, 258), Command.OK,   3));
		this.addCommand(new Command(Strings.getString(this, 13),  Command.BACK, 4));
		this.setCommandListener(listener);
	}

	public final void setFind(final String text)
	{
		this.findField.setString(text);
	}

	/**
	 * Returns the find text; getReplace returns the replacement text.
	 */
	public final String getFind()
	{
		return this.findField.getString();
	}

	public final void setReplace(final String text)
	{
		this.replaceField.setString(text);
	}

	public final String getReplace()
	{
		return this.replaceField.getString();
	}

	public final void setOption(final boolean option)
	{
		// Only position 0 exists, so the option is that single box; passing false unticks it.
		this.optionGroup.setSelectedIndex(0, option);
	}

	public final boolean getOption()
	{
		return this.optionGroup.isSelected(0);
	}

	public final void setCount(final int count)
	{
		if (count > 0)
		{
			// For example, 12 shows "12", a space and string 261. A count of zero or less blanks
			// the line.
			this.countLabel.setText(Integer.toString(count) + " " + Strings.getString(this, 261));
		}
		else
		{
			this.countLabel.setText("");
		}
	}
}
