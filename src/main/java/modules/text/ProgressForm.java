/*
 * Lets the user enter a percentage on an editable 0 to 100 gauge or a line number in a numeric
 * field, with OK and Back sent to the caller's listener. The form listens to its own items so the
 * gauge label keeps showing the current value with a percent sign. setProgress sets the gauge and
 * clears the line field, and getProgress and getLine read the two entries back.
 */
package modules.text;

import app.compat.Strings;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

final class ProgressForm extends Form implements ItemStateListener
{
	private Gauge       progressGauge;
	private TextField   lineField;

	public ProgressForm(final CommandListener listener)
	{
		super("");
		this.setTitle(Strings.getString(this, 169));
		// The gauge starts at 0 and is labelled "0%".
		this.progressGauge = new Gauge("0%", true, 100, 0);
		this.lineField = new TextField(Strings.getString(this, 237),
											"",
											20,
											TextField.NUMERIC);
		this.append(this.progressGauge);
		this.append(this.lineField);
		this.addCommand(new Command(Strings.getString(this, 40), Command.OK,   1));
		this.addCommand(new Command(Strings.getString(this, 13), Command.BACK, 2));
		this.setCommandListener(listener);
		this.setItemStateListener(this);
	}

	public final int getProgress()
	{
		return this.progressGauge.getValue();
	}

	public final int getLine()
	{
		try
		{
			// An empty or non-numeric line reads as 0.
			return Integer.parseInt(this.lineField.getString());
		}
		catch (final NumberFormatException exception)
		{
		}

		return 0;
	}

	public final void setProgress(final int value)
	{
		this.progressGauge.setValue(value);
		// The label is set here as well, because MIDP does not call itemStateChanged for changes
		// made by code.
		this.progressGauge.setLabel(Integer.toString(value) + "%");
		// Each new progress value empties the line field.
		this.lineField.setString("");
	}

	/**
	 * Any item change refreshes the percent label, including edits to the line field.
	 */
	public final void itemStateChanged(final Item item)
	{
		this.progressGauge.setLabel(Integer.toString(this.progressGauge.getValue()) + '%');
	}
}
