/*
 * Confirms with the user before taking every entry out of TaskScheduler and enqueueing it again,
 * or only shows a three-second warning when the scheduler is empty. register() shows the
 * confirmation and remembers the covered screen, and commandAction() then handles OK or Cancel.
 */
package app.ui;

import app.core.LoggingTask;
import app.compat.Strings;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ClearHistoryAction extends LoggingTask implements CommandListener {
	private Object savedDisplayable;

	public final void register() {
		if (TaskScheduler.count() == 0) {
			AppContext.showAlert(Strings.getString(this, 22), Strings.getString(this, 278), AlertType.WARNING, 3000, AppContext.screenManager.currentScreen());
		} else {
			ProgressAlert alert;
			(alert = new ProgressAlert(Strings.getString(this, 15), Strings.getString(this, 409), PlayerUiTheme.getAlertIcon(AlertType.CONFIRMATION), AlertType.CONFIRMATION)).addCommand(new Command(Strings.getString(this, 18), 4, 1));
			alert.addCommand(new Command(Strings.getString(this, 19), 3, 2));
			alert.setCommandListener(this);
			// Kept so that Cancel can return to the exact screen the alert replaced.
			this.savedDisplayable = AppContext.screenManager.currentScreen();
			AppContext.screenManager.show(alert);
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Type 4 is Command.OK, the first command added in register(); any other command is
		// treated as Cancel.
		if (command.getCommandType() == 4) {
			Enumeration entries = TaskScheduler.getEntries();
			// The entries are copied out first because clear() empties the scheduler before they
			// are enqueued again.
			Vector copy = new Vector(TaskScheduler.count());

			while (entries.hasMoreElements()) {
				copy.addElement(entries.nextElement());
			}

			Enumeration copied = copy.elements();
			TaskScheduler.clear();

			while (copied.hasMoreElements()) {
				TaskScheduler.enqueue((String) copied.nextElement(), true);
			}

			ListingCanvas.show(this);
		} else {
			AppContext.screenManager.show(this.savedDisplayable);
		}
	}
}
