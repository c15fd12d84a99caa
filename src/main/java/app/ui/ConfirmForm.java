/*
 * Shows a text with Yes and No commands and passes the choice from the command thread to a thread
 * blocked in waitForResult through one lock.
 */
package app.ui;

import app.compat.Strings;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Yes/No question. waitForResult blocks the calling thread until one of the two is chosen.
 */
public final class ConfirmForm extends Form implements CommandListener {
    private Command yesCommand;
    private final Object lock = new Object();
    /**
     * Keeps an answer given before waitForResult is called, so the loop returns at once instead of
     * waiting for a notify already sent.
     */
    private boolean answered;
    private boolean result;

    public ConfirmForm(String title, String text) {
        super(title);
        append(new StringItem(null, text));
        addCommand(yesCommand = new Command(Strings.getString(this, 18), Command.OK, 1));
        addCommand(new Command(Strings.getString(this, 19), Command.CANCEL, 2));
        setCommandListener(this);
    }

    /** Waits for the answer: true for Yes. */
    public final boolean waitForResult() {
        synchronized (lock) {
            while (!answered) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // An interrupted wait counts as No.
                    return false;
                }
            }
            return result;
        }
    }

    public final void commandAction(Command command, Displayable d) {
        synchronized (lock) {
            // Any command other than Yes, that is No, gives false.
            result = command == yesCommand;
            answered = true;
            lock.notifyAll();
        }
    }
}
