/*
 * Edits settings kept in static fields: two colours shown as upper-case hex, two option flags, a
 * default text, three whole numbers with lower bounds, and four fields that only display sampled
 * values. refreshFields writes the current statics into the fields and appends them to the form;
 * itemStateChanged writes each edit back as it happens. The two colour fields carry an item
 * command that opens a colour tool, whose OK result is written into the field and then passed
 * through itemStateChanged, so the static is updated the same way as typed input. The form's Back
 * command returns to the editor.
 */
package modules.viart;

import app.core.Screen;
import app.core.GameCanvas;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import app.ui.ColorEditor;
import app.ui.ColorPicker;

import app.compat.Strings;

public final class SettingsForm2 extends Form implements
    CommandListener, ItemCommandListener, ItemStateListener
{
    private TextField nameField;
    private TextField chapterField;
    private ChoiceGroup optionsGroup;
    private TextField textField;
    private TextField levelField;
    private TextField pageField;
    private TextField sectionField;
    private TextField hexAddressField;
    private TextField hexValueField;
    private TextField decimalField;
    private TextField ratioField;

    /**
     * Item command added to both colour fields; commandAction(Command, Item) handles it.
     */
    private Command openCommand = new Command(Strings.getString(this, 99), Command.ITEM, 1);

    /**
     * Colour shown in nameField; 0xFFFFFFFF shows as "FFFFFFFF".
     */
    public static int lastColor = 0xFFFFFFFF;
    public static int defaultColor = 0xFF000000;
    public static boolean showFirstOption = false;
    public static boolean showSecondOption = false;
    private static String defaultText = "";
    /**
     * Lower bounds enforced in itemStateChanged: minLevel at least 3, minPage and minSection at
     * least 2.
     */
    public static int minLevel = 3;
    private static int minPage = 2;
    public static int minSection = 2;

    /**
     * Shown in the last four fields only; itemStateChanged rewrites those fields from these
     * values, so typed changes are discarded.
     */
    public static int sampledColor;
    public static int averageColor;
    public static double positionX;
    public static double positionY;

    /**
     * Colour field whose tool is open; an OK from the colour editor or picker writes into this
     * field.
     */
    private TextField lastEditedField;

    /**
     * Builds the fields without appending them; refreshFields fills and appends them. The colour
     * fields allow 8 characters, enough for 8 hex digits.
     */
    public SettingsForm2()
    {
        super(null);
        setTitle(Strings.getString(this, 84));

        nameField = new TextField(Strings.getString(this, 101), "", 8,
            TextField.NON_PREDICTIVE);
        chapterField = new TextField(Strings.getString(this, 102), "", 8,
            TextField.NON_PREDICTIVE);
        nameField.setItemCommandListener(this);
        chapterField.setItemCommandListener(this);

        optionsGroup = new ChoiceGroup(Strings.getString(this, 25), ChoiceGroup.MULTIPLE);
        optionsGroup.append(Strings.getString(this, 26), null);
        optionsGroup.append(Strings.getString(this, 27), null);

        textField = new TextField(Strings.getString(this, 48), "", 256, 0);

        levelField = new TextField(Strings.getString(this, 51), "", 20, TextField.NUMERIC);
        pageField = new TextField(Strings.getString(this, 32), "", 20, TextField.NUMERIC);
        sectionField = new TextField(Strings.getString(this, 33), "", 20, TextField.NUMERIC);

        hexAddressField = new TextField(Strings.getString(this, 124), "", 8,
            TextField.NON_PREDICTIVE);
        hexValueField = new TextField(Strings.getString(this, 125), "", 8,
            TextField.NON_PREDICTIVE);
        decimalField = new TextField(Strings.getString(this, 126), "", 20,
            TextField.DECIMAL);
        ratioField = new TextField(Strings.getString(this, 127), "", 20,
            TextField.DECIMAL);

        addCommand(new Command(Strings.getString(this, 7), Command.BACK, 1));

        setCommandListener(this);
        setItemStateListener(this);
    }

    /**
     * Appends every field in a fixed order. Before adding openCommand to a field it tries to
     * remove it from that field and from the form, ignoring any exception, so the field carries
     * the command once.
     */
    public final void refreshFields()
    {
        nameField.setString(Integer.toHexString(lastColor).toUpperCase());
        try
        {
            nameField.removeCommand(openCommand);
            this.removeCommand(openCommand);
        }
        catch(Exception e){}
        nameField.addCommand(openCommand);
        this.append(nameField);

        chapterField.setString(Integer.toHexString(defaultColor).toUpperCase());
        try
        {
            chapterField.removeCommand(openCommand);
            this.removeCommand(openCommand);
        }
        catch(Exception e){}
        chapterField.addCommand(openCommand);
        this.append(chapterField);

        optionsGroup.setSelectedIndex(0, showFirstOption);
        optionsGroup.setSelectedIndex(1, showSecondOption);
        this.append(optionsGroup);

        textField.setString(defaultText);
        this.append(textField);

        levelField.setString(Integer.toString(minLevel));
        this.append(levelField);

        pageField.setString(Integer.toString(minPage));
        this.append(pageField);

        sectionField.setString(Integer.toString(minSection));
        this.append(sectionField);

        hexAddressField.setString(Integer.toHexString(sampledColor).toUpperCase());
        this.append(hexAddressField);

        hexValueField.setString(Integer.toHexString(averageColor).toUpperCase());
        this.append(hexValueField);

        decimalField.setString(Double.toString(positionX));
        this.append(decimalField);

        ratioField.setString(Double.toString(positionY));
        this.append(ratioField);
    }

    public final void itemStateChanged(Item item)
    {
        if (item == nameField)
        {
            try
            {
                // Parsed as a long and then cast, so 8-digit values above 7FFFFFFF still fit:
                // "FFFFFFFF" gives 4294967295, which casts to -1, the int 0xFFFFFFFF. Text that is
                // not hex leaves the previous colour in place.
                lastColor = (int)Long.parseLong(nameField.getString(), 16);
            }
            catch(NumberFormatException nfe){}
            return;
        }

        if (item == chapterField)
        {
            try
            {
                defaultColor = (int)Long.parseLong(chapterField.getString(), 16);
            }
            catch(NumberFormatException nfe){}
            return;
        }

        if (item == optionsGroup)
        {
            // Index 0 maps to showFirstOption and index 1 to showSecondOption, in the order
            // refreshFields set them.
            showFirstOption = optionsGroup.isSelected(0);
            showSecondOption = optionsGroup.isSelected(1);
            return;
        }

        if (item == textField)
        {
            defaultText = textField.getString();
            return;
        }

        if (item == levelField)
        {
            // The clamp rewrites the field, so entries below 3 show as 3. An empty or invalid
            // field leaves the last value in place.
            try
            {
                minLevel = Integer.parseInt(levelField.getString());
            }
            catch(NumberFormatException nfe){ return; }
            if (minLevel < 3) minLevel = 3;
            levelField.setString(Integer.toString(minLevel));
            return;
        }

        if (item == pageField)
        {
            try
            {
                minPage = Integer.parseInt(pageField.getString());
            }
            catch(NumberFormatException nfe){ return; }
            if (minPage < 2) minPage = 2;
            pageField.setString(Integer.toString(minPage));
            return;
        }

        if (item == sectionField)
        {
            try
            {
                minSection = Integer.parseInt(sectionField.getString());
            }
            catch(NumberFormatException nfe){ return; }
            if (minSection < 2) minSection = 2;
            sectionField.setString(Integer.toString(minSection));
            return;
        }

        // These four fields are read-only in effect: any edit is replaced by the stored value.
        if (item == hexAddressField)
        {
            hexAddressField.setString(Integer.toHexString(sampledColor).toUpperCase());
            return;
        }

        if (item == hexValueField)
        {
            hexValueField.setString(Integer.toHexString(averageColor).toUpperCase());
            return;
        }

        if (item == decimalField)
        {
            decimalField.setString(Double.toString(positionX));
            return;
        }

        if (item == ratioField)
        {
            ratioField.setString(Double.toString(positionY));
        }
    }

    /**
     * Opens the colour tool on the field's current hex value. lastEditedField is set only when the
     * parse succeeds, so text that is not hex opens nothing and keeps the previous target.
     */
    public final void commandAction(Command c, Item s)
    {
        if (c == openCommand && s instanceof TextField)
        {
            try
            {
                ViartMain.showColorTool(this, (int)Long.parseLong(
                    ((TextField)s).getString(), 16), false);
                lastEditedField = (TextField)s;
                return;
            }
            catch(NumberFormatException nfe){}
        }
    }

    /**
     * Handles the colour editor and colour picker canvases as well as the form's own Back. OK
     * writes the chosen colour into lastEditedField and runs itemStateChanged; ITEM switches
     * between the editor and the picker and keeps the panel open; any other command type only
     * closes the tool panel.
     */
    public final void commandAction(Command c, Displayable d)
    {
        if (d instanceof GameCanvas)
        {
            Screen screen = ((GameCanvas)d).getScreen();
            if (screen instanceof ColorEditor)
            {
                switch (c.getCommandType())
                {
                    case Command.OK:
                        lastEditedField.setString(
                            Integer.toHexString(((ColorEditor)screen).getValue()).toUpperCase());
                        this.itemStateChanged(lastEditedField);
                    break;
                    case Command.ITEM:
                        // ITEM switches to the colour picker without closing the tool panel, so the
                        // close below is skipped.
                        ViartMain.showColorPicker(this,
                            ((ColorEditor)screen).getValue());
                        return;
                }

                ViartMain.showToolPanel(false);
            }
            else if (screen instanceof ColorPicker)
            {
                switch (c.getCommandType())
                {
                    case Command.OK:
                        lastEditedField.setString(
                            Integer.toHexString(((ColorPicker)screen).getColor()).toUpperCase());
                        this.itemStateChanged(lastEditedField);
                    break;
                    case Command.ITEM:
                        // Returns from the picker to the colour editor with the picked colour,
                        // passing true where the form's own item command passes false.
                        ViartMain.showColorTool(this,
                            ((ColorPicker)screen).getColor(), true);
                        return;
                }

                ViartMain.showToolPanel(false);
            }
        }
        else if (d == this)
        {
            // The only command added on the form itself is Back, which returns to the editor.
            ViartMain.showEditor(false);
        }
    }
}
