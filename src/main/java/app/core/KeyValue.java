package app.core;

import app.compat.IniReader;

/**
 * Key=value data pair with factory method to parse from a text line.
 */
public final class KeyValue {
	public String key;
	public String value;

	public KeyValue(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * Reads the next key=value pair from an INI reader.
	 * @return new KeyValue, or null at end of stream or on error
	 */
	public static KeyValue readFrom(IniReader reader) {
		try {
			String line;
			if ((line = reader.readLine()) == null) {
				return null;
			} else {
				int eqPos;
				// Splits at the first '=' and trims both sides; without '=' the untrimmed line is
				// both key and value.
				if ((eqPos = line.indexOf(61)) >= 0) {
					return new KeyValue(line.substring(0, eqPos).trim(), line.substring(eqPos + 1).trim());
				} else {
					return new KeyValue(line, line);
				}
			}
		} catch (Exception e) {
			ErrorLog.logError(99, e);
			return null;
		}
	}
}
