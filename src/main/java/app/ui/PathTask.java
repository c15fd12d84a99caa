/*
 * Asks for a password on the thread that runs the task, then runs a CopyTask with it. run shows a
 * TextBox and blocks on a private lock until commandAction, called from the UI event thread,
 * stores the answer and wakes it. After that the inherited controller, if set, is shown with the
 * path and handed to the CopyTask. The CopyTask's log is then appended to this task's log.
 */
package app.ui;

import app.compat.Strings;
import app.core.LoggingTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Encrypts or decrypts the buffered files: asks for the password, then runs a CopyTask with it
 * under this task's progress window. Cancel ends the task without touching a file.
 */
public final class PathTask extends LoggingTask implements CommandListener {
    private String path;
    private TextBox passwordBox;
    private Command okCommand;
    private final Object lock = new Object();
    private String password;
    /**
     * Set only by commandAction under the lock. run waits only while it is false, so an answer
     * given before run reaches wait is not lost, and a spurious wakeup loops back.
     */
    private boolean answered;

    /** @param path the folder shown while the task runs */
    public PathTask(String path) {
        this.path = path;
    }

    public final void run() {
        passwordBox = new TextBox(Strings.getString(this, 419), "", 1024, TextField.SENSITIVE);
        passwordBox.addCommand(okCommand = new Command(Strings.getString(this, 40), Command.OK, 1));
        passwordBox.addCommand(new Command(Strings.getString(this, 41), Command.CANCEL, 2));
        passwordBox.setCommandListener(this);
        AppContext.screenManager.show(passwordBox);
        synchronized (lock) {
            while (!answered) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // An interrupt ends run here without showing the controller, changing done or
                    // adding to the log.
                    return;
                }
            }
        }
        if (controller != null) {
            AppContext.screenManager.show(controller);
            controller.setMessage(path);
        }
        // null means any command other than OK was chosen; done becomes false and no CopyTask is
        // made.
        if (password == null) {
            done = false;
            return;
        }
        CopyTask task = new CopyTask(password);
        if (controller != null) {
            task.setController(controller);
        }
        // The copy runs synchronously on this thread, so the log below is complete when it is
        // appended.
        task.run();
        log.append(task.getLog());
        done = running;
    }

    public final void commandAction(Command command, Displayable d) {
        synchronized (lock) {
            password = command == okCommand ? passwordBox.getString() : null;
            answered = true;
            lock.notifyAll();
        }
    }
}
