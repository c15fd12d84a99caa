/*
 * Builds a reusable LCDUI form that edits the parameters of one drawing Element or Group, and
 * writes each edit straight back into it. showSettings stores the element, fills the fields
 * (created once in the constructor) from its properties, and appends only the rows its type code
 * calls for. itemStateChanged then copies each edited field back through setProperty or the
 * element's own setters. selectedIndex picks which indexed entry the value rows show and write.
 * hexEditCommand and stringEditCommand open helper screens whose results come back through
 * commandAction, using activeField, or through onString. showSettings must run before any
 * callback, since every handler reads settings.
 */
package modules.viart;

import app.svg.Element;
import app.svg.Group;
import app.core.Screen;
import app.core.GameCanvas;
import app.ui.ColorEditor;
import app.ui.ColorPicker;
import app.ui.InputTextField;
import app.compat.Strings;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/**
 * Implements the command, item-command, item-state and string listener interfaces, so every
 * callback comes back to this one object and is routed by comparing its source against the fields
 * below.
 */
public final class ParamForm extends Form implements CommandListener, ItemCommandListener, ItemStateListener, StringListener
{
	/**
	 * Element being edited, stored by showSettings; every listener method reads or writes it.
	 */
	private Element settings;
	/**
	 * Type code from Element.typeCodeOf; it picks the rows in showSettings and the number format
	 * in addRow and itemStateChanged. It is assigned only in the non-Group branch of showSettings.
	 */
	private int type;

	private TextField nameField;
	private TextField addressField;
	private ChoiceGroup flagGroup;
	/**
	 * Twenty-three fields covering properties 2 through 24; the constructor picks each field's
	 * input mode from its property number.
	 */
	private TextField[] valueFields;
	private TextField countField;
	private TextField sizeField;
	private Gauge gauge;
	/**
	 * Index of the entry that the value rows currently show and edit. It is -1 for unindexed
	 * values, gauge value + 1 (starting at 1) for gauge types, and the 0-based position in
	 * modeGroup for types that show that group.
	 */
	private int selectedIndex;
	private ChoiceGroup subTypeGroup;
	private ChoiceGroup modeGroup;
	private ChoiceGroup boolGroup;
	private ChoiceGroup choiceGroup;
	private TextField stringField;
	private TextField firstHexField;
	private TextField secondHexField;
	private TextField lengthField;
	private TextField coefAField;
	private TextField coefBField;
	private TextField coefCField;
	private TextField coefDField;

	/**
	 * Added only to stringField; choosing it opens the file selector, whose answer arrives in
	 * onString.
	 */
	private Command stringEditCommand = new Command(Strings.getString(this, 122), Command.ITEM, 1);
	/**
	 * One Command object shared by every hex color field; commandAction learns which field fired
	 * it from its item argument.
	 */
	private Command hexEditCommand = new Command(Strings.getString(this, 99), Command.ITEM, 1);
	/**
	 * Hex field whose hexEditCommand last opened a color tool; the OK handlers in commandAction
	 * write the chosen color into it.
	 */
	private TextField activeField;

	/**
	 * Creates every item once without appending any; showSettings later appends the ones a given
	 * element needs.
	 */
	public ParamForm()
	{
		// Starts with no title; the localized title is set on the next line.
		super(null);

		setTitle(Strings.getString(this, 21));

		nameField = new InputTextField(Strings.getString(this, 22), "", 256, TextField.ANY);
		// Eight characters hold every hex digit of a 32-bit int; this field edits the element's
		// color, not a property.
		addressField = new TextField(Strings.getString(this, 29), "", 8, TextField.NON_PREDICTIVE);
		addressField.setItemCommandListener(this);

		flagGroup = new ChoiceGroup(Strings.getString(this, 25), Choice.MULTIPLE);
		flagGroup.append(Strings.getString(this, 26), null);
		flagGroup.append(Strings.getString(this, 27), null);
		flagGroup.append(Strings.getString(this, 28), null);

		countField = new TextField(Strings.getString(this, 32), "", 20, TextField.NUMERIC);
		sizeField = new TextField(Strings.getString(this, 33), "", 20, TextField.NUMERIC);
		// Interactive gauge whose maximum showSettings sets per type; its value + 1 becomes
		// selectedIndex.
		gauge = new Gauge(Strings.getString(this, 34), true, 1, 0);

		// valueFields[i] edits the property with index i + 2
		valueFields = new TextField[23];
		for (int i = 0; i < valueFields.length; i++)
		{
			// Properties 8 to 11 hold Integers, so they accept digits only; 23 and 24 may hold hex
			// text and get the hex command listener; all others hold Doubles.
			if ((i + 2 >= 8) && (i + 2 <= 11))
				valueFields[i] = new TextField("", "", 20, TextField.NUMERIC);
			else if ((i + 2 == 23) || (i + 2 == 24))
			{
				// NON_PREDICTIVE rather than NUMERIC, because hex digits A to F must be typable.
				valueFields[i] = new TextField("", "", 20, TextField.NON_PREDICTIVE);
				valueFields[i].setItemCommandListener(this);
			}
			else valueFields[i] = new TextField("", "", 20, TextField.DECIMAL);
		}

		// Left empty here; showSettings clears it and fills it with labels for each type that uses
		// it.
		modeGroup = new ChoiceGroup(Strings.getString(this, 23), Choice.POPUP);
		// Four fixed entries; the selected position is stored as an Integer in property 25 at
		// selectedIndex.
		subTypeGroup = new ChoiceGroup(Strings.getString(this, 35), Choice.POPUP);
		subTypeGroup.append(Strings.getString(this, 36), null);
		subTypeGroup.append(Strings.getString(this, 37), null);
		subTypeGroup.append(Strings.getString(this, 38), null);
		subTypeGroup.append(Strings.getString(this, 39), null);
		// Entry 0 stands for true in property 29, entry 1 for false.
		boolGroup = new ChoiceGroup(Strings.getString(this, 40), Choice.POPUP);
		boolGroup.append(Strings.getString(this, 41), null);
		boolGroup.append(Strings.getString(this, 42), null);

		// Its selected position is stored as an Integer in property 29, unlike boolGroup, which
		// stores a Boolean there.
		choiceGroup = new ChoiceGroup(Strings.getString(this, 43), Choice.POPUP);
		choiceGroup.append(Strings.getString(this, 44), null);
		choiceGroup.append(Strings.getString(this, 45), null);
		choiceGroup.append(Strings.getString(this, 46), null);
		choiceGroup.append(Strings.getString(this, 47), null);
		choiceGroup.append(Strings.getString(this, 123), null);

		// Edits the String in property 30; its item command opens the file selector.
		stringField = new TextField(Strings.getString(this, 48), "", 256, TextField.ANY);
		stringField.setItemCommandListener(this);
		// The two hex fields edit property 1 at indices 0 and 1 respectively.
		firstHexField = new TextField(Strings.getString(this, 49), "", 8, TextField.NON_PREDICTIVE);
		secondHexField = new TextField(Strings.getString(this, 50), "", 8, TextField.NON_PREDICTIVE);
		firstHexField.setItemCommandListener(this);
		secondHexField.setItemCommandListener(this);
		// Edits property 26; itemStateChanged keeps it at 3 or above.
		lengthField = new TextField(Strings.getString(this, 51), "", 20, TextField.NUMERIC);

		// Shown only for Group elements; they edit Group.scale entries 0, 1, 4 and 5 in that
		// order.
		coefAField = new TextField(Strings.getString(this, 55), "", 20, TextField.DECIMAL);
		coefBField = new TextField(Strings.getString(this, 56), "", 20, TextField.DECIMAL);
		coefCField = new TextField(Strings.getString(this, 57), "", 20, TextField.DECIMAL);
		coefDField = new TextField(Strings.getString(this, 58), "", 20, TextField.DECIMAL);

		// The only form-level command; pressing it runs the commit path in commandAction(Command,
		// Displayable).
		addCommand(new Command(Strings.getString(this, 7), Command.BACK, 1));
		setCommandListener(this);
		// Because this is the item state listener, each user edit reaches settings at once, with
		// no separate save step.
		setItemStateListener(this);
	}

	/**
	 * Loads valueFields[paramType - 2] with a label and the text of property paramType at entry
	 * idx, and appends it only when showParam is true. itemStateChanged passes false to refresh
	 * rows already on the form after the selection changes. The casts require the property to hold
	 * an Integer for 8 to 11, 23 and 24, and a Double for the rest.
	 */
	private void addRow(int paramType, int idx, boolean showParam)
	{
		if ((paramType >= 8) && (paramType <= 11))
		{
			// Label depends on idx here, so a row can be retitled when the selection changes.
			valueFields[paramType - 2].setLabel(Element.getLabel(paramType, idx));
			valueFields[paramType - 2].setString(((Integer)settings.getProperty(paramType, idx)).toString());
		}
		else if ((paramType >= 17) && (paramType <= 22))
		{
			// Properties 17 to 22 always take the unindexed label, even though the value is read
			// at idx.
			valueFields[paramType - 2].setLabel(Element.getLabel(paramType, -1));
			valueFields[paramType - 2].setString(((Double)settings.getProperty(paramType, idx)).toString());
		}
		else if ((paramType != 23) && (paramType != 24))
		{
			valueFields[paramType - 2].setLabel(Element.getLabel(paramType, idx));
			valueFields[paramType - 2].setString(((Double)settings.getProperty(paramType, idx)).toString());
		}
		else
		{
			// Properties 23 and 24: Integers, shown as hex or as decimal depending on type and
			// idx.
			valueFields[paramType - 2].setLabel(Element.getLabel(paramType, -1));

			// Drops the hex command from this field and from the form before it may be added
			// again; any exception from the removal is ignored.
			try
			{
				valueFields[paramType - 2].removeCommand(hexEditCommand);
				removeCommand(hexEditCommand);
			}
			catch (Exception e)
			{
			}

			// Shown as a hex color except for types 9 and 16 and for non-zero indices
			if ((type != 9) && (type != 16) && (idx == 0))
			{
				// Integer.toHexString treats the int as unsigned, so 0xFF8000 shows as "FF8000"
				// and -1 as "FFFFFFFF"; itemStateChanged parses this back with base 16.
				valueFields[paramType - 2].setString(Integer.toHexString(((Integer)settings.getProperty(paramType, idx)).intValue()).toUpperCase());
				valueFields[paramType - 2].addCommand(hexEditCommand);
			}
			else
			{
				// Plain decimal without the hex command, so the color tool cannot be opened from
				// this row.
				valueFields[paramType - 2].setString(((Integer)settings.getProperty(paramType, idx)).toString());
			}
		}

		if (showParam) append(valueFields[paramType - 2]);
	}

	/**
	 * Stores the element, then appends the name, color and flag rows that every element gets,
	 * followed by the rows its class or type code selects. Each branch sets selectedIndex before
	 * adding value rows, because addRow reads properties at that index.
	 */
	public final void showSettings(Element settings)
	{
		int n;
		String text;

		this.settings = settings;

		nameField.setString(settings.getName());
		append(nameField);

		// Color is shown as uppercase hex, matching how the addressField handler parses it back.
		addressField.setString(Integer.toHexString(settings.getColor()).toUpperCase());
		try
		{
			addressField.removeCommand(hexEditCommand);
			removeCommand(hexEditCommand);
		}
		catch (Exception e)
		{
		}
		addressField.addCommand(hexEditCommand);
		append(addressField);

		// Flag positions: 0 is filled, 1 is dotted, 2 is hidden; the flagGroup handler reads them
		// in the same order.
		flagGroup.setSelectedIndex(0, settings.isFilled());
		flagGroup.setSelectedIndex(1, settings.isDotted());
		flagGroup.setSelectedIndex(2, settings.isHidden());
		append(flagGroup);

		// Unindexed by default; branches that append a gauge or modeGroup replace this before
		// their value rows.
		selectedIndex = -1;

		// A Group gets five value rows plus the four scale fields, and type is not computed for
		// it.
		if (settings instanceof Group)
		{
			addRow(2, selectedIndex, true);
			addRow(3, selectedIndex, true);
			addRow(4, selectedIndex, true);
			addRow(5, selectedIndex, true);
			addRow(11, selectedIndex, true);

			coefAField.setString(Double.toString(((Group)settings).scale[0]));
			coefBField.setString(Double.toString(((Group)settings).scale[1]));
			coefCField.setString(Double.toString(((Group)settings).scale[4]));
			coefDField.setString(Double.toString(((Group)settings).scale[5]));
			append(coefAField);
			append(coefBField);
			append(coefCField);
			append(coefDField);
		}
		else
		{
			type = Element.typeCodeOf(settings);
			if (type == 0)
			{
				// A true Boolean in property 29 selects entry 0, false selects entry 1.
				boolGroup.setSelectedIndex(((Boolean)settings.getProperty(29, -1)).booleanValue() ? 0 : 1, true);
				append(boolGroup);

				addRow(2, selectedIndex, true);
				addRow(3, selectedIndex, true);
				addRow(4, selectedIndex, true);
				addRow(5, selectedIndex, true);
			}
			else if (type == 1)
			{
				// Gauge types: with maximum 1 the gauge runs 0 to 1, so selectedIndex starts at 1
				// and can reach 2.
				gauge.setMaxValue(1);
				gauge.setValue(0);
				append(gauge);
				selectedIndex = gauge.getValue() + 1;

				addRow(2, selectedIndex, true);
				addRow(3, selectedIndex, true);
			}
			else if (type == 2)
			{
				addRow(2, selectedIndex, true);
				addRow(3, selectedIndex, true);
				addRow(4, selectedIndex, true);
				addRow(5, selectedIndex, true);
				addRow(8, selectedIndex, true);
				addRow(9, selectedIndex, true);
			}
			else if (type == 3)
			{
				addRow(2, selectedIndex, true);
				addRow(3, selectedIndex, true);
				addRow(4, selectedIndex, true);
				addRow(5, selectedIndex, true);
			}
			else if (type == 4)
			{
				addRow(2, selectedIndex, true);
				addRow(3, selectedIndex, true);
				addRow(4, selectedIndex, true);
				addRow(5, selectedIndex, true);
				addRow(6, selectedIndex, true);
				addRow(7, selectedIndex, true);
			}
			else if (type == 5)
			{
				addRow(2, selectedIndex, true);
				addRow(3, selectedIndex, true);
			}
			else if (type == 6)
			{
				gauge.setMaxValue(2);
				gauge.setValue(0);
				append(gauge);
				selectedIndex = gauge.getValue() + 1;

				addRow(2, selectedIndex, true);
				addRow(3, selectedIndex, true);
			}
			else if (type == 7)
			{
				countField.setString(((Integer)settings.getProperty(27, -1)).toString());
				append(countField);

				// Gauge maximum is count - 1, so for a count of 5 the gauge runs 0 to 4 and
				// selectedIndex 1 to 5.
				gauge.setMaxValue(((Integer)settings.getProperty(27, -1)).intValue() - 1);
				gauge.setValue(0);
				append(gauge);
				selectedIndex = gauge.getValue() + 1;

				addRow(2, selectedIndex, true);
				addRow(3, selectedIndex, true);
			}
			else if (type == 8)
			{
				lengthField.setString(((Integer)settings.getProperty(26, -1)).toString());
				append(lengthField);

				addRow(2, selectedIndex, true);
				addRow(3, selectedIndex, true);
				addRow(4, selectedIndex, true);
				addRow(5, selectedIndex, true);
				addRow(10, selectedIndex, true);
				addRow(11, selectedIndex, true);
			}
			else if (type == 9)
			{
				// Mode types list entry labels in modeGroup; selectedIndex is the 0-based
				// position, starting at 0.
				sizeField.setString(((Integer)settings.getProperty(28, -1)).toString());
				append(sizeField);

				modeGroup.deleteAll();
				modeGroup.append(Element.getLabel(2, -1), null);
				modeGroup.append(Element.getLabel(3, -1), null);
				modeGroup.setSelectedIndex(0, true);
				append(modeGroup);
				selectedIndex = modeGroup.getSelectedIndex();

				// subTypeGroup shows the subtype stored for the selected entry, so it must be set
				// after selectedIndex.
				subTypeGroup.setSelectedIndex(((Integer)settings.getProperty(25, selectedIndex)).intValue(), true);
				append(subTypeGroup);

				// Rows 17 to 24 are read at the entry chosen in modeGroup.
				addRow(17, selectedIndex, true);
				addRow(18, selectedIndex, true);
				addRow(19, selectedIndex, true);
				addRow(20, selectedIndex, true);
				addRow(21, selectedIndex, true);
				addRow(22, selectedIndex, true);
				addRow(23, selectedIndex, true);
				addRow(24, selectedIndex, true);
			}
			else if (type == 10)
			{
				sizeField.setString(((Integer)settings.getProperty(28, -1)).toString());
				append(sizeField);
				n = ((Integer)settings.getProperty(27, -1)).intValue();
				countField.setString(Integer.toString(n));
				append(countField);

				gauge.setMaxValue(n - 1);
				gauge.setValue(0);
				append(gauge);
				selectedIndex = gauge.getValue() + 1;

				addRow(2, selectedIndex, true);
				addRow(3, selectedIndex, true);
			}
			else if (type == 11)
			{
				// Types 11 to 17 begin with the unindexed property 12 row before their
				// type-specific rows.
				addRow(12, -1, true);
				gauge.setMaxValue(1);
				gauge.setValue(0);
				append(gauge);
				selectedIndex = gauge.getValue() + 1;

				addRow(2, selectedIndex, true);
				addRow(3, selectedIndex, true);
			}
			else if (type == 12)
			{
				addRow(12, -1, true);
				addRow(2, selectedIndex, true);
				addRow(3, selectedIndex, true);
				addRow(4, selectedIndex, true);
				addRow(5, selectedIndex, true);
			}
			else if (type == 13)
			{
				addRow(12, -1, true);
				gauge.setMaxValue(2);
				gauge.setValue(0);
				append(gauge);
				selectedIndex = gauge.getValue() + 1;

				addRow(2, selectedIndex, true);
				addRow(3, selectedIndex, true);
			}
			else if (type == 14)
			{
				addRow(12, -1, true);
				countField.setString(((Integer)settings.getProperty(27, -1)).toString());
				append(countField);
				gauge.setMaxValue(((Integer)settings.getProperty(27, -1)).intValue() - 1);
				gauge.setValue(0);
				append(gauge);
				selectedIndex = gauge.getValue() + 1;

				addRow(2, selectedIndex, true);
				addRow(3, selectedIndex, true);
			}
			else if (type == 15)
			{
				addRow(12, -1, true);
				lengthField.setString(((Integer)settings.getProperty(26, -1)).toString());
				append(lengthField);

				addRow(2, selectedIndex, true);
				addRow(3, selectedIndex, true);
				addRow(4, selectedIndex, true);
				addRow(5, selectedIndex, true);
				addRow(10, selectedIndex, true);
				addRow(11, selectedIndex, true);
			}
			else if (type == 16)
			{
				addRow(12, -1, true);
				sizeField.setString(((Integer)settings.getProperty(28, -1)).toString());
				append(sizeField);

				// Type 16 has no modeGroup, so selectedIndex stays -1 and the subtype and rows 17
				// to 24 are read unindexed.
				subTypeGroup.setSelectedIndex(((Integer)settings.getProperty(25, -1)).intValue(), true);
				append(subTypeGroup);

				addRow(17, selectedIndex, true);
				addRow(18, selectedIndex, true);
				addRow(19, selectedIndex, true);
				addRow(20, selectedIndex, true);
				addRow(21, selectedIndex, true);
				addRow(22, selectedIndex, true);
				addRow(23, selectedIndex, true);
				addRow(24, selectedIndex, true);
			}
			else if (type == 17)
			{
				addRow(12, -1, true);
				sizeField.setString(((Integer)settings.getProperty(28, -1)).toString());
				append(sizeField);
				n = ((Integer)settings.getProperty(27, -1)).intValue();
				countField.setString(Integer.toString(n));
				append(countField);

				gauge.setMaxValue(n - 1);
				gauge.setValue(0);
				append(gauge);
				selectedIndex = gauge.getValue() + 1;

				addRow(2, selectedIndex, true);
				addRow(3, selectedIndex, true);
			}
			else if (type == 18)
			{
				// Text types 18 to 22 show a null String as empty, then write the shown text back,
				// so property 30 holds "" instead of null afterwards.
				text = (String)settings.getProperty(30, -1);
				stringField.setString(text != null ? text : "");
				try
				{
					stringField.removeCommand(stringEditCommand);
					removeCommand(stringEditCommand);
				}
				catch (Exception e)
				{
				}
				stringField.addCommand(stringEditCommand);
				append(stringField);
				settings.setProperty(stringField.getString(), 30, -1);

				// Property 29 must hold an Integer here, unlike the Boolean read for type 0.
				choiceGroup.setSelectedIndex(((Integer)settings.getProperty(29, -1)).intValue(), true);
				append(choiceGroup);

				addRow(2, selectedIndex, true);
				addRow(3, selectedIndex, true);
				addRow(4, selectedIndex, true);
				addRow(5, selectedIndex, true);
			}
			else if (type == 19)
			{
				text = (String)settings.getProperty(30, -1);
				stringField.setString(text != null ? text : "");
				try
				{
					stringField.removeCommand(stringEditCommand);
					removeCommand(stringEditCommand);
				}
				catch (Exception e)
				{
				}
				stringField.addCommand(stringEditCommand);
				append(stringField);
				settings.setProperty(stringField.getString(), 30, -1);

				addRow(2, selectedIndex, true);
				addRow(3, selectedIndex, true);
				addRow(4, selectedIndex, true);
				addRow(5, selectedIndex, true);
				addRow(8, selectedIndex, true);
				addRow(9, selectedIndex, true);
			}
			else if (type == 20)
			{
				text = (String)settings.getProperty(30, -1);
				stringField.setString(text != null ? text : "");
				try
				{
					stringField.removeCommand(stringEditCommand);
					removeCommand(stringEditCommand);
				}
				catch (Exception e)
				{
				}
				stringField.addCommand(stringEditCommand);
				append(stringField);
				settings.setProperty(stringField.getString(), 30, -1);

				addRow(2, selectedIndex, true);
				addRow(3, selectedIndex, true);
				addRow(4, selectedIndex, true);
				addRow(5, selectedIndex, true);
				addRow(6, selectedIndex, true);
				addRow(7, selectedIndex, true);
			}
			else if (type == 21)
			{
				text = (String)settings.getProperty(30, -1);
				stringField.setString(text != null ? text : "");
				try
				{
					stringField.removeCommand(stringEditCommand);
					removeCommand(stringEditCommand);
				}
				catch (Exception e)
				{
				}
				stringField.addCommand(stringEditCommand);
				append(stringField);
				settings.setProperty(stringField.getString(), 30, -1);

				gauge.setMaxValue(2);
				gauge.setValue(0);
				append(gauge);
				selectedIndex = gauge.getValue() + 1;

				addRow(2, selectedIndex, true);
				addRow(3, selectedIndex, true);
			}
			else if (type == 22)
			{
				text = (String)settings.getProperty(30, -1);
				stringField.setString(text != null ? text : "");
				try
				{
					stringField.removeCommand(stringEditCommand);
					removeCommand(stringEditCommand);
				}
				catch (Exception e)
				{
				}
				stringField.addCommand(stringEditCommand);
				append(stringField);
				settings.setProperty(stringField.getString(), 30, -1);

				lengthField.setString(((Integer)settings.getProperty(26, -1)).toString());
				append(lengthField);

				addRow(2, selectedIndex, true);
				addRow(3, selectedIndex, true);
				addRow(4, selectedIndex, true);
				addRow(5, selectedIndex, true);
				addRow(10, selectedIndex, true);
				addRow(11, selectedIndex, true);
			}
			else if (type == 23)
			{
				// Types 23 and 24 edit the two entries of property 1 in separate hex fields, each
				// with its own copy of the shared hex command.
				firstHexField.setString(Integer.toHexString(((Integer)settings.getProperty(1, 0)).intValue()).toUpperCase());
				try
				{
					firstHexField.removeCommand(hexEditCommand);
					removeCommand(hexEditCommand);
				}
				catch (Exception e)
				{
				}
				firstHexField.addCommand(hexEditCommand);
				append(firstHexField);
				secondHexField.setString(Integer.toHexString(((Integer)settings.getProperty(1, 1)).intValue()).toUpperCase());
				try
				{
					secondHexField.removeCommand(hexEditCommand);
					removeCommand(hexEditCommand);
				}
				catch (Exception e)
				{
				}
				secondHexField.addCommand(hexEditCommand);
				append(secondHexField);

				sizeField.setString(((Integer)settings.getProperty(28, -1)).toString());
				append(sizeField);

				addRow(2, selectedIndex, true);
				addRow(3, selectedIndex, true);
				addRow(4, selectedIndex, true);
				addRow(5, selectedIndex, true);
				addRow(11, selectedIndex, true);
			}
			else if (type == 24)
			{
				firstHexField.setString(Integer.toHexString(((Integer)settings.getProperty(1, 0)).intValue()).toUpperCase());
				try
				{
					firstHexField.removeCommand(hexEditCommand);
					removeCommand(hexEditCommand);
				}
				catch (Exception e)
				{
				}
				firstHexField.addCommand(hexEditCommand);
				append(firstHexField);
				secondHexField.setString(Integer.toHexString(((Integer)settings.getProperty(1, 1)).intValue()).toUpperCase());
				try
				{
					secondHexField.removeCommand(hexEditCommand);
					removeCommand(hexEditCommand);
				}
				catch (Exception e)
				{
				}
				secondHexField.addCommand(hexEditCommand);
				append(secondHexField);

				sizeField.setString(((Integer)settings.getProperty(28, -1)).toString());
				append(sizeField);

				addRow(2, selectedIndex, true);
				addRow(3, selectedIndex, true);
				addRow(4, selectedIndex, true);
				addRow(5, selectedIndex, true);
				addRow(11, selectedIndex, true);
			}
			else if (type == 25)
			{
				countField.setString(((Integer)settings.getProperty(27, -1)).toString());
				append(countField);

				modeGroup.deleteAll();
				// Labels here pass entry numbers 1 and 2, giving one label per entry of properties
				// 2 and 3, after the unindexed label of property 1.
				modeGroup.append(Element.getLabel(1, -1), null);
				modeGroup.append(Element.getLabel(2, 1), null);
				modeGroup.append(Element.getLabel(3, 1), null);
				modeGroup.append(Element.getLabel(2, 2), null);
				modeGroup.append(Element.getLabel(3, 2), null);
				modeGroup.setSelectedIndex(0, true);
				append(modeGroup);
				selectedIndex = modeGroup.getSelectedIndex();

				subTypeGroup.setSelectedIndex(((Integer)settings.getProperty(25, selectedIndex)).intValue(), true);
				append(subTypeGroup);

				addRow(17, selectedIndex, true);
				addRow(18, selectedIndex, true);
				addRow(19, selectedIndex, true);
				addRow(20, selectedIndex, true);
				addRow(21, selectedIndex, true);
				addRow(22, selectedIndex, true);
				addRow(23, selectedIndex, true);
				addRow(24, selectedIndex, true);
			}
			else if (type == 26)
			{
				countField.setString(((Integer)settings.getProperty(27, -1)).toString());
				append(countField);

				modeGroup.deleteAll();
				modeGroup.append(Element.getLabel(1, -1), null);
				modeGroup.append(Element.getLabel(2, -1), null);
				modeGroup.append(Element.getLabel(3, -1), null);
				modeGroup.append(Element.getLabel(4, -1), null);
				modeGroup.append(Element.getLabel(5, -1), null);
				modeGroup.append(Element.getLabel(8, -1), null);
				modeGroup.append(Element.getLabel(9, -1), null);
				modeGroup.setSelectedIndex(0, true);
				append(modeGroup);
				selectedIndex = modeGroup.getSelectedIndex();

				subTypeGroup.setSelectedIndex(((Integer)settings.getProperty(25, selectedIndex)).intValue(), true);
				append(subTypeGroup);

				addRow(17, selectedIndex, true);
				addRow(18, selectedIndex, true);
				addRow(19, selectedIndex, true);
				addRow(20, selectedIndex, true);
				addRow(21, selectedIndex, true);
				addRow(22, selectedIndex, true);
				addRow(23, selectedIndex, true);
				addRow(24, selectedIndex, true);
			}
			else if (type == 27)
			{
				countField.setString(((Integer)settings.getProperty(27, -1)).toString());
				append(countField);

				modeGroup.deleteAll();
				modeGroup.append(Element.getLabel(1, -1), null);
				modeGroup.append(Element.getLabel(2, -1), null);
				modeGroup.append(Element.getLabel(3, -1), null);
				modeGroup.append(Element.getLabel(4, -1), null);
				modeGroup.append(Element.getLabel(5, -1), null);
				modeGroup.setSelectedIndex(0, true);
				append(modeGroup);
				selectedIndex = modeGroup.getSelectedIndex();

				subTypeGroup.setSelectedIndex(((Integer)settings.getProperty(25, selectedIndex)).intValue(), true);
				append(subTypeGroup);

				addRow(17, selectedIndex, true);
				addRow(18, selectedIndex, true);
				addRow(19, selectedIndex, true);
				addRow(20, selectedIndex, true);
				addRow(21, selectedIndex, true);
				addRow(22, selectedIndex, true);
				addRow(23, selectedIndex, true);
				addRow(24, selectedIndex, true);
			}
			else if (type == 28)
			{
				countField.setString(((Integer)settings.getProperty(27, -1)).toString());
				append(countField);

				modeGroup.deleteAll();
				modeGroup.append(Element.getLabel(1, -1), null);
				modeGroup.append(Element.getLabel(2, -1), null);
				modeGroup.append(Element.getLabel(3, -1), null);
				modeGroup.append(Element.getLabel(4, -1), null);
				modeGroup.append(Element.getLabel(5, -1), null);
				modeGroup.append(Element.getLabel(6, -1), null);
				modeGroup.append(Element.getLabel(7, -1), null);
				modeGroup.setSelectedIndex(0, true);
				append(modeGroup);
				selectedIndex = modeGroup.getSelectedIndex();

				subTypeGroup.setSelectedIndex(((Integer)settings.getProperty(25, selectedIndex)).intValue(), true);
				append(subTypeGroup);

				addRow(17, selectedIndex, true);
				addRow(18, selectedIndex, true);
				addRow(19, selectedIndex, true);
				addRow(20, selectedIndex, true);
				addRow(21, selectedIndex, true);
				addRow(22, selectedIndex, true);
				addRow(23, selectedIndex, true);
				addRow(24, selectedIndex, true);
			}
			else if (type == 29)
			{
				countField.setString(((Integer)settings.getProperty(27, -1)).toString());
				append(countField);

				modeGroup.deleteAll();
				modeGroup.append(Element.getLabel(1, -1), null);
				modeGroup.append(Element.getLabel(2, -1), null);
				modeGroup.append(Element.getLabel(3, -1), null);
				modeGroup.setSelectedIndex(0, true);
				append(modeGroup);
				selectedIndex = modeGroup.getSelectedIndex();

				subTypeGroup.setSelectedIndex(((Integer)settings.getProperty(25, selectedIndex)).intValue(), true);
				append(subTypeGroup);

				addRow(17, selectedIndex, true);
				addRow(18, selectedIndex, true);
				addRow(19, selectedIndex, true);
				addRow(20, selectedIndex, true);
				addRow(21, selectedIndex, true);
				addRow(22, selectedIndex, true);
				addRow(23, selectedIndex, true);
				addRow(24, selectedIndex, true);
			}
			else if (type == 30)
			{
				countField.setString(((Integer)settings.getProperty(27, -1)).toString());
				append(countField);

				modeGroup.deleteAll();
				modeGroup.append(Element.getLabel(1, -1), null);
				modeGroup.append(Element.getLabel(2, 1), null);
				modeGroup.append(Element.getLabel(3, 1), null);
				modeGroup.append(Element.getLabel(2, 2), null);
				modeGroup.append(Element.getLabel(3, 2), null);
				modeGroup.append(Element.getLabel(2, 3), null);
				modeGroup.append(Element.getLabel(3, 3), null);
				modeGroup.setSelectedIndex(0, true);
				append(modeGroup);
				selectedIndex = modeGroup.getSelectedIndex();

				subTypeGroup.setSelectedIndex(((Integer)settings.getProperty(25, selectedIndex)).intValue(), true);
				append(subTypeGroup);

				addRow(17, selectedIndex, true);
				addRow(18, selectedIndex, true);
				addRow(19, selectedIndex, true);
				addRow(20, selectedIndex, true);
				addRow(21, selectedIndex, true);
				addRow(22, selectedIndex, true);
				addRow(23, selectedIndex, true);
				addRow(24, selectedIndex, true);
			}
			else if (type == 31)
			{
				countField.setString(((Integer)settings.getProperty(27, -1)).toString());
				append(countField);
				// Type 31 is the only mode type that shows both the count and the length field.
				lengthField.setString(((Integer)settings.getProperty(26, -1)).toString());
				append(lengthField);

				modeGroup.deleteAll();
				modeGroup.append(Element.getLabel(1, -1), null);
				modeGroup.append(Element.getLabel(2, -1), null);
				modeGroup.append(Element.getLabel(3, -1), null);
				modeGroup.append(Element.getLabel(4, -1), null);
				modeGroup.append(Element.getLabel(5, -1), null);
				modeGroup.append(Element.getLabel(10, -1), null);
				modeGroup.append(Element.getLabel(11, -1), null);
				modeGroup.setSelectedIndex(0, true);
				append(modeGroup);
				selectedIndex = modeGroup.getSelectedIndex();

				subTypeGroup.setSelectedIndex(((Integer)settings.getProperty(25, selectedIndex)).intValue(), true);
				append(subTypeGroup);

				addRow(17, selectedIndex, true);
				addRow(18, selectedIndex, true);
				addRow(19, selectedIndex, true);
				addRow(20, selectedIndex, true);
				addRow(21, selectedIndex, true);
				addRow(22, selectedIndex, true);
				addRow(23, selectedIndex, true);
				addRow(24, selectedIndex, true);
			}
		}
	}

	/**
	 * Routes an edited item to the property it edits by comparing identities. Text that fails to
	 * parse leaves the element unchanged without resetting the field. Clamped numbers are written
	 * back to both field and element, and a new gauge or mode selection reloads the visible value
	 * rows in place.
	 */
	public final void itemStateChanged(Item item)
	{
		int n, m;

		if (item == countField)
		{
			int length;
			try
			{
				// Empty or non-numeric text ends handling here, leaving property 27 unchanged.
				length = Integer.parseInt(countField.getString());
			}
			catch (NumberFormatException e)
			{
				return;
			}
			// Gauge types need a count of at least 3; the gauge maximum follows the count, and the
			// gauge handler runs again so selectedIndex and rows 2 and 3 track any gauge value the
			// new maximum forced. Example: typing 2 gives 3 and a gauge running 0 to 2. Other
			// types need at least 2.
			if ((type == 7) || (type == 10) || (type == 14) || (type == 17))
			{
				if (length < 3) length = 3;
				gauge.setMaxValue(length - 1);
				itemStateChanged(gauge);
			}
			else if (length < 2)
			{
				length = 2;
			}
			// The clamped value goes back into the field so it matches what property 27 stores.
			countField.setString(Integer.toString(length));
			settings.setProperty(new Integer(length), 27, -1);
		}
		else if (item == lengthField)
		{
			try
			{
				n = Integer.parseInt(lengthField.getString());
			}
			catch (NumberFormatException e)
			{
				return;
			}
			// Lengths below 3 are raised, so typing 1 stores 3 in property 26.
			if (n < 3) n = 3;
			lengthField.setString(Integer.toString(n));
			settings.setProperty(Integer.valueOf(lengthField.getString()), 26, -1);
		}
		else if (item == gauge)
		{
			// Reloads only on a real change; showParam is false because rows 2 and 3 are already
			// on the form.
			if ((n = gauge.getValue() + 1) != selectedIndex)
			{
				selectedIndex = n;
				addRow(2, selectedIndex, false);
				addRow(3, selectedIndex, false);
			}
		}
		else if (item == sizeField)
		{
			try
			{
				n = Integer.parseInt(sizeField.getString());
			}
			catch (NumberFormatException e)
			{
				return;
			}
			// Sizes below 2 are raised to 2 before they go into property 28.
			if (n < 2) n = 2;
			sizeField.setString(Integer.toString(n));
			settings.setProperty(new Integer(n), 28, -1);
		}
		else if (item == modeGroup)
		{
			// A new mode reloads the subtype and all eight value rows for that entry, in place.
			if ((n = modeGroup.getSelectedIndex()) != selectedIndex)
			{
				selectedIndex = n;
				subTypeGroup.setSelectedIndex(((Integer)settings.getProperty(25, selectedIndex)).intValue(), true);
				addRow(17, selectedIndex, false);
				addRow(18, selectedIndex, false);
				addRow(19, selectedIndex, false);
				addRow(20, selectedIndex, false);
				addRow(21, selectedIndex, false);
				addRow(22, selectedIndex, false);
				addRow(23, selectedIndex, false);
				addRow(24, selectedIndex, false);
			}
		}
		else if (item == subTypeGroup)
		{
			// Stores the subtype against the current entry, so each mode entry keeps its own
			// choice.
			settings.setProperty(new Integer(subTypeGroup.getSelectedIndex()), 25, selectedIndex);
		}
		else if (item == nameField)
		{
			settings.setName(nameField.getString());
		}
		else if (item == addressField)
		{
			try
			{
				// Parsed as a long and then cast, so "FFFFFFFF" becomes -1, where Integer.parseInt
				// would reject it; bad hex is ignored.
				settings.setColor((int)Long.parseLong(addressField.getString(), 16));
			}
			catch (NumberFormatException e)
			{
			}
		}
		else if (item == flagGroup)
		{
			// All three flags are rewritten from the group on any change to it.
			settings.setFilled(flagGroup.isSelected(0));
			settings.setDotted(flagGroup.isSelected(1));
			settings.setHidden(flagGroup.isSelected(2));
		}
		else if (item == boolGroup)
		{
			// Entry 0 maps to true, matching how showSettings selected it.
			settings.setProperty(new Boolean(boolGroup.isSelected(0)), 29, -1);
		}
		else if (item == choiceGroup)
		{
			settings.setProperty(new Integer(choiceGroup.getSelectedIndex()), 29, -1);
		}
		else if (item == stringField)
		{
			settings.setProperty(stringField.getString(), 30, -1);
		}
		else if (item == firstHexField)
		{
			try
			{
				// Same long-then-int hex parse as the color field, written to entry 0 of property
				// 1.
				settings.setProperty(new Integer((int)Long.parseLong(firstHexField.getString(), 16)), 1, 0);
			}
			catch (NumberFormatException e)
			{
			}
		}
		else if (item == secondHexField)
		{
			try
			{
				settings.setProperty(new Integer((int)Long.parseLong(secondHexField.getString(), 16)), 1, 1);
			}
			catch (NumberFormatException e)
			{
			}
		}
		else if (item == coefAField)
		{
			// The cast relies on the coefficient fields being appended only when settings is a
			// Group.
			try
			{
				((Group)settings).scale[0] = Double.parseDouble(coefAField.getString());
			}
			catch (NumberFormatException e)
			{
			}
		}
		else if (item == coefBField)
		{
			try
			{
				((Group)settings).scale[1] = Double.parseDouble(coefBField.getString());
			}
			catch (NumberFormatException e)
			{
			}
		}
		else if (item == coefCField)
		{
			try
			{
				((Group)settings).scale[4] = Double.parseDouble(coefCField.getString());
			}
			catch (NumberFormatException e)
			{
			}
		}
		else if (item == coefDField)
		{
			try
			{
				((Group)settings).scale[5] = Double.parseDouble(coefDField.getString());
			}
			catch (NumberFormatException e)
			{
			}
		}
		else for (m = 0; m < valueFields.length; m++)
		{
			// Finds the value field by identity; array slot m edits property m + 2 at the current
			// selectedIndex.
			if (item == valueFields[m])
			{
				n = selectedIndex;
				// Properties 8 to 11 are stored as Integers; the method returns right after the
				// write.
				if ((m + 2 >= 8) && (m + 2 <= 11))
				{
					try
					{
						settings.setProperty(Integer.valueOf(valueFields[m + 2 - 2].getString()), m + 2, n);
					}
					catch (NumberFormatException e)
					{
					}
					return;
				}
				// All other properties except 23 and 24 are stored as Doubles, so text such as
				// "1.5" is accepted.
				if ((m + 2 != 23) && (m + 2 != 24))
				{
					try
					{
						settings.setProperty(Double.valueOf(valueFields[m + 2 - 2].getString()), m + 2, n);
					}
					catch (NumberFormatException e)
					{
					}
				}
				else
				{
					try
					{
						// Uses the same rule as addRow to pick the format: decimal for types 9 and
						// 16 or a non-zero entry, otherwise hex, so "FF" stores 255.
						if ((type == 9) || (type == 16) || (n != 0))
							settings.setProperty(Integer.valueOf(valueFields[m + 2 - 2].getString()), m + 2, n);
						else settings.setProperty(new Integer((int)Long.parseLong(valueFields[m + 2 - 2].getString(), 16)), m + 2, n);
					}
					catch (NumberFormatException e)
					{
					}
				}
				break;
			}
		}
	}

	/**
	 * Handles commands attached to single items. The hex command opens the color tool seeded with
	 * the field's current value. activeField is set only if the text parses, so a failed parse
	 * opens nothing and keeps the previous target. The string command opens the file selector,
	 * which replies through onString.
	 */
	public final void commandAction(Command command, Item item)
	{
		if (command == hexEditCommand)
		{
			if (item instanceof TextField) try
			{
				ViartMain.showColorTool(this, (int)Long.parseLong(((TextField)item).getString(), 16), false);
				activeField = (TextField)item;
			}
			catch (NumberFormatException e)
			{
			}
		}
		else if (command == stringEditCommand)
		{
			if (item == stringField)
			{
				ViartMain.showFileSelector(this);
			}
		}
	}

	/**
	 * Handles commands from the color screens, which are hosted in a GameCanvas, and the form's
	 * own back command. On the color screens OK writes the color into activeField, ITEM swaps to
	 * the other color tool, and OK or any other command then returns through showStyleTool.
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		if (displayable instanceof GameCanvas)
		{
			Screen screen;

			// The screen is first tested against ColorEditor; the ColorPicker branch is taken only
			// when it is not one.
			if (!((screen = ((GameCanvas)displayable).getScreen()) instanceof ColorEditor))
			{
				if (screen instanceof ColorPicker)
				{
					switch (command.getCommandType())
					{
						case Command.OK:
							// setString alone raises no item state event, so itemStateChanged is
							// called directly to push the color into settings.
							activeField.setString(Integer.toHexString(((ColorPicker)screen).getColor()).toUpperCase());
							itemStateChanged(activeField);
						break;
						case Command.ITEM:
							// Switches tools with the current color and returns early, so
							// showStyleTool is not reached.
							ViartMain.showColorTool(this, ((ColorPicker)screen).getColor(), true);
						return;
						default:
						break;
					}
					ViartMain.showStyleTool((Element)null);
				}
			}
			else
			{
				switch (command.getCommandType())
				{
					case Command.OK:
						activeField.setString(Integer.toHexString(((ColorEditor)screen).getColor()).toUpperCase());
						itemStateChanged(activeField);
					break;
					case Command.ITEM:
						// From the editor, ITEM opens the picker instead, and also returns early.
						ViartMain.showColorPicker(this, ((ColorEditor)screen).getColor());
					return;
					default:
					break;
				}
				ViartMain.showStyleTool((Element)null);
			}
		}
		else if (displayable == this)
		{
			// Back from this form: the element is allocated and refreshed before being handed
			// over, a Group as the document layer and anything else as the document style, and
			// then history item 0 is shown.
			settings.allocate();
			settings.refresh();
			if (settings instanceof Group)
				ViartMain.setDocumentLayer((Group)settings);
			else
				ViartMain.setDocumentStyle(settings);
			ViartMain.showHistoryItem(0);
		}
	}

	/**
	 * Receives the file selector's result, after returning through showStyleTool. A null string
	 * leaves the field and property 30 as they were; otherwise the text is set and passed through
	 * itemStateChanged, because setString does not notify the listener.
	 */
	public final void onString(String string)
	{
		ViartMain.showStyleTool((Element)null);
		if (string != null)
		{
			stringField.setString(string);
			itemStateChanged(stringField);
		}
	}
}
