/*
 * Edits the application's stored options. The constructor copies values from Settings and a few
 * other static holders into choice groups and text fields; OK writes them back, applies side
 * effects (vibration, memory monitor, palette, language, codec) and saves. The same listener
 * drives sub-screens built on first use: a module list, an item picker with an edit form, and a
 * value editor with a text box. Commands are told apart by the displayable that raised them,
 * because the OK and back commands are shared between screens. A changed flag sends leaving
 * through a confirmation alert, whose answer is handled by the last branch of commandAction.
 */
package app.ui;

import app.core.CacheStore;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import app.compat.AppUtil;
import app.compat.Codec;
import app.compat.Strings;
import app.core.App;
import app.core.BitmapFont;
import app.core.ErrorLog;
import app.core.GameCanvas;
import app.core.ModuleRegistry;
import app.core.TextFont;
import app.core.provider.ResourceLoader;
import app.digest.Digest;
import app.digest.HexEncoder;
import app.digest.Sha1Digest;

/**
 * Settings screen grouping the yes/no options into ChoiceGroups, plus text
 * fields for the numeric and free-text values.  Changes are committed to the
 * settings when OK is pressed.
 *
 * <p>The form can also open the module list, the item picker with its edit
 * form, the value editor and the info screen.
 */
public final class SettingsForm extends Form implements CommandListener, ItemCommandListener, ItemStateListener
{
    /**
     * Each control is kept as a field because commandAction reads it back by reference when OK is
     * pressed. Only languageChoice, fontOptions and colorSchemeChoice are also checked in
     * itemStateChanged.
     */
    private ChoiceGroup languageChoice;
    private ChoiceGroup displayOptions;
    private ChoiceGroup listOptions;
    private ChoiceGroup sortOrder;
    private ChoiceGroup flagOptions;
    private ChoiceGroup colorSchemeChoice;
    private ChoiceGroup charsetChoice;
    private ChoiceGroup backlightChoice;
    private ChoiceGroup viewOptions;
    private ChoiceGroup fontOptions;
    /**
     * The four numeric and decimal fields are parsed on OK with parseIntOr or parseFloatOr. If a
     * field cannot be parsed, its setting keeps its value.
     */
    private TextField vibrationField;
    private TextField memoryIntervalField;
    private TextField memoryWarningField;
    private TextField animationSpeedField;
    private TextField rootPath;
    private TextField userAgent;
    private TextField errorLogField;

    /**
     * Target of the back command when nothing is marked as changed.
     */
    private Object parentScreen;
    /**
     * Set by a language or font size change, or by saving a value in the edit form. While
     * true, both OK and back show the confirmation alert instead of leaving.
     */
    private boolean changed = false;

    //* UI components for the option-editing sub-form.
    private Vector moduleKeys;
    /**
     * Built on the first list command and reused. Its rows line up index for index with
     * moduleKeys.
     */
    private List moduleList;
    /**
     * Built on first use together with editForm and its three items. The itemPicker OK branch
     * writes into those items, so they must exist whenever itemPicker does.
     */
    private OptionsForm itemPicker;
    private Form editForm;
    private StringItem selectedLabel;
    private StringItem detailItem;
    private TextField valueField;

    //* Components of the value editor screen.
    private Form mappingForm;
    private StringItem primaryItem;
    private StringItem secondaryItem;
    /**
     * Created once with the value editor and reused for every value entered. Its output is
     * hex-encoded into a profile setting.
     */
    private Digest valueStore;
    private TextBox inputBox;
    /**
     * Set to 0 by the first value button and to 1 by the second. The inputBox OK branch uses it to
     * pick profileName or profileId.
     */
    private int editTarget;

    //* Commands used on this screen.
    private Command okCommand;
    /**
     * These commands are compared by identity, not by type. Several of them are of type OK, so a
     * type check could not tell them apart on this form.
     */
    private Command listCommand;
    private Command fontsCommand;
    private Command mappingCommand;
    private Command fileTypesCommand;
    private Command backCommand;

    /**
     * Creates the settings form.  Populates the language combo from
     * {@link Strings#langCodes}, builds the boolean option groups from
     * {@link Settings}, and wires up commands and listeners.
     *
     * @param parent screen to return to on back
     */
    public SettingsForm(Object parent)
    {
        super("");
        setTitle(Strings.getString(this, 38));
        parentScreen = parent;
        
        // Entry n of every multiple-choice group is read back with isSelected(n) in commandAction.
        // Any entry added, removed or reordered here must be changed the same way there. For
        // example, entry 11 of this group maps to InputTextField.commandsEnabled.
        displayOptions = new ChoiceGroup(
            Strings.getString(this, 55), Choice.MULTIPLE);
        displayOptions.append(Strings.getString(this, 110), null);
        displayOptions.setSelectedIndex(0, Settings.simpleGraphics);
        displayOptions.append(Strings.getString(this, 59), null);
        displayOptions.setSelectedIndex(1, Settings.confirmDelete);
        displayOptions.append(Strings.getString(this, 200), null);
        displayOptions.setSelectedIndex(2, Settings.vibrateOn);
        displayOptions.append(Strings.getString(this, 221), null);
        displayOptions.setSelectedIndex(3, Settings.keyRepeat);
        displayOptions.append(Strings.getString(this, 245), null);
        displayOptions.setSelectedIndex(4, Settings.fullScreen);
        displayOptions.append(Strings.getString(this, 57), null);
        displayOptions.setSelectedIndex(5, Settings.autoConnect);
        displayOptions.append(Strings.getString(this, 260), null);
        displayOptions.setSelectedIndex(6, Settings.debugLog);
        displayOptions.append(Strings.getString(this, 246), null);
        displayOptions.setSelectedIndex(7, Settings.invertColors);
        displayOptions.append(Strings.getString(this, 256), null);
        displayOptions.setSelectedIndex(8, Settings.scrollLoop);
        displayOptions.append(Strings.getString(this, 306), null);
        displayOptions.setSelectedIndex(9, Settings.smoothGradients);
        displayOptions.append(Strings.getString(this, 332), null);
        displayOptions.setSelectedIndex(10, Settings.animations);
        displayOptions.append(Strings.getString(this, 423), null);
        displayOptions.setSelectedIndex(11, InputTextField.commandsEnabled);
        viewOptions = new ChoiceGroup(
            Strings.getString(this, 309), Choice.MULTIPLE);
        viewOptions.append(Strings.getString(this, 310), null);
        viewOptions.setSelectedIndex(0, Settings.touchEnabled);
        viewOptions.append(Strings.getString(this, 311), null);
        viewOptions.setSelectedIndex(1, Settings.demoMode);
        fontOptions = new ChoiceGroup(
            Strings.getString(this, 329), Choice.MULTIPLE);
        fontOptions.append(Strings.getString(this, 330), null);
        fontOptions.setSelectedIndex(0, Settings.largeListFont);
        fontOptions.append(Strings.getString(this, 331), null);
        fontOptions.setSelectedIndex(1, Settings.largeMenuFont);
        // The selected index of this exclusive group is stored as backlightMode without
        // translation, so its three entries stand for modes 0, 1 and 2 in this order.
        backlightChoice = new ChoiceGroup(
            Strings.getString(this, 267), Choice.EXCLUSIVE);
        backlightChoice.append(Strings.getString(this, 273), null);
        backlightChoice.append(Strings.getString(this, 274), null);
        backlightChoice.append(Strings.getString(this, 275), null);
        // Settings.backlightMode must be 0 to 2 here. Any other value makes setSelectedIndex throw
        // IndexOutOfBoundsException.
        backlightChoice.setSelectedIndex(Settings.backlightMode, true);
        listOptions = new ChoiceGroup(
            Strings.getString(this, 56), Choice.MULTIPLE);
        listOptions.append(Strings.getString(this, 54), null);
        listOptions.setSelectedIndex(0, Settings.showHidden);
        listOptions.append(Strings.getString(this, 153), null);
        listOptions.setSelectedIndex(1, Settings.compactLayout);
        listOptions.append(Strings.getString(this, 154), null);
        listOptions.setSelectedIndex(2, Settings.markHidden);
        listOptions.append(Strings.getString(this, 91), null);
        listOptions.setSelectedIndex(3, Settings.showThumbnails);
        listOptions.append(Strings.getString(this, 238), null);
        listOptions.setSelectedIndex(4, Settings.rememberPanels);
        listOptions.append(Strings.getString(this, 328), null);
        listOptions.setSelectedIndex(5, Settings.fastCodePages);
        listOptions.append(Strings.getString(this, 338), null);
        listOptions.setSelectedIndex(6, AppUtil.fastScroll);
        listOptions.append(Strings.getString(this, 368), null);
        listOptions.setSelectedIndex(7, Settings.freeMemoryOnExit);
        listOptions.append(Strings.getString(this, 391), null);
        listOptions.setSelectedIndex(8, CacheStore.cacheEnabled);
        // As with backlight, the exclusive index is stored as Settings.sortOrder on OK, so the
        // five entries must stay in the order of the sort mode values.
        sortOrder = new ChoiceGroup(
            Strings.getString(this, 155), Choice.EXCLUSIVE);
        sortOrder.append(Strings.getString(this, 248), null);
        sortOrder.append(Strings.getString(this, 249), null);
        sortOrder.append(Strings.getString(this, 250), null);
        sortOrder.append(Strings.getString(this, 251), null);
        sortOrder.append(Strings.getString(this, 252), null);
        // Settings.sortOrder must be 0 to 4, one per appended entry.
        sortOrder.setSelectedIndex(Settings.sortOrder, true);
        flagOptions = new ChoiceGroup(
            Strings.getString(this, 253), Choice.MULTIPLE);
        flagOptions.append(Strings.getString(this, 254), null);
        flagOptions.setSelectedIndex(0, Settings.sortDescending);
        flagOptions.append(Strings.getString(this, 247), null);
        flagOptions.setSelectedIndex(1, Settings.caseSensitive);
        // A MIDP TextField throws IllegalArgumentException if its initial text is longer than
        // maxSize. Float.toString(animationSpeed) must therefore fit in 20 characters.
        animationSpeedField = new TextField(
            Strings.getString(this, 304), Float.toString(Settings.animationSpeed),
            20, TextField.DECIMAL);
        // Because of the same maxSize rule, vibrationTime and memoryWarningLevel must print in at
        // most 3 characters (for example 0 to 999), and pollInterval in at most 4. Otherwise
        // building the form throws.
        vibrationField = new TextField(
            Strings.getString(this, 102), Integer.toString(Settings.vibrationTime), 3, TextField.NUMERIC);
        memoryIntervalField = new TextField(
            Strings.getString(this, 295), Integer.toString(Settings.pollInterval), 4, TextField.NUMERIC);
        memoryWarningField = new TextField(
            Strings.getString(this, 296), Integer.toString(Settings.memoryWarningLevel), 3, TextField.NUMERIC);
        // The three free-text fields hold up to 256 characters. On OK each is written back as
        // typed, including an empty string.
        rootPath = new InputTextField(
            Strings.getString(this, 341),
                ResourceLoader.getRootPath(), 256, TextField.ANY);
        errorLogField = new InputTextField(
            Strings.getString(this, 422),
                ErrorLog.getLogPath(), 256, TextField.ANY);
        userAgent = new InputTextField(
            Strings.getString(this, 421),
                AppUtil.userAgent, 256, TextField.ANY);
        // Style names come first, then one extra entry. That last entry stands for colorScheme ==
        // -1: with 4 styles there are 5 entries, and index 4 means -1.
        colorSchemeChoice = new ChoiceGroup(
            Strings.getString(this, 152), Choice.EXCLUSIVE);
        // Palette style i sits at row i, so a stored colorScheme maps straight to its row.
        for (int i = 0; i < Palette.styleNames.length; i++) {
            colorSchemeChoice.append(Palette.styleNames[i], null);
        }
        colorSchemeChoice.append(Strings.getString(this, 203), null);
        if (Settings.colorScheme == -1) {
            colorSchemeChoice.setSelectedIndex(colorSchemeChoice.size() - 1, true);
        } else {
            // Any other colorScheme must be a valid style index, or setSelectedIndex throws.
            colorSchemeChoice.setSelectedIndex(Settings.colorScheme, true);
        }
        // Row i shows langCodes[i] but is selected by comparing Settings.language with
        // langNames[i]. On commit, the chosen row index is looked up in langNames.
        languageChoice = new ChoiceGroup(
            Strings.getString(this, 151), Choice.EXCLUSIVE);
        for (int i = 0; i < Strings.langCodes.length; i++) {
            languageChoice.append(Strings.langCodes[i], null);
            languageChoice.setSelectedIndex(
                i, Settings.language.equals(Strings.langNames[i]));
        }
        // Row 0 is a fixed UTF-8 entry that stands for archiveEncoding -1. Codec names follow,
        // shifted by one. For example, archiveEncoding 2 selects row 3, and commit subtracts one
        // to get 2 back.
        charsetChoice = new ChoiceGroup(
            Strings.getString(this, 236), Choice.EXCLUSIVE);
        charsetChoice.append("Unicode UTF-8", null);
        for (int i = 0; i < Codec.names.length; i++) {
            charsetChoice.append(Codec.names[i], null);
        }
        if (Settings.archiveEncoding == -1) {
            charsetChoice.setSelectedIndex(0, true);
        } else {
            charsetChoice.setSelectedIndex(Settings.archiveEncoding + 1, true);
        }
        // Append order only sets the order on screen. commandAction reads controls through their
        // fields, so reordering these calls needs no change there.
        append(languageChoice);
        append(listOptions);
        append(sortOrder);
        append(flagOptions);
        append(displayOptions);
        append(viewOptions);
        append(fontOptions);
        append(backlightChoice);
        append(colorSchemeChoice);
        append(animationSpeedField);
        append(vibrationField);
        append(charsetChoice);
        append(userAgent);
        append(rootPath);
        append(errorLogField);
        append(memoryIntervalField);
        append(memoryWarningField);
        // Priorities 1 to 5 and 7 order the commands in the device menu. okCommand is also
        // attached to editForm and inputBox, and backCommand to every sub-screen.
        addCommand(okCommand = new Command(
            Strings.getString(this, 40), Command.OK, 1));
        addCommand(listCommand = new Command(
            Strings.getString(this, 279), Command.OK, 2));
        addCommand(fontsCommand = new Command(
            Strings.getString(this, 382), Command.OK, 3));
        addCommand(mappingCommand = new Command(
            Strings.getString(this, 413), Command.OK, 4));
        addCommand(fileTypesCommand = new Command(
            Strings.getString(this, 407), Command.OK, 5));
        addCommand(backCommand = new Command(
            Strings.getString(this, 13), Command.BACK, 7));
        setCommandListener(this);
        // The item state listener only sets the changed flag and opens the dialog for the last
        // colour scheme entry.
        setItemStateListener(this);
    }

    /**
     * Commits the form's choices to {@link Settings} on OK, then either
     * shows a confirmation alert when a change requires it or leaves the
     * form.  Also opens the module list, the item picker, the value editor
     * or the info screen.
     *
     * @param command the triggering command
     * @param screen the displayable that raised the command
     */
    public final void commandAction(Command command, Displayable screen)
    {
        // Sub-screens share okCommand and backCommand, so the first test is on the source
        // displayable. A command check alone would not show which screen fired.
        if (screen == this) {
            // OK copies every control into its setting, saves, and then continues to the changed
            // check at the end of this branch. The other four commands open a sub-screen and
            // return early.
            if (command == okCommand) {
                Settings.simpleGraphics =
                        displayOptions.isSelected(0);
                Settings.confirmDelete =
                        displayOptions.isSelected(1);
                Settings.vibrateOn =
                        displayOptions.isSelected(2);
                Settings.keyRepeat =
                        displayOptions.isSelected(3);
                Settings.fullScreen =
                        displayOptions.isSelected(4);
                Settings.autoConnect =
                        displayOptions.isSelected(5);
                Settings.debugLog =
                        displayOptions.isSelected(6);
                Settings.invertColors =
                        displayOptions.isSelected(7);
                Settings.scrollLoop =
                        displayOptions.isSelected(8);
                Settings.smoothGradients =
                        displayOptions.isSelected(9);
                Settings.animations =
                        displayOptions.isSelected(10);
                InputTextField.commandsEnabled =
                        displayOptions.isSelected(11);
                Settings.touchEnabled =
                        viewOptions.isSelected(0);
                Settings.demoMode =
                        viewOptions.isSelected(1);
                Settings.largeListFont =
                        fontOptions.isSelected(0);
                Settings.largeMenuFont =
                        fontOptions.isSelected(1);
                // Settings.backlightMode gets the exclusive index 0 to 2 directly.
                Settings.backlightMode =
                        backlightChoice.getSelectedIndex();
                // The text fields are parsed with parseInt and parseFloat. An empty or non-numeric
                // field keeps the previous value of its setting.
                GameCanvas.setVibration(Settings.vibrationTime =
                        parseIntOr(vibrationField.getString(), Settings.vibrationTime));
                Settings.animationSpeed =
                        parseFloatOr(animationSpeedField.getString(), Settings.animationSpeed);
                Settings.pollInterval =
                        parseIntOr(memoryIntervalField.getString(), Settings.pollInterval);
                Settings.memoryWarningLevel =
                        parseIntOr(memoryWarningField.getString(), Settings.memoryWarningLevel);
                // The memory monitor gets the values just resolved. If a field could not be
                // parsed, the previous setting is applied again.
                AppContext.memoryMonitor.setUpdateInterval(
                        Settings.pollInterval);
                AppContext.memoryMonitor.setThreshold(Settings.memoryWarningLevel);
                // The user agent, root path and log path are passed on exactly as entered.
                AppUtil.userAgent = userAgent.getString();
                ResourceLoader.setRootPath(rootPath.getString());
                ErrorLog.setLogPath(errorLogField.getString());
                // Reverses the shift made when building the form: row 0 gives -1, and row n gives
                // n - 1.
                if (charsetChoice.getSelectedIndex() == 0) {
                    Settings.archiveEncoding = -1;
                } else {
                    Settings.archiveEncoding =
                            charsetChoice.getSelectedIndex() - 1;
                }
                // Codec keeps its own copy of the archive encoding, so it must be updated next to
                // the setting.
                Codec.archiveEncoding = Settings.archiveEncoding;
                Settings.showHidden = listOptions.isSelected(0);
                Settings.compactLayout = listOptions.isSelected(1);
                Settings.markHidden = listOptions.isSelected(2);
                Settings.showThumbnails = listOptions.isSelected(3);
                Settings.rememberPanels = listOptions.isSelected(4);
                Settings.fastCodePages = listOptions.isSelected(5);
                AppUtil.fastScroll = listOptions.isSelected(6);
                Settings.freeMemoryOnExit = listOptions.isSelected(7);
                CacheStore.cacheEnabled = listOptions.isSelected(8);
                Settings.sortOrder = sortOrder.getSelectedIndex();
                Settings.sortDescending =
                        flagOptions.isSelected(0);
                Settings.caseSensitive =
                        flagOptions.isSelected(1);
                // The selected row is stored first and then compared with the last row. With 4
                // styles, row 4 becomes -1 and loads nothing. Row 2 stays 2, and if loadStyle(2)
                // returns true the file lists are refreshed. A failed load is logged with code 49
                // and leaves colorScheme set.
                if ((Settings.colorScheme =
                        colorSchemeChoice.getSelectedIndex()) ==
                        colorSchemeChoice.size() - 1) {
                    Settings.colorScheme = -1;
                } else {
                    try {
                        if (Palette.loadStyle(Settings.colorScheme)) {
                            AppContext.fileList.refreshLists();
                        }
                    } catch (Exception e) {
                        ErrorLog.logError(49, e);
                    }
                }
                // Settings.language is overwritten only after setLanguage succeeds. On failure the
                // code logs 50 and reapplies the old Settings.language. An error during that
                // second attempt is ignored.
                try {
                    Strings.setLanguage(Strings.langNames[
                            languageChoice.getSelectedIndex()]);
                    Settings.language = Strings.langCode;
                } catch (Exception e) {
                    ErrorLog.logError(50, e);
                    try {
                        Strings.setLanguage(Settings.language);
                    } catch (Exception e1) {
                    }
                }
                // The busy state is cleared, then every value assigned above is saved in one call.
                AppContext.setBusy(false);
                Settings.saveSettings();
            } else if (command == listCommand) {
                // Built once and reused. moduleKeys holds the keys at the same indices as the
                // list rows, and the selection handler relies on that.
                if (moduleList == null) {
                    String moduleKey; // name lookup key

                    moduleKeys = new Vector();
                    moduleList = new List(
                        Strings.getString(this, 279), Choice.IMPLICIT);
                    // Row order follows the enumeration from getOptionKeys. Each key is added to
                    // moduleKeys and appended as a row in the same pass, so the two indices stay
                    // in step.
                    for (Enumeration keys = ModuleRegistry.getOptionKeys();
                            keys.hasMoreElements();) {
                        moduleKey = (String) keys.nextElement();
                        moduleKeys.addElement(moduleKey);
                        moduleList.append(
                            ModuleRegistry.getClassName(moduleKey),
                            null);
                    }
                    // Back on this list is handled in the screen == moduleList branch, which shows
                    // this form again.
                    moduleList.addCommand(backCommand);
                    moduleList.setCommandListener(this);
                }
                AppContext.screenManager.show(moduleList);
                return;
            } else if (command == fontsCommand) {
                if (itemPicker == null) {
                    itemPicker = new OptionsForm(
                        Strings.getString(this, 381));
                    itemPicker.addCommand(new Command(
                        Strings.getString(this, 10), Command.OK, 1));
                    itemPicker.addCommand(backCommand);
                    itemPicker.setCommandListener(this);
                    editForm = new Form(Strings.getString(this, 381));
                    selectedLabel = new StringItem(
                        Strings.getString(this, 182) + ":\n", null);
                    selectedLabel.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                    detailItem = new StringItem(
                        Strings.getString(this, 383) + ":\n", null);
                    detailItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                    valueField = new TextField(
                        Strings.getString(this, 384), "", 256, TextField.ANY);
                    editForm.append(selectedLabel);
                    editForm.append(detailItem);
                    editForm.append(valueField);
                    // Here okCommand is handled by the screen == editForm branch. On this form it
                    // stores a font name and does not commit the settings.
                    editForm.addCommand(okCommand);
                    editForm.addCommand(backCommand);
                    editForm.setCommandListener(this);
                }
                AppContext.screenManager.show(itemPicker);
                return;
            } else if (command == mappingCommand) {
                // Built on first use and reused. The text box is marked SENSITIVE, holds up to
                // 1024 characters and is shared by both value buttons.
                if (mappingForm == null) {
                    mappingForm = new Form(Strings.getString(this, 413));
                    Command itemCmd = new Command(Strings.getString(this, 10), Command.ITEM, 1);
                    primaryItem = new StringItem(
                            Strings.getString(this, 414), null, StringItem.BUTTON);
                    primaryItem.addCommand(itemCmd);
                    primaryItem.setItemCommandListener(this);
                    secondaryItem = new StringItem(
                            Strings.getString(this, 415), null, StringItem.BUTTON);
                    secondaryItem.addCommand(itemCmd);
                    secondaryItem.setItemCommandListener(this);
                    mappingForm.append(primaryItem);
                    mappingForm.append(secondaryItem);
                    mappingForm.addCommand(backCommand);
                    mappingForm.setCommandListener(this);
                    inputBox = new TextBox(Strings.getString(this, 419),
                            "", 1024, TextField.SENSITIVE);
                    inputBox.addCommand(okCommand);
                    inputBox.addCommand(new Command(Strings.getString(this, 41),
                        Command.CANCEL, 2));
                    inputBox.setCommandListener(this);
                    valueStore = new Sha1Digest();
                }
                AppContext.screenManager.show(mappingForm);
                return;
            } else if (command == fileTypesCommand) {
                MimeTypes.open(this);
                return;
            }
            // Reached after OK has committed the settings, or on back from the main form. Either
            // way a pending change routes through the confirmation alert.
            if (changed) {
                // This form listens to the alert, and its commands arrive with the alert as the
                // screen. That matches none of the named screens, so the last branch handles them:
                // OK destroys the app, cancel shows the listing.
                ProgressAlert confirm = new ProgressAlert(
                        Strings.getString(this, 69),
                        Strings.getString(this, 94),
                        PlayerUiTheme.getAlertIcon(AlertType.CONFIRMATION),
                        AlertType.CONFIRMATION);
                confirm.addCommand(new Command(
                        Strings.getString(this, 18), Command.OK, 1));
                confirm.addCommand(new Command(
                        Strings.getString(this, 19), Command.CANCEL, 2));
                confirm.setCommandListener(this);
                AppContext.screenManager.show(confirm);
            } else {
                // Without changes, back leaves and saves nothing. OK has already saved above and
                // goes to the file listing at the current entry.
                if (command == backCommand) {
                    AppContext.screenManager.show(parentScreen);
                } else {
                    ListingCanvas.showPath(
                            AppContext.fileList,
                            AppContext.currentEntry);
                }
            }
        } else if (screen == moduleList) {
            // SELECT_COMMAND is the implicit list's selection. The row index picks the key from
            // moduleKeys, and the created instance is cast to App and shown with moduleList as its
            // return screen. Any other command returns to this form.
            if (command == List.SELECT_COMMAND) {
              ((App) ModuleRegistry.instantiate((String)
                    moduleKeys.elementAt(moduleList.getSelectedIndex())))
              .show(moduleList);
            } else {
                AppContext.screenManager.show(this);
            }
        } else if (screen == itemPicker) {
            // OK fills editForm from the picker's current choice. Back returns to this form.
            if (command.getCommandType() == Command.OK) {
                selectedLabel.setText(itemPicker.toString().toLowerCase());
                TextFont mode = itemPicker.getMode();
                // For a BitmapFont the detail line reads face name, a space, then size. Any other
                // TextFont shows string 392 instead.
                if (mode instanceof BitmapFont) {
                    detailItem.setText(
                          ((BitmapFont) mode).getFaceName()
                        + " "
                        + ((BitmapFont) mode).getSize());
                } else {
                    detailItem.setText(Strings.getString(this, 392));
                }
                // mode.getIndex() must be a valid index into MemoryUtil.fontNames, or this throws
                // ArrayIndexOutOfBoundsException.
                valueField.setString(MemoryUtil.fontNames[mode.getIndex()]);
                AppContext.screenManager.show(editForm);
            } else {
                AppContext.screenManager.show(this);
            }
        } else if (screen == editForm) {
            // OK writes the field at the index given by itemPicker.getFlags(), saves the font
            // names at once and sets changed, so leaving the main form later asks for
            // confirmation. Both OK and back then return to the picker.
            if (command.getCommandType() == Command.OK) {
                MemoryUtil.fontNames[itemPicker.getFlags()] =
                        valueField.getString();
                MemoryUtil.saveFontNames();
                changed = true;
            }
            AppContext.screenManager.show(itemPicker);
        } else if (screen == mappingForm) {
            AppContext.screenManager.show(this);
        } else if (screen == inputBox) {
            // On OK the text is encoded with Codec.defaultEncoding, fed to the digest and
            // hex-encoded. The result goes to profileName for target 0 or profileId for target 1.
            // Cancel stores nothing. Either way the value editor is shown again.
            if (command.getCommandType() == Command.OK) {
                valueStore.update(Codec.encode(
                        inputBox.getString(), Codec.defaultEncoding));
                switch (editTarget) {
                case 0:
                    Settings.profileName = HexEncoder.toHex(valueStore.digest());
                    break;
                case 1:
                    Settings.profileId = HexEncoder.toHex(valueStore.digest());
                    break;
                }
            }
            AppContext.screenManager.show(mappingForm);
        } else
        if (command.getCommandType() == Command.OK) {
            AppContext.destroyApp();
        } else {
            ListingCanvas.showPath(AppContext.fileList, AppContext.currentEntry);
        }
    }

    /**
     * Opens the cleared input box for the first or the second value button
     * on the value editor screen.
     */
    public final void commandAction(Command command, Item item)
    {
        // Both buttons share one item command, so the item identity chooses editTarget. The box is
        // cleared each time so that text left from the other button is not reused.
        if (item == primaryItem) {
            editTarget = 0;
            inputBox.setString("");
            AppContext.screenManager.show(inputBox);
        } else if (item == secondaryItem) {
            editTarget = 1;
            inputBox.setString("");
            AppContext.screenManager.show(inputBox);
        }
    }

    /**
     * Flags the form as changed when the language or the font size
     * group changes, and opens a dialog when the last entry of the colour
     * scheme group is chosen.
     */
    public final void itemStateChanged(Item item)
    {
        // Only the language and font groups mark the form as changed. Other controls take effect
        // on OK without a confirmation.
        if (item == languageChoice || item == fontOptions) {
            changed = true;
        } else if (item == colorSchemeChoice && colorSchemeChoice.getSelectedIndex()
                == colorSchemeChoice.size() - 1) {
            // Picking the last colour scheme entry opens the dialog at once, before OK is pressed.
            AppContext.showDialog(this);
        }
    }

    /**
     * Returns def whenever parseInt rejects the text. For example, "42" gives 42, while "", "4.5"
     * and an over-range number give def.
     */
    private static int parseIntOr(String s, int def)
    {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Returns def when parseFloat throws NumberFormatException. For example, "1.5" gives 1.5f and
     * "abc" gives def.
     */
    private static float parseFloatOr(String s, float def)
    {
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
