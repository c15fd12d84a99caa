// Stand-in for regex.engine.impl.RegexReplacer (an outside regular expression library the text
// editor's regex replace uses). The work is handed to java.util.regex. Only the members the
// program calls.
package regex.engine.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegexReplacer {
	private final Pattern pattern;

	/**
	 * @param flags bit 1: match case (the same option string as the plain search's case
	 *              option); bit 2: ^ and $ match at line breaks
	 */
	public RegexReplacer(String regex, int flags) {
		int options = 0;
		if ((flags & 1) == 0)
			options |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		if ((flags & 2) != 0)
			options |= Pattern.MULTILINE;
		pattern = Pattern.compile(regex, options);
	}

	/**
	 * @param mode bit 1: replace the first match only, else every match; bit 2: the replacement
	 *             is taken literally ($ and \ are not special)
	 */
	public String replace(String input, String replacement, int mode) {
		if ((mode & 2) != 0)
			replacement = Matcher.quoteReplacement(replacement);
		Matcher matcher = pattern.matcher(input);
		return (mode & 1) != 0 ? matcher.replaceFirst(replacement) : matcher.replaceAll(replacement);
	}
}
