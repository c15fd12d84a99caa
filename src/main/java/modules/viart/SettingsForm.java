/*
 * Edits one keyframe in place. loadSettings copies its name, four integer bounds, mode, property
 * index, point index and path-point values into fields and choice groups, and itemStateChanged
 * writes each edited item straight back. When the property index is 1, the last two value fields
 * show rx and ry in hexadecimal and offer a command that opens a colour tool. The colour editor's
 * or picker's result comes back through commandAction and is written into the field that opened
 * it. The back command calls nextIndexedName and returns to the history view.
 */
package modules.viart;

import app.core.GameCanvas;
import app.core.Screen;
import app.svg.Element;
import app.svg.Keyframe;
import app.svg.MviDocument;
import app.svg.PathPoint;
import app.ui.ColorEditor;
import app.ui.ColorPicker;
import app.ui.InputTextField;

import app.compat.Strings;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/**
 * Form for editing the properties of a keyframe
 * and of its path parameters.
 */
public final class SettingsForm extends Form 
		implements CommandListener, ItemCommandListener, ItemStateListener
{
	/**
	 * Keyframe under edit, set by loadSettings; every listener method dereferences it, so
	 * loadSettings must run before the form is used.
	 */
	private Keyframe settings;
	private MviDocument controller;
	/**
	 * Path point taken from settings.getValue(); the value fields write straight into its fields,
	 * with no setter call on the keyframe.
	 */
	private PathPoint params;
    private TextField titleField;
    /**
     * The four bound fields map, in order, to start, end, inStart and outLength, both when loaded
     * and when passed to setBoundsEased.
     */
    private TextField firstIntField;
    private TextField secondIntField;
    private TextField thirdIntField;
    private TextField fourthIntField;
    /**
     * Five entries, so only mode values 0 to 4 can be selected.
     */
    private ChoiceGroup modeChoice;
	private ChoiceGroup formatChoice;
    private TextField numberField;
	private ChoiceGroup typeChoice;
    /**
     * Entries 0 to 5 edit x, y, x2, y2, x3 and y3 as decimals; entries 6 and 7 edit the integers
     * rx and ry.
     */
    private TextField[] valueFields;
	/**
	 * Attached to value fields 6 and 7 only while the property index is 1, when those fields hold
	 * colours in hexadecimal.
	 */
	private Command hexCommand = new Command(Strings.getString(this, 99), Command.ITEM, 1);
    /**
     * Field whose hexadecimal command was last used; colour-screen results are written back into
     * it.
     */
    private TextField editingField;
    
    
    public SettingsForm() {
    	super(null);
    	setTitle(Strings.getString(this, 67));
    	
    	// label and bounds
    	titleField = new InputTextField(Strings.getString(this, 22),
    			"", 256, TextField.ANY);
    	firstIntField = new TextField(Strings.getString(this, 68),
    			"", 20, TextField.NUMERIC);
    	secondIntField = new TextField(Strings.getString(this, 69),
    			"", 20, TextField.NUMERIC);
    	thirdIntField = new TextField(Strings.getString(this, 70),
    			"", 20, TextField.NUMERIC);
    	fourthIntField = new TextField(Strings.getString(this, 71),
    			"", 20, TextField.NUMERIC);
    	modeChoice = new ChoiceGroup(Strings.getString(this, 72),
    			ChoiceGroup.POPUP);
		modeChoice.append(Strings.getString(this, 73), null);
		modeChoice.append(Strings.getString(this, 74), null);
		modeChoice.append(Strings.getString(this, 75), null);
		modeChoice.append(Strings.getString(this, 76), null);
		modeChoice.append(Strings.getString(this, 77), null);
		
		// format and index
		formatChoice = new ChoiceGroup(Strings.getString(this, 23),
    			ChoiceGroup.POPUP);
		// The 25 entries, 0 to 24, are selected by property index, so an entry's position must
		// equal the property id it stands for.
		for (int i = 0; i <= 24; i++)
			formatChoice.append(Element.getLabel(i, -1), null);
		numberField = new TextField(Strings.getString(this, 24),
    			"", 20, TextField.NUMERIC);
		
		// path parameters
		typeChoice = new ChoiceGroup(Strings.getString(this, 35),
    			ChoiceGroup.POPUP);
		typeChoice.append(Strings.getString(this, 36), null);
    	typeChoice.append(Strings.getString(this, 37), null);
		typeChoice.append(Strings.getString(this, 38), null);
		typeChoice.append(Strings.getString(this, 39), null);
    	valueFields = new TextField[8];
    	valueFields[0] = new TextField(Element.getLabel(17, -1),
    			"", 20, TextField.DECIMAL);
    	valueFields[1] = new TextField(Element.getLabel(18, -1),
    			"", 20, TextField.DECIMAL);
    	valueFields[2] = new TextField(Element.getLabel(19, -1),
    			"", 20, TextField.DECIMAL);
    	valueFields[3] = new TextField(Element.getLabel(20, -1),
    			"", 20, TextField.DECIMAL);
    	valueFields[4] = new TextField(Element.getLabel(21, -1),
    			"", 20, TextField.DECIMAL);
    	valueFields[5] = new TextField(Element.getLabel(22, -1),
    			"", 20, TextField.DECIMAL);
    	// Fields 6 and 7 carry NON_PREDICTIVE without a numeric constraint, so they accept any
    	// text, which lets hexadecimal letters through.
    	valueFields[6] = new TextField(Element.getLabel(23, -1),
    			"", 20, TextField.NON_PREDICTIVE);
    	valueFields[7] = new TextField(Element.getLabel(24, -1),
    			"", 20, TextField.NON_PREDICTIVE);
    	// Without this listener the hexadecimal command on these fields would not reach
    	// commandAction(Command, Item).
    	valueFields[6].setItemCommandListener(this);
    	valueFields[7].setItemCommandListener(this);
    	
    	// The form is its own command listener; commandAction(Command, Displayable) handles this
    	// back command as well as commands from the colour screens.
    	addCommand(new Command(Strings.getString(this, 7), Command.BACK, 1));
    	setCommandListener(this);
    	// All edits reach the keyframe through itemStateChanged; nothing is copied back when the
    	// form is left.
    	setItemStateListener(this);
    }
    
    
    /**
     * Populate the form from the given keyframe.
     */
    public final void loadSettings(Keyframe settings, MviDocument controller) {
    	this.settings = settings;
    	this.controller = controller;
    	titleField.setString(settings.getName());
    	firstIntField.setString(Integer.toString(settings.getStart()));
    	secondIntField.setString(Integer.toString(settings.getEnd()));
    	thirdIntField.setString(Integer.toString(settings.getInStart()));
    	fourthIntField.setString(Integer.toString(settings.getOutLength()));
    	// setSelectedIndex throws IndexOutOfBoundsException for an index outside the entries, so
    	// mode must be 0 to 4, property id 0 to 24 and kind 0 to 3.
    	modeChoice.setSelectedIndex(settings.getMode(), true);
    	formatChoice.setSelectedIndex(settings.getPropertyId(), true);
    	numberField.setString(Integer.toString(settings.getPointIndex()));
    	params = settings.getValue();
    	typeChoice.setSelectedIndex(params.kind, true);
    	valueFields[0].setString(Double.toString(params.x));
    	valueFields[1].setString(Double.toString(params.y));
    	valueFields[2].setString(Double.toString(params.x2));
    	valueFields[3].setString(Double.toString(params.y2));
    	valueFields[4].setString(Double.toString(params.x3));
    	valueFields[5].setString(Double.toString(params.y3));
        // hexCommand is removed from both fields before deciding afresh, so a colour keyframe
        // loaded earlier does not leave it on a non-colour one; any exception from removal is
        // ignored.
        try {
	    	valueFields[6].removeCommand(hexCommand);
	    	removeCommand(hexCommand);
        } catch (Exception e) {}
        try {
        	valueFields[7].removeCommand(hexCommand);
	    	removeCommand(hexCommand);
        } catch (Exception e) {}
    	// Property id 1 shows rx and ry in upper-case hexadecimal, so rx 16744448 reads FF8000 and
    	// -1 reads FFFFFFFF.
    	if (settings.getPropertyId() == 1) {
    		valueFields[6].setString(Integer.toHexString(params.rx).toUpperCase());
        	valueFields[7].setString(Integer.toHexString(params.ry).toUpperCase());
        	valueFields[6].addCommand(hexCommand);
        	valueFields[7].addCommand(hexCommand);
    	} else {
    		valueFields[6].setString(Integer.toString(params.rx));
        	valueFields[7].setString(Integer.toString(params.ry));
    	}
    	append(titleField);
    	append(firstIntField);
    	append(secondIntField);
    	append(thirdIntField);
    	append(fourthIntField);
    	append(modeChoice);
    	append(formatChoice);
    	append(numberField);
    	append(typeChoice);
    	append(valueFields[0]);
    	append(valueFields[1]);
    	append(valueFields[2]);
    	append(valueFields[3]);
    	append(valueFields[4]);
    	append(valueFields[5]);
    	append(valueFields[6]);
    	append(valueFields[7]);
    }
    
    
    // implementing the ItemStateListener interface
	public final void itemStateChanged(Item item) {
		// update the keyframe properties
		if (item == titleField) {
			// The name follows every change to the title field.
			settings.setName(titleField.getString());
		} else if (item == firstIntField
				|| item == secondIntField
				|| item == thirdIntField
				|| item == fourthIntField) {
			// All four bounds are re-parsed together whenever any one changes; an empty or
			// non-numeric field is ignored until it holds a number.
			try {
				settings.setBoundsEased(Integer.parseInt(firstIntField.getString()),
						Integer.parseInt(secondIntField.getString()),
						Integer.parseInt(thirdIntField.getString()),
						Integer.parseInt(fourthIntField.getString()));
			} catch (NumberFormatException e) {}
		} else if (item == modeChoice) {
			settings.setMode(modeChoice.getSelectedIndex());
		} else if (item == formatChoice) {
			// Changing the property replaces the name with one that peekIndexedName derives from
			// the new id and current point index, discarding a typed name. rx and ry are then
			// redisplayed: rx 255 reads 255 and becomes FF on switching to id 1, with the value
			// itself unchanged.
			settings.setPropertyId(formatChoice.getSelectedIndex());
			settings.setName(controller.peekIndexedName(
					settings.getPropertyId(), settings.getPointIndex()));
    		titleField.setString(settings.getName());
    		try {
	    		valueFields[6].removeCommand(hexCommand);
		    	removeCommand(hexCommand);
    		} catch (Exception e) {}
    		try {
    			valueFields[7].removeCommand(hexCommand);
		    	removeCommand(hexCommand);
    		} catch (Exception e) {}
	    	if (settings.getPropertyId() == 1) {
		    	valueFields[6].setString(Integer.toHexString(params.rx).toUpperCase());
		    	valueFields[7].setString(Integer.toHexString(params.ry).toUpperCase());
		    	valueFields[6].addCommand(hexCommand);
		    	valueFields[7].addCommand(hexCommand);
	    	} else {
				valueFields[6].setString(Integer.toString(params.rx));
	    		valueFields[7].setString(Integer.toString(params.ry));
	    	}
		} else if (item == numberField) {
			try {
				// An unparsable index returns early, leaving the point index and the name as they
				// were.
				settings.setPointIndex(Integer.parseInt(numberField.getString()));
			} catch (NumberFormatException e) {
				return;
			}
			settings.setName(controller.peekIndexedName(
					settings.getPropertyId(), settings.getPointIndex()));
    		titleField.setString(settings.getName());
		} else if (item == typeChoice) {
			params.kind = typeChoice.getSelectedIndex();
		} else if (item == valueFields[0]) {
			// In each value field an empty or unparsable entry leaves the previous value in place.
			try { params.x = Double.parseDouble(valueFields[0].getString()); } catch (NumberFormatException e) {}
		} else if (item == valueFields[1]) {
			try { params.y = Double.parseDouble(valueFields[1].getString()); } catch (NumberFormatException e) {}
		} else if (item == valueFields[2]) {
			try { params.x2 = Double.parseDouble(valueFields[2].getString()); } catch (NumberFormatException e) {}
		} else if (item == valueFields[3]) {
			try { params.y2 = Double.parseDouble(valueFields[3].getString()); } catch (NumberFormatException e) {}
		} else if (item == valueFields[4]) {
			try { params.x3 = Double.parseDouble(valueFields[4].getString()); } catch (NumberFormatException e) {}
		} else if (item == valueFields[5]) {
			try { params.y3 = Double.parseDouble(valueFields[5].getString()); } catch (NumberFormatException e) {}
		} else if (item == valueFields[6]) {
			try {
				if (settings.getPropertyId() == 1) {
					// Parsed as a long so eight-digit colours fit: FFFFFFFF gives 4294967295 and
					// the int cast yields -1, whereas Integer.parseInt would reject it.
					params.rx = (int) Long.parseLong(valueFields[6].getString(), 16);
				} else {
					// Decimal text outside the int range throws and is ignored, keeping the old
					// value.
					params.rx = Integer.parseInt(valueFields[6].getString());
				}
			} catch (NumberFormatException e) {}
		} else if (item == valueFields[7]) {
			try {
				if (settings.getPropertyId() == 1) {
					params.ry = (int) Long.parseLong(valueFields[7].getString(), 16);
				} else {
					params.ry = Integer.parseInt(valueFields[7].getString());
				}
			} catch (NumberFormatException e) {}
		}
	}


	// implementing the ItemCommandListener interface
	public final void commandAction(Command command, Item source) {
		// the hexadecimal fields' expansion command
    	if (command == hexCommand && source instanceof TextField) {
			// Opens the colour tool seeded with the field's value. editingField is recorded only
			// when the text parses, so a non-hexadecimal entry opens nothing.
			try {
				ViartMain.showColorTool(this, (int) Long.parseLong(
						((TextField) source).getString(), 16), false);
		    	editingField = (TextField) source;
			} catch (NumberFormatException e) {}
		}
	}
	
	
	// implementing the CommandListener interface
	public final void commandAction(Command command, Displayable source) {
		// Colour screens are hosted in a GameCanvas, and getScreen tells the editor from the
		// picker.
		if (source instanceof GameCanvas) {
			// receiving the result from one of the colour screens
			Screen screen = ((GameCanvas) source).getScreen();
			if (screen instanceof ColorEditor) {
				switch (command.getCommandType()) {
				case Command.OK:
					// setString does not fire the item state listener, so itemStateChanged is
					// called directly to copy the colour into rx or ry.
					editingField.setString(Integer.toHexString(
							((ColorEditor) screen).getColor()).toUpperCase());
					itemStateChanged(editingField);
					break;
				case Command.ITEM:
					// ITEM switches from the editor to the picker, carrying the current colour.
					ViartMain.showColorPicker(this, ((ColorEditor) screen).getColor());
					// Returning here skips showKeyframeForm, since another screen has just been shown
					// in place of this one.
					return;
				}
				// Any other command type, and OK after its write-back, ends by calling
				// showKeyframeForm(null, null).
				ViartMain.showKeyframeForm(null, null);
			} else if (screen instanceof ColorPicker) {
				switch (command.getCommandType()) {
				case Command.OK:
					editingField.setString(Integer.toHexString(
							((ColorPicker) screen).getColor()).toUpperCase());
					itemStateChanged(editingField);
					break;
				case Command.ITEM:
					// The picker's ITEM returns to the colour tool with the picked colour, the
					// reverse of the editor's switch.
					ViartMain.showColorTool(this,
							((ColorPicker) screen).getColor(), true);
					return;
				}
				ViartMain.showKeyframeForm(null, null);
			}
		// leaving the form
		} else if (source == this) {
			// On leaving, nextIndexedName is called with the current property id and point index
			// before the history item is shown.
			controller.nextIndexedName(settings.getPropertyId(), settings.getPointIndex());
			ViartMain.showHistoryItem(0);
		}
	}
    
}
