/*
 * A single-choice list of encodings: three Unicode entries followed by every name in Codec.names,
 * with OK and Back sent to the caller's listener. setEncoding and getEncoding translate between
 * encoding numbers and list positions. The numbers -1, -2 and -3 are the Unicode entries, and a
 * number n of zero or more is Codec.names[n] at position n + 3.
 */
package modules.text;

import app.compat.Codec;
import app.compat.Strings;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;

/**
 * Character set encoding selection form.
 */
final class EncodingChoiceForm extends Form
{
	private ChoiceGroup encodingGroup;

	public EncodingChoiceForm(final CommandListener listener)
	{
		super("");

		this.setTitle(Strings.getString(this, 183));
		this.encodingGroup = new ChoiceGroup(null, Choice.EXCLUSIVE);
		this.encodingGroup.append("Unicode UTF-8", null);
		this.encodingGroup.append("Unicode UTF-16n", null);
		this.encodingGroup.append("Unicode UTF-16l", null);

		for (int i = 0   ;
			 i < Codec.names.length;
			 ++i)
		{
			this.encodingGroup.append(Codec.names[i], null);
		}

		this.append(this.encodingGroup);
		this.addCommand(new Command(Strings.getString(this, 40), Command.OK, 1));
		this.addCommand(new Command(Strings.getString(this, 13), Command.BACK, 2));
		this.setCommandListener(listener);
	}

	/**
	 * Expects -3 up to Codec.names.length - 1; for example, 2 selects position 5, the third codec
	 * name.
	 */
	public final void setEncoding(final int encoding)
	{
		switch (encoding)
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
				this.encodingGroup.setSelectedIndex(encoding + 3, true);
				break;
			}
		}
	}

	/**
	 * Inverse of setEncoding: index 3 gives 0, and index 2 gives -3.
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
}
