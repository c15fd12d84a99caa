/*
 * Draws a bitmap into a rectangle given in document units, either once, tiled horizontally,
 * vertically or both, or scaled to fit. load and save move the element through a binary stream,
 * preferring the source file's PNG bytes and otherwise writing raw ARGB pixels, and they fall back
 * to a 16x16 block of the element's color when memory runs out. refresh turns bounds into screen
 * pixels and works out the tile counts or the scaled copy that paint then uses, so it must run
 * after bounds, fill mode or image change and before paint. animate writes keyframe values into
 * visibility, color and bounds, and calls refresh when geometry moved.
 */
package app.svg;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.compat.AppUtil;
import app.core.ImageTools;

public final class ImageItem2 extends Element {

	/**
	 * Rectangle as x, y, width, height; refresh maps entry n through toScreen with axis index n
	 * into screenBounds.
	 */
	private double[] bounds;

	/**
	 * 1 tiles horizontally, 2 vertically, 3 both ways, 4 scales to the bounds; any other value
	 * draws the image once at its own size.
	 */
	private int fillMode;

	private int[] screenBounds;

	private Image image;
	private Image scaledImage;
	/**
	 * True only in fill mode 4 when the screen size differs from the image size; paint then draws
	 * scaledImage instead of tiles.
	 */
	private boolean usesScaledImage;

	private int width;
	private int height;

	/**
	 * Copies paint draws along each axis; refresh rounds up so a partial last tile still reaches
	 * the edge, where paint's clip cuts it.
	 */
	private int tileCountX;
	private int tileCountY;

	private String path;
	/**
	 * Reused buffer for the caller's clip, so paint allocates nothing per call.
	 */
	private int[] savedClip = new int[4];

	public ImageItem2() {
		this.bounds = new double[4];
		this.screenBounds = new int[4];
		this.bounds[0] = 0d;
		this.bounds[1] = 0d;
		this.bounds[2] = 0d;
		this.bounds[3] = 0d;
	}

	/**
	 * Reads the layout save produces, in the same order: name, color, mode, four bounds,
	 * fill mode, a flag, then PNG bytes or raw ARGB pixels, then the extra data.
	 */
	public final void load(DataInputStream input) {
		try {
			name = input.readUTF();
			color = input.readInt();
			setFlags(input.readUnsignedByte());
			bounds[0] = (double) input.readFloat();
			bounds[1] = (double) input.readFloat();
			bounds[2] = (double) input.readFloat();
			bounds[3] = (double) input.readFloat();
			fillMode = input.readUnsignedByte();

			// Frees memory before the large pixel or PNG allocation below, making the
			// out-of-memory fallback less likely.
			System.gc();

			// Bytes of image payload still in the stream if an allocation fails; the handler skips
			// them so readBase starts at the right offset, e.g. a 100x50 raw image leaves 20000
			// bytes.
			long unread = 0;
			try {
				if (input.readBoolean()) {
					int pngLength = input.readInt();
					if (pngLength < 0) {
						throw new IOException("Invalid image data length: " + pngLength);
					}
					unread = pngLength;
					byte[] pngData = new byte[pngLength];
					input.readFully(pngData);
					unread = 0;

					image = Image.createImage(pngData, 0, pngData.length);
					width = image.getWidth();
					height = image.getHeight();
				} else {
					int storedWidth = input.readInt();
					int storedHeight = input.readInt();
					// Rejecting non-positive sizes and products above Integer.MAX_VALUE keeps
					// width * height from overflowing the array length.
					if (storedWidth <= 0 || storedHeight <= 0 || storedWidth > Integer.MAX_VALUE / storedHeight) {
						throw new IOException("Invalid image size: " + storedWidth + "x" + storedHeight);
					}
					width = storedWidth;
					height = storedHeight;

					// The long multiply keeps the byte count exact even where four times the pixel
					// count exceeds the int range.
					unread = 4L * width * height;
					int[] rgba = new int[width * height];
					for (int i = 0; i < rgba.length; i++) {
						rgba[i] = input.readInt();
					}
					unread = 0;

					image = Image.createRGBImage(rgba, width, height, true);
				}
			} catch (OutOfMemoryError e) {
				// Once the payload is skipped, a 16x16 tile of the element's color stands in for
				// the image.
				AppUtil.skipFully(input, unread);
				width = 16;
				height = 16;

				int[] base = new int[width * height];
				for (int i = 0; i < base.length; i++) {
					base[i] = color;
				}

				image = Image.createRGBImage(base, width, height, true);
			}

			// Extra data follows the image, mirroring writeBase at the end of save.
			readBase(input);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public final void save(DataOutputStream output) {
		try {
			output.writeUTF(name);
			output.writeInt(color);
			output.writeByte(getFlags());
			output.writeFloat((float) bounds[0]);
			output.writeFloat((float) bounds[1]);
			output.writeFloat((float) bounds[2]);
			output.writeFloat((float) bounds[3]);
			output.writeByte(fillMode);

			try {
				// A missing or unreadable file raises an exception here and sends save to the raw
				// pixel branch instead.
				InputStream fileStream = Connector.openInputStream("file:///" + path);

				ByteArrayOutputStream fileData = new ByteArrayOutputStream();
				AppUtil.copy(fileStream, fileData, null);
				fileStream.close();

				// The file is read whole before anything is written, so the length prefix matches
				// the bytes copied; load reads exactly that many bytes back.
				output.writeBoolean(true);
				output.writeInt(fileData.size());
				fileData.writeTo(output);
			} catch (Exception ex) {
				System.gc();
				try {
					// Pixels are read back row by row with a scanlength of width, matching the
					// order in which load's raw branch refills its array.
					int[] rgba = new int[width * height];
					image.getRGB(rgba, 0, width, 0, 0, width, height);
					output.writeBoolean(false);
					output.writeInt(width);
					output.writeInt(height);
					for (int i = 0; i < rgba.length; i++) {
						output.writeInt(rgba[i]);
					}
				} catch (OutOfMemoryError e) {
					output.writeBoolean(false);
					output.writeInt(16);
					output.writeInt(16);
					for (int i = 0; i < 256; i++) {
						output.writeInt(color);
					}
				}
			}

			writeBase(output);
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Loads from path only when no image is present, as after construction or a path change; load
	 * already sets the image, so this does not reopen the file afterwards.
	 */
	public final void allocate() {
		if (image == null) {
			try {
				InputStream fileStream = Connector.openInputStream("file:///" + path);

				image = Image.createImage(fileStream);
				fileStream.close();

				width = image.getWidth();
				height = image.getHeight();
			} catch (Exception ex) {
				width = 16;
				height = 16;

				int[] base = new int[width * height];
				for (int i = 0; i < base.length; i++) {
					base[i] = color;
				}

				image = Image.createRGBImage(base, width, height, true);
			}
		}
	}

	public final void refresh() {
		screenBounds[0] = toScreen(bounds[0], 0);
		screenBounds[1] = toScreen(bounds[1], 1);
		screenBounds[2] = toScreen(bounds[2], 2);
		screenBounds[3] = toScreen(bounds[3], 3);

		if (fillMode == 1) {
			// Ceiling division: a 100-pixel-wide area with a 32-pixel image gives (100 + 31) / 32
			// = 4 tiles, the last one clipped.
			tileCountX = (screenBounds[2] + width - 1) / width;
			tileCountY = 1;
			usesScaledImage = false;
			scaledImage = null;
		} else if (fillMode == 2) {
			tileCountX = 1;
			tileCountY = (screenBounds[3] + height - 1) / height;
			usesScaledImage = false;
			scaledImage = null;
		} else if (fillMode == 3) {
			tileCountX = (screenBounds[2] + width - 1) / width;
			tileCountY = (screenBounds[3] + height - 1) / height;
			usesScaledImage = false;
			scaledImage = null;
		} else if (fillMode == 4) {
			// With no image, or an exact size match, one unscaled copy is drawn.
			if (image == null || (screenBounds[2] == width && screenBounds[3] == height)) {
				tileCountX = 1;
				tileCountY = 1;
				usesScaledImage = false;
			} else {
				// Rescales only when the cached copy's size differs, so repeated refreshes at the
				// same size reuse it; the fourth argument is true when either axis grows.
				if (scaledImage == null || scaledImage.getWidth() != screenBounds[2] || scaledImage.getHeight() != screenBounds[3]) {
					scaledImage = ImageTools.scale(
						image,
						screenBounds[2],
						screenBounds[3],
						screenBounds[2] > width || screenBounds[3] > height,
						false
					);
				}
				usesScaledImage = true;
				return;
			}
		} else {
			// Unknown fill modes draw a single copy.
			tileCountX = 1;
			tileCountY = 1;
			usesScaledImage = false;
			scaledImage = null;
		}
	}

	public final void paint(Graphics g) {
		if (hidden) {
			return;
		}
		// Nothing is drawn unless the owning document's fillBackground flag is set.
		if (parent.document.fillBackground) {
			if (usesScaledImage && scaledImage != null) {
				g.drawImage(scaledImage, screenBounds[0], screenBounds[1], Graphics.TOP | Graphics.LEFT);
			} else {
				if (image != null) {
					// The caller's clip is saved, narrowed to the bounds so tiles past the
					// rectangle are cut, then restored so later drawing is not clipped.
					savedClip[0] = g.getClipX();
					savedClip[1] = g.getClipY();
					savedClip[2] = g.getClipWidth();
					savedClip[3] = g.getClipHeight();
					g.clipRect(screenBounds[0], screenBounds[1], screenBounds[2], screenBounds[3]);
					for (int i = 0; i < tileCountX; i++) {
						for (int j = 0; j < tileCountY; j++) {
							g.drawImage(
								image,
								screenBounds[0] + i * width,
								screenBounds[1] + j * height,
								Graphics.TOP | Graphics.LEFT
							);
						}
					}
					g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
				} else {
					// Without an image, as before allocate, a solid rectangle in the element's
					// color fills the bounds.
					g.setColor(color);
					g.fillRect(screenBounds[0], screenBounds[1], screenBounds[2], screenBounds[3]);
				}
			}
		}
	}

	public final void animate(boolean transformed, boolean geometry) {
		// Each keyframe is moved to the document's current frame; only active ones apply their
		// interpolated value.
		for (int i = 0; i < keyframeCount; i++) {
			Keyframe frame = (Keyframe) keyframes.elementAt(i);
			frame.updatePosition(parent.document.currentFrame);
			if (frame.isActive()) {
				// The keyframe's getPropertyId value selects the property: 0 visibility, 1 color, 2 to 5 the
				// four bounds.
				switch (frame.getPropertyId()) {
					case 0: {
						setVisibility(ShapeMath.lerp(frame.getValue(), frame.getProgress()));
						break;
					}

					case 1: {
						color = ShapeMath.lerpColor(frame.getValue(), frame.getProgress());
						break;
					}

					case 2: {
						bounds[0] = ShapeMath.lerp(frame.getValue(), frame.getProgress());
						// Bounds changes set geometry so refresh runs; visibility and color
						// changes need no new layout.
						geometry = true;
						break;
					}

					case 3: {
						bounds[1] = ShapeMath.lerp(frame.getValue(), frame.getProgress());
						geometry = true;
						break;
					}

					case 4: {
						bounds[2] = ShapeMath.lerp(frame.getValue(), frame.getProgress());
						geometry = true;
						break;
					}

					case 5: {
						bounds[3] = ShapeMath.lerp(frame.getValue(), frame.getProgress());
						geometry = true;
						break;
					}
				}
			}
		}
		// Layout is recomputed only when the caller passes transformed and some geometry changed.
		if (transformed && geometry) {
			refresh();
		}
	}

	/**
	 * Ids 2 to 5 give the bounds as Double, 29 the fill mode as Integer, 30 the path; any other id
	 * gives null.
	 */
	public final Object getProperty(int property, int value) {
		switch (property) {
			case 2:
				return new Double(bounds[0]);

			case 3:
				return new Double(bounds[1]);

			case 4:
				return new Double(bounds[2]);

			case 5:
				return new Double(bounds[3]);

			case 29:
				return new Integer(fillMode);

			case 30:
				return path;
		}
		return null;
	}

	/**
	 * arg must have the type getProperty returns for the same id, or the cast throws; bounds and
	 * fill mode take effect on screen after the next refresh.
	 */
	public final void setProperty(Object arg, int property, int value) {
		switch (property) {
			case 2:
				bounds[0] = ((Double) arg).doubleValue();
				break;

			case 3:
				bounds[1] = ((Double) arg).doubleValue();
				break;

			case 4:
				bounds[2] = ((Double) arg).doubleValue();
				break;

			case 5:
				bounds[3] = ((Double) arg).doubleValue();
				break;

			case 29:
				fillMode = ((Integer) arg).intValue();
				break;

			case 30:
				path = (String) arg;
				// Clearing both images makes allocate open the new path, and stops the old scaled
				// image from being drawn.
				image = null;
				scaledImage = null;
				break;
		}
	}

	// Rethrows any throwable unchecked, so checked I/O exceptions pass without a throws clause.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
