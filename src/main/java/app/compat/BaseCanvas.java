/*
 * Turns device keys and pointer input into one set of navigation key codes held in static fields.
 * loadKeymap reads named rows of nine codes from a resource. applyKeymap copies one row into the
 * key fields, chosen by index or by matching the display's own codes, and swaps directions for
 * rotated layouts. The pointer handlers turn taps and drags into onKeyPressed and onKeyReleased
 * calls with those codes, so subclasses only handle keys. loadKeymap must run before applyKeymap,
 * and every later conversion reads whichever map was applied last.
 */
package app.compat;

import app.core.ErrorLog;
import app.core.GameCanvas;
import app.core.KeyValue;
import app.core.Screen;
import app.core.StringSplitter;
import app.core.TextFont;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public abstract class BaseCanvas extends Screen {
	/**
	 * Direction and fire codes of the applied map, read by translateKey, rotateKey, keyToAction
	 * and the pointer handlers.
	 */
	public static int keyLeft;
	public static int keyRight;
	public static int keyUp;
	public static int keyDown;
	public static int keyFire;
	public static int edgeKeyLeft;
	public static int edgeKeyRight;
	public static int altKeyA;
	public static int altKeyB;
	public static int offsetX = 0;
	public static int offsetY = 0;
	/**
	 * Pixels of drag per generated key press; starting at the default font height, dragging one
	 * text line moves one step.
	 */
	public static int stepX = TextFont.getDefault().getHeight();
	public static int stepY = TextFont.getDefault().getHeight();
	public static int bottomMargin = TextFont.getDefault().getHeight();
	public static String[] keymapNames;
	/**
	 * One row of nine codes per keymap, parallel to keymapNames, in the order up, down, left,
	 * right, fire, edge left, edge right, alt A, alt B.
	 */
	private static int[][] keymapTable;

	/** The dedicated back key of phones that have one (Sony Ericsson). */
	public static final int BACK = -11;
	/** The keypad centre '5', a second fire key. */
	public static final int FIRE_ALT = 53;

	/** Dial key codes, as in Canvas. */
	public static final int KEY_NUM0 = 48, KEY_NUM1 = 49, KEY_NUM2 = 50, KEY_NUM3 = 51,
			KEY_NUM4 = 52, KEY_NUM5 = 53, KEY_NUM6 = 54, KEY_NUM7 = 55, KEY_NUM8 = 56,
			KEY_NUM9 = 57, KEY_STAR = 42, KEY_POUND = 35;

	/**
	 * Navigation actions of keyToAction, outside the range of key codes: the four directions
	 * and fire, the left soft key (ACCEPT), the right soft key (BACK), the alternative left and
	 * right keys (SELECT, CANCEL).
	 */
	public static final int KEY_UP = 0x10001, KEY_DOWN = 0x10002, KEY_LEFT = 0x10003,
			KEY_RIGHT = 0x10004, KEY_FIRE = 0x10005, KEY_ACCEPT = 0x10006, KEY_BACK = 0x10007,
			KEY_SELECT = 0x10008, KEY_CANCEL = 0x10009;

	/**
	 * Drag origin in offset coordinates; after a drag it trails the pointer by the distance not
	 * yet turned into key presses.
	 */
	private int cursorX;
	private int cursorY;
	/**
	 * True from a press outside the bottom band until the first whole drag step, so a release
	 * without such movement counts as a fire tap.
	 */
	private boolean penDown;

	private static int[][] emptyKeymap = new int[][] {};

	public static int getScreenWidth2() {
		return BaseCanvas.getDisplay().getWidth();
	}

	public static int getScreenHeight2() {
		return BaseCanvas.getDisplay().getHeight();
	}

	/**
	 * Each entry's value holds nine space-separated codes. A token that is not a number becomes 0,
	 * and an entry with fewer than nine tokens fails in the inner try and is left out. Example: '1
	 * 2 x 4 5 6 7 8 9' gives {1, 2, 0, 4, 5, 6, 7, 8, 9}.
	 */
	public static void loadKeymap() {
		Vector keymapNamesList = new Vector(), keymapList = new Vector();
		try {
			String filename = "/config/keymap.ini";
			IniReader ini = IniReader.openStream(AppUtil.openResource(filename));
			KeyValue key;
			while ((key = KeyValue.readFrom(ini)) != null) {
				try {
					int[] keymap = new int[9];
					Vector keymapValues = StringSplitter.split(key.value, ' ');
					for (int i = 0; i < keymap.length; i++) {
						try {
							keymap[i] = Integer.parseInt(((String) keymapValues
								.elementAt(i)).trim());
						} catch (NumberFormatException ex) {
							keymap[i] = 0;
						}
					}
					keymapNamesList.addElement(key.key);
					keymapList.addElement(keymap);
				} catch (Exception e) {
				}
			}
			ini.close();
		} catch (Exception e) {
			// A failure opening or reading the file is only logged, and the arrays below are still
			// built from the rows read so far, possibly none.
			ErrorLog.logError(96, e);
		}
		keymapNames = new String[keymapNamesList.size()];
		for (int i = 0; i < keymapNames.length; i++) {
			keymapNames[i] = (String) keymapNamesList.elementAt(i);
		}
		keymapTable = new int[keymapList.size()][];
		for (int i = 0; i < keymapTable.length; i++) {
			keymapTable[i] = (int[]) keymapList.elementAt(i);
		}
	}

	/**
	 * A negative keymap detects the map: the display's codes for the five game actions are
	 * compared with the first five columns of each row, and the first full match is applied and
	 * its index returned. A keymap inside the table applies that row directly. The result is -1
	 * when nothing is applied.
	 */
	public static int applyKeymap(int keymap, int rotatedKeys) {
		if (keymap < 0) {
			GameCanvas display;
			keyUp = (display = BaseCanvas.getDisplay()).getKeyCode(Canvas.UP);
			keyDown = display.getKeyCode(Canvas.DOWN);
			keyLeft = display.getKeyCode(Canvas.LEFT);
			keyRight = display.getKeyCode(Canvas.RIGHT);
			keyFire = display.getKeyCode(Canvas.FIRE);
			// With no matching row, the five codes stay as the display reported them, the other
			// four fields keep their old values, and -1 is returned.
			for (int i = 0; i < keymapTable.length; i++) {
				if ((keyUp == keymapTable[i][0])
					&& (keyDown == keymapTable[i][1])
					&& (keyLeft == keymapTable[i][2])
					&& (keyRight == keymapTable[i][3])
					&& (keyFire == keymapTable[i][4])) {
					// Example: for rotatedKeys 1 or 3, up swaps with down and left with right. For
					// any other value, the codes already match the row, so nothing changes.
					switch (rotatedKeys) {
					case 5:
					case 7:
						keyUp = keymapTable[i][3];
						keyDown = keymapTable[i][2];
						keyLeft = keymapTable[i][0];
						keyRight = keymapTable[i][1];
						break;
					case 4:
					case 6:
						keyUp = keymapTable[i][2];
						keyDown = keymapTable[i][3];
						keyLeft = keymapTable[i][1];
						keyRight = keymapTable[i][0];
						break;
					case 1:
					case 3:
						keyUp = keymapTable[i][1];
						keyDown = keymapTable[i][0];
						keyLeft = keymapTable[i][3];
						keyRight = keymapTable[i][2];
						break;
					}
					edgeKeyLeft = keymapTable[i][5];
					edgeKeyRight = keymapTable[i][6];
					altKeyA = keymapTable[i][7];
					altKeyB = keymapTable[i][8];
					return i;
				}
			}
			return (-1);
		} else if (keymap < keymapTable.length) {
			switch (rotatedKeys) {
			case 5:
			case 7:
				keyUp = keymapTable[keymap][3];
				keyDown = keymapTable[keymap][2];
				keyLeft = keymapTable[keymap][0];
				keyRight = keymapTable[keymap][1];
				break;
			case 4:
			case 6:
				keyUp = keymapTable[keymap][2];
				keyDown = keymapTable[keymap][3];
				keyLeft = keymapTable[keymap][1];
				keyRight = keymapTable[keymap][0];
				break;
			case 1:
			case 3:
				keyUp = keymapTable[keymap][1];
				keyDown = keymapTable[keymap][0];
				keyLeft = keymapTable[keymap][3];
				keyRight = keymapTable[keymap][2];
				break;
			default:
				keyUp = keymapTable[keymap][0];
				keyDown = keymapTable[keymap][1];
				keyLeft = keymapTable[keymap][2];
				keyRight = keymapTable[keymap][3];
				break;
			}
			keyFire = keymapTable[keymap][4];
			edgeKeyLeft = keymapTable[keymap][5];
			edgeKeyRight = keymapTable[keymap][6];
			altKeyA = keymapTable[keymap][7];
			altKeyB = keymapTable[keymap][8];
			return keymap;
		}
		return (-1);
	}

	/** Repaints the screen now, when it is the one shown. */
	public final void repaint() {
		show();
		serviceRepaints();
	}

	public void onKeyRepeated(int keyCode) {
		onKeyPressed(keyCode);
	}

	/**
	 * After the offsets are added, a tap in the bottom band presses edgeKeyLeft or edgeKeyRight,
	 * depending on which half of the width it hits. It clears penDown so the release fires
	 * nothing. Elsewhere the point becomes the drag origin.
	 */
	public final void onPointerPressed(int px, int py) {
		px += offsetX;
		py += offsetY;
		if (py > (getDisplay().getHeight() - bottomMargin)) {
			if (px < (getDisplay().getWidth() / 2)) {
				onKeyPressed(edgeKeyLeft);
			} else {
				onKeyPressed(edgeKeyRight);
			}
			penDown = false;
			return;
		}
		cursorX = px;
		cursorY = py;
		penDown = true;
	}

	/**
	 * Sends one direction press per whole step along the dominant axis, with ties going to
	 * vertical. Example: stepX 12 and dx 30 send keyRight twice and leave dx 6. The other axis is
	 * zeroed, so the origin catches up with the pointer there.
	 */
	public final void onPointerDragged(int px, int py) {
		px += offsetX;
		py += offsetY;

		int dx = px - cursorX;
		int dy = py - cursorY;
		if (Math.abs(dx) > Math.abs(dy)) {
			if (dx >= stepX) {
				do {
					onKeyPressed(keyRight);
					dx -= stepX;
				} while (dx >= stepX);
				dy = 0;
				penDown = false;
			} else if (dx <= (-stepX)) {
				do {
					onKeyPressed(keyLeft);
					dx += stepX;
				} while (dx <= (-stepX));
				dy = 0;
				penDown = false;
			}
		} else {
			if (dy >= stepY) {
				do {
					onKeyPressed(keyDown);
					dy -= stepY;
				} while (dy >= stepY);
				dx = 0;
				penDown = false;
			} else if (dy <= (-stepY)) {
				do {
					onKeyPressed(keyUp);
					dy += stepY;
				} while (dy <= (-stepY));
				dx = 0;
				penDown = false;
			}
		}
		// Subtracting the remainder carries partial steps into the next drag event. With no step
		// taken, both remainders equal the whole movement, so the origin stays put.
		cursorX = px - dx;
		cursorY = py - dy;
	}

	/**
	 * The bottom band releases the edge key its press would have sent. Elsewhere, a press that
	 * never moved a whole step becomes a full fire press and release.
	 */
	public final void onPointerReleased(int px, int py) {
		px += offsetX;
		py += offsetY;
		if (py > (getDisplay().getHeight() - bottomMargin)) {
			if (px < (getDisplay().getWidth() / 2)) {
				onKeyReleased(edgeKeyLeft);
			} else {
				onKeyReleased(edgeKeyRight);
			}
			penDown = false;
			return;
		}
		if (penDown) {
			onKeyPressed(keyFire);
			onKeyReleased(keyFire);
		}
	}

	/**
	 * Example: Refresher registers 0x20000000 | 53; masking leaves 53, so that code counts as a
	 * dial key too.
	 */
	public static boolean isDialKey(int key) {
		// ignore the long-press and shift flags
		key &= 0x9fffffff;
		if (((key >= 48) && (key <= 57)) || (key == 42) || (key == 35)) {
			return true;
		}
		return false;
	}

	/**
	 * Dial keys 2, 4, 6 and 8 act as up, left, right and down, and 5 acts as fire, using the
	 * applied map. Every other code comes back unchanged.
	 */
	public static int translateKey(int key) {
		switch (key) {
		case 50:
			key = keyUp;
			break;
		case 52:
			key = keyLeft;
			break;
		case 53:
			key = keyFire;
			break;
		case 54:
			key = keyRight;
			break;
		case 56:
			key = keyDown;
			break;
		}
		return key;
	}

	/**
	 * Example: with rotatedKeys 1 or 3, keyUp becomes keyDown. Non-direction codes and unlisted
	 * rotatedKeys values come back unchanged.
	 */
	public static int rotateKey(int key, int rotatedKeys) {
		if (key == keyUp) {
			switch (rotatedKeys) {
			case 1:
			case 3:
				key = keyDown;
				break;
			case 4:
			case 6:
				key = keyLeft;
				break;
			case 5:
			case 7:
				key = keyLeft;
				break;
			}
		} else if (key == keyDown) {
			switch (rotatedKeys) {
			case 1:
			case 3:
				key = keyUp;
				break;
			case 4:
			case 6:
				key = keyRight;
				break;
			case 5:
			case 7:
				key = keyRight;
				break;
			}
		} else if (key == keyLeft) {
			switch (rotatedKeys) {
			case 1:
			case 3:
				key = keyRight;
				break;
			case 4:
			case 6:
				key = keyUp;
				break;
			case 5:
			case 7:
				key = keyDown;
				break;
			}
		} else if (key == keyRight) {
			switch (rotatedKeys) {
			case 1:
			case 3:
				key = keyLeft;
				break;
			case 4:
			case 6:
				key = keyDown;
				break;
			case 5:
			case 7:
				key = keyUp;
				break;
			}
		}
		return key;
	}

	/**
	 * The navigation action of a key code in the current key map (KEY_UP ... KEY_CANCEL); any
	 * other key, such as a dial key, is returned as it is.
	 */
	public static int keyToAction(int key) {
		// 0 returns before the comparisons, so fields left at 0 by an unparsable keymap token
		// never turn 0 into an action. When fields share a code, the first test in this order
		// wins.
		if (key == 0) {
			return key;
		} else if (key == keyUp) {
			return KEY_UP;
		} else if (key == keyDown) {
			return KEY_DOWN;
		} else if (key == keyLeft) {
			return KEY_LEFT;
		} else if (key == keyRight) {
			return KEY_RIGHT;
		} else if (key == keyFire) {
			return KEY_FIRE;
		} else if (key == edgeKeyLeft) {
			return KEY_ACCEPT;
		} else if (key == edgeKeyRight) {
			return KEY_BACK;
		} else if (key == altKeyA) {
			return KEY_SELECT;
		} else if (key == altKeyB) {
			return KEY_CANCEL;
		}
		return key;
	}

	/** The key code of a navigation action (the reverse of keyToAction). */
	public static int actionToKey(int action) {
		switch (action) {
		case KEY_UP:
			return keyUp;
		case KEY_DOWN:
			return keyDown;
		case KEY_LEFT:
			return keyLeft;
		case KEY_RIGHT:
			return keyRight;
		case KEY_FIRE:
			return keyFire;
		case KEY_ACCEPT:
			return edgeKeyLeft;
		case KEY_BACK:
			return edgeKeyRight;
		case KEY_SELECT:
			return altKeyA;
		case KEY_CANCEL:
			return altKeyB;
		}
		return action;
	}

	/** True for the navigation actions of keyToAction. */
	public static boolean isKeyEnabledAction(int action) {
		return action >= KEY_UP && action <= KEY_CANCEL;
	}

	/**
	 * Uses the action Refresher stores for the entry registered under this code. Actions 351 to
	 * 359 map to dial codes 49 to 57, and 360, 361 and 362 map to 48, 42 and 35. Example: 355
	 * gives 355 + 49 - 351 = 53. Any other action, including -1 for no entry, returns game
	 * unchanged.
	 */
	public static int gameActionToKey(int game) {
		int dialKeyCounter = 0;
		int weightKey = Refresher.getActionById(game);
		if ((weightKey >= 351) && (weightKey < 360)) {
			dialKeyCounter = ((weightKey + 49) - 351);
		} else if (weightKey == 360) {
			dialKeyCounter = 48;  // zero key
		} else if (weightKey == 361) {
			dialKeyCounter = 42;  // asterisk key
		} else if (weightKey == 362) {
			dialKeyCounter = 35;  // number sign key
		}
		return ((dialKeyCounter != 0) ? dialKeyCounter : game);
	}
}
