package modules.text;

import app.compat.Codec;
import app.ui.Settings;

/**
 * Shows editor text as if its bytes were in another code page, and undoes that. The text is
 * taken back to bytes in the default text encoding (the one files without a byte-order mark are
 * read in) and decoded again in the chosen encoding. Only the last recode is kept: a new one
 * first undoes it.
 */
final class Recoder
{
	// encoding of the current recode, or null when the text is as loaded
	private static Integer target = null;
	private static int source;

	/**
	 * @param encoding -1 for UTF-8, or a Codec table index
	 */
	public static String recode(final String text, final int encoding)
	{
		// The earlier recode is undone first, so recodes never stack: two in a row equal one with
		// the second encoding.
		final String original = revert(text);

		// The source encoding is kept so that revert uses it even if the setting changes later.
		source = Settings.textEncoding;
		target = new Integer(encoding);
		final byte[] bytes = Codec.encode(original, source);
		return Codec.decodeBytes(bytes, 0, bytes.length, encoding);
	}

	/**
	 * Undoes the last recode; text that is not recoded is returned as it is.
	 */
	public static String revert(final String text)
	{
		if (target == null)
		{
			return text;
		}

		final byte[] bytes = Codec.encode(text, target.intValue());
		// State is static and cleared here, so a second revert returns the text unchanged.
		target = null;
		return Codec.decodeBytes(bytes, 0, bytes.length, source);
	}
}
