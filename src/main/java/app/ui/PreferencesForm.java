package app.ui;

import app.compat.Strings;
import app.core.ErrorLog;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * First screen of view mode 2 (a fresh start): chooses the view mode, 0 for the file list with
 * panels or 1 for the main menu, and the language; OK restarts the program in that mode.
 */
public final class PreferencesForm extends Form implements CommandListener, Runnable {
    private ChoiceGroup modeChoice;
    private ChoiceGroup languageChoice;
    private Command okCommand;

    public PreferencesForm() {
        super(Strings.getString(null, 38));
        modeChoice = new ChoiceGroup(Strings.getString(this, 452), Choice.EXCLUSIVE);
        modeChoice.append(Strings.getString(this, 453), null);
        modeChoice.append(Strings.getString(this, 454), null);
        // Any view mode other than 1 preselects row 0, including mode 2 of a fresh start.
        modeChoice.setSelectedIndex(Settings.viewMode == 1 ? 1 : 0, true);
        append(modeChoice);
        // As in SettingsForm: the rows show langCodes, the value is the langNames entry.
        if (Strings.langCodes != null && Strings.langCodes.length > 0) {
            languageChoice = new ChoiceGroup(Strings.getString(this, 151), Choice.EXCLUSIVE);
            for (int i = 0; i < Strings.langCodes.length; i++) {
                languageChoice.append(Strings.langCodes[i], null);
                // Rows and names are paired by index, so langNames must be at least as long as
                // langCodes. If no name matches, the group keeps its default selection.
                if (Settings.language.equals(Strings.langNames[i])) {
                    languageChoice.setSelectedIndex(i, true);
                }
            }
            append(languageChoice);
        }
        addCommand(okCommand = new Command(Strings.getString(this, 40), Command.OK, 1));
        addCommand(new Command(Strings.getString(this, 3), Command.EXIT, 2));
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable d) {
        if (command == okCommand) {
            // The row index is stored as the mode, so only 0 or 1 can result here.
            Settings.viewMode = modeChoice.getSelectedIndex();
            if (languageChoice != null) {
                Settings.language = Strings.langNames[languageChoice.getSelectedIndex()];
            }
            // The restart loads everything again, so it runs off the event thread.
            new Thread(this, "Preferences/Restart").start();
        } else {
            // Exit leaves the settings unchanged.
            AppContext.destroyApp();
        }
    }

    public final void run() {
        try {
            // Every failure of the restart, errors included, is logged through logStop and not
            // thrown out of the thread.
            AppContext.midlet.restartApp();
        } catch (Throwable e) {
            ErrorLog.logStop(0, e);
        }
    }
}
