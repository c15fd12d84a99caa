/*
 * Runs a LoggingTask on a worker thread while a progress alert, set as the task's controller, is
 * on screen. The constructor shows the alert and starts the worker. run, executed on a separate
 * thread, waits for the worker, shows the task log and frees the TaskScheduler slot. It clears the
 * queue only if the task reports done.
 */
package app.ui;

import app.compat.Strings;
import app.core.LoggingTask;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Control way the file operations are handled and monitored.
 */
public final class OperationHandler implements Runnable, CommandListener
{
    private LoggingTask operation;
    private Thread worker;
    private ProgressAlert alert;
    
    public OperationHandler(LoggingTask operation) {
        this.operation = operation;
        
        alert = new ProgressAlert(Strings.getString(this, 64),
            Strings.getString(this, 63),
            PlayerUiTheme.getAlertIcon(AlertType.INFO), AlertType.INFO);
        alert.setShowProgress(true);
        
        operation.setController(alert);
        alert.addCommand(new Command(Strings.getString(this, 41), Command.CANCEL, 2));
        alert.setCommandListener(this);
        
        AppContext.screenManager.show(alert);
        
        worker = new Thread(operation, "OperationHandler/Operation");
        worker.start();
    }
    
    public final void showAlert() {
        AppContext.screenManager.show(alert);
    }
    
    public final void run() {
        if (worker.isAlive()) {
            try {
                // An interrupt ends the wait early, and the log is shown anyway.
                worker.join();
            } catch (InterruptedException ie) { }
        }
        AppContext.screenManager.show(new MessageAlert(operation.getLog()));
        
        TaskScheduler.stop();
        if (operation.isDone()) {
            TaskScheduler.clear();
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // OK reopens the listing at AppContext.currentEntry; Cancel or any other command asks the
        // task to stop.
        if (command.getCommandType() == Command.OK) {
            ListingCanvas.showPath(AppContext.fileList, AppContext.currentEntry);
        } else {
            operation.stop();
        }
    }
}
