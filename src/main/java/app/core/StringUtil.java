package app.core;

import java.util.Vector;

/**
 * String helpers: replacing, tab expansion and text decoding.
 */
public final class StringUtil {

	/**
	 * Copies a vector of strings into an array.
	 */
	public static String[] toArray(Vector v) {
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}

	/**
	 * Replaces every occurrence of {@code find} in {@code s}. An empty {@code find} leaves the
	 * text as it is.
	 */
	public static String replaceAll(String s, String find, String repl) {
		if (find.length() == 0)
			return s;
		int pos = s.indexOf(find);
		if (pos < 0)
			return s;
		StringBuffer sb = new StringBuffer();
		int start = 0;
		while (pos >= 0) {
			// Searching resumes after each match, so matches never overlap: "aaa" with "aa"
			// replaced by "b" gives "ba".
			sb.append(s.substring(start, pos)).append(repl);
			start = pos + find.length();
			pos = s.indexOf(find, start);
		}
		sb.append(s.substring(start));
		return sb.toString();
	}

	/**
	 * Same as {@link #replaceAll(String, String, String)}.
	 */
	public static String replace(String s, String find, String repl) {
		return replaceAll(s, find, repl);
	}

	/**
	 * Replaces each tab of a screen line by the fill that reaches the next tab stop.
	 * {@code tabFills[i]} is the fill for a tab with {@code i} columns left before the stop, so
	 * the tab stop distance is {@code tabFills.length}. Tab mode 0 keeps the tab characters.
	 */
	public static String applyTabs(String line, String[] tabFills, int tabMode) {
		if (tabMode == 0 || line.indexOf('\t') < 0)
			return line;
		StringBuffer sb = new StringBuffer();
		int tabSize = tabFills.length;
		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			if (ch == '\t')
				sb.append(tabFills[tabSize - (sb.length() % tabSize) - 1]);
			else
				sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * Builds a string from bytes as they are.
	 */
	public static String toText(byte[] b) {
		// Decoding uses the platform's default encoding.
		return new String(b);
	}

	/**
	 * Unescapes a value read from an ini file (see {@link ArrayUtil#unescape(String)}).
	 */
	public static String toText(String s) {
		return ArrayUtil.unescape(s);
	}

	/**
	 * Builds a string from bytes as they are.
	 */
	public static String fromBytes(byte[] b) {
		return new String(b);
	}
}
