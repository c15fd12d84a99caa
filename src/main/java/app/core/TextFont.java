package app.core;

import app.compat.CharSource;
import app.compat.StringCharSource;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import modules.text.TextOptions;

public abstract class TextFont
{
	/**
	 * 72 slots cover 3 face codes, 3 size codes and 8 styles (3*3*8).
	 */
	private static TextFont[] fonts = new TextFont[72];
	
	public static TextFont getDefault()
	{
		// Face and size 0 encode as ((2*3+1)<<3)+0 = 56.
		return getFont(0, 0, 0);
	}

	public static TextFont getByIndex(int idx)
	{
		return fonts[idx];
	}

	public static TextFont getFont(int fontFace, int fontStyle, int fontSize)
	{
		int idx = encodeIndex(fontFace, fontStyle, fontSize);
		if (fonts[idx]==null)
		{
			// Fonts are created lazily and cached, so the same arguments always return the same
			// instance.
			fonts[idx] = new IndexedFont(fontFace, fontStyle, fontSize);
		}
		return fonts[idx];
	}

	public static void register(TextFont font, int idx)
	{
		// The face, size and style are rebuilt from idx, so the font's own fields always match
		// the slot it occupies.
		fonts[idx] = font;
		if (font!=null)
		{
			font.fontFace = decodeFace(idx);
			font.fontSize = decodeSize(idx);
			idx = idx&7;
			font.fontStyle = idx;
		}
	}

	public abstract int  getHeight();
	public abstract int  getAscent();
	public abstract int  charWidth(char ch);
	public abstract void drawGlyph(Graphics g, char ch, int x, int y);
	
///////////////////////////////////////////////////////////////////////////////

	protected int fontFace;
	protected int fontSize;
	protected int fontStyle;
	
	public final int getIndex()    {return encodeIndex(fontFace,fontStyle,fontSize);}
	public final int getFontFace()  {return fontFace;}
	public final int getFontSize()  {return fontSize;}
	public final int getFontStyle() {return fontStyle;}

	public int stringWidth(char[] carr, int offs, int len)
	{
		int pw = 0;
		for (int c = offs, cE=offs+len; c<cE; c++)
		{	
			pw += charWidth(carr[c]);
		}
		return pw;
	}
	
	public int stringWidth(String s)
	{
		return stringWidth(s.toCharArray(), 0, s.length());
	}

	public final void drawCharAligned(Graphics g, char ch, int x, int y, int anchor)
	{
		// Glyphs are drawn from their top-left corner, so x and y are first moved from the
		// requested anchor point to that corner.
		if ((anchor&Graphics.RIGHT)!=0 )       x-=charWidth(ch);
		else
		if ((anchor&Graphics.HCENTER)!=0 )     x-=charWidth(ch)/2;

		if ((anchor&Graphics.BASELINE)!=0 )    y-=getAscent();
		else
		if ((anchor&Graphics.BOTTOM)!=0 )      y-=getHeight();
		else
		if ((anchor&Graphics.VCENTER)!=0 )     y-=getHeight()/2;

		drawGlyph(g, ch, x, y);
	}
	
	public void drawChars(Graphics g, char[] carr, int offs, int len, int x, int y, int anchor)
	{
		// Without a RIGHT or HCENTER flag, x is taken as the left edge. Without a vertical flag, y
		// is taken as the top.
		if ((anchor&Graphics.RIGHT)!=0 )       x-=stringWidth(carr,offs,len);
		else
		if ((anchor&Graphics.HCENTER)!=0 )     x-=stringWidth(carr,offs,len)/2;

		if ((anchor&Graphics.BASELINE)!=0 )    y-=getAscent();
		else
		if ((anchor&Graphics.BOTTOM)!=0 )      y-=getHeight();
		else
		if ((anchor&Graphics.VCENTER)!=0 )     y-=getHeight()/2;

		for (int c = offs, cE=offs+len; c<cE; c++)
		{	
			drawGlyph(g, carr[c], x, y); x+=charWidth(carr[c]);
		}
	}
	
	public void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		drawChars(g, s.toCharArray(), 0, s.length(), x, y, anchor);
	}

	public boolean equals(Object o)
	{
		// if the passed object is null
		if (o == null) return false;
		
		// if the object to compare with
		// is of different class
		if(getClass() != o.getClass()) return false;
		
		TextFont f = (TextFont)o;
		
		if (fontFace!=f.fontFace) return false;
		if (fontSize!=f.fontSize) return false;
		if (fontStyle!=f.fontStyle) return false;
		
		return true;
	}
	
	public int hashCode()
	{
		// Built from the same three fields that equals compares, so equal fonts share a hash.
		return encodeIndex(fontFace, fontStyle, fontSize);
	}

	public static int encodeIndex(int fontFace, int fontStyle, int fontSize)
	{
		// Face values 0, 64 and 32 map to codes 2, 1 and 0. Size values 0, 16 and 8 map
		// to 1, 2 and 0. Any other value passes through unchanged.
		switch (fontFace)
		{
		case 0:
			fontFace = 2;
			break;
		case 64:
			fontFace = 1;
			break;
		case 32:
			fontFace = 0;
			break;
		}

		switch (fontSize)
		{
		case 0:
			fontSize = 1;
			break;
		case 16:
			fontSize = 2;
			break;
		case 8:
			fontSize = 0;
			break;
		}
		
		// Layout is (face*3+size) above three low bits of style, e.g. face 1, size 2 and style 5 give
		// (5<<3)+5 = 45.
		return ((fontFace*3+fontSize)<<3)+fontStyle;
	}
	
	public static int decodeFace(int idx)
	{
		char d = 'X';
		// Reverses encodeIndex: dividing by three recovers the face code.
		switch ((idx>>>3)/3)
		{
		case 0: d = 'R'; break;
		case 1: d = 'C'; break;
		default: d = 'L';
		}
		
		int anchor = 0;
		switch (d)
		{
		case 'R': anchor = 32; break;
		case 'C': anchor = 64; break;
		case 'L': anchor = 0; break;
		}
		
		return anchor;
	}

	public static int decodeSize(int idx)
	{
		char d = 'X';
		// The remainder after dividing by three recovers the size code.
		switch ((idx>>>3)%3)
		{
		case 0: d = 'B'; break;
		case 1: d = 'T'; break;
		default: d = 'A';
		}
		
		int anchor = 0;
		switch (d)
		{
		case 'B': anchor = 8; break;
		case 'T': anchor = 0; break;
		case 'A': anchor = 16; break;
		}
		
		return anchor;
	}

	public static int decodeStyle(int idx)
	{
		return idx&7;
	}

	///////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////

	public final String truncateText(String text, String tail, int maxWidth, boolean rightToLeft)
	{
		text = text.trim();
		if (this.stringWidth(text)<=maxWidth) return text;
		else
		{
			String result;
			// Characters are dropped one at a time from the front, with the tail prepended, until
			// the result fits. Otherwise they are dropped from the end, with the tail appended.
			if (rightToLeft)
			{
				int c = 0;
				do
				{
					result = tail+text.substring(++c).trim();
				}
				while (c<text.length()&&this.stringWidth(result)>maxWidth);
				return result;
			}
			else
			{
				int c = text.length();
				do
				{
					result = text.substring(0,--c).trim()+tail;
				}
				while (c>0&&this.stringWidth(result)>maxWidth);
				return result;
			}
		}
	}

	public final String[] wrapLines(String text, int width)
	{
		StringCharSource sin = new StringCharSource(text);
		String line;
	
		Vector lines = new Vector();
		try
		{
			while ((line=readLineForward(sin, width, true))!=null)
			{
				lines.addElement(line);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return StringUtil.toArray(lines);
	}

	/**
	 * Чете един ред от поток от текст. Преминава и през символите за нов ред и
	 * за връщане на каретата в началото.
	 *
	 * При изчисляване широчината на реда прилага широчината на табулация.
	 *
	 * При дадена широчина на реда чете максималния брой символи, които след прилагане
	 * на условно-умните преходи, се побират в дадената широчина.
	 *
	 * @param	width Широчина на реда в пиксели.
	 * @return	Един ред текст.
	 */
	public final String readLineForward(CharSource sin, int width, boolean smartBreak)
	throws IOException
	{
		StringBuffer    sb = new StringBuffer();
		// lbc counts the characters read after the last separator. It is -1 until a separator is
		// seen.
		int lineWidth = 0, lbc = -1;
		char ch = (char)0;

		// eof -> return null
		
		if (sin==null||sin.available()<=0) return null;

		// a negative position starts reading from the beginning
		
		if (sin.position()<0) sin.seek(0);

		// read next screen line (if smartBreak, break after separators)

		int tabPos = 0;
		
		try
		{
			// CharSource reads throw EOFException without declaring it; this lets the handler
			// below compile.
			if (false) throw (EOFException) null;
			do
			{
				if ((ch = sin.readChar())=='\n')
				{
					if (TextOptions.showLineFeeds)
					{
						sb.append(ch); lineWidth+=charWidth(ch);
					}
					// A newline ends the line outright, so no partial word is pushed back.
					smartBreak = false;
					break;
				}
				else
				if (ch=='\r')
				{
					if (TextOptions.showCarriageReturns)
					{
						sb.append(ch); lineWidth+=charWidth(ch); tabPos++;
					}
				}
				else
				if (ch=='\t')
				{
					// Index into tabFills for the fill reaching the next tab stop. With tabSize 4
					// and tabPos 1 the index is 2.
					sb.append(ch); int tabWidth = (TextOptions.tabSize-(tabPos%TextOptions.tabSize)-1);
					lineWidth+=this.stringWidth(TextOptions.tabFills[tabWidth]);
					tabPos+=TextOptions.tabFills[tabWidth].length();
					// a tab counts as a separator
					ch = ' ';
				}
				else
				{
					sb.append(ch); lineWidth+=charWidth(ch); tabPos++;
				}
				
				if (smartBreak)
				{
					if ((((" *+-/;=|".indexOf(ch))>=0)))
					{
						// The separator itself stays on this line. Only the characters after it
						// are counted for pushing back.
						lbc = 0;
					}
					else
					if (lbc>=0)
					{
						lbc++;
					}
				}
			}
			while (lineWidth<width);
		}
		catch (EOFException e) { smartBreak = false; }
		
		// An end of stream also disables smart breaking, so a final partial word is kept.
		String outLine = sb.toString();

		// skip the last word upto current pos in the stream, if condition-smart breaking
		
		int skipback = 0;
		
		// Breaking at a separator rewinds the stream by the partial word, so the next read starts
		// with that word. Otherwise, a line of more than one character that overshoots the width
		// returns its last character to the stream.
		if (smartBreak&&lbc>=0)
		{
			skipback = lbc;
		}
		else if (lineWidth>width&&outLine.length()>1)
		{
			skipback = 1;
		}

		if (skipback>0)
		{
			outLine = outLine.substring(0,outLine.length()-skipback);
			sin.back(skipback);
		}
			
		// apply tab settings
		
		outLine = StringUtil.applyTabs(outLine, TextOptions.tabFills, TextOptions.tabMode);
		
		// return result
		
		return outLine;
	}

	public final String readLineBackward(CharSource sin, int width, boolean smartBreak)
	throws IOException
	{
		StringBuffer    sb = new StringBuffer();
		int lineWidth = 0, lbc = -1;
		// The initial value is not '\n', so an empty read does not trigger the trailing-newline
		// trim.
		char ch = 0xffff;
		
		// eof -> return null
		
		if (sin==null||sin.position()<=0) return null;

		// read previous screen line (if smartBreak, break after separators)

		int tabPos = 0;
		
		try
		{
			// CharSource reads throw EOFException without declaring it; this lets the handler
			// below compile.
			if (false) throw (EOFException) null;
			do
			{
				if (sin.position()<=0)
				{
					smartBreak = false;
					break;
				}
				
				if ((ch = sin.readCharBackward())=='\n')
				{
					// A newline met after content marks the start of this line. It is kept only so
					// that it can be trimmed and skipped below.
					if (sb.length()>0||lbc>=0)
					{
						sb.insert(0,ch); lineWidth+=charWidth(ch); tabPos++;
						smartBreak = false;
						break;
					}
					else
					if (TextOptions.showLineFeeds)
					{
						sb.insert(0,ch); lineWidth+=charWidth(ch); tabPos++;
					}
				}
				else
				if (ch=='\r')
				{
					if (TextOptions.showCarriageReturns)
					{
						sb.insert(0,ch); lineWidth+=charWidth(ch); tabPos++;
					}
				}
				else
				if (ch=='\t')
				{
					sb.insert(0,ch); int tabWidth = (TextOptions.tabSize-(tabPos%TextOptions.tabSize)-1);
					lineWidth+=this.stringWidth(TextOptions.tabFills[tabWidth]);
					tabPos+=TextOptions.tabFills[tabWidth].length();
					// a tab counts as a separator
					ch = ' ';
				}
				else
				{
					sb.insert(0,ch); lineWidth+=charWidth(ch); tabPos++;
				}
				
				if (smartBreak)
				{
					if ((((" *+-/;=|".indexOf(ch))>=0)))
					{
						// Reading backward, the separator sits at the front of the buffer.
						// Starting at 1 includes it in the part that is cut, so the line begins
						// just after it.
						lbc = 1;
					}
					else
					if (ch=='\n')
					{
						lbc = 0;
					}
					else
					if (lbc>=0)
					{
						lbc++;
					}
				}
			}
			while (lineWidth<width);
		}
		catch (EOFException e) { smartBreak = false; }
		
		String outLine = sb.toString();
		
		// skip the last word upto the line start, if condition-smart breaking
		
		int skipback = 0;
		
		// The cut is skipped when it would consume the whole buffer, so a single long word still
		// returns a non-empty line.
		if (smartBreak&&lbc>=0&&outLine.length()>lbc)
		{
			skipback = lbc;
		}
		else if (lineWidth>width||(ch=='\n'&&outLine.length()>0))
		{
			skipback = 1;
		}
		
		if (skipback>0)
		{
			outLine = outLine.substring(skipback);
			// Moving forward restores the stream position to the first character of the returned
			// line.
			sin.skip(skipback);
		}
		
		// apply tab settings
		
		outLine = StringUtil.applyTabs(outLine, TextOptions.tabFills, TextOptions.tabMode);
		
		// return result
		
		return outLine;
	}
}
