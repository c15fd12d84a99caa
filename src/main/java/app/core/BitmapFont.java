package app.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import app.compat.Codec;
import app.compat.InputBuffer;
import app.compat.IniReader;
import app.compat.IntList;
import app.compat.ProgressListener;
import app.core.provider.FileHandle;
import app.core.provider.ResourceLoader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font that uses an optimized format for storing and retrieving glyphs.
 */
public final class BitmapFont extends TextFont {	
	// MIDP-specific vars.

	/** The path of the directory from which this font was loaded. */
	private String fontPath;

	/** The name of this font face. */
	private String faceName;

	/** The size of this font. */
	private int size;

	/** The cached glyph pixel arrays, by page and index. */
	private int[][][] glyphPixels = new int[256][256][];

	/** The color currently applied to each cached glyph pixel array. */
	private int[][] glyphColors = new int[256][256];

	/** The array of character advances. */
	private short[][] glyphAdvances = new short[256][256];

	/** The array of image path strings corresponding to each character. */
	private String[][] glyphImages = new String[256][256];

	/** The array of glyph x-positions in their respective images. */
	private short[][] glyphX = new short[256][256];

	/** The array of glyph y-positions in their respective images. */
	private short[][] glyphY = new short[256][256];

	/** The font ascent and descent and leading. */
	private int ascent, descent, leading;

	/** A image name->character codes table. */
	private Hashtable sections = new Hashtable();

	/**
	 * The array of tick values indicating when each glyph page was last used.
	 */
	private long[] lastUsed = new long[256];

	/**
	 * Initializes the BitmapFont instance with a font name and a progress
	 * listener.
	 */
	public BitmapFont(String path, ProgressListener evt) throws IOException {
		// Each font name must be a URL potentially pointing to a path under
		// which "font.bin" is found. If it can't be read, then a
		// "font.ini" file will be read for rebuilding the binary file.

		if (path.indexOf("://") < 0) {
			path = "file:///" + path;
		}
		if (!path.endsWith("/")) {
			path += "/";
		}

		this.fontPath = path;

		// The binary file is tried first. Parsing the ini file writes a new "font.bin", so only
		// the first load or a missing or unreadable binary pays for the text parse.
		try {
			// Try loading from a compressed binary file first.
			loadBinary(evt);
		} catch (IOException ioe) {
			// If that doesn't work, load the file info from the ini-formatted
			// file.
			parseIniFont(evt);
		}
	}

	/** Parses an ini-formatted font description file into the binary format. */
	private void parseIniFont(ProgressListener evt) throws IOException {
		FileHandle fh = (FileHandle) ResourceLoader.openWithMode(fontPath
				+ "font.ini", 1);
		InputBuffer in = new InputBuffer(new RewindableStream(fh));

		// Read in all the info from the font file.
		IniReader ir = new IniReader(in, Codec.defaultEncoding, 0);
		KeyValue kv;
		String path = null;
		IntList current = null;
		// Lines before the first section header count as header lines. Only a section named "Info"
		// (any case) is the header; every other section name is an image path relative to the font
		// directory.
		boolean header = true;

		if (evt != null) {
			evt.setProgress(0);
			evt.setMaximum(ir.available());
		}

		while ((kv = KeyValue.readFrom(ir)) != null) {
			try {
				// A bracketed value starts a section. The previous page's code list is compacted
				// before a new list is created for the next image.
				if (kv.value.startsWith("[") && kv.value.endsWith("]")) {
					// Read in the path for the next page
					path = kv.value.substring(1, kv.value.length() - 1).trim();

					// Check if were unpacking the header
					header = path.equalsIgnoreCase("Info");

					// Compact the character codes array
					if (current != null) {
						current.trimToSize();
					}

					// Create a new character codes array
					if (!header) {
						current = new IntList(256);
						sections.put(path, current);
					}

					// Advance the progress
					if (evt != null) {
						evt.setProgress(evt.getMaximum() - ir.available());
					}
				} else if (header) {
					// Read in header info
					if (kv.key.equalsIgnoreCase("Face")) {
						faceName = kv.value;
					} else if (kv.key.equalsIgnoreCase("Size")) {
						size = Integer.parseInt(kv.value);
					} else if (kv.key.equalsIgnoreCase("Ascent")) {
						ascent = Integer.parseInt(kv.value);
					} else if (kv.key.equalsIgnoreCase("Descent")) {
						descent = Integer.parseInt(kv.value);
					} else if (kv.key.equalsIgnoreCase("Leading")) {
						leading = Integer.parseInt(kv.value);
					}
				} else {
					// Read in a glyph

					// Add the character code to the current page's list
					int code = Integer.parseInt(kv.key, 16) & 0xffff;

					// A glyph line is "hex code = x, y, advance", e.g. "41=10,0,7" puts code 0x41
					// on page 0, slot 0x41. A glyph line before any image section, or with fewer
					// than three numbers, throws and is skipped by the catch below.
					current.add(code);

					// Assign the glyph paramters
					int block = code >>> 8;
					int index = code & 0xff;

					String[] params = ArrayUtil.trimAll(StringSplitter.split(
							kv.value, ','));

					glyphImages[block][index] = path;
					glyphX[block][index] = (short) Integer
							.parseInt(params[0].trim());
					glyphY[block][index] = (short) Integer
							.parseInt(params[1].trim());
					glyphAdvances[block][index] = (short) Integer
							.parseInt(params[2].trim());
				}
			} catch (Exception e) {
				// A bad line is logged and skipped, so one malformed entry does not abort the
				// whole font.
				System.out.println(e.toString());
			}
		}

		// Compact the last character codes array
		if (current != null) {
			current.trimToSize();
		}

		// Close and release all resources.
		ir.close();
		fh.close();

		// Write out the compressed binary file
		saveBinary(evt);

		// Create the default character
		initDefaultGlyph();
	}

	/** Saves a compressed binary font file to persistent storage. */
	private void saveBinary(ProgressListener evt) throws IOException {
		if (evt != null) {
			evt.setProgress(0);
			evt.setMaximum(sections.size() + 256);
		}

		FileHandle fh = (FileHandle) ResourceLoader.openConnection(fontPath
				+ "font.bin");

		if (fh.exists()) {
			// An existing file is truncated so that no bytes from a longer previous file remain
			// after the new data.
			fh.truncate(0);
		} else {
			fh.create();
		}

		// Write out all the data from the Font subclass

		DataOutputStream out = fh.openDataOutput();

		// The layout must match loadBinary field for field: face, size, ascent, descent, leading,
		// then the section table, then 65536 glyph records.
		out.writeUTF(faceName);
		out.writeShort(size);
		out.writeShort(ascent);
		out.writeShort(descent);
		out.writeShort(leading);

		// Construct the name->index table
		Hashtable indices = new Hashtable(sections.size() + sections.size() / 2);

		// Section indices follow the Hashtable's enumeration order. That order is arbitrary, but
		// each glyph record below refers to the index written in this same pass.
		int index = 0;
		Enumeration paths = sections.keys();

		out.writeShort(sections.size());
		while (paths.hasMoreElements()) {
			// Get the path and characters
			String path = (String) paths.nextElement();
			IntList chars = (IntList) sections.get(path);

			// Write the path and the number of characters on the page
			out.writeUTF(path);
			out.writeShort(chars.count());

			// Write the characters
			for (int j = 0; j < chars.count(); j++) {
				out.writeShort(chars.get(j));
			}

			indices.put(path, new Integer(index++));

			if (evt != null) {
				evt.advance(1);
			}
		}

		// Write out the glyph data to the file
		for (int i = 0; i < 256; i++) {
			for (int j = 0; j < 256; j++) {
				// An empty slot is a single -1 short. A present slot is four shorts: section
				// index, x, y and advance.
				if (glyphImages[i][j] == null) {
					// Mark the glyph as missing
					out.writeShort(-1);
				} else {
					// Write the index into the image table
					out.writeShort(((Integer) indices
							.get(glyphImages[i][j])).intValue());

					// Write the glyph location and advance data
					out.writeShort(glyphX[i][j]);
					out.writeShort(glyphY[i][j]);
					out.writeShort(glyphAdvances[i][j]);
				}
			}

			if (evt != null) {
				evt.advance(1);
			}
		}

		out.close();
		fh.close();
	}

	/** Loads a compressed binary font file from persistent storage. */
	private void loadBinary(ProgressListener evt) throws IOException {
		// Open the font's binary file to read font info
		DataInputStream in = ResourceLoader.openDataInputStream(fontPath
				+ "font.bin");

		// Read in all the data from the Font subclass
		faceName = in.readUTF();
		size = in.readShort();
		ascent = in.readShort();
		descent = in.readShort();
		leading = in.readShort();

		// Read in the image table
		int tables = in.readShort();
		String[] tableNames = new String[tables];

		if (evt != null) {
			evt.setProgress(0);
			evt.setMaximum(tables + 256);
		}

		// Read in the tables' names and build the table->characters array
		for (int i = 0; i < tables; i++) {
			// Read the tables' names
			String path = in.readUTF();
			short count = in.readShort();
			IntList list = new IntList(count);

			// Read in the table's characters
			sections.put(path, list);

			for (int c = 0; c < count; c++) {
				// Codes are stored as signed shorts, so the mask restores the range 0 to 0xFFFF.
				list.add(in.readShort() & 0xffff);
			}

			// Store the table name for further use
			tableNames[i] = path;

			if (evt != null) {
				evt.advance(1);
			}
		}

		// Read in each glyph's data
		for (int i = 0; i < 256; i++) {
			for (int j = 0; j < 256; j++) {
				short table;
				// A negative index marks a missing glyph with no further fields. That slot is left
				// for initDefaultGlyph to fill.
				if ((table = in.readShort()) >= 0) {
					glyphImages[i][j] = tableNames[table];
					glyphX[i][j] = in.readShort();
					glyphY[i][j] = in.readShort();
					glyphAdvances[i][j] = in.readShort();
				}
			}

			if (evt != null) {
				evt.advance(1);
			}
		}

		in.close();

		// Create the default character
		initDefaultGlyph();
	}

	/** Creates the default character for this font and assigns it to all missing glyphs. */
	private void initDefaultGlyph() {
		// Check if the font contains the default character
		if (glyphImages[0][0] != null) {
			// Load the glyph's raw pixel data
			loadGlyph(0, 0);
		} else {
			// Build a rectangle outline as the default character
			glyphAdvances[0][0] = (short) ((ascent + descent) / 2);
			// The fallback glyph is half as wide as it is tall. With ascent 12 and descent 4 it is
			// 8 by 16, 128 pixels, with the outline one pixel in from each edge.
			int[] rgb = new int[glyphAdvances[0][0] * (ascent + descent)];

			for (int x = 1; x < glyphAdvances[0][0] - 1; x++) {
				rgb[glyphAdvances[0][0] + x] = 0xff000000;
				rgb[glyphAdvances[0][0] * (ascent + descent - 2) + x] = 0xff000000;
			}
			for (int y = 1; y < ascent + descent - 1; y++) {
				rgb[glyphAdvances[0][0] * y + 1] = 0xff000000;
				rgb[glyphAdvances[0][0] * y + glyphAdvances[0][0] - 2] = 0xff000000;
			}

			glyphPixels[0][0] = rgb;
			// Outline pixels are opaque black (RGB 0), which matches modifier 0.
			glyphColors[0][0] = 0;
		}

		// Substitute the default character
		int[] rgb = glyphPixels[0][0];
		int modifier = glyphColors[0][0];
		short advance = glyphAdvances[0][0];

		for (int i = 0; i < 256; i++) {
			for (int j = 0; j < 256; j++) {
				if (glyphImages[i][j] == null) {
					// Every missing slot shares the same pixel array reference as the default
					// glyph, not a copy.
					glyphPixels[i][j] = rgb;
					glyphColors[i][j] = modifier;
					glyphAdvances[i][j] = advance;
				}
			}
		}
	}

	// J2ME-specific methods.

	/**
	 * Gets the name of the font face onto which this font is mapped.
	 * 
	 * @return the face name.
	 */
	public final String getFaceName() {
		return faceName;
	}

	/**
	 * Gets the size of the font.
	 * 
	 * @return the size.
	 */
	public final int getSize() {
		return size;
	}

	// TextFont methods.

	public final int getHeight() {
		return ascent + descent + leading;
	}

	public final int getAscent() {
		return ascent;
	}

	public final int charWidth(char ch) {
		// Advances are stored as shorts and masked here to read them as unsigned.
		return glyphAdvances[ch >>> 8][ch & 0xff] & 0xffff;
	}

	public final void drawGlyph(Graphics g, char ch, int x, int y) {
		int page = ch >>> 8;
		int index = ch & 0xff;

		// Check if the glyph has been loaded (if not, it gets loaded)
		if (glyphPixels[page][index] == null) {
			loadGlyph(page, index);
		}

		// Check if the glyph's color modifier is the same as the new color -
		// if not, recalculate the color modifier and the glyph pixels
		int[] rgb = glyphPixels[page][index];
		// Missing glyphs share the default glyph's pixel array, so its color record is used for them.
		int[] colors = glyphImages[page][index] == null ? glyphColors[0] : glyphColors[page];
		int slot = glyphImages[page][index] == null ? 0 : index;
		// Glyph pixels carry only alpha plus the last applied RGB. Recoloring in place keeps each
		// pixel's alpha and replaces the RGB with the current Graphics color.
		int modifier = g.getColor() & 0xffffff;

		if (colors[slot] != modifier) {
			// Keep the alpha channel but apply the new color
			for (int i = 0; i < rgb.length; i++) {
				int alpha = rgb[i] & 0xff000000;
				rgb[i] = alpha | modifier;
			}

			// Store the new color modifier
			colors[slot] = modifier;
		}

		// Draw the glyph to the target graphics
		g.drawRGB(rgb, 0, glyphAdvances[page][index], x, y,
				glyphAdvances[page][index], ascent + descent, true);

		// Mark this page as being used
		lastUsed[page] = System.currentTimeMillis();
	}

	/**
	 * Loads the raw pixel arrays of all glyphs stored in the image that holds
	 * the given slot.
	 */
	private void loadGlyph(int page, int index) {
		// One image holds many glyphs, so every glyph listed for this slot's image is rasterized
		// at once.
		int i = page;

		try {
			while (true) {
				InputStream in = null;
				// Load the hosting image.

				System.gc();

				try {

					Image img = Image.createImage(in = ResourceLoader
							.openInputStream(fontPath + glyphImages[i][index]));

					in.close();

					// Extract the glyphs.

					IntList chars = (IntList) sections
							.get(glyphImages[i][index]);

					for (int j = 0; j < chars.count(); j++) {
						int code = chars.get(j) & 0xffff;
						int row = code >>> 8;
						int col = code & 0xff;
						int[] px = new int[glyphAdvances[row][col]
								* (ascent + descent)];

						img.getRGB(px, 0, glyphAdvances[row][col],
								glyphX[row][col], glyphY[row][col],
								glyphAdvances[row][col], ascent + descent);

						// Convert the pixel brightness into the alpha channel.

						for (int k = 0; k < px.length; k++) {
							// The weighting is r + 2g + b, at most 1020. Shifting left by 22 keeps
							// its top 8 bits as alpha: white gives 0xFF and 0x808080 gives 512,
							// alpha 0x80.
							int t = ((px[k] >> 16) & 0xff)
									+ ((px[k] >> 7) & 0x1fe) + (px[k] & 0xff);

							/* Give to alpha channel */
							px[k] = ((t << 22)) & 0xff000000;
						}

						// Assign the pixels and modifier

						glyphPixels[row][col] = px;
						// Color 0 marks the pixels as black, matching their RGB of 0.
						glyphColors[row][col] = 0;
					}

					break;
				} catch (OutOfMemoryError oome) {

					// Release the least recently used page other than the one
					// being loaded and try again

					int lru = findOldestPage(i);

					if (lru > 0) // can't free memory in any other way than
					// releasing old pages
					{
						releasePage(lru);
					} else {

						// No page can be released.

						throw new RuntimeException(
								"Consider this as \"OutOfMemoryError\"");
					}

				} // end of catch

			}
		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Frees all RAM used by glyph rasters on the specified page. */
	private void releasePage(int page) {
		// Remove the individual glyph rasters loaded from images
		for (int i = 0; i < 256; i++) {
			if (glyphImages[page][i] != null) {
				glyphPixels[page][i] = null;
			}
		}

		lastUsed[page] = 0L;
		System.gc();
	}

	/** Frees RAM for all used glyph pages except the first one. */
	public final void trimCache() {
		// Loop through all used pages except the one holding the default
		// character and release them
		for (int i = 1; i < 256; i++) {
			if (lastUsed[i] > 0L) {
				releasePage(i);
			}
		}
	}

	/**
	 * Returns the least recently used page of glyphs other than the excluded
	 * one, or -1 if there is none.
	 */
	private int findOldestPage(int excluded) {
		long time = System.currentTimeMillis();
		int index = -1;

		for (int i = 1; i < 256; i++) {
			// Page 0 is never chosen, and pages with a timestamp of 0 count as not loaded.
			if ((i != excluded) && (lastUsed[i] > 0L) && (lastUsed[i] < time)) {
				// This page is older
				time = lastUsed[i];
				index = i;
			}
		}

		return index;
	}

}
