/*
 * An OptionsForm with a localized title and OK and Back commands, all sent to the listener passed
 * in. The empty title given to super is replaced right after.
 */
package modules.text;

import app.compat.Strings;
import app.ui.OptionsForm;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

final class BaseScreen extends OptionsForm
{
	public BaseScreen(final CommandListener listener)
	{
		super("");
		this.setTitle(Strings.getString(this, 182));

		this.addCommand(new Command(Strings.getString(this, 40), Command.OK, 1));
		this.addCommand(new Command(Strings.getString(this, 13), Command.BACK, 2));
		this.setCommandListener(listener);
	}
}
