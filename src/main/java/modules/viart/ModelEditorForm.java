/*
 * Edits one Effect in place. loadModel appends a name field and a one-entry checkbox, then builds
 * a layout of type-specific items chosen by Effect.getTypeId. itemStateChanged writes each
 * reported change straight back into the model, and input that does not parse is ignored. Hex
 * color fields carry editCommand: commandAction(Command, Item) opens a color tool seeded from the
 * field and records it in activeField. commandAction(Command, Displayable) later takes the
 * chooser's result, writes it into that field and replays it through itemStateChanged, so
 * loadModel must run before any editor item reports a change.
 */
package modules.viart;

import app.core.GameCanvas;
import app.core.Screen;
import app.svg.ColorBlender;
import app.svg.ColorMap;
import app.svg.ColorRunFill;
import app.svg.ColorTransform;
import app.svg.ConvolveFilter;
import app.svg.Effect;
import app.svg.EffectScale;
import app.svg.Element;
import app.svg.FloodFill;
import app.compat.Strings;

import app.ui.ColorEditor;
import app.ui.ColorPicker;
import app.ui.InputTextField;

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

public final class ModelEditorForm extends Form implements CommandListener, ItemCommandListener, ItemStateListener {
	/**
	 * The effect being edited, cast to its concrete type according to editorKind in every branch
	 * that reads or writes it.
	 */
	private Effect model;
	/**
	 * Result of Effect.getTypeId for the loaded model; values 0 to 6 each select a layout in
	 * loadModel and the matching branch in itemStateChanged, and any other value adds no
	 * type-specific items.
	 */
	private int editorKind;

	private TextField nameField;
	private ChoiceGroup flagGroup;
	/**
	 * Type-specific items whose index meaning depends on editorKind, so loadModel and
	 * itemStateChanged must agree on each index.
	 */
	private Item[] editItems;
	/**
	 * Compared by identity in commandAction(Command, Item), so only items carrying this exact
	 * instance can open the color tool.
	 */
	private Command editCommand = new Command(Strings.getString(this, 99), Command.ITEM, Command.SCREEN);
	/**
	 * firstGaugeValue and secondGaugeValue cache gauge positions: matrix row and column for kind
	 * 3, channel for kind 4. combinedValue is the flattened kernel cell index for kind 4.
	 */
	private int firstGaugeValue, secondGaugeValue, combinedValue;
	/**
	 * Text field whose color chooser is open; the OK result from a chooser screen is written back
	 * into it.
	 */
	private TextField activeField;
	
	/**
	 * Creates the name field and checkbox group but does not append them; loadModel appends them
	 * together with the editor items.
	 */
	public ModelEditorForm() {
		super(null);
		setTitle(Strings.getString(this, 87));
		// Up to 256 characters; constraint 0 is TextField.ANY.
		nameField = new InputTextField(Strings.getString(this, 22), "", 256, 0);
		flagGroup = new ChoiceGroup(Strings.getString(this, 25), ChoiceGroup.MULTIPLE);
		flagGroup.append(Strings.getString(this, 28), null);
		
		// BACK on this form reaches commandAction(Command, Displayable) with d == this.
		addCommand(new Command(Strings.getString(this, 7), Command.BACK, 1));
		
		setCommandListener(this);
		setItemStateListener(this);
	}
	
	/**
	 * Appends items in a fixed order, name, flag, then editor items, which itemStateChanged relies
	 * on only through identity and the editItems indexes.
	 */
	public final void loadModel(Effect model) {
		this.model = model;
		nameField.setString(model.getName());
		append(nameField);
		// The checkbox is checked when the model is disabled; itemStateChanged applies the same
		// inversion when writing back.
		flagGroup.setSelectedIndex(0, !model.isEnabled());
		append(flagGroup);
		
		// Detaches editCommand from the previous items before editItems is replaced, so the old
		// items stop sending the edit command.
		if (editItems != null) {
			for (int i = 0; i < editItems.length; i++) {
				try {
					editItems[i].removeCommand(editCommand);
					removeCommand(editCommand);
				} catch (Exception e) {
					// ignore
				}
			}
		}

		editorKind = Effect.getTypeId(model);
		if (editorKind == 0) {
			editItems = new TextField[2];
			// Colors are shown as uppercase hex with up to 8 digits, enough for a full 32-bit int;
			// toHexString prints negative values in two's complement, e.g. FF00FF00.
			editItems[0] = new TextField(Strings.getString(this, 49), Integer.toHexString(((ColorMap)model).getFromColor()).toUpperCase(), 8, TextField.NON_PREDICTIVE);
			editItems[1] = new TextField(Strings.getString(this, 50), Integer.toHexString(((ColorMap)model).getToColor()).toUpperCase(), 8, TextField.NON_PREDICTIVE);
			editItems[0].addCommand(editCommand);
			editItems[1].addCommand(editCommand);
			editItems[0].setItemCommandListener(this);
			editItems[1].setItemCommandListener(this);
			append(editItems[0]);
			append(editItems[1]);
			
		} else if (editorKind == 1) {
			editItems = new TextField[3];
			editItems[0] = new TextField(Strings.getString(this, 29), Integer.toHexString(((FloodFill)model).getFillValue()).toUpperCase(), 8, TextField.NON_PREDICTIVE);
			// Seed coordinates are plain decimals and get no edit command, because only color
			// fields open the chooser.
			editItems[1] = new TextField(Element.getLabel(1 + 1, -1), Double.toString(((FloodFill)model).getSeedX()), 20, TextField.DECIMAL);
			editItems[2] = new TextField(Element.getLabel(1 + 2, -1), Double.toString(((FloodFill)model).getSeedY()), 20, TextField.DECIMAL);
			editItems[0].addCommand(editCommand);
			editItems[0].setItemCommandListener(this);
			append(editItems[0]);
			append(editItems[1]);
			append(editItems[2]);

		} else if (editorKind == 2) {
			editItems = new TextField[1];
			editItems[0] = new TextField(Strings.getString(this, 29), Integer.toHexString(((ColorRunFill)model).getFillValue()).toUpperCase(), 8, TextField.NON_PREDICTIVE);
			editItems[0].addCommand(editCommand);
			editItems[0].setItemCommandListener(this);
			append(editItems[0]);
			
		} else if (editorKind == 3) {
			editItems = new Item[5];
			// Interactive gauges with maximum 3 give positions 0 to 3, choosing the matrix row and
			// column; the three numeric fields then show that cell, the scale and the offset.
			editItems[0] = new Gauge(Strings.getString(this, 119), true, 3, 0);
			editItems[1] = new Gauge(Strings.getString(this, 120), true, 3, 0);
			editItems[2] = new TextField(Strings.getString(this, 113), "", 20, TextField.NUMERIC);
			editItems[3] = new TextField(Strings.getString(this, 114), "", 20, TextField.NUMERIC);
			editItems[4] = new TextField(Strings.getString(this, 115), "", 20, TextField.NUMERIC);
			append(editItems[0]);
			append(editItems[1]);
			append(editItems[2]);
			append(editItems[3]);
			append(editItems[4]);
			// The text fields start empty, so these calls fill labels and values from the model.
			// The second call also resets secondGaugeValue from its gauge and refreshes the matrix
			// field, replacing any value left from an earlier model.
			itemStateChanged(editItems[0]);
			itemStateChanged(editItems[1]);

		} else if (editorKind == 4) {
			editItems = new Item[7];
			editItems[0] = new Gauge(Strings.getString(this, 108), true, 3, 0);
			editItems[1] = new TextField(Strings.getString(this, 114), "", 20, TextField.NUMERIC);
			editItems[2] = new TextField(Strings.getString(this, 115), "", 20, TextField.NUMERIC);
			// Size field accepts two digits. The column and row gauges range over 0 to size-1 and
			// start at the centre; for size 5 the maximum is 4 and the start is 2.
			editItems[3] = new TextField(Strings.getString(this, 118), Integer.toString(((ConvolveFilter)model).getKernelSize()), 2, TextField.NUMERIC);
			editItems[4] = new Gauge(Strings.getString(this, 116), true, ((ConvolveFilter)model).getKernelSize() - 1, ((ConvolveFilter)model).getKernelSize() / 2);
			editItems[5] = new Gauge(Strings.getString(this, 117), true, ((ConvolveFilter)model).getKernelSize() - 1, ((ConvolveFilter)model).getKernelSize() / 2);
			editItems[6] = new TextField(Strings.getString(this, 113), "", 20, TextField.NUMERIC);
			append(editItems[0]);
			append(editItems[1]);
			append(editItems[2]);
			append(editItems[3]);
			append(editItems[4]);
			append(editItems[5]);
			append(editItems[6]);
			// The first refresh reads kernel cell 0. The two gauge calls that follow recompute
			// combinedValue to the centre cell, e.g. 1 + 3*1 = 4 for size 3.
			combinedValue = 0;
			itemStateChanged(editItems[0]);
			itemStateChanged(editItems[4]);
			itemStateChanged(editItems[5]);
			
		} else if (editorKind == 5) {
			editItems = new Item[2];
			// Popup of the three scale modes, preselected at the model's mode index;
			// itemStateChanged writes the selected index back as the mode.
			editItems[0] = new ChoiceGroup(Strings.getString(this, 35), ChoiceGroup.POPUP);
			((ChoiceGroup)editItems[0]).append(EffectScale.MODES[0], null);
			((ChoiceGroup)editItems[0]).append(EffectScale.MODES[1], null);
			((ChoiceGroup)editItems[0]).append(EffectScale.MODES[2], null);
			((ChoiceGroup)editItems[0]).setSelectedIndex(((EffectScale)model).getMode(), true);
			editItems[1] = new TextField(Strings.getString(this, 121), Integer.toHexString(((EffectScale)model).getValue()).toUpperCase(), 8, TextField.NON_PREDICTIVE);
			editItems[1].addCommand(editCommand);
			editItems[1].setItemCommandListener(this);
			append(editItems[0]);
			append(editItems[1]);
			
		} else if (editorKind == 6) {
			editItems = new Item[5];
			// Two colors and two tints each open the chooser; the tolerance field that follows is
			// numeric and does not.
			editItems[0] = new TextField(Strings.getString(this, 49) + " 1", Integer.toHexString(((ColorBlender)model).getFirstColor()).toUpperCase(), 8, TextField.NON_PREDICTIVE);
			editItems[1] = new TextField(Strings.getString(this, 49) + " 2", Integer.toHexString(((ColorBlender)model).getSecondColor()).toUpperCase(), 8, TextField.NON_PREDICTIVE);
			editItems[2] = new TextField(Strings.getString(this, 50) + " 1", Integer.toHexString(((ColorBlender)model).getFirstTint()).toUpperCase(), 8, TextField.NON_PREDICTIVE);
			editItems[3] = new TextField(Strings.getString(this, 50) + " 2", Integer.toHexString(((ColorBlender)model).getSecondTint()).toUpperCase(), 8, TextField.NON_PREDICTIVE);
			editItems[0].addCommand(editCommand);
			editItems[1].addCommand(editCommand);
			editItems[2].addCommand(editCommand);
			editItems[3].addCommand(editCommand);
			editItems[0].setItemCommandListener(this);
			editItems[1].setItemCommandListener(this);
			editItems[2].setItemCommandListener(this);
			editItems[3].setItemCommandListener(this);
			editItems[4] = new TextField(Strings.getString(this, 132), Integer.toString(((ColorBlender)model).getTolerance()), 20, TextField.NUMERIC);
			append(editItems[0]);
			append(editItems[1]);
			append(editItems[2]);
			append(editItems[3]);
			append(editItems[4]);
		}
	}

	/**
	 * Matches the reporting item by identity, first against the name and flag items, then within
	 * the editorKind branch.
	 */
	public final void itemStateChanged(Item item) {
		if (item == nameField) {
			model.setName(nameField.getString());

		} else if (item == flagGroup) {
			// Checked means disabled, mirroring loadModel.
			model.setEnabled(!flagGroup.isSelected(0));

		} else if (editorKind == 0) {
			if (item == editItems[0]) {
				// Parsing as long, then casting to int, lets 8-digit values above 7FFFFFFF such as
				// FF000000 become negative ints instead of failing; empty or invalid text throws
				// and the model keeps its old value.
				try {
					((ColorMap)model).setFromColor((int)Long.parseLong(((TextField)editItems[0]).getString(), 16));
				} catch (NumberFormatException e) {
					// ignore
				}
			} else if (item == editItems[1]) {
				try {
					((ColorMap)model).setToColor((int)Long.parseLong(((TextField)editItems[1]).getString(), 16));
				} catch (NumberFormatException e) {
					// ignore
				}
			}
			
		} else if (editorKind == 1) {
			if (item == editItems[0]) {
				try {
					((FloodFill)model).setFillValue((int)Long.parseLong(((TextField)editItems[0]).getString(), 16));
				} catch (NumberFormatException e) {
					// ignore
				}
			} else if (item == editItems[1] || item == editItems[2]) {
				// Both coordinates are parsed and set together, so one invalid field blocks
				// updating either.
				try {
					((FloodFill)model).setSeed(Double.parseDouble(((TextField)editItems[1]).getString()),
						Double.parseDouble(((TextField)editItems[2]).getString()));
				} catch (NumberFormatException e) {
					// ignore
				}
			}
		} else if (editorKind == 2) {
			if (item == editItems[0]) {
				try {
					((ColorRunFill)model).setFillValue((int)Long.parseLong(((TextField)editItems[0]).getString(), 16));
				} catch (NumberFormatException e) {
					// ignore
				}
			}

		} else if (editorKind == 3) {
			if (item == editItems[0]) {
				// The switch covers the four gauge positions and adds the matching name to the
				// label, then the cell field shows the newly selected matrix entry.
				firstGaugeValue = ((Gauge)editItems[0]).getValue();
				switch (firstGaugeValue) {
				case 0: editItems[0].setLabel(Strings.getString(this, 119) + ": " + Strings.getString(this, 109)); break;
				case 1: editItems[0].setLabel(Strings.getString(this, 119) + ": " + Strings.getString(this, 110)); break;
				case 2: editItems[0].setLabel(Strings.getString(this, 119) + ": " + Strings.getString(this, 111)); break;
				case 3: editItems[0].setLabel(Strings.getString(this, 119) + ": " + Strings.getString(this, 112)); break;
				}
				((TextField)editItems[2]).setString(Integer.toString(((ColorTransform)model).getMatrix(firstGaugeValue, secondGaugeValue)));

			} else if (item == editItems[1]) {
				// Scale and offset are indexed only by the second gauge, so moving it refreshes
				// them along with the matrix cell.
				secondGaugeValue = ((Gauge)editItems[1]).getValue();
				switch (secondGaugeValue) {
				case 0: editItems[1].setLabel(Strings.getString(this, 120) + ": " + Strings.getString(this, 109)); break;
				case 1: editItems[1].setLabel(Strings.getString(this, 120) + ": " + Strings.getString(this, 110)); break;
				case 2: editItems[1].setLabel(Strings.getString(this, 120) + ": " + Strings.getString(this, 111)); break;
				case 3: editItems[1].setLabel(Strings.getString(this, 120) + ": " + Strings.getString(this, 112)); break;
				}
				((TextField)editItems[2]).setString(Integer.toString(((ColorTransform)model).getMatrix(firstGaugeValue, secondGaugeValue)));
				((TextField)editItems[3]).setString(Integer.toString(((ColorTransform)model).getScale(secondGaugeValue)));
				((TextField)editItems[4]).setString(Integer.toString(((ColorTransform)model).getOffset(secondGaugeValue)));

			} else if (item == editItems[2]) {
				// Writes into the cell picked by the cached gauge positions.
				try {
					((ColorTransform)model).setMatrix(firstGaugeValue, secondGaugeValue, Integer.parseInt(((TextField)editItems[2]).getString()));
				} catch (NumberFormatException e) {
					// ignore
				}
			
			} else if (item == editItems[3]) {
				try {
					((ColorTransform)model).setScale(secondGaugeValue, Integer.parseInt(((TextField)editItems[3]).getString()));
				} catch (NumberFormatException e) {
					// ignore
				}
			
			} else if (item == editItems[4]) {
				try {
					((ColorTransform)model).setOffset(secondGaugeValue, Integer.parseInt(((TextField)editItems[4]).getString()));
				} catch (NumberFormatException e) {
					// ignore
				}
			}

		} else if (editorKind == 4) {
			if (item == editItems[0]) {
				// The channel gauge selects which divisor, offset and kernel plane the other
				// fields show and edit.
				firstGaugeValue = ((Gauge)editItems[0]).getValue();
				switch (firstGaugeValue) {
				case 0: editItems[0].setLabel(Strings.getString(this, 108) + ": " + Strings.getString(this, 109)); break;
				case 1: editItems[0].setLabel(Strings.getString(this, 108) + ": " + Strings.getString(this, 110)); break;
				case 2: editItems[0].setLabel(Strings.getString(this, 108) + ": " + Strings.getString(this, 111)); break;
				case 3: editItems[0].setLabel(Strings.getString(this, 108) + ": " + Strings.getString(this, 112)); break;
				}
				((TextField)editItems[1]).setString(Integer.toString(((ConvolveFilter)model).getDivisor(firstGaugeValue)));
				((TextField)editItems[2]).setString(Integer.toString(((ConvolveFilter)model).getOffset(firstGaugeValue)));
				((TextField)editItems[6]).setString(Integer.toString(((ConvolveFilter)model).getKernelValue(firstGaugeValue, combinedValue)));

			} else if (item == editItems[1]) {
				try {
					((ConvolveFilter)model).setDivisor(firstGaugeValue, Integer.parseInt(((TextField)editItems[1]).getString()));
				} catch (NumberFormatException e) {
					// ignore
				}
			
			} else if (item == editItems[2]) {
				try {
					((ConvolveFilter)model).setOffset(firstGaugeValue, Integer.parseInt(((TextField)editItems[2]).getString()));
				} catch (NumberFormatException e) {
					// ignore
				}
			
			} else if (item == editItems[3]) {
				// Converts the typed size to a radius with integer division, e.g. 6 gives (6-1)/2
				// = 2. The field is then rewritten with the model's kernel size, the gauges are
				// rescaled and centred, and divisor and offset are refreshed.
				try {
					((ConvolveFilter)model).setRadius((Integer.parseInt(((TextField)editItems[3]).getString()) - 1) / 2);
					((TextField)editItems[3]).setString(Integer.toString(((ConvolveFilter)model).getKernelSize()));
					((Gauge)editItems[4]).setMaxValue(((ConvolveFilter)model).getKernelSize() - 1);
					((Gauge)editItems[5]).setMaxValue(((ConvolveFilter)model).getKernelSize() - 1);
					((Gauge)editItems[4]).setValue(((ConvolveFilter)model).getKernelSize() / 2);
					((Gauge)editItems[5]).setValue(((ConvolveFilter)model).getKernelSize() / 2);
					((TextField)editItems[1]).setString(Integer.toString(((ConvolveFilter)model).getDivisor(firstGaugeValue)));
					((TextField)editItems[2]).setString(Integer.toString(((ConvolveFilter)model).getOffset(firstGaugeValue)));
					// Relabels both gauges and recomputes combinedValue for the new size, so the
					// kernel field no longer uses an index from the old size.
					itemStateChanged(editItems[4]);
					itemStateChanged(editItems[5]);
				} catch (NumberFormatException e) {
					// ignore
				}

			} else if (item == editItems[4]) {
				// The label shows the column as an offset from the centre: with radius 2, gauge
				// position 0 reads -2.
				editItems[4].setLabel(Strings.getString(this, 116) + ": " + Integer.toString(((Gauge)editItems[4]).getValue() - ((ConvolveFilter)model).getRadius()));
				// kernel cell index from the column and row gauges
				combinedValue = ((Gauge)editItems[4]).getValue() + ((ConvolveFilter)model).getKernelSize() * ((Gauge)editItems[5]).getValue();
				((TextField)editItems[6]).setString(Integer.toString(((ConvolveFilter)model).getKernelValue(firstGaugeValue, combinedValue)));

			} else if (item == editItems[5]) {
				editItems[5].setLabel(Strings.getString(this, 117) + ": " + Integer.toString(((Gauge)editItems[5]).getValue() - ((ConvolveFilter)model).getRadius()));
				// Row-major index: for size 5, column 3 and row 1 give 3 + 5*1 = 8.
				combinedValue = ((Gauge)editItems[4]).getValue() + ((ConvolveFilter)model).getKernelSize() * ((Gauge)editItems[5]).getValue();
				((TextField)editItems[6]).setString(Integer.toString(((ConvolveFilter)model).getKernelValue(firstGaugeValue, combinedValue)));

			} else if (item == editItems[6]) {
				// Writes to the cell chosen by the current channel and combinedValue.
				try {
					((ConvolveFilter)model).setKernelValue(firstGaugeValue, combinedValue, Integer.parseInt(((TextField)editItems[6]).getString()));
				} catch (NumberFormatException e) {
					// ignore
				}
			}

		} else if (editorKind == 5) {
			// Popup index maps directly to the mode value.
			if (item == editItems[0]) {
				((EffectScale)model).setMode(((ChoiceGroup)editItems[0]).getSelectedIndex());
			} else if (item == editItems[1]) {
				try {
					((EffectScale)model).setValue((int)Long.parseLong(((TextField)editItems[1]).getString(), 16));
				} catch (NumberFormatException e) {
					// ignore
				}
			}
			
		} else if (editorKind == 6) {
			if (item == editItems[0] || item == editItems[1]) {
				// Both colors are parsed and set as a pair; one invalid field leaves both
				// unchanged.
				try {
					((ColorBlender)model).setColors((int)Long.parseLong(((TextField)editItems[0]).getString(), 16), (int)Long.parseLong(((TextField)editItems[1]).getString(), 16));
				} catch (NumberFormatException e) {
					// ignore
				}
			} else if (item == editItems[2] || item == editItems[3]) {
				try {
					((ColorBlender)model).setTints((int)Long.parseLong(((TextField)editItems[2]).getString(), 16), (int)Long.parseLong(((TextField)editItems[3]).getString(), 16));
				} catch (NumberFormatException e) {
					// ignore
				}
			} else if (item == editItems[4]) {
				// Decimal tolerance; invalid text leaves the old value.
				try {
					((ColorBlender)model).setTolerance(Integer.parseInt(((TextField)editItems[4]).getString()));
				} catch (NumberFormatException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * The field text is parsed as hex to seed the color tool; if it does not parse, no tool opens
	 * and activeField keeps its previous field.
	 */
	public final void commandAction(Command command, Item item) {
		if (command == editCommand && item instanceof TextField) {
			try {
				ViartMain.showColorTool(this, (int)Long.parseLong(((TextField)item).getString(), 16), false);
				// Set only after the tool was opened, so a chooser result always has a field to
				// return to.
				activeField = (TextField)item;
			} catch (NumberFormatException e) {
				// ignore
			}
		}
	}

	/**
	 * Handles results from color chooser screens shown on a GameCanvas, and BACK from this form
	 * itself.
	 */
	public final void commandAction(Command command, Displayable d) {
		if (d instanceof GameCanvas) {
			// result coming back from one of the color chooser screens
			Screen screen = ((GameCanvas)d).getScreen();
			if (screen instanceof ColorEditor) {
				// OK writes the chosen color back as uppercase hex and replays it through
				// itemStateChanged, so the model updates as if the color were typed.
				switch (command.getCommandType()) {
				case Command.OK:
					activeField.setString(Integer.toHexString(((ColorEditor)screen).getColor()).toUpperCase());
					itemStateChanged(activeField);
					break;
				// ITEM swaps to the picker, carrying the current color, and returns so the form is
				// not left yet.
				case Command.ITEM:
					ViartMain.showColorPicker(this, ((ColorEditor)screen).getColor());
					return;
				}
			} else if (screen instanceof ColorPicker) {
				switch (command.getCommandType()) {
				case Command.OK:
					activeField.setString(Integer.toHexString(((ColorPicker)screen).getColor()).toUpperCase());
					itemStateChanged(activeField);
					break;
				// ITEM swaps back to the color tool with the picker's color.
				case Command.ITEM:
					ViartMain.showColorTool(this, ((ColorPicker)screen).getColor(), true);
					return;
				}
			}
			else return;
			// Reached after OK or any command type other than ITEM from either chooser.
			ViartMain.showEffectForm((Effect) null);
		} else if (d == this) {
			// BACK from this form goes to history item 0.
			ViartMain.showHistoryItem(0);
		}
	}
}
