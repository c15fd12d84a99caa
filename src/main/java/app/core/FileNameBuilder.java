/*
 * Builds new file names from a pattern of bracketed tokens for the original base name, extension,
 * a running counter and the current date and time. Setters fix the counter, an optional
 * find-and-replace pair and a case mode. Each formatName call fills the tokens in, then applies
 * the replacement, then changes the case, and advances the counter, so one builder numbers
 * successive names.
 */
package app.core;

import app.compat.AppUtil;
import app.compat.CaseConverter;
import java.util.Calendar;

public final class FileNameBuilder
{
	private String pattern;
	private String findText;
	private String replaceText;
	
	private int sequenceValue;
	private int sequenceStep;
	private int sequenceDigits;
	
	private int caseMode;
	
	public FileNameBuilder(String aPattern)
	{
		pattern = aPattern;
		setSequence(1, 1, 1);
		// A null search text is stored as empty, so formatName skips the replacement step.
		setReplacement(null, null);
		setCaseMode(IDONT_CHANGE_CASE);
	}

	public final void setSequence(int aValue, int aStep, int aDigits)
	{
		sequenceValue  = aValue;
		sequenceStep   = aStep;
		sequenceDigits = aDigits;
	}
	
	public final void setReplacement(String findWhat, String replaceWith)
	{
		if (findWhat==null) findWhat="";
		findText    = findWhat;
		replaceText = replaceWith;
	}
	
	public final void setCaseMode(int aMode)
	{
		caseMode = aMode;
	}
	
	public final String formatName(String fileName)
	{
		// separate file full name into base name and extension
		
		String baseName = fileName;
		String extension = "";
		
		// The last dot splits the name, so "a.b.c" gives base "a.b" and extension "c"; with no dot
		// the extension is empty.
		int dotPos = fileName.lastIndexOf('.');
		if (dotPos>=0)
		{
			baseName  = fileName.substring(0,dotPos);
			extension = fileName.substring(dotPos+1);
		}

		// prepare date-time
		
		Calendar t = Calendar.getInstance();
		String year4 = AppUtil.padNumber(t.get(Calendar.YEAR), 2);
		String year2 = year4.substring(year4.length()-2);
		
		// format new name
		
		fileName = pattern;
		
		// name components
		
		fileName = StringUtil.replaceAll(fileName, "[N]",baseName); // original name from file
		fileName = StringUtil.replaceAll(fileName, "[E]",extension); // original extension from file
		fileName = StringUtil.replaceAll(fileName, "[C]",AppUtil.padNumber(sequenceValue,sequenceDigits)); // counter
		// The counter moves after each call; after setSequence(1, 1, 3) successive names get
		// counter values 1, 2, 3, each padded to 3 digits.
		sequenceValue += sequenceStep;
		
		// date and time components

		fileName = StringUtil.replaceAll(fileName, "[Y]",AppUtil.padNumber(t.get(Calendar.YEAR)        , 4)); // year (4)
		fileName = StringUtil.replaceAll(fileName, "[y]",year2); // year (2)
		
		fileName = StringUtil.replaceAll(fileName, "[M]",AppUtil.padNumber(t.get(Calendar.MONTH)+1     , 2)); // month
		fileName = StringUtil.replaceAll(fileName, "[D]",AppUtil.padNumber(t.get(Calendar.DAY_OF_MONTH), 2)); // day
		
		fileName = StringUtil.replaceAll(fileName, "[h]",AppUtil.padNumber(t.get(Calendar.HOUR_OF_DAY) , 2)); // hour
		fileName = StringUtil.replaceAll(fileName, "[m]",AppUtil.padNumber(t.get(Calendar.MINUTE)      , 2)); // minute
		fileName = StringUtil.replaceAll(fileName, "[s]",AppUtil.padNumber(t.get(Calendar.SECOND)      , 2)); // second
		
		// search and replace
		
		if (findText.length()>0) fileName = StringUtil.replaceAll(fileName, findText, replaceText);
		
		// case modification
		
		switch (caseMode)
		{
		case LOWER_CASE:
			fileName = CaseConverter.toLowerCase(fileName);
			break;
		case UPPER_CASE:
			fileName = CaseConverter.toUpperCase(fileName);
			break;
		case FIRST_LETTER:
			fileName = CaseConverter.toUpperCase(fileName.substring(0,1))+CaseConverter.toLowerCase(fileName.substring(1));
			break;
		case FIRST_IN_EVERY_WORD:
			char[] carr = CaseConverter.toLowerCase(fileName).toCharArray();
			carr[0] = CaseConverter.toUpperChar(carr[0]);
			// The dot is looked up in the unconverted name, which has the same length; letters
			// from the last dot on keep their lower case, so "my_file.txt" becomes "My_File.txt".
			dotPos = fileName.lastIndexOf('.');
			// Without a dot the loop stops one short of the end, so carr[c+1] stays in bounds.
			if (dotPos<0) dotPos = carr.length-1;
			for (int c = 1; c<dotPos; c++)
			{
				if (" \t_.!".indexOf(carr[c])>=0) carr[c+1] = CaseConverter.toUpperChar(carr[c+1]);
			}
			fileName = new String(carr);
			break;
		}
		
		// done
		
		return fileName;
	}
	
	public static final int IDONT_CHANGE_CASE   = 0;
	public static final int LOWER_CASE          = 1;
	public static final int UPPER_CASE          = 2;
	public static final int FIRST_LETTER        = 3;
	public static final int FIRST_IN_EVERY_WORD = 4;
}
