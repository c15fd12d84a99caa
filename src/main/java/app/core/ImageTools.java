/*
 * Resizes, recolours, composites, loads and serializes MIDP images. scale and applyPalette read
 * pixels with getRGB, hand the int arrays to the private per-pixel routines below, and rebuild an
 * Image; when the buffers cannot be allocated they retry on a grid of smaller tiles drawn onto a
 * mutable image. loadImage and cacheImage share one static cache keyed by path or id, which only
 * clearCache empties. writeImage and readImage work as a pair, since each record starts with a
 * flag that tells readImage whether encoded bytes or raw ARGB ints follow.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import app.compat.ProgressListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageTools
{
	/**
	 * Holds whole images keyed by resolved path (from loadImage) or by any caller id (from
	 * cacheImage); entries stay until clearCache, so every cached image remains reachable.
	 */
	private static Hashtable imageCache = new Hashtable();
	/**
	 * Squares of 0 to 255, indexed by an absolute channel difference, so colorDistance looks them
	 * up instead of multiplying.
	 */
	private static int[] squareTable = new int[256];
	static
	{
		for (int i = 0; i < 256; i++)
		{
			squareTable[i] = i * i;
		}
	}
	
	/**
	 * A negative width or height is derived from the other to keep the aspect ratio; for a 200x100
	 * image with width -1 and height 50, width becomes 200 * 50 / 100 = 100. Any failure,
	 * including running out of memory for the output image, returns the input unchanged.
	 */
	public static Image scale(Image image, int width, int height, boolean highQuality, boolean keepTransparency)
	{
		if (image == null)
		{
			return null;
		}
		
		Image output = null;
		try
		{
			int inputWidth = image.getWidth();
			int inputHeight = image.getHeight();
			
			// Returns the same instance rather than a copy when no resize is needed.
			if (inputWidth == width && inputHeight == height)
			{
				return image;
			}
			
			if (width < 0) // Propotional scale.
			{
				if (height < 0)
				{
					return image;
				}
				else
				{
					width = inputWidth * height / inputHeight;
				}
			}
			else if (height < 0)
			{
				height = inputHeight * width / inputWidth;
			}
			
			int outputWidth = width;
			int outputHeight = height;
			int[] inputPixels = null, outputPixels = null;
			// Tries a parts by parts grid of tiles, growing parts until both buffers fit; for
			// 300x200 to 150x100 at parts 2, each of the four tiles is 150x100 in and 75x50 out.
			for (int parts = 1; ; parts++)
			{
				inputWidth = image.getWidth() / parts;
				inputHeight = image.getHeight() / parts;
				outputWidth = width / parts;
				outputHeight = height / parts;
				
				try
				{
					inputPixels = new int[inputWidth * inputHeight];
					outputPixels = new int[outputWidth * outputHeight];
				}
				catch (OutOfMemoryError omge)
				{
					inputPixels = null;
					outputPixels = null;
					continue;
				}
				
				if (inputPixels != null && outputPixels != null)
				{
					// Single pass: alpha survives only if keepTransparency is set, since it
					// decides both the routine's keepAlpha and createRGBImage's alpha processing.
					if (parts == 1) // Memory enough for whole image.
					{
						image.getRGB(inputPixels, 0, inputWidth, 0, 0, inputWidth, inputHeight);
						
						if (highQuality)
						{
							resampleBilinear(inputPixels, outputPixels, inputWidth, inputHeight, outputWidth, outputHeight, keepTransparency);
						}
						else
						{
							downsampleBox(inputPixels, outputPixels, inputWidth, inputHeight, outputWidth, outputHeight, keepTransparency);
						}
						
						output = Image.createRGBImage(outputPixels, outputWidth, outputHeight, keepTransparency);
						break;
					}
					else // Break into parts and redraw.
					{
						// The mutable target made by createImage is opaque, so tiles are resampled
						// and drawn without alpha whatever keepTransparency says.
						output = Image.createImage(width, height); // Might fail again.
						Graphics g = output.getGraphics();
						for (int x = 0; x < parts; x++)
						{
							for (int y = 0; y < parts; y++)
							{
								image.getRGB(inputPixels, 0, inputWidth, x * inputWidth, y * inputHeight, inputWidth, inputHeight);
								
								// In tiles, bilinear filtering is used only when some axis is
								// enlarged; shrinking always uses the box average.
								if (highQuality && (outputWidth > inputWidth || outputHeight > inputHeight))
								{
									resampleBilinear(inputPixels, outputPixels, inputWidth, inputHeight, outputWidth, outputHeight, false);
								}
								else
								{
									downsampleBox(inputPixels, outputPixels, inputWidth, inputHeight, outputWidth, outputHeight, false);
								}
								
								g.drawRGB(outputPixels, 0, outputWidth, x * outputWidth, y * outputHeight, outputWidth, outputHeight, false);
							}
						}
						break;
					}
				}
			}
			
			return output;
		}
		catch (Throwable t)
		{
			// Errors thrown by getRGB or createImage land here too, so a failed scale can be told
			// from a successful one only by checking the returned size.
			return image;
		}
	}
	
	/**
	 * Replaces every pixel with a colour from the quantizer's palette, optionally with error
	 * diffusion, using the same shrinking tile scheme as scale. A null image or any error returns
	 * the input as it is. With dithering on tiles, error spreads inside each tile only, since each
	 * tile is processed as a separate array.
	 */
	public static Image applyPalette(Image image, ColorQuantizer cq, boolean useDithering, ProgressListener pl)
	{
		Image output = null;
		try
		{
			int width = image.getWidth();
			int height = image.getHeight();
			int[] inputPixels = null, outputPixels = null;
			for (int parts = 1; ; parts++)
			{
				int partWidth = width / parts;
				int partHeight = height / parts;
				
				try
				{
					inputPixels = new int[partWidth * partHeight];
					outputPixels = new int[partWidth * partHeight];
				}
				catch (OutOfMemoryError omge)
				{
					inputPixels = null;
					outputPixels = null;
					continue;
				}
				
				if (inputPixels != null && outputPixels != null)
				{
					if (pl != null)
					{
						pl.setProgress(0);
						// Each tile advances the listener once per row, so parts*parts tiles of
						// height/parts rows give height*parts steps; height 100 at parts 2 gives
						// four tiles of 50 rows, 200 in all.
						pl.setMaximum(height * parts);
					}
					if (parts == 1)
					{
						image.getRGB(inputPixels, 0, width, 0, 0, width, height);
						
						if (useDithering)
						{
							ditherPalette(inputPixels, outputPixels, width, height, cq, pl);
						}
						else
						{
							mapPalette(inputPixels, outputPixels, width, height, cq, pl);
						}
						
						// The single-pass result keeps the alpha written by the palette step; the
						// tiled path below draws opaque.
						output = Image.createRGBImage(outputPixels, width, height, true);
						break;
					}
					else
					{
						output = Image.createImage(width, height);
						Graphics g = output.getGraphics();
						for (int x = 0; x < parts; x++)
						{
							for (int y = 0; y < parts; y++)
							{
								image.getRGB(inputPixels, 0, partWidth, x * partWidth, y * partHeight, partWidth, partHeight);
								
								if (useDithering)
								{
									ditherPalette(inputPixels, outputPixels, partWidth, partHeight, cq, pl);
								}
								else
								{
									mapPalette(inputPixels, outputPixels, partWidth, partHeight, cq, pl);
								}
								
								g.drawRGB(outputPixels, 0, partWidth, x * partWidth, y * partHeight, partWidth, partHeight, false);
							}
						}
						break;
					}
				}
			}
			
			return output;
		}
		catch (Throwable t)
		{
			return image;
		}
	}
	
	/**
	 * Sets each alpha of A to a luminance of the matching colour in R and leaves A's RGB. The sum
	 * red + 2*green + blue (R >> 7 & 0x1FE is green doubled) is at most 1020, ten bits; shifting
	 * by 22 and masking keeps its top eight as alpha, that is the sum divided by 4. White gives
	 * 255, pure green 510 / 4 = 127. R must be at least as long as A.
	 */
	public static void mixChannels(int[] A, int[] R)
	{
		for (int i = 0; i < A.length; i++)
		{
			A[i] = A[i] & 0x00FFFFFF | (((R[i] >> 16 & 0xFF) + (R[i] >> 7 & 0x1FE) + (R[i] & 0xFF)) << 22 & 0xFF000000);
		}
	}
	
	/**
	 * Composites B over A with straight (non-premultiplied) alpha, writing into A; the variables
	 * starting with a hold B's values and those starting with b hold A's. Result alpha is as +
	 * bs*(255-as)/255 and each colour is the alpha-weighted sum divided by it. For B = red at
	 * alpha 128 over opaque blue: s = 128 + 127 = 255, red = 255*128/255 = 128, blue =
	 * 255*255*127/255/255 = 127. A must be at least as long as B.
	 */
	public static void blendOver(int[] A, int[] B)
	{
		int as, ar, ag, ab;
		int bs, br, bg, bb;
		int s, r, g, b;
		for (int i = 0; i < B.length; i++)
		{
			as = B[i] >>> 24;
			ar = B[i] >> 16 & 0xFF;
			ag = B[i] >> 8 & 0xFF;
			ab = B[i] & 0xFF;
			bs = A[i] >>> 24;
			br = A[i] >> 16 & 0xFF;
			bg = A[i] >> 8 & 0xFF;
			bb = A[i] & 0xFF;
			s = as + bs * (255 - as) / 255;
			// When both pixels are fully transparent the division would be by zero, so B's colour
			// is copied with alpha 0.
			if (s > 0)
			{
				r = (ar * as + br * bs * (255 - as) / 255) / s;
				g = (ag * as + bg * bs * (255 - as) / 255) / s;
				b = (ab * as + bb * bs * (255 - as) / 255) / s;
			}
			else
			{
				r = ar;
				g = ag;
				b = ab;
			}
			A[i] = s << 24 | r << 16 | g << 8 | b;
		}
	}
	
	/**
	 * Loads an image from the resources relative to basePath, which gets a leading slash but no
	 * separator, so it should end with one. A part after '@' is a comma list x, y, width, height
	 * and an optional transform passed to createImage to cut a region; basePath "img/" with
	 * "tiles.png@0,0,16,16" reads "/img/tiles.png" and returns its 16x16 top-left corner with
	 * transform 0. Only the full image is cached; each region call creates a new Image. Fewer than
	 * four numbers or a non-number throws.
	 */
	public static Image loadImage(String basePath, String filename) throws IOException
	{
		int pos;
		
		if ((pos = filename.indexOf('@')) >= 0)
		{
			String imagePath = filename.substring(0, pos).trim();
			if (!imagePath.startsWith("/"))
			{
				if (!basePath.startsWith("/"))
				{
					basePath = new StringBuffer().append("/").append(basePath).toString();
				}
				
				imagePath = new StringBuffer().append(basePath).append(imagePath).toString();
			}
			
			// The cache key is the resolved absolute path, so the same file reached from different
			// base paths shares one entry.
			Image image = (Image)imageCache.get(imagePath);
			if (image == null)
			{
				image = Image.createImage(imagePath);
				imageCache.put(imagePath, image);
			}
			
			String[] params = ArrayUtil.toStringArray(StringSplitter.split(filename.substring(pos + 1), ','));
			if (params.length >= 5)
			{
				return Image.createImage(image,
				                         Integer.parseInt(params[0].trim()),
				                         Integer.parseInt(params[1].trim()),
				                         Integer.parseInt(params[2].trim()),
				                         Integer.parseInt(params[3].trim()),
				                         Integer.parseInt(params[4].trim()));
			}
			else
			{
				return Image.createImage(image,
				                         Integer.parseInt(params[0].trim()),
				                         Integer.parseInt(params[1].trim()),
				                         Integer.parseInt(params[2].trim()),
				                         Integer.parseInt(params[3].trim()),
				                         0);
			}
		}
		else
		{
			String imagePath = filename.trim();
			if (!imagePath.startsWith("/"))
			{
				if (!basePath.startsWith("/"))
				{
					basePath = new StringBuffer().append("/").append(basePath).toString();
				}
				
				imagePath = new StringBuffer().append(basePath).append(imagePath).toString();
			}
			
			Image image = (Image)imageCache.get(imagePath);
			if (image == null)
			{
				image = Image.createImage(imagePath);
				imageCache.put(imagePath, image);
			}
			return image;
		}
	}
	
	/**
	 * Stores under any id; an id equal to a resolved path makes loadImage return this image for
	 * that path instead of reading the resource.
	 */
	public static void cacheImage(String id, Image image)
	{
		imageCache.put(id, image);
	}
	
	public static void clearCache()
	{
		imageCache.clear();
	}
	
	/**
	 * Writes one record readImage can read back: true, a length and the encoded bytes; or false,
	 * width, height and width*height raw ARGB ints; or false, -1, -1 for a null image. A 10x10
	 * image in the raw form takes 1 + 4 + 4 + 400 bytes.
	 */
	public static void writeImage(DataOutputStream dos, Image image, int i, int j, ProgressListener pl) throws IOException
	{
		if (image != null)
		{
			try
			{
				// Encoding goes to memory first, so nothing reaches dos until the encoded bytes
				// are complete and an OutOfMemoryError during encoding can fall back to the raw
				// form cleanly.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream sdos = new DataOutputStream(baos);
				PngEncoder.encode(image, sdos, 6, 0, pl);
				byte[] buf = baos.toByteArray();
				sdos.close();
				dos.writeBoolean(true);
				dos.writeInt(buf.length);
				dos.write(buf);
			}
			catch (OutOfMemoryError oome) // Out of memory. Use raw format.
			{
				int[] buf = new int[image.getWidth() * image.getHeight()];
				image.getRGB(buf, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
				dos.writeBoolean(false);
				dos.writeInt(image.getWidth());
				dos.writeInt(image.getHeight());
				for (int index = 0; index < buf.length; index++)
				{
					dos.writeInt(buf[index]);
				}
			}
		}
		else
		{
			dos.writeBoolean(false);
			dos.writeInt(-1);
			dos.writeInt(-1);
		}
		return;
	}
	
	/**
	 * Reads one record written by writeImage; the -1 size of a null record yields null.
	 */
	public static Image readImage(DataInputStream dis) throws IOException
	{
		boolean compressed = dis.readBoolean();
		if (compressed) // Compressed format.
		{
			byte[] buf = new byte[dis.readInt()];
			dis.readFully(buf);
			return Image.createImage(buf, 0, buf.length);
		}
		else // Raw format.
		{
			int width = dis.readInt();
			int height = dis.readInt();
			if (width < 0 || height < 0)
			{
				return null;
			}
			else
			{
				int[] buf = new int[width * height];
				for (int index = 0; index < buf.length; index++)
				{
					buf[index] = dis.readInt();
				}
				// Raw pixels are rebuilt with alpha processing on, so stored transparency
				// survives.
				return Image.createRGBImage(buf, width, height, true);
			}
		}
	}
	
	/**
	 * Clamps each channel to 0..255 before packing, because values built by adding error can leave
	 * that range; argb(255, 300, -5, 128) gives 0xFFFF0080.
	 */
	private static int argb(int a, int r, int g, int b)
	{
		if (a < 0)
		{
			a = 0;
		}
		else if (a > 255)
		{
			a = 255;
		}
		
		if (r < 0)
		{
			r = 0;
		}
		else if (r > 255)
		{
			r = 255;
		}
		
		if (g < 0)
		{
			g = 0;
		}
		else if (g > 255)
		{
			g = 255;
		}
		
		if (b < 0)
		{
			b = 0;
		}
		else if (b > 255)
		{
			b = 255;
		}
		
		return a << 24 | r << 16 | g << 8 | b;
	}
	
	/**
	 * Squared distance over all four channels, alpha included; the result ranges from 0 to 4 *
	 * 65025 = 260100. 0xFF000000 and 0xFF0A0000 differ by 10 in red only, giving 100.
	 */
	public static int colorDistance(int color_1, int color_2)
	{
		int distance = squareTable[Math.abs((color_1 >>> 24) - (color_2 >>> 24))]
		             + squareTable[Math.abs((color_1 >> 16 & 0xFF) - (color_2 >> 16 & 0xFF))]
		             + squareTable[Math.abs((color_1 >> 8 & 0xFF) - (color_2 >> 8 & 0xFF))]
		             + squareTable[Math.abs((color_1 & 0xFF) - (color_2 & 0xFF))];
		return distance;
	}
	
	public static int nearestColor(int color, int[] palette)
	{
		// One above the largest possible distance, so the first entry always becomes the
		// candidate; an empty palette returns -1 and ties keep the earlier index.
		int mind = colorDistance(0x00000000, 0xFFFFFFFF) + 1;
		int md;
		int mi = -1;
		for (int i = 0; i < palette.length; i++)
		{
			md = colorDistance(palette[i], color);
			// An exact match cannot be beaten, so the scan stops.
			if (md == 0)
			{
				mi = i;
				break;
			}
			else if (md < mind)
			{
				mind = md;
				mi = i;
			}
		}
		
		return mi;
	}
	
	/**
	 * Shrinks by averaging a c by d box of input pixels per output pixel, with box sizes taken
	 * from the 16.16 step and truncated. Going 300 wide to 100, dx is 3 << 16 and c is 3; with the
	 * same ratio vertically each output averages 9 pixels. When enlarging, the step is below 1, so
	 * c or d is raised to 1 and each output copies one input pixel.
	 */
	private static void downsampleBox(int[] input, int[] output, int iw, int ih, int ow, int oh, boolean keepAlpha)
	{
		int x, y, c, d, dx, dy, sx, sy, n;
		if (keepAlpha)
		{
			int r, g, b, a;
			
			// 16.16 fixed-point step through the input per output pixel.
			dx = (iw << 16) / ow;
			dy = (ih << 16) / oh;
			
			// Downsample.
			c = dx >>> 16; // De-normalize.
			if (c == 0)
			{
				c = 1;
			}
			d = dy >>> 16;
			if (d == 0)
			{
				d = 1;
			}
			n = c * d;
			try
			{
				for (x = 0; x < ow; x++)
				{
					for (y = 0; y < oh; y++)
					{
						sx = x * dx >>> 16;
						sy = y * dy >>> 16;
						
						b = a = r = 0;
						g = 0;
						for (int i = 0; i < c; i++)
						{
							for (int j = 0; j < d; j++)
							{
								a += input[(i + sx) + (j + sy) * iw] >>> 24;
								
								r += (input[(i + sx) + (j + sy) * iw] >> 16 & 0xFF);
								
								g += (input[(i + sx) + (j + sy) * iw] >> 8 & 0xFF);
								
								b += (input[(i + sx) + (j + sy) * iw] & 0xFF);
							}
						}
						
						r /= n;
						g /= n;
						b /= n;
						a /= n;
						
						output[x + y * ow] = a << 24 | r << 16 | g << 8 | b;
					}
				}
			}
			catch (ArrayIndexOutOfBoundsException aioobe)
			{
				// An index past the input ends the pass early; output entries not yet reached keep
				// their old contents.
				return;
			}
		}
		else
		{
			int r, g, b;
			
			// 16.16 fixed-point step through the input per output pixel.
			dx = (iw << 16) / ow;
			dy = (ih << 16) / oh;
			
			// Downsample.
			c = dx >>> 16; // De-normalize.
			if (c == 0)
			{
				c = 1;
			}
			d = dy >>> 16;
			if (d == 0)
			{
				d = 1;
			}
			n = c * d;
			try
			{
				for (x = 0; x < ow; x++)
				{
					for (y = 0; y < oh; y++)
					{
						sx = x * dx >>> 16;
						sy = y * dy >>> 16;
						
						r = b = 0;
						g = 0;
						for (int i = 0; i < c; i++)
						{
							for (int j = 0; j < d; j++)
							{
								r += (input[(i + sx) + (j + sy) * iw] >> 16 & 0xFF);
								
								g += (input[(i + sx) + (j + sy) * iw] >> 8 & 0xFF);
								
								b += (input[(i + sx) + (j + sy) * iw] & 0xFF);
							}
						}
						
						r /= n;
						g /= n;
						b /= n;
						
						// Alpha bits are left 0; callers pass this result without alpha
						// processing, which treats every pixel as opaque.
						output[x + y * ow] = r << 16 | g << 8 | b;
					}
				}
			}
			catch (ArrayIndexOutOfBoundsException aioobe)
			{
				return;
			}
		}
	}
	
	/**
	 * Resizes with ImageFilter.filter on one float plane per channel, then clamps the truncated
	 * results with argb. If the float planes cannot be allocated, falls back to integer bilinear
	 * interpolation on the packed pixels.
	 */
	private static void resampleBilinear(int[] input, int[] output, int iw, int ih, int ow, int oh, boolean keepAlpha)
	{
		try
		{
			final float[][] iaa = keepAlpha ? new float[ih][iw] : null;
			final float[][] ira = new float[ih][iw];
			final float[][] iga = new float[ih][iw];
			final float[][] iba = new float[ih][iw];
			if (keepAlpha)
			{
				for (int y = 0; y < ih; y++)
				{
					for (int x = 0; x < iw; x++)
					{
						iaa[y][x] = (float)(input[x + y * iw] >>> 24);
						ira[y][x] = (float)(input[x + y * iw] >> 16 & 0xFF);
						iga[y][x] = (float)(input[x + y * iw] >> 8 & 0xFF);
						iba[y][x] = (float)(input[x + y * iw] & 0xFF);
					}
				}
			}
			else
			{
				for (int y = 0; y < ih; y++)
				{
					for (int x = 0; x < iw; x++)
					{
						ira[y][x] = (float)(input[x + y * iw] >> 16 & 0xFF);
						iga[y][x] = (float)(input[x + y * iw] >> 8 & 0xFF);
						iba[y][x] = (float)(input[x + y * iw] & 0xFF);
					}
				}
			}
			
			float[][] oaa = keepAlpha ? ImageFilter.filter(iaa, ih, iw, oh, ow) : null;
			float[][] ora = ImageFilter.filter(ira, ih, iw, oh, ow);
			float[][] oga = ImageFilter.filter(iga, ih, iw, oh, ow);
			float[][] oba = ImageFilter.filter(iba, ih, iw, oh, ow);
			
			if (keepAlpha)
			{
				for (int y = 0; y < oh; y++)
				{
					for (int x = 0; x < ow; x++)
					{
						output[x + y * ow] = argb((int)oaa[y][x], (int)ora[y][x], (int)oga[y][x], (int)oba[y][x]);
					}
				}
			}
			else
			{
				for (int y = 0; y < oh; y++)
				{
					for (int x = 0; x < ow; x++)
					{
						output[x + y * ow] = argb(0xFF, (int)ora[y][x], (int)oga[y][x], (int)oba[y][x]);
					}
				}
			}
		}
		catch (OutOfMemoryError oome) // Memory not enough. Use integer resampling.
		{
			// In this fallback, x0 and y0 are source positions in 16.16 form, the high half
			// picking the top-left neighbour and the low half its weight. For inW 100, outW 200
			// and x 1: 65536 / 200 = 327, times 100 is 32700, so ix is 0 and dx 32700, about
			// halfway to the next column.
			int inW = iw, inH = ih, outW = ow, outH = oh;
			int[] inP = input, outP = output;
			if (keepAlpha)
			{
				int ix, iy, ixy, oxy;
				int dx, ax;
				int dy, ay, axy;
				int x, y, a, r, g, b, x0, y0;
				try
				{
					for (x = 0; x < outW; x++)
					{
						for (y = 0; y < outH; y++)
						{
							x0 = (x << 16) / outW * inW;
							y0 = (y << 16) / outH * inH;
							
							ix = x0 >>> 16;
							iy = y0 >>> 16;
							ixy = ix + iy * inW;
							// On the last column or row the right or lower neighbour stays the
							// same pixel, so reads never step past the edge.
							ax = ay = axy = ixy;
							if (ix < inW - 1)
							{
								ax += 1;
								axy += 1;
							}
							if (iy < inH - 1)
							{
								ay += inW;
								axy += inW;
							}
							
							dx = x0 & 0xFFFF;
							dy = y0 & 0xFFFF;
							// Interpolates along x on both rows, shifts back from 16 bits, then
							// interpolates along y.
							a = (((inP[ixy] >>> 24) * (0xFFFF - dx) + (inP[ax] >>> 24) * dx) >>> 16) * (0xFFFF - dy) +
							    (((inP[ay] >>> 24) * (0xFFFF - dx) + (inP[axy] >>> 24) * dx) >>> 16) * dy >>> 16;
							r = (((inP[ixy] >> 16 & 0xFF) * (0xFFFF - dx) + (inP[ax] >> 16 & 0xFF) * dx) >>> 16) * (0xFFFF - dy) +
							    (((inP[ay] >> 16 & 0xFF) * (0xFFFF - dx) + (inP[axy] >> 16 & 0xFF) * dx) >>> 16) * dy >>> 16;
							g = (((inP[ixy] >> 8 & 0xFF) * (0xFFFF - dx) + (inP[ax] >> 8 & 0xFF) * dx) >>> 16) * (0xFFFF - dy) +
							    (((inP[ay] >> 8 & 0xFF) * (0xFFFF - dx) + (inP[axy] >> 8 & 0xFF) * dx) >>> 16) * dy >>> 16;
							b = (((inP[ixy] & 0xFF) * (0xFFFF - dx) + (inP[ax] & 0xFF) * dx) >>> 16) * (0xFFFF - dy) +
							    (((inP[ay] & 0xFF) * (0xFFFF - dx) + (inP[axy] & 0xFF) * dx) >>> 16) * dy >>> 16;
							
							oxy = x + y * outW;
							outP[oxy] = a << 24 | r << 16 | g << 8 | b;
						}
					}
				}
				catch (ArrayIndexOutOfBoundsException aioobe)
				{
					return;
				}
			}
			else
			{
				int ix, iy, ixy, oxy;
				int dx, ax;
				int dy, ay, axy;
				int x, y, r, g, b, x0, y0;
				try
				{
					for (x = 0; x < outW; x++)
					{
						for (y = 0; y < outH; y++)
						{
							x0 = (x << 16) / outW * inW;
							y0 = (y << 16) / outH * inH;
							
							ix = x0 >>> 16;
							iy = y0 >>> 16;
							ixy = ix + iy * inW;
							ax = ay = axy = ixy;
							if (ix < inW - 1)
							{
								ax += 1;
								axy += 1;
							}
							if (iy < inH - 1)
							{
								ay += inW;
								axy += inW;
							}
							
							dx = x0 & 0xFFFF;
							dy = y0 & 0xFFFF;
							r = (((inP[ixy] >> 16 & 0xFF) * (0xFFFF - dx) + (inP[ax] >> 16 & 0xFF) * dx) >>> 16) * (0xFFFF - dy) +
							    (((inP[ay] >> 16 & 0xFF) * (0xFFFF - dx) + (inP[axy] >> 16 & 0xFF) * dx) >>> 16) * dy >>> 16;
							g = (((inP[ixy] >> 8 & 0xFF) * (0xFFFF - dx) + (inP[ax] >> 8 & 0xFF) * dx) >>> 16) * (0xFFFF - dy) +
							    (((inP[ay] >> 8 & 0xFF) * (0xFFFF - dx) + (inP[axy] >> 8 & 0xFF) * dx) >>> 16) * dy >>> 16;
							b = (((inP[ixy] & 0xFF) * (0xFFFF - dx) + (inP[ax] & 0xFF) * dx) >>> 16) * (0xFFFF - dy) +
							    (((inP[ay] & 0xFF) * (0xFFFF - dx) + (inP[axy] & 0xFF) * dx) >>> 16) * dy >>> 16;
							
							oxy = x + y * outW;
							outP[oxy] = r << 16 | g << 8 | b;
						}
					}
				}
				catch (ArrayIndexOutOfBoundsException aioobe)
				{
					return;
				}
			}
		}
		catch (ArrayIndexOutOfBoundsException aioobe)
		{
		}
	}
	
	/**
	 * Replaces each pixel with the palette entry at the index the quantizer gives for it and
	 * advances the listener once per row; input is not changed.
	 */
	private static void mapPalette(int[] input, int[] output, int width, int height, ColorQuantizer cq, ProgressListener pl)
	{
		int[] palette = cq.getPalette();
		int x, y, xy;
		try
		{
			for (y = 0; y < height; y++)
			{
				for (x = 0; x < width; x++)
				{
					xy = x + y * width;
					output[xy] = palette[cq.nearestIndex(input[xy])];
				}
				if (pl != null)
				{
					pl.advance(1);
				}
			}
		}
		catch (ArrayIndexOutOfBoundsException aioobe)
		{
		}
	}
	
	/**
	 * Error diffusion: pixels are quantized left to right, top to bottom, and each pixel's error
	 * in all four channels is spread to its unvisited neighbours in output, so input is never
	 * altered.
	 */
	private static void ditherPalette(int[] input, int[] output, int width, int height, ColorQuantizer cq, ProgressListener pl)
	{
		int[] palette = cq.getPalette();
		int x, y, xy, xyi;
		int da, dr, dg, db;
		int mx, my;
		int ia, ir, ig, ib;
		try
		{
			mx = width - 1;
			my = height - 1;
			
			// Working on a copy lets the spread error accumulate in pixels not yet quantized.
			System.arraycopy(input, 0, output, 0, input.length);
			
			for (y = 0; y < height; y++)
			{
				for (x = 0; x < width; x++)
				{
					xy = x + y * width;
					
					ia = output[xy] >>> 24;
					ir = output[xy] >> 16 & 0xFF;
					ig = output[xy] >> 8 & 0xFF;
					ib = output[xy] & 0xFF;
					
					output[xy] = palette[cq.nearestIndex(output[xy])];
					
					// The error is the original colour minus the chosen palette colour, per
					// channel, alpha included.
					da = ia - (output[xy] >>> 24);
					dr = ir - (output[xy] >> 16 & 0xFF);
					dg = ig - (output[xy] >> 8 & 0xFF);
					db = ib - (output[xy] & 0xFF);
					
					// Floyd-Steinberg's kernel: Propagate error.
					if (x < mx)
					{
						xyi = xy + 1;
						// The weights 7, 3, 5 and 1 sixteenths are applied with an arithmetic
						// shift, which rounds negative errors down: dr -10 gives -70 >> 4 = -5.
						// argb clamps the sums so they stay valid channels.
						output[xyi] = argb((output[xyi] >>> 24) + (da * 7 >> 4), (output[xyi] >> 16 & 0xFF) + (dr * 7 >> 4),
						                   (output[xyi] >> 8 & 0xFF) + (dg * 7 >> 4), (output[xyi] & 0xFF) + (db * 7 >> 4));
					}
					// The row below exists only when y < my; its left neighbour is skipped on the
					// first column and its right one on the last.
					if (y < my)
					{
						if (x > 0)
						{
							xyi = xy + width - 1;
							output[xyi] = argb((output[xyi] >>> 24) + (da * 3 >> 4), (output[xyi] >> 16 & 0xFF) + (dr * 3 >> 4),
							                   (output[xyi] >> 8 & 0xFF) + (dg * 3 >> 4), (output[xyi] & 0xFF) + (db * 3 >> 4));
						}
						
						xyi = xy + width;
						output[xyi] = argb((output[xyi] >>> 24) + (da * 5 >> 4), (output[xyi] >> 16 & 0xFF) + (dr * 5 >> 4),
						                   (output[xyi] >> 8 & 0xFF) + (dg * 5 >> 4), (output[xyi] & 0xFF) + (db * 5 >> 4));
						
						if (x < mx)
						{
							xyi = xy + width + 1;
							output[xyi] = argb((output[xyi] >>> 24) + (da >> 4), (output[xyi] >> 16 & 0xFF) + (dr >> 4),
							                   (output[xyi] >> 8 & 0xFF) + (dg >> 4), (output[xyi] & 0xFF) + (db >> 4));
						}
					}
				}
				if (pl != null)
				{
					pl.advance(1);
				}
			}
		}
		catch (ArrayIndexOutOfBoundsException aioobe)
		{
		}
	}
}
