package app.ui;

import app.util.Strings;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Alert with questioning (modal) if to overwrite existing file. This form is
 * specific for overwrite task and should not be used for other functions.
 */
public final class OverwriteDialog extends AlertScreen implements Runnable, CommandListener {
  /** Command for overwriting current file. */
  public Command yesCommand;

  /** Command for skipping current file. */
  private Command noCommand;

  /** Command that aborts processing. */
  public Command abortCommand;

  /** Command that shows help. */
  public Command helpCommand;

  /** Command that goes back. */
  public Command backCommand;

  /** Command designating how to continue. */
  public Command selectedCommand;

  /** Target object for processing after answer is received. */
  private Object pendingTarget;

  /** Lock object for waiting for command. */
  private final Object lock;

  /** Thread used to wait. */
  public Thread waitThread;

  /**
   * Constructs new OverwriteDialog for specified existing file.
   * Information text is formed from question text and file name.
   * 
   * @param fileTitle file name for which the existence is informed
   * @param target object which continues processing after answer
   */
  public OverwriteDialog(String fileTitle, Object target) {
    super("", "", Drawing.getAlertIcon(AlertType.CONFIRMATION), AlertType.CONFIRMATION);
    // Title and message come from string resources keyed by number; the message has the file title
    // inserted.
    setHeading(Strings.get(this, 15));
    setMessage(Strings.format(this, 23, fileTitle));

    yesCommand = new Command(Strings.get(this, 18), Command.OK, 1);
    noCommand = new Command(Strings.get(this, 19), Command.CANCEL, 2);
    abortCommand = new Command(Strings.get(this, 100), Command.OK, 3);
    helpCommand = new Command(Strings.get(this, 101), Command.CANCEL, 4);
    backCommand = new Command(Strings.get(this, 41), Command.BACK, 5);

    addAction(yesCommand);
    addAction(noCommand);
    addAction(abortCommand);
    addAction(helpCommand);
    addAction(backCommand);
    setListener(this);

    // A negative duration keeps the alert open until one of the commands is chosen.
    setDuration(-2);// wait until answer

    pendingTarget = target;
    lock = new Object();
    // The thread is created here but not started; the owner must start it before a command can
    // wake it.
    waitThread = new Thread(this, "ConfirmOverwrite/ModalWait");
  }

  public final void run() {
    try {
      synchronized (lock) {
        // Blocks until commandAction notifies; a notify sent before this wait begins is lost and
        // the thread keeps waiting.
        lock.wait(); // wait for notify
      }
    }
    catch (InterruptedException e) {/*ignore*/}
    // continue processing
    Browser.instance.resume(pendingTarget);
  }

  /** Resume waiting thread with specific result. */
  public final void commandAction(Command c, Displayable d) {
    // Stored before the notify, so the woken thread and resume see the chosen command.
    selectedCommand = c;
    synchronized (lock) {
      lock.notifyAll();
    }
  }
}
