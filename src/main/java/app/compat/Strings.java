/*
 * Loads localized strings into one table keyed by number and resolves lookups through per-class
 * offsets. loadLanguages reads lang.ini, whose List section gives language names and codes and
 * whose Offset section maps name patterns to numeric offsets. setLanguage then loads that
 * language's strings.ini at offset 0, plus the files named in the Custom section at their own
 * offsets. It reads langIni, so loadLanguages must run first. getString adds the caller's offset,
 * follows '#' references and caches what it resolves.
 */
package app.compat;

import app.core.IniConfig;
import app.core.KeyValue;
import app.core.StringSplitter;
import app.core.StringUtil;

import app.ui.AppContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Strings {
	public static String appTitle = StringUtil.toText(new byte[] {})
			+ AppContext.midlet.getAppProperty(StringUtil.toText(new byte[] {}));
	public static String appVersion = AppContext.midlet
			.getAppProperty(StringUtil.toText(new byte[] {}));
	private static IniConfig langIni;
	private static Hashtable strings = new Hashtable();
	private static Integer zeroOffset = new Integer(0);
	private static Hashtable offsetCache = new Hashtable();
	private static Hashtable offsetTable = new Hashtable();

	public static String langCode;

	public static String[] langNames = null;
	public static String[] langCodes = null;

	public static void setLanguage(String str) {
		langCode = str;
		// Clearing first keeps no string of the previous language.
		strings.clear();
		String filename = "/lang/" + langCode + "/strings.ini";
		loadStrings(filename, 0);
		Enumeration e = langIni.getKeys("Custom");
		while (e.hasMoreElements()) {
			String key = ((String) e.nextElement());
			String value = langIni.getValue("Custom", key);
			try {
				// Each Custom value is the start number for its file. A bad entry is printed and
				// skipped without stopping the rest.
				loadStrings(StringUtil.replace(key, "", langCode), Integer
						.parseInt(value));
			} catch (Exception ex) {
				System.out.println(ex.toString() + " while loading "
						+ key + "" + value);
			}
		}
	}

	private static void loadStrings(String filename, int start) {
		IniReader ini = IniReader.openStream(AppUtil.openResource(filename));
		KeyValue key;
		while ((key = KeyValue.readFrom(ini)) != null) {
			try {
				// Example: key "12" loaded with start 1000 is stored under 1012. A later duplicate
				// number overwrites, and a non-numeric key is printed and skipped.
				strings.put(new Integer(Integer.parseInt(key.key) + start),
						StringUtil.toText(key.value));
			} catch (Exception e) {
				System.out.println(e.toString() + " because of "
						+ key.key + ", " + key.value);
			}
		}
		ini.close();
	}

	/**
	 * A String argument is used as the name itself, and any other object contributes its class
	 * name. The first offsetTable pattern that matches, in the table's key order, sets the offset.
	 * Misses are cached as zero, so later lookups skip the scan.
	 */
	public static int getStringOffset(Object obj) {
		if (obj == null) {
			return 0;
		}
		String name;
		if (obj instanceof String) {
			name = (String) obj;
		} else {
			name = obj.getClass().getName();
		}
		Integer offset;
		if ((offset = ((Integer) offsetCache.get(name))) != null) {
			return offset.intValue();
		}
		Enumeration matchesEnum = offsetTable.keys();
		while (matchesEnum.hasMoreElements()) {
			StringSplitter matches = (StringSplitter) matchesEnum
					.nextElement();
			if (matches.matches(name)) {
				offset = (Integer) offsetTable.get(matches);
				offsetCache.put(name, offset);
				return offset.intValue();
			}
		}
		offsetCache.put(name, zeroOffset);
		return 0;
	}

	/**
	 * A missing number still yields text built from the index, never null.
	 */
	public static String getString(Object obj, int num) {
		Integer index = new Integer(num + getStringOffset(obj));
		Object o;
		if ((o = strings.get(index)) == null) {
			return index.toString() + "";
		}
		String s;
		if (o instanceof Integer) {
			s = ((Integer) o).toString() + "";
		} else {
			s = (String) o;
		}
		// a value starting with '#' refers to another string number
		if (s.startsWith("#")) {
			s = getString(obj, Integer.parseInt(s.substring(1).trim()));
		}
		if (s != o) {
			strings.put(index, s);
		}
		return s;
	}

	public static String getStringReplaced(Object obj, int num,
			String value) {
		String text = getString(obj, num);
		return StringUtil.replace(text, "", value);
	}
	
	/**
	 * args[i] takes the place of '%' plus the letter 'A' + i, so args[1] fills %B.
	 */
	public static String getStringArgs(Object obj, int num,
			String[] args) {
		String text = getString(obj, num);
		for(int i = 0; i < args.length; ++i) {
			text = StringUtil.replace(text, "%" + (char)('A'+i), args[i]);
		}
		return text;
	}

	/**
	 * On failure this returns a stream of the exception text encoded with encoding -1, so the
	 * caller always gets a stream.
	 */
	public static InputStream getAboutStream() {
		try {
			return AppUtil.openResource("/lang/" + langCode + "/about.txt");
		} catch (Exception ex) {
			return new ByteArrayInputStream(Codec.encode(ex
							.toString(), -1));
		}
	}

	public static String getLicenseText() {
		try {
			IniReader in = IniReader.openStream(AppUtil
					.openResource("/lang/" + langCode
							+ "/license.txt"));
			StringBuffer strbuf = new StringBuffer(
					in.available());
			while (in.available() > 0) {
				strbuf.append(in.readChar());
			}
			in.close();
			return strbuf.toString();
		} catch (Exception ex) {
			return (ex.toString());
		}
	}

	/**
	 * List entries fill langNames and langCodes in the same order, so index i pairs a name with
	 * its code. Each Offset value goes both into offsetCache under the exact key and into
	 * offsetTable under a pattern built from it. Both were cleared first, and non-numeric values
	 * are skipped.
	 */
	public static void loadLanguages() {
		Enumeration e1 = (langIni = new IniConfig("/lang/lang.ini", false)).getKeys("List");
		Vector v = new Vector();
		while (e1.hasMoreElements()) {
			String key = (String) e1.nextElement();
			v.addElement(new KeyValue(key, langIni.getValue("List", key)));
		}
		langCodes = new String[v.size()];
		langNames = new String[v.size()];
		for (int i = 0; i < langCodes.length; ++i) {
			KeyValue kv = (KeyValue) v.elementAt(i);
			langNames[i] = kv.key;
			langCodes[i] = kv.value;
		}
		e1 = langIni.getKeys("Offset");
		offsetCache.clear();
		offsetTable.clear();
		while (e1.hasMoreElements()) {
			String key = (String) e1.nextElement();
			String value = langIni.getValue("Offset", key);
			try {
				offsetCache.put(key, new Integer(Integer.parseInt(value)));
				offsetTable.put(new StringSplitter(key, false), new Integer(Integer.parseInt(value)));
			} catch (Exception ex) {
			}
		}
	}

}
