// Stand-in for regex.engine.impl.RegexReplacer (an outside regular expression library the text
// editor's regex replace uses). The work is handed to java.util.regex. Only the members the
// program calls.
package regex.engine.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegexReplacer {
	private final Pattern pattern;

	/**
	 * @param flags bit 1: match case (the option string the plain search uses for its case
	 *              option); bit 2: whole words only
	 */
	public RegexReplacer(String regex, int flags) {
		if ((flags & 2) != 0)
			regex = "\\b(?:" + regex + ")\\b";
		pattern = Pattern.compile(regex,
				(flags & 1) != 0 ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	/**
	 * @param mode bit 1: replace one match only, else every match; bit 2: searching backwards,
	 *             so the one match is the last one
	 */
	public String replace(String input, String replacement, int mode) {
		Matcher matcher = pattern.matcher(input);
		if ((mode & 1) == 0)
			return matcher.replaceAll(replacement);
		if ((mode & 2) == 0)
			return matcher.replaceFirst(replacement);
		int start = -1;
		while (matcher.find())
			start = matcher.start();
		if (start < 0)
			return input;
		matcher.find(start);
		StringBuffer sb = new StringBuffer();
		matcher.appendReplacement(sb, replacement);
		matcher.appendTail(sb);
		return sb.toString();
	}
}
