package app.ui;

import app.core.StringSplitter;
import app.compat.Strings;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/** Form for the find options; OK starts a DirectoryScanner. */
public final class CopyForm extends Form implements CommandListener {

  /** TextField for the file name pattern to find. */
  private TextField patternField;

  /** Exclusive ChoiceGroup with the folders to search. */
  private ChoiceGroup pathChoice;

  /** Multiple ChoiceGroup with general options. */
  private ChoiceGroup optionsChoice;

  /** Object passed back to the browser when the form is closed. */
  private Object callback;

  /**
   * Creates the find form with a text field for the pattern, a choice of the
   * folders to search and multiple choice for the search options.
   * 
   * @param ci callback object
   */
  public CopyForm(Object ci) {
    super("");
    setTitle(Strings.getString(this, 181));
    callback = ci;

    // form with TextField
    patternField = new InputTextField(Strings.getString(this, 233),
                                                        "", 256,
                                                        0);

    // append order must correspond to the indexes checked in commandAction
    pathChoice = new ChoiceGroup(null, Choice.EXCLUSIVE);
    pathChoice.append(Strings.getString(this, 65), null);
    pathChoice.append(Strings.getString(this, 66), null);
    pathChoice.append(Strings.getString(this, 67), null);

    optionsChoice = new ChoiceGroup(null, Choice.MULTIPLE);
    optionsChoice.append(Strings.getString(this, 247), null);
    optionsChoice.append(Strings.getString(this, 184), null);
    optionsChoice.append(Strings.getString(this, 205), null);

    append(patternField);
    append(pathChoice);
    append(optionsChoice);
    addCommand(new Command(Strings.getString(this, 233),
                           Command.OK, 1));
    addCommand(new Command(Strings.getString(this, 13),
                           Command.BACK, 2));
    setCommandListener(this);
  }

  public final void commandAction(Command command, Displayable d) {
    // The browser resumes for both OK and Back, before the copy is started.
    AppContext.screenManager.show(callback);

    if (command.getCommandType() == Command.OK) {
      String idir;
      // Option 0 uses the current path as the destination.
      if (pathChoice.isSelected(0)) {
        idir = AppContext.currentFolder;
      }
      else if (pathChoice.isSelected(1)) {
        // up to and including the first slash
        idir = AppContext.currentFolder.substring(0,
                                              AppContext.currentFolder.indexOf('/') + 1);
      }
      else {
        // The last path option uses an empty base directory.
        idir = "";
      }
      // Option 0 is passed to the name splitter, options 1 and 2 go to the scanner, so the append
      // order above fixes their meaning.
      TaskScheduler.start(new DirectoryScanner(new StringSplitter(patternField.getString(),
                                                          optionsChoice.isSelected(0)),
                                       idir,
                                       optionsChoice.isSelected(1),
                                       optionsChoice.isSelected(2)));
    }
  }
}
