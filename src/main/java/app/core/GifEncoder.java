/*
 * Writes an animated GIF89a stream: the constructor emits the header, logical screen descriptor,
 * an optional 256-color global palette and a Netscape looping extension; each writeFrame call
 * appends one frame; writeTrailer ends the file, so calls must run in that order. Each frame's
 * pixels are mapped to palette indices through a ColorQuantizer, then LZW-compressed row by row.
 * Any failure inside writeFrame leaves it unchanged through rethrow, even though writeFrame
 * declares no exceptions.
 */
package app.core;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

import app.compat.ProgressListener;

public final class GifEncoder {
	private OutputStream out;
	private ColorQuantizer quantizer;

	public GifEncoder(OutputStream out, int[] extPalette, int extTransparentColor, int width,
		int height, int loopCount)
		throws IOException
	{
		this.out = out;

		// Палитра. Если она задана, просчитываем по ней квантователь

		if (extPalette != null) {
			quantizer = new ColorQuantizer(extPalette, true, false, null);
			extPalette = quantizer.getPalette();
		}
						
		// --- GIF 89a ---

		// Заголовок

		out.write('G');
		out.write('I');
		out.write('F');
		out.write('8');
		out.write('9');
		out.write('a');

		writeShort(out, width);
		writeShort(out, height);

		// Event 1: подзаголовок (с палитрой)

		if (extPalette != null) {
			// Flags 0xf7 mean a global table is present, the color resolution is 8 bits and the
			// size field is 7, so the table has 2^(7+1) = 256 entries; the next byte is the
			// background color index.
			out.write(0xf7);
			out.write(quantizer.nearestIndex(extTransparentColor));
		} else {
			out.write(0x70); // no global palette
			out.write(0);
		}
		
		out.write(0);

		if (extPalette != null) {
			for (int i = 0; i < 256; ++i) {
				// OutputStream.write keeps only the low 8 bits, so these shifts emit red, green
				// and blue in turn.
				out.write(extPalette[i] >> 16);
				out.write(extPalette[i] >> 8);
				out.write(extPalette[i]);
			}
		}

		// Extension

		out.write('!');
		out.write(0xff);
		out.write(11);

		// Netscape 2.0 application extension
		out.write('N');
		out.write('E');
		out.write('T');
		out.write('S');
		out.write('C');
		out.write('A');
		out.write('P');
		out.write('E');
		out.write('2');
		out.write('.');
		out.write('0');

		// ну и подсекция на три байта, содержащая начальное
		// число повторений анимации

		out.write(3);
		out.write(1);
		writeShort(out, loopCount);
		out.write(0);
	}

	public final void writeFrame(Image frame, int frameDelay, boolean extQuantize,
		boolean dither, ProgressListener ui)
	{
		try {
			int width = frame.getWidth();
			int height = frame.getHeight();

			if (ui != null) {
				ui.setProgress(0);
				ui.setMaximum(height);
			}

			// --- Event 2: подзаголовок ---

			out.write('!');
			out.write(0xf9);
			out.write(4);
			out.write(0); // disposal method
			writeShort(out, frameDelay);
			out.write(0); // transparent color index
			out.write(0); // block terminator

			// --- Event 3: дескриптор изображения ---

			out.write(0x2c);
			writeShort(out, 0);
			writeShort(out, 0);
			writeShort(out, width);
			writeShort(out, height);

			ColorQuantizer fQuantizer;
			
			// A frame gets its own palette when asked or when no global one exists; 0x87 declares
			// a local 256-entry table, so a shorter palette is padded with black entries below.
			if (extQuantize || quantizer == null) {
				out.write(0x87); // 1 - local pal, 111 - 8 bit
				fQuantizer = new ColorQuantizer(frame,
					256, 533634, true, false, ui);
				int[] palette = fQuantizer.getPalette();

				// Пишем локальную палитру

				for (int i = 0; i < palette.length; ++i) {
					out.write(palette[i] >> 16);
					out.write(palette[i] >> 8);
					out.write(palette[i]);
				}

				for (int i = palette.length; i < 256; ++i) {
					out.write(0);
					out.write(0);
					out.write(0);
				}
			} else {
				out.write(0x7); // 0 - global pal, 111 - 8 bit
				fQuantizer = quantizer;
			}

			if (dither) {
				// The dithered image returned here replaces frame for the row loop below.
				frame = ImageTools.applyPalette(frame, fQuantizer, true, ui);
			}
		
			// --- Данные изображения ---

			out.write(8);
			LzwEncoder encoder = new LzwEncoder(out, 8);
			int[] pixels = new int[width];

			for (int i = 0; i < height; ++i) {
				frame.getRGB(pixels, 0, width, 0, i, width, 1);
				
				for (int j = 0; j < width; ++j)
					encoder.encode((byte)fQuantizer.nearestIndex(
						pixels[j]));

				if (ui != null)
					ui.advance(1);
			}

			encoder.finish();

			// --- Event 4: Terminator ---

			out.write(0);
		} catch (Throwable e) {
			// rethrow lets checked exceptions such as IOException escape unchanged although
			// writeFrame declares none.
			throw rethrow(e);
		}
	}

	public final void writeTrailer()
		throws IOException
	{
		out.write(';');
	}
	
	private static void writeShort(OutputStream os, int a)
		throws IOException
	{
		// Writes little-endian: 300 is written as 0x2C and then 0x01.
		os.write(a);
		os.write(a >> 8);
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
		throws T
	{
		throw (T)thrown;
	}
}
