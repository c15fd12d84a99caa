/*
 * Keeps a global key-binding registry in two tables: entriesById maps a key code to its KeyEntry,
 * and actions maps each KeyEntry to an action number. register gives each entry a sequence number
 * as its KeyEntry code, so that number drives hashing, equality and sortedEntries order. The key
 * code goes into the id. registerDefaults rebuilds everything from BaseCanvas's static key fields,
 * so a keymap must be applied first. saveKeyMap and loadKeyMap persist the actions table.
 */
package app.compat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Refresher {

	private static Hashtable entriesById = new Hashtable();
	private static Hashtable actions = new Hashtable();

	/**
	 * Core entries take the highest sequence number below 256 plus one, starting at 0 when there
	 * are none. Other entries take the highest at or above 256 plus one, starting at 256. Example:
	 * with core entries 0 to 20 only, core gets 21 and non-core gets 256.
	 */
	private static int nextId(boolean core) {
		Enumeration e = entriesById.elements();
		int id = -1;
		KeyEntry k;
		if (core) {
			while (e.hasMoreElements()) {
				int i = ((k = (KeyEntry) e.nextElement())).hashCode();
				if ((i < 256) && (i > id)) {
					id = i;
				}
			}
			return id + 1;
		} else {
			while (e.hasMoreElements()) {
				int i = ((k = (KeyEntry) e.nextElement())).hashCode();;
				if ((i >= 256) && (i > id)) {
					id = i;
				}
			}
			return (id >= 0) ? id + 1 : 256;
		}
	}

	public static KeyEntry register(int keycode, String keyname, String label, int action, boolean core) {
		// Registering a key code again replaces its entriesById entry, since that table keeps the
		// latest entry per code.
		KeyEntry key = new KeyEntry(nextId(core), keycode, keyname, label);
		entriesById.put(new Integer(keycode), key);
		actions.put(key, new Integer(action));
		return key;
	}

	public static void unregister(KeyEntry key) {
		entriesById.remove(new Integer(key.getId()));
		actions.remove(key);
	}

	public static void setAction(KeyEntry key, int action) {
		actions.put(key, new Integer(action));
	}

	/**
	 * Returns -1 when no entry is registered under the code or the entry has no action.
	 */
	public static int getActionById(int id) {
		KeyEntry key;
		if ((key = ((KeyEntry) entriesById.get(new Integer(id)))) == null) {
			return (-1);
		}
		return getAction(key);
	}

	public static int getAction(KeyEntry key) {
		Integer action;
		if ((action = (Integer) actions.get(key)) != null) {
			return action.intValue();
		} else {
			return (-1);
		}
	}

	/**
	 * Insertion sort by sequence number: each entry goes before the first larger one. Numbers are
	 * unique because equality uses them.
	 */
	public static Enumeration sortedEntries() {
		Vector keyVector = new Vector(actions.size());
		Enumeration actionsEnum = actions.keys();
		while (actionsEnum.hasMoreElements()) {
			KeyEntry key = (KeyEntry) actionsEnum.nextElement();
			boolean inserted = false;
			for (int i = 0; i < keyVector.size(); ++i) {
				KeyEntry comparedKey = (KeyEntry) keyVector.elementAt(i);
				if (key.hashCode() < comparedKey.hashCode()) {
					keyVector.insertElementAt(key, i);
					inserted = true;
					break;
				}
			}
			if (!inserted) {
				keyVector.addElement(key);
			}
		}
		return keyVector.elements();
	}

	public static void saveKeyMap(DataOutputStream dout)
			throws IOException {
		// Layout: a count, then for each entry its fields followed by its action, in the table's
		// enumeration order.
		dout.writeInt(actions.size());
		Enumeration e = actions.keys();
		KeyEntry key;
		while (e.hasMoreElements()) {
			((key = (KeyEntry) e.nextElement())).write(dout);
			dout.writeInt(((Integer) actions
					.get(key)).intValue());
		}
	}

	/**
	 * Reads the layout saveKeyMap writes. It does not clear the tables, so loaded entries add to
	 * or replace the existing ones.
	 */
	public static void loadKeyMap(DataInputStream din)
			throws IOException {
		int n = din.readInt();
		KeyEntry key;
		for (int i = 0; i < n; ++i) {
			entriesById.put(new Integer((key = new KeyEntry(din)).getId()),
					key);
			actions.put(key, new Integer(din.readInt()));
		}
	}

	public static void registerDefaults() {
		// Clearing both tables restarts sequence numbers at 0, so the registration order below
		// sets each entry's number.
		actions.clear();
		entriesById.clear();
		register(BaseCanvas.edgeKeyLeft, keyName(126), "", 2, true);
		register(BaseCanvas.edgeKeyRight, keyName(127), "", 13, true);
		register(BaseCanvas.altKeyA, keyName(129), "", 88, true);
		register(BaseCanvas.altKeyB, keyName(130), "", 13, true);
		register(BaseCanvas.keyUp, keyName(124), "", 133, true);
		register(BaseCanvas.keyDown, keyName(125), "", 134, true);
		register(BaseCanvas.keyLeft, keyName(122), "", 131, true);
		register(BaseCanvas.keyRight, keyName(123), "", 132, true);
		register(BaseCanvas.keyFire, keyName(128), "", 10, true);
		registerChar('*', 179);  // STAR
		registerChar('#', 135);  // POUND
		registerChar('0', 173);  // 0
		registerChar('1', 176);  // 1
		registerChar('2', 175);  // 2
		registerChar('3', 290);  // 3
		registerChar('4', 178);  // 4
		registerChar('5', 177);  // 5
		registerChar('6', 297);  // 6
		registerChar('7', 89);   // 7
		registerChar('8', 90);   // 8
		registerChar('9', 137);  // 9

		registerChar(0x20000000 | (int) '*', 227);
		registerChar(0x20000000 | (int) '#', 148);
		registerChar(0x20000000 | ((int) '0') + 0, 1);
		registerChar(0x20000000 | ((int) '0') + 1, 28);
		registerChar(0x20000000 | ((int) '0') + 2, 31);
		registerChar(0x20000000 | ((int) '0') + 3, 32);
		registerChar(0x20000000 | ((int) '0') + 4, 11);
		registerChar(0x20000000 | ((int) '0') + 5, 30);
		registerChar(0x20000000 | ((int) '0') + 6, 181);
		registerChar(0x20000000 | ((int) '0') + 7, 29);
		registerChar(0x20000000 | ((int) '0') + 8, 36);
		registerChar(0x20000000 | ((int) '0') + 9, 279);

		registerChar(0x40000000 | (int) '*', 150);
		registerChar(0x40000000 | (int) '#', 152);
		registerChar(0x40000000 | ((int) '0') + 0, 35);
		registerChar(0x40000000 | ((int) '0') + 1, 249);
		registerChar(0x40000000 | ((int) '0') + 2, 250);
		registerChar(0x40000000 | ((int) '0') + 3, 251);
		registerChar(0x40000000 | ((int) '0') + 4, 252);
		registerChar(0x40000000 | ((int) '0') + 5, 254);
		registerChar(0x40000000 | ((int) '0') + 6, 247);
		registerChar(0x40000000 | ((int) '0') + 7, 34);
		registerChar(0x40000000 | ((int) '0') + 8, 33);
		registerChar(0x40000000 | ((int) '0') + 9, 111);
	}

	/**
	 * Casting to char keeps only the low 16 bits, which drops the flag. Example: 0x20000000 | '5'
	 * gets the name and label "5!".
	 */
	private static void registerChar(int keyCode, int action) {
		String keyString;
		if ((keyCode & 0x20000000) != 0) {
			keyString = String.valueOf((char) keyCode) + "!";
		} else if ((keyCode & 0x40000000) != 0) {
			keyString = String.valueOf((char) keyCode) + "+";
		} else {
			keyString = String.valueOf((char) keyCode);
		}
		register(keyCode, keyString, keyString, action, true);
	}

	private static String keyName(int code) {
		return "#" + Integer.toString(code);
	}

}
