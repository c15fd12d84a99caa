package app.core;

import app.compat.CaseConverter;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Matches strings against file patterns with {@code *} wildcards and {@code ;}-separated alternatives.
 */
public final class StringSplitter {
	/**
	 * Hash of the folded pattern; equals compares only this value.
	 */
	private int hash;

	/** The search prefixes. */
	private String[] prefixes;
	/** The search suffixes. */
	private String[] suffixes;
	/** The search infixes. */
	private Vector[] infixes;
	/** Whether each alternative has no wildcard and must equal the string. */
	private boolean[] exact;
	private boolean ignoreCase;
	private int segmentCount;

	/**
	 * Parses a file pattern with optional asterisk ({@code *}) characters.
	 * 
	 * @param pattern the file search pattern
	 * @param ignoreCase whether to ignore case
	 */
	public StringSplitter(final String pattern, final boolean ignoreCase) {
		this.ignoreCase = ignoreCase;

		String s;

		if (ignoreCase) {
			// The pattern is folded once here, and each subject is folded in matches, so both
			// sides compare in the same case.
			s = CaseConverter.foldCase(pattern);
		} else {
			s = pattern;
		}

		this.hash = s.hashCode();

		// Empty alternatives are dropped, so "*.txt;;*.jpg" gives two.
		final Vector v = StringSplitter.split(s, ';');

		this.segmentCount = v.size();

		this.prefixes = new String[this.segmentCount];
		this.suffixes = new String[this.segmentCount];
		this.infixes = new Vector[this.segmentCount];
		this.exact = new boolean[this.segmentCount];

		for (int i = 0; i < this.segmentCount; i++) {
			String sub = (String) v.elementAt(i);
			String suffix, infix;

			// find prefix
			int j;

			// "a*b*c*d" gives prefix "a", suffix "d" and infixes "b" and "c".
			if ((j = sub.indexOf('*')) < 0) {
				this.prefixes[i] = sub;
				this.exact[i] = true;
				suffix = "";
			} else {
				this.prefixes[i] = sub.substring(0, j);
				suffix = sub.substring(j + 1);
			}

			// find suffix and infixes
			if ((j = suffix.lastIndexOf('*')) < 0) {
				this.suffixes[i] = suffix;
				infix = "";
			} else {
				this.suffixes[i] = suffix.substring(j + 1, suffix.length());
				infix = suffix.substring(0, j);
			}

			this.infixes[i] = StringSplitter.split(infix, '*');
		}
	}

	/**
	 * Checks if the given string matches the search pattern.
	 * 
	 * @param s the string to match
	 * @return {@code true} to indicate a match
	 */
	public final boolean matches(String s) {
		if (this.ignoreCase) {
			s = CaseConverter.foldCase(s);
		}

		final String subject = s;

		for (int i = 0; i < this.segmentCount; i++) {
			// each alternative is matched against the whole string
			s = subject;

			boolean matched;

			// check prefix
			if (!(matched = this.exact[i] ? s.equals(this.prefixes[i]) : s.startsWith(this.prefixes[i]))) {
				continue;
			} else if ((s = s.substring(this.prefixes[i].length())).length() < this.suffixes[i].length()) {
				// too little left after the prefix for the suffix
				continue;
			}

			// check suffix
			else if (!(matched = s.endsWith(this.suffixes[i]))) {
				continue;
			} else {
				s = s.substring(0, s.length() - this.suffixes[i].length());
			}

			// check infixes
			final Enumeration enu = this.infixes[i].elements();
			String infix;
			int j;

			// Each infix is searched after the end of the previous match, so infixes are found in
			// pattern order.
			for (; enu.hasMoreElements(); s = s.substring(j + infix.length())) {
				infix = (String) enu.nextElement();

				if ((j = s.indexOf(infix)) < 0) {
					matched = false;
					break;
				}
			}

			// matched
			if (matched) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks for equality between objects.
	 * 
	 * @param obj the object to compare against
	 * @return {@code true} if the given object is equal in type and value to this object, otherwise {@code false}
	 */
	public final boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		} else if (this.getClass() != obj.getClass()) {
			return false;
		}

		final StringSplitter other = (StringSplitter) obj;

		if (this.hash != other.hash) {
			return false;
		}

		return true;
	}

	public final int hashCode() {
		return this.hash;
	}

	/**
	 * Splits the given string into sub-strings using the given separator character.
	 * 
	 * @param s the given string
	 * @param c the separator character
	 * @return the sub-strings delimited by the given separator character.
	 */
	public static Vector split(String s, final char c) {
		// Leading, repeated and trailing separators yield no empty parts: "a;;b;" gives "a" and
		// "b". An empty string gives no parts, so an empty pattern matches nothing.
		final Vector v = new Vector();

		while (s.length() > 0) {
			final int j;

			if ((j = s.indexOf(c)) > 0) {
				v.addElement(s.substring(0, j));
				s = s.substring(j + 1);
			} else if (j == 0) {
				// skip empty segment
				s = s.substring(1);
			} else {
				v.addElement(s);

				break;
			}
		}

		return v;
	}
}
