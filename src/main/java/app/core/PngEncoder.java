package app.core;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import app.compat.ProgressListener;
import app.util.zip.Checksum;
import app.util.zip.DeflateOptions;
import app.util.zip.DeflateStream;

/**
* A class that encodes an lcdui <code>Image</code> to PNG file.
*/

public final class PngEncoder {
	/**
	 * One checksum instance is shared by every writeChunk call.
	 */
	private static Checksum crc = new Checksum();

	/**
	* This method appends PNG file, that encodes the supplied image,
	* to the given stream.
	*
	* @param image source image
	* @param colorType PNG color type: 0, 2, 3, 4, 6, or 7 (indexed with
	* alpha palette)
	* @param filter PNG filter type for all lines, or a value above 4 to
	* choose the best filter for every line
	* @throws IllegalArgumentException if the colorType is inappropriate
	*/

	public static void encode(Image image, DataOutputStream destination,
		int colorType, int filter, ProgressListener listener)
	{
		try {
			// Предварительные проверки

			if (colorType != 0 &&
				colorType != 2 &&
				colorType != 3 &&
				colorType != 4 &&
				colorType != 6 &&
				colorType != 7)
			{
				// Only PNG color types 0, 2, 3, 4 and 6 are allowed, plus 7, which is written as
				// type 3 with a tRNS chunk.
				throw new IllegalArgumentException(Integer.toString(colorType));
			}

			int encoderColorType;
			boolean indexedAlpha;

			if (colorType == 7) {
				encoderColorType = 3;
				indexedAlpha = true;
			} else {
				encoderColorType = colorType;
				indexedAlpha = false;
			}

			// Indexed lines are always written with filter 0, whatever the caller asked for.
			if (encoderColorType == 3) { // indexed: no filters
				filter = 0;
			} else if (filter > 4) {
				filter = -1; // best filter for every line
			}

			// Инициализация

			int width = image.getWidth();
			int height = image.getHeight();

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream bufferDos = new DataOutputStream(buffer);

			// Записываем PNG сигнатуру и IHDR

			destination.writeLong(0x89504E470D0A1A0AL);
			bufferDos.writeInt(0x49484452); // IHDR
			bufferDos.writeInt(width);
			bufferDos.writeInt(height);
			bufferDos.writeByte(8); // depth
			bufferDos.writeByte(encoderColorType);
			bufferDos.writeByte(0); // compression
			bufferDos.writeByte(0); // filter
			bufferDos.writeByte(0); // interlace
			// Every chunk buffer starts with its 4-byte type, so writeChunk subtracts it from the
			// length but still includes it in the CRC.
			writeChunk(destination, buffer.toByteArray());
			buffer.reset();

			// Записываем палитру и alpha-палитру

			ColorQuantizer quantizer = null;

			if (encoderColorType == 3) {
				quantizer = new ColorQuantizer(image, 256, 711512, true,
					indexedAlpha, listener);
				int[] colors = quantizer.getPalette();

				bufferDos.writeInt(0x504C5445); // PLTE

				for (int i = 0; i < colors.length; ++i) {
					// write() keeps only the low 8 bits, so the shifts select the red, green and
					// blue bytes.
					bufferDos.write(colors[i] >> 16); 
					bufferDos.write(colors[i] >> 8);
					bufferDos.write(colors[i]);
				}

				writeChunk(destination, buffer.toByteArray());
				buffer.reset();

				if (indexedAlpha) {
					bufferDos.writeInt(0x74524E53); // tRNS

					for (int i = 0; i < colors.length; ++i)
						bufferDos.write(colors[i] >> 24);

					writeChunk(destination, buffer.toByteArray());
					buffer.reset();
				}
			}

			// Записываем изображение с использованием ZIP

			if (listener != null) {
				listener.setProgress(0);
				listener.setMaximum(height);
			}

			bufferDos.writeInt(0x49444154); // IDAT

			DeflateStream deflater = new DeflateStream(buffer,
				new DeflateOptions(9, false));

			final int bpp;

			switch (encoderColorType) {
				case 0: // grayscale
				case 3: // indexed
					bpp = 1;
					break;
				case 2: // truecolor
					bpp = 3;
					break;
				case 4: // grayscale with alpha
					bpp = 2;
					break;
				default: // truecolor with alpha
					bpp = 4;
			}

			// One filter-type byte plus the pixel bytes; for example width 10 in truecolor gives 1
			// + 30 = 31.
			final int lineSize = 1 + width * bpp;

			// prior starts all zero, so the first row sees an upper line of zeros.
			int[] prior = new int[lineSize];
			int[] rawData = new int[lineSize];
			int[] pixels = new int[width];
			byte[][] filters = new byte[5][lineSize];
			int[] costs = new int[filters.length];
			int[] usages = new int[filters.length];

			for (int i = 0; i < height; ++i) {
				image.getRGB(pixels, 0, width, 0, i, width, 1);

				int inIndex = 0; // points to the current pixel containing source data

				if (encoderColorType == 0) {
					for (int j = 0; j < width; ++j, ++inIndex)
						rawData[inIndex + 1] = ((pixels[j] >> 16 & 0xFF) +
							(pixels[j] >> 8 & 0xFF) + (pixels[j] & 0xFF)) / 3;
				} else if (encoderColorType == 2) {
					for (int j = 0; j < width; ++j) {
						rawData[++inIndex] = pixels[j] >> 16 & 0xFF;
						rawData[++inIndex] = pixels[j] >> 8 & 0xFF;
						rawData[++inIndex] = pixels[j] & 0xFF;
					}
				} else if (encoderColorType == 3) {
					for (int j = 0; j < width; ++j, ++inIndex)
						rawData[inIndex + 1] = quantizer.nearestIndex(pixels[j]);
				} else if (encoderColorType == 4) {
					for (int j = 0; j < width; ++j) {
						rawData[++inIndex] = ((pixels[j] >> 16 & 0xFF) +
							(pixels[j] >> 8 & 0xFF) + (pixels[j] & 0xFF)) / 3;
						rawData[++inIndex] = pixels[j] >>> 24;
					}
				} else if (encoderColorType == 6) {
					for (int j = 0; j < width; ++j) {
						rawData[++inIndex] = pixels[j] >> 16 & 0xFF;
						rawData[++inIndex] = pixels[j] >> 8 & 0xFF;
						rawData[++inIndex] = pixels[j] & 0xFF;
						rawData[++inIndex] = pixels[j] >>> 24;
					}
				}

				// Apply the filters, counting the sum of absolute
				// differences for each of them

				int startIndex = filter >= 0 ? filter : 0;

				for (int j = startIndex; j < filters.length; ++j) {
					filters[j][0] = (byte)j;
					costs[j] = 0;

					// The first pixel of the line has no left neighbour

					for (int k = 1; k <= bpp; ++k) {
						// The first pixel has no left neighbour, so the left and upper-left inputs
						// are 0.
						filters[j][k] = (byte)(rawData[k] - paeth(j, 0, prior[k],
							0));
						costs[j] += Math.abs(filters[j][k]);
					}

					// Filter the rest of the scanline

					for (int k = bpp + 1; k < lineSize; ++k) {
						filters[j][k] = (byte)(rawData[k]
							- paeth(j, rawData[k - bpp], prior[k],
								prior[k - bpp]));
						costs[j] += Math.abs(filters[j][k]);
					}

					// If filter is set to "the one and only", we search no
					// further

					if (filter >= 0)
						break;
				}

				// prior keeps the unfiltered values, because PNG predictors use raw bytes, not
				// filtered ones.
				System.arraycopy(rawData, 0, prior, 0, lineSize);

				// Write the best filter of the scanline into file

				int bestFilter;

				if (filter >= 0) {
					bestFilter = filter;
				} else {
					bestFilter = 0;
				
					for (int j = 1; j < filters.length; ++j) {
						// The cost is the sum of absolute signed filtered bytes; on a tie the
						// lower filter number wins.
						if (costs[j] < costs[bestFilter])
							bestFilter = j;
					}
				}

				deflater.write(filters[bestFilter]);
				++usages[bestFilter];

				// Если в текущем буфере скопилось 64 кб данных -- записываем
				// его в вывод и сбрасываем

				if (buffer.size() >= 65536) {
					writeChunk(destination, buffer.toByteArray());
					buffer.reset();
					bufferDos.writeInt(0x49444154); // IDAT
				}

				if (listener != null)
					listener.advance(1);
			}

			deflater.finish();
			writeChunk(destination, buffer.toByteArray());
			buffer.reset();

			// Пишем IEND

			bufferDos.writeInt(0x49454E44); // IEND
			writeChunk(destination, buffer.toByteArray());

			buffer.close();
		} catch (Throwable e) {
			// Rethrows any throwable, checked ones included, without wrapping it or declaring it.
			throw rethrow(e);
		}
	}

	/**
	* Predictor of the given PNG filter type for a pixel
	* (0 - none, 1 - sub, 2 - up, 3 - average, 4 - Paeth).
	*/

	private static int paeth(int filter_type, int a, int b, int c) {
		final int f = filter_type;
				
		if (f == 1) {
			return a;
		} else if (f == 2) {
			return b;
		} else if (f == 3) {
			// Integer division gives the floor of the average, matching the PNG average filter for
			// non-negative inputs.
			return (a + b) / 2;
		} else if (f == 4) {
			int p, pa, pb, pc;
			p = a + b - c;
			pa = Math.abs(p - a);
			pb = Math.abs(p - b);
			pc = Math.abs(p - c);
			
			if (pa <= pb && pa <= pc)
				return a;
			else if (pb <= pc)
				return b;
			else
				return c;
		}
		
		return 0; // no filter
	}

	private static void writeChunk(DataOutputStream destination, byte[] chunk)
		throws IOException
	{
		// chunk size
		destination.writeInt(chunk.length - 4);
		destination.write(chunk);
		// CRC
		crc.reset();
		crc.update(chunk);
		destination.writeInt((int)crc.getValue());
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
		throws T
	{
		throw (T)thrown;
	}
}
