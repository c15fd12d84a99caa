package app.ui;

import app.compat.Strings;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Alert with questioning (modal) if to overwrite existing file. This form is
 * specific for overwrite task and should not be used for other functions.
 */
public final class OverwriteDialog extends ProgressAlert implements Runnable, CommandListener {
  /** Command for overwriting current file. */
  public Command yesCommand;

  /** Command for skipping current file. */
  private Command noCommand;

  /** Command for overwriting this and every later file. */
  public Command yesToAllCommand;

  /** Command for skipping this and every later existing file. */
  public Command noToAllCommand;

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
    super("", "", PlayerUiTheme.getAlertIcon(AlertType.CONFIRMATION), AlertType.CONFIRMATION);
    // Title and message come from string resources keyed by number; the message has the file title
    // inserted.
    setTitle(Strings.getString(this, 15));
    setMessage(Strings.getStringReplaced(this, 23, fileTitle));

    yesCommand = new Command(Strings.getString(this, 18), Command.OK, 1);
    noCommand = new Command(Strings.getString(this, 19), Command.CANCEL, 2);
    yesToAllCommand = new Command(Strings.getString(this, 100), Command.OK, 3);
    noToAllCommand = new Command(Strings.getString(this, 101), Command.CANCEL, 4);
    backCommand = new Command(Strings.getString(this, 41), Command.BACK, 5);

    addCommand(yesCommand);
    addCommand(noCommand);
    addCommand(yesToAllCommand);
    addCommand(noToAllCommand);
    addCommand(backCommand);
    setCommandListener(this);

    // A negative duration keeps the alert open until one of the commands is chosen.
    setTimeout(-2);// wait until answer

    pendingTarget = target;
    lock = new Object();
    // The thread is created here but not started; the owner must start it before a command can
    // wake it.
    waitThread = new Thread(this, "ConfirmOverwrite/ModalWait");
  }

  public final void run() {
    try {
      synchronized (lock) {
        // Blocks until commandAction has stored a command; a command chosen before this point
        // is seen without waiting.
        while (selectedCommand == null) {
          lock.wait(); // wait for notify
        }
      }
    }
    catch (InterruptedException e) {/*ignore*/}
    // continue processing
    AppContext.screenManager.show(pendingTarget);
  }

  /** Resume waiting thread with specific result. */
  public final void commandAction(Command c, Displayable d) {
    // Stored before the notify, so the woken thread and resume see the chosen command.
    synchronized (lock) {
      selectedCommand = c;
      lock.notifyAll();
    }
  }
}
