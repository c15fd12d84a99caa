/*
 * Edits the header properties of an MviDocument in a form. load copies the document's values into
 * the fields and appends them, and itemStateChanged writes each user edit straight back into that
 * document, silently skipping values that don't parse. The read-only background field is changed
 * only through the colour editor and picker, which report back via commandAction(Command,
 * Displayable). Pressing Back reports whether the design size was changed and returns to the
 * editor, so load must run before any item event or command arrives.
 */
package modules.viart;

import app.core.GameCanvas;
import app.core.Screen;
import app.svg.MviDocument;
import app.compat.Strings;
import app.ui.ColorEditor;
import app.ui.ColorPicker;
import app.ui.InputTextField;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/* ChunkEditor - form for editing document parameters */
public final class ChunkEditor extends Form implements CommandListener, ItemCommandListener, ItemStateListener
{
	/* Constructor */
	public ChunkEditor()
	{
		super(null);
		setTitle(Strings.getString(this, 52));

		// Index 0 fills the background and index 1 makes it visible; itemStateChanged reads them
		// in the same order.
		titleField = new InputTextField(Strings.getString(this, 89), "", 256, TextField.ANY);
		descriptionField = new InputTextField(Strings.getString(this, 90), "", 4096, TextField.ANY);

		designWidthField = new TextField(Strings.getString(this, 53), "", 20, TextField.NUMERIC);
		designHeightField = new TextField(Strings.getString(this, 54), "", 20, TextField.NUMERIC);
		coefAField = new TextField(Strings.getString(this, 55), "", 20, TextField.DECIMAL);
		coefBField = new TextField(Strings.getString(this, 56), "", 20, TextField.DECIMAL);
		coefCField = new TextField(Strings.getString(this, 57), "", 20, TextField.DECIMAL);
		coefDField = new TextField(Strings.getString(this, 58), "", 20, TextField.DECIMAL);
		// Uneditable, so the hex value can only be replaced through hexEditCommand and the colour
		// tools.
		backgroundField = new TextField(Strings.getString(this, 59), "", 20, TextField.UNEDITABLE);
		backgroundField.setItemCommandListener(this);
		optionsGroup = new ChoiceGroup(Strings.getString(this, 60), ChoiceGroup.MULTIPLE);
		optionsGroup.append(Strings.getString(this, 61), null);
		optionsGroup.append(Strings.getString(this, 62), null);
		frameRateField = new TextField(Strings.getString(this, 63), "", 20, TextField.DECIMAL);
		endFrameField = new TextField(Strings.getString(this, 64), "", 20, TextField.NUMERIC);
		loopCountField = new TextField(Strings.getString(this, 65), "", 20, TextField.NUMERIC);

		// The only screen command; commandAction recognises it by the displayable being this form,
		// not by comparing the command.
		addCommand(new Command(Strings.getString(this, 7), Command.BACK, 1));

		setCommandListener(this);
		// Every user edit to a field then reaches itemStateChanged, which is how changes reach the
		// document without an explicit save.
		setItemStateListener(this);
	}

	/* Load document data */
	public void load(MviDocument data)
	{
		this.data = data;

		titleField.setString(data.getTitle());
		descriptionField.setString(data.getDescription());
		designWidthField.setString(Integer.toString(data.getDesignWidth()));
		designHeightField.setString(Integer.toString(data.getDesignHeight()));
		// The four coefficient fields map to transform slots 0, 1, 4 and 5, and itemStateChanged
		// writes back to the same slots.
		coefAField.setString(Double.toString(data.transform[0]));
		coefBField.setString(Double.toString(data.transform[1]));
		coefCField.setString(Double.toString(data.transform[4]));
		coefDField.setString(Double.toString(data.transform[5]));
		backgroundField.setString(Integer.toHexString(data.getBackground()).toUpperCase());
		try
		{
			// Removing first means the form and the field each carry hexEditCommand at most once
			// when load runs again; the exception from a missing command is ignored.
			backgroundField.removeCommand(hexEditCommand);
			removeCommand(hexEditCommand);
		}
		catch(Exception e) {}
		backgroundField.addCommand(hexEditCommand);
		optionsGroup.setSelectedIndex(0, data.fillBackground);
		optionsGroup.setSelectedIndex(1, data.isBackgroundVisible());
		frameRateField.setString(Double.toString(data.getFrameRate()));
		endFrameField.setString(Integer.toString(data.getEndFrame()));
		loopCountField.setString(Integer.toString(data.getLoopCount()));

		// Add items
		append(titleField);
		append(descriptionField);
		append(designWidthField);
		append(designHeightField);
		append(coefAField);
		append(coefBField);
		append(coefCField);
		append(coefDField);
		append(backgroundField);
		append(optionsGroup);
		append(frameRateField);
		append(endFrameField);
		append(loopCountField);

		// Reset after filling the fields, so only later user edits count; only a design size
		// change sets it.
		changed = false;
	}

	/* Item state changed */
	public void itemStateChanged(Item item)
	{
		// Document title
		if(item == titleField)
			data.setTitle(titleField.getString());
		// Document description
		else if(item == descriptionField)
			data.setDescription(descriptionField.getString());
		// Width or height
		else if(item == designWidthField || item == designHeightField)
		{
			// Both fields are parsed on a change to either one. An empty or non-numeric value
			// is ignored until the field holds a valid number.
			try
			{
				// Both sizes are sent together, so a change to either field rewrites both values
				// in the document.
				data.setDesignSize(Integer.parseInt(designWidthField.getString()), Integer.parseInt(designHeightField.getString()));
				changed = true;
			}
			catch(NumberFormatException e) {}
		}
		// Transformation
		else if(item == coefAField)
			try { data.transform[0] = Double.parseDouble(coefAField.getString()); } catch(NumberFormatException e) {}
		else if(item == coefBField)
			try { data.transform[1] = Double.parseDouble(coefBField.getString()); } catch(NumberFormatException e) {}
		else if(item == coefCField)
			try { data.transform[4] = Double.parseDouble(coefCField.getString()); } catch(NumberFormatException e) {}
		else if(item == coefDField)
			try { data.transform[5] = Double.parseDouble(coefDField.getString()); } catch(NumberFormatException e) {}
		// Background
		else if(item == backgroundField)
		{
			try
			{
				// Parsed as a long so hex values above 7FFFFFFF still parse; for example
				// "FFFFFFFF" gives 4294967295, which the int cast turns into -1, and load shows -1
				// again as "FFFFFFFF".
				data.setBackground( (int)Long.parseLong(backgroundField.getString(), 16) );
			}
			catch(NumberFormatException e) {}
		}
		else if(item == optionsGroup)
		{
			data.fillBackground = optionsGroup.isSelected(0);
			data.setBackgroundVisible( optionsGroup.isSelected(1) );
		}
		else if(item == frameRateField)
			try { data.setFrameRate( Double.parseDouble(frameRateField.getString()) ); } catch(NumberFormatException e) {}
		else if(item == endFrameField)
			try { data.setEndFrame( Integer.parseInt(endFrameField.getString()) ); } catch(NumberFormatException e) {}
		else if(item == loopCountField)
			try { data.setLoopCount( Integer.parseInt(loopCountField.getString()) ); } catch(NumberFormatException e) {}
	}

	/* Item command */
	public void commandAction(Command c, Item item)
	{
		// Color edit
		if(c == hexEditCommand)
		{
			if(item instanceof TextField)
			{
				try
				{
					// The colour tool opens only when the current text parses as hex; editingField
					// is recorded only after that, so a failed parse leaves the previous target in
					// place.
					ViartMain.showColorTool(this, (int)Long.parseLong(((TextField)item).getString(), 16), false);
					editingField = (TextField)item;
				}
				catch(NumberFormatException e) {}
			}
		}
	}

	/* Command action */
	public void commandAction(Command c, Displayable d)
	{
		// Color editor commands
		if(d instanceof GameCanvas)
		{
			Screen s = ((GameCanvas)d).getScreen();

			if(s instanceof ColorEditor)
			{
				switch(c.getCommandType())
				{
					case Command.OK:
						// Writing the text alone does not fire itemStateChanged, so it is called
						// explicitly to store the colour in the document.
						editingField.setString(Integer.toHexString(((ColorEditor)s).getColor()).toUpperCase());
						itemStateChanged(editingField);
						break;
					case Command.ITEM:
						// The ITEM command switches from the colour editor to the picker, passing
						// along the current colour.
						ViartMain.showColorPicker(this, ((ColorEditor)s).getColor());
						// These cases return before showTransformTool so the other colour UI stays
						// on screen.
						return;
					default:
						break;
				}

				// OK and any other command fall through to here, leaving the colour tool and
				// returning to the previous view.
				ViartMain.showTransformTool((MviDocument)null);
			}
			else if(s instanceof ColorPicker)
			{
				switch(c.getCommandType())
				{
					case Command.OK:
						editingField.setString(Integer.toHexString(((ColorPicker)s).getColor()).toUpperCase());
						itemStateChanged(editingField);
						break;
					case Command.ITEM:
						// From the picker, ITEM goes back to the colour editor with the picked
						// colour.
						ViartMain.showColorTool(this, ((ColorPicker)s).getColor(), true);
						return;
					default:
						break;
				}

				ViartMain.showTransformTool((MviDocument)null);
			}
		}
		// Back
		else if(d == this)
		{
			// Reports the inverse of changed, so the flag is true only when the design size was
			// left untouched.
			ViartMain.setDocumentFlag(!changed);
			ViartMain.showEditor(false);
		}
	}

	private Command hexEditCommand = new Command( Strings.getString(this, 99), Command.ITEM, 1 );
	/**
	 * The field that receives the colour when a colour tool confirms with OK; set by the item
	 * command handler.
	 */
	private TextField editingField;

	private TextField titleField;                       // Document title
	private TextField descriptionField;                 // Document description
	private TextField designWidthField;                       // Width
	private TextField designHeightField;                       // Height
	private TextField coefAField, coefBField, coefCField, coefDField; // Transformation coefficients
	private TextField backgroundField;           // Background color
	private ChoiceGroup optionsGroup;            // Options group
	private TextField frameRateField;            // Frame rate
	private TextField endFrameField;             // End frame
	private TextField loopCountField;            // Loop count

	private boolean changed;                     // Something has changed?

	private MviDocument data;                    // Document being edited
}
