package app.core;

import app.compat.Strings;
import java.util.Vector;

/**
 * Array and string helpers shared by the registry, the settings and the modules.
 */
public final class ArrayUtil {

	/**
	 * Returns the title of a key: the stored title, or the key itself when there is none.
	 */
	public static String resolve(String key, String rawTitle) {
		// A null title falls back to the key.
		return rawTitle != null ? rawTitle : key;
	}

	/**
	 * Copies a vector of strings into an array.
	 */
	public static String[] toStringArray(Vector v) {
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}

	/**
	 * Copies a vector of strings into an array, trimming each one.
	 */
	public static String[] trimAll(Vector v) {
		String[] a = toStringArray(v);
		for (int i = 0; i < a.length; i++)
			a[i] = a[i].trim();
		return a;
	}

	/**
	 * Builds the fills of tab stops {@code n} columns apart: entry i is i + 1 spaces.
	 */
	public static String[] create(int n) {
		String[] a = new String[n];
		String fill = "";
		// fill grows by one space before each store. n = 3 gives " ", "  " and "   ".
		for (int i = 0; i < n; i++)
			a[i] = fill += " ";
		return a;
	}

	/**
	 * Builds a string from bytes as they are.
	 */
	public static String decode(byte[] b) {
		// Decoding uses the platform's default encoding.
		return new String(b);
	}

	/**
	 * Returns the text of a name: a name "#n" is string number n of the owner's table, any other
	 * name is itself.
	 */
	public static String localize(Object owner, String s) {
		if (s.startsWith("#")) {
			try {
				// A name like "#a", whose tail is not a number, falls through and is returned as
				// it is.
				return Strings.getString(owner, Integer.parseInt(s.substring(1).trim()));
			} catch (NumberFormatException e) {
			}
		}
		return s;
	}

	public static String escape(String s) {
		return escape(s, -1);
	}

	/**
	 * Escapes backslash, CR, LF and tab as {@code \\}, {@code \r}, {@code \n}, {@code \t}, and
	 * other control characters as {@code \}{@code uXXXX}.
	 *
	 * @param max the number of characters of {@code s} to escape, or -1 for all of them
	 */
	public static String escape(String s, int max) {
		// A max beyond the length, or -1, covers the whole string.
		int len = (max < 0 || max > s.length()) ? s.length() : max;
		StringBuffer sb = new StringBuffer(len);
		for (int i = 0; i < len; i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '\\': sb.append("\\\\"); break;
			case '\r': sb.append("\\r"); break;
			case '\n': sb.append("\\n"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (ch < ' ') {
					// Hex comes out lowercase and is padded to four digits, so 0x1B becomes a
					// backslash, 'u' and 001b.
					String hex = Integer.toHexString(ch);
					sb.append("\\u");
					for (int j = hex.length(); j < 4; j++)
						sb.append('0');
					sb.append(hex);
				} else
					sb.append(ch);
			}
		}
		return sb.toString();
	}

	public static String unescape(String s) {
		return unescape(s, -1);
	}

	/**
	 * Reverses {@link #escape(String, int)}. A backslash before any other character gives that
	 * character.
	 *
	 * @param max the number of characters of {@code s} to read, or -1 for all of them
	 */
	public static String unescape(String s, int max) {
		int len = (max < 0 || max > s.length()) ? s.length() : max;
		if (s.indexOf('\\') < 0)
			return len == s.length() ? s : s.substring(0, len);
		StringBuffer sb = new StringBuffer(len);
		for (int i = 0; i < len; i++) {
			char ch = s.charAt(i);
			// A backslash as the last char read is kept as it is.
			if (ch != '\\' || i + 1 >= len) {
				sb.append(ch);
				continue;
			}
			ch = s.charAt(++i);
			switch (ch) {
			case 'r': sb.append('\r'); break;
			case 'n': sb.append('\n'); break;
			case 't': sb.append('\t'); break;
			case 'u':
				// Four digits must fit before len, or the 'u' is kept alone. Digits that are not
				// hex make parseInt throw NumberFormatException.
				if (i + 4 < len) {
					sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
					i += 4;
					break;
				}
				sb.append(ch);
				break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}
}
