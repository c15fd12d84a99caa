/*
 * Holds INI-style configuration as a map of per-section key/value tables, plus insertion-ordered
 * key lists and a list of section names. It is loaded line by line from a reader, or built empty,
 * and is then queried, updated and written back out. The three structures stay in step, because a
 * section is added to all of them at once. Lines that are neither headers nor key=value pairs are
 * stored with key equal to value, and writeTo prints such entries bare again.
 */
package app.core;

import app.compat.AppUtil;
import app.compat.IniReader;
import app.compat.TextSink;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * INI file parser/writer.
 * Reads and writes configuration files in INI format with
 * key=value pairs organized into named sections. Supports
 * both case-sensitive and case-insensitive section/key matching.
 */
public final class IniConfig {
	/**
	 * Maps each section name to a Hashtable of key to value; the empty name "" holds entries that
	 * come before any header.
	 */
	private Hashtable sectionValues;
	private boolean ignoreCase;
	/**
	 * Section names in the order they were first created; writeTo and getSectionNames follow this
	 * order.
	 */
	private Vector sectionOrder;
	/**
	 * Maps each section name to a Vector of its keys in insertion order; a key repeated while
	 * parsing is appended again, while the Hashtable keeps only the last value.
	 */
	private Hashtable sectionKeys;

	public IniConfig(String filePath, boolean caseInsensitive) {
		IniReader reader = IniReader.openStream(AppUtil.openResource(filePath));
		parse(reader, caseInsensitive);
	}

	public IniConfig(IniReader reader, boolean caseInsensitive) {
		this.parse(reader, caseInsensitive);
	}

	/**
	 * Starts with no sections, for building content through setValue.
	 */
	public IniConfig(boolean caseInsensitive) {
		this.sectionValues = new Hashtable();
		this.ignoreCase = caseInsensitive;
		this.sectionOrder = new Vector();
		this.sectionKeys = new Hashtable();
	}

	/**
	 * Parses INI data from the given reader.
	 * Recognizes [section] headers and key=value lines.
	 */
	private void parse(IniReader reader, boolean caseInsensitive) {
		this.sectionValues = new Hashtable();
		this.ignoreCase = caseInsensitive;
		this.sectionOrder = new Vector();
		this.sectionKeys = new Hashtable();
		String currentSection = "";
		// Null means the current section's tables have not been fetched since the last header, so
		// a header with no following lines creates no section, and a repeated header reuses the
		// existing tables.
		Hashtable currentValues = null;
		Vector currentKeys = null;

		String line;
		while ((line = reader.readLine()) != null) {
			int eqPos;
			// 61 is '='; only the first '=' splits, so "a=b=c" gives key "a" and value "b=c".
			if ((eqPos = line.indexOf(61)) >= 0) {
				if (currentValues == null) {
					if ((currentValues = (Hashtable) this.sectionValues.get(currentSection)) == null) {
						currentValues = new Hashtable();
						this.sectionValues.put(currentSection, currentValues);
						currentKeys = new Vector();
						this.sectionKeys.put(currentSection, currentKeys);
						this.sectionOrder.addElement(currentSection);
					} else {
						currentKeys = (Vector) this.sectionKeys.get(currentSection);
					}
				}

				// The key is trimmed and lowercased when case-insensitive; the value is trimmed
				// but never case-folded.
				String key = caseInsensitive ? line.substring(0, eqPos).trim().toLowerCase() : line.substring(0, eqPos).trim();
				currentValues.put(key, line.substring(eqPos + 1).trim());
				currentKeys.addElement(key);
			} else {
				int brPos;
				if ((brPos = line.indexOf(91)) >= 0) {
					String substr;
					int brEnd;
					// 91 is '[' and 93 is ']'; the name is the untrimmed text between them, and
					// anything after ']' is dropped, so "[Net] x" gives "Net".
					if ((brEnd = (substr = line.substring(brPos + 1)).indexOf(93)) >= 0) {
						currentSection = caseInsensitive ? substr.substring(0, brEnd).toLowerCase() : substr.substring(0, brEnd);
						currentValues = null;
					} else {
						// A '[' without a closing ']' becomes a bare entry of only the text after
						// the '[', so "[abc" is stored as "abc".
						if (currentValues == null) {
							if ((currentValues = (Hashtable) this.sectionValues.get(currentSection)) == null) {
								currentValues = new Hashtable();
								this.sectionValues.put(currentSection, currentValues);
								currentKeys = new Vector();
								this.sectionKeys.put(currentSection, currentKeys);
								this.sectionOrder.addElement(currentSection);
							} else {
								currentKeys = (Vector) this.sectionKeys.get(currentSection);
							}
						}

						currentValues.put(substr, substr);
						currentKeys.addElement(substr);
					}
				} else {
					if (currentValues == null) {
						if ((currentValues = (Hashtable) this.sectionValues.get(currentSection)) == null) {
							currentValues = new Hashtable();
							this.sectionValues.put(currentSection, currentValues);
							currentKeys = new Vector();
							this.sectionKeys.put(currentSection, currentKeys);
							this.sectionOrder.addElement(currentSection);
						} else {
							currentKeys = (Vector) this.sectionKeys.get(currentSection);
						}
					}

					// Any other line, including an empty one, is stored as is, untrimmed and not
					// case-folded, with key equal to value.
					currentValues.put(line, line);
					currentKeys.addElement(line);
				}
			}
		}

	}

	/**
	 * Writes the INI data to a TextSink.
	 */
	public final void writeTo(TextSink output) {
		// The unnamed section is written first, with no header and a trailing blank line, and only
		// if it has keys.
		String topSection = "";
		Hashtable topValues = (Hashtable) this.sectionValues.get(topSection);
		output.clear();
		Vector keys;
		Enumeration keyEnum;
		if (topValues != null && (keyEnum = (keys = (Vector) this.sectionKeys.get(topSection)).elements()).hasMoreElements()) {
			while (keyEnum.hasMoreElements()) {
				String key;
				String value;
				// An entry whose value equals its key is written bare; all others become key, tab,
				// '=', tab, value, with CRLF line endings.
				if ((value = (String) topValues.get(key = (String) keyEnum.nextElement())).equals(key)) {
					output.write(value + '\r' + '\n');
				} else {
					output.write(key + "\t=\t" + value + '\r' + '\n');
				}
			}

			output.write("\r\n");
		}

		Enumeration sectionEnum = this.sectionOrder.elements();

		while (sectionEnum.hasMoreElements()) {
			String secName;
			// Skips "", which was already written above.
			if ((secName = (String) sectionEnum.nextElement()).length() != 0) {
				Hashtable secValues = (Hashtable) this.sectionValues.get(secName);
				Vector secKeys;
				if ((keyEnum = (secKeys = (Vector) this.sectionKeys.get(secName)).elements()).hasMoreElements()) {
					output.write("[" + secName + "]\r\n\r\n");

					while (keyEnum.hasMoreElements()) {
						String key;
						String value;
						if ((value = (String) secValues.get(key = (String) keyEnum.nextElement())).equals(key)) {
							output.write(value + '\r' + '\n');
						} else {
							output.write(key + "\t=\t" + value + '\r' + '\n');
						}
					}

					output.write("\r\n");
				}
			}
		}

	}

	/**
	 * Sets a key=value pair in the specified section.
	 * If key is null or empty, the value itself is used as the key.
	 */
	public final void setValue(String section, String key, String value) {
		if (value == null) {
			value = "";
		}

		// A missing key takes the value, so setValue("s", null, "x") stores x→x, which is written
		// back as just "x".
		if (key == null || key.length() == 0) {
			key = value;
		}

		if (section == null) {
			section = "";
		}

		if (this.ignoreCase) {
			section = section.toLowerCase();
			key = key.toLowerCase();
		}

		Hashtable values;
		Vector keys;
		if ((values = (Hashtable) this.sectionValues.get(section)) == null) {
			values = new Hashtable();
			this.sectionValues.put(section, values);
			keys = new Vector();
			this.sectionKeys.put(section, keys);
			this.sectionOrder.addElement(section);
		} else {
			keys = (Vector) this.sectionKeys.get(section);
		}

		// Only new keys are appended, so replacing a value keeps the key's position and adds no
		// duplicate.
		if (values.put(key, value) == null) {
			keys.addElement(key);
		}
	}

	/**
	 * Gets a value by section and key.
	 * @return the value, or null if not found
	 */
	public final String getValue(String section, String key) {
		if (key == null || key.length() == 0) return null;
		if (section == null) section = "";
		// Folds the section and key as setValue does, so mixed-case lookups match when ignoreCase
		// is set.
		if (this.ignoreCase) {
			section = section.toLowerCase();
			key = key.toLowerCase();
		}
		Hashtable values;
		if ((values = (Hashtable) this.sectionValues.get(section)) == null) {
			return null;
		} else {
			return (String) values.get(key);
		}
	}

	/**
	 * Returns an enumeration of section names in order.
	 */
	public final Enumeration getSectionNames() {
		return this.sectionOrder.elements();
	}

	/**
	 * Returns an enumeration of keys in the specified section.
	 * @return enumeration of keys, or null if section doesn't exist
	 */
	public final Enumeration getKeys(String section) {
		// Returns null for an unknown section rather than an empty enumeration; keys come in
		// insertion order.
		if (section == null) section = "";
		if (this.ignoreCase) section = section.toLowerCase();
		Vector keys;
		if ((keys = (Vector) this.sectionKeys.get(section)) == null) {
			return null;
		} else {
			return keys.elements();
		}
	}
}
