/*
 * Edits one line of text of up to 256 characters, an encoding and a single flag, with OK and Back
 * sent to the caller's listener. The encoding list matches EncodingChoiceForm's: three Unicode
 * entries followed by Codec.names. setEncoding and getEncoding map -1, -2 and -3 to positions 0, 1
 * and 2, and a mode n of zero or more to position n + 3. The caller loads the fields with setText,
 * setEncoding and setWriteBom and reads them back with the getters after OK.
 */
package modules.text;

import app.compat.Codec;
import app.compat.Strings;
import app.ui.InputTextField;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Form with a text field, a character set encoding choice and one option flag.
 */
final class TextEncodingForm extends Form
{
	private TextField    inputField;
	private ChoiceGroup  encodingGroup;
	private ChoiceGroup  bomGroup;

	public TextEncodingForm(final CommandListener listener)
	{
		super("");

		this.setTitle(Strings.getString(this, 229));
		// The limit is fixed at 256 characters, unlike the find forms, whose limit comes from
		// TextOptions.bufferSize.
		this.inputField = new InputTextField(Strings.getString(this, 50),
		                                     "",
		                                     256,
		                                     TextField.ANY);
		this.encodingGroup = new ChoiceGroup(Strings.getString(this, 183),
		                                     Choice.EXCLUSIVE);
		this.encodingGroup.append("Unicode UTF-8", null);
		this.encodingGroup.append("Unicode UTF-16n", null);
		this.encodingGroup.append("Unicode UTF-16l", null);

		for (int i = 0   ;
			 i < Codec.names.length;
			 ++i)
		{
			this.encodingGroup.append(Codec.names[i], null);
		}

		// A single checkbox, read through isWriteBom.
		this.bomGroup = new ChoiceGroup(null, Choice.MULTIPLE);
		this.bomGroup.append(Strings.getString(this, 240), null);

		this.append(this.inputField);
		this.append(this.encodingGroup);
		this.append(this.bomGroup);
		this.addCommand(new Command(Strings.getString(this, 20), Command.OK, 1));
		this.addCommand(new Command(Strings.getString(this, 13), Command.BACK, 2));
		this.setCommandListener(listener);
	}

	public final void setText(final String string)
	{
		this.inputField.setString(string);
	}

	public final String getText()
	{
		return this.inputField.getString();
	}

	/**
	 * Expects -3 up to Codec.names.length - 1; for example, mode 0 selects position 3, the first
	 * codec name.
	 */
	public final void setEncoding(final int mode)
	{
		switch (mode)
		{
			case -3:
			{
				this.encodingGroup.setSelectedIndex(2, true);
				break;
			}

			case -2:
			{
				this.encodingGroup.setSelectedIndex(1, true);
				break;
			}

			case -1:
			{
				this.encodingGroup.setSelectedIndex(0, true);
				break;
			}

			default:
			{
				this.encodingGroup.setSelectedIndex(mode + 3, true);
				break;
			}
		}
	}

	/**
	 * Inverse of setEncoding: index 4 gives mode 1, and index 1 gives -2.
	 */
	public final int getEncoding()
	{
		switch (this.encodingGroup.getSelectedIndex())
		{
			case 0:
			{
				return -1;
			}

			case 1:
			{
				return -2;
			}

			case 2:
			{
				return -3;
			}
		}

		return this.encodingGroup.getSelectedIndex() - 3;
	}

	public final void setWriteBom(final boolean writeBom)
	{
		// On a multiple choice, false clears the box, so setWriteBom(false) unticks it.
		this.bomGroup.setSelectedIndex(0, writeBom);
	}

	public final boolean isWriteBom()
	{
		return this.bomGroup.isSelected(0);
	}
}
