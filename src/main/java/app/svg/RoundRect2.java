/*
 * Loads, stores, lays out and draws a rounded rectangle filled with a tiled bitmap. load and save
 * share one stream layout: name, color, flags, six bounds floats, a boolean, then either a
 * size-prefixed encoded image or a width, height and raw ARGB pixels, then the base data. allocate
 * fills pixels from imagePath when they are missing. refresh converts bounds to screen units and
 * builds a tiled mask cut to the rounded shape, and paint draws that mask or falls back to a plain
 * rounded fill. animate writes keyframe values into bounds and calls refresh when geometry
 * changed.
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

/**
 * Rounded rectangle.
 */
public final class RoundRect2 extends Element
{
    /**
     * Model-space x, y, width, height, arc width and arc height; refresh maps the arc width with
     * the width's axis code and the arc height with the height's.
     */
    private double          bounds[] = new double[6];
    /**
     * Pixel size of the source bitmap, which is also the tile size that refresh repeats across the
     * rectangle.
     */
    private int             width;
    private int             height;
    /**
     * Row length of maskPixels: a whole number of tiles wide, so it can be larger than the
     * on-screen width.
     */
    private int             rowStride;
    private int             screenBounds[] = new int[6];
    /**
     * Source ARGB pixels, row by row, width * height long; null makes the next allocate reload
     * them from imagePath.
     */
    private int             pixels[];
    private int             maskPixels[];
    /**
     * True only after refresh finished building the mask; paint uses the plain fill while it is
     * false.
     */
    private boolean         maskReady = false;
    private String          imagePath;

    /**
     * RoundRect2 constructor.
     */
    public RoundRect2()
    {
        super();
        bounds[0] = 0.0;
        bounds[1] = 0.0;
        bounds[2] = 0.0;
        bounds[3] = 0.0;
        bounds[4] = 0.0;
        bounds[5] = 0.0;
    }

    /**
     * Read data from stream.
     * @param in the input stream
     */
    public final void load(DataInputStream in)
    {
        try
        {
            name = in.readUTF();
            color       = in.readInt();
            setFlags(in.readUnsignedByte());
            bounds[0] = (double) in.readFloat();
            bounds[1] = (double) in.readFloat();
            bounds[2] = (double) in.readFloat();
            bounds[3] = (double) in.readFloat();
            bounds[4] = (double) in.readFloat();
            bounds[5] = (double) in.readFloat();
            System.gc();
            // Bytes still to skip if an allocation fails, so the stream is left at the start of
            // the base data for readBase.
            long unread = 0;
            try
            {
                if (in.readBoolean())
                {
                    int size = in.readInt();
                    if (size < 0)
                    {
                        throw new IOException(
                            "Invalid image size: " + Integer.toString(size));
                    }
                    // Set before the byte array is allocated: if that allocation runs out of
                    // memory, the catch skips exactly size bytes; once readFully has consumed them
                    // it drops back to 0.
                    unread = size;
                    byte bytes[] = new byte[size];
                    in.readFully(bytes);
                    unread = 0;
                    Image image = Image.createImage(bytes, 0, size);
                    width = image.getWidth();
                    height = image.getHeight();
                    System.gc();
                    pixels = new int[width * height];
                    image.getRGB(pixels, 0, width, 0, 0, width, height);
                }
                else
                {
                    width = in.readInt();
                    height = in.readInt();
                    // The long product keeps a huge size from wrapping into a small or negative
                    // int before new int[] runs.
                    if (width < 0 || height < 0
                        || (long) width * (long) height > Integer.MAX_VALUE)
                    {
                        throw new IOException(
                            "Invalid image dimensions: "
                            + Integer.toString(width) + "x"
                            + Integer.toString(height));
                    }
                    // Each pixel is a 4-byte int, so a 10 by 20 raw image leaves 800 bytes to skip
                    // if the array cannot be allocated.
                    unread = (long) width * (long) height * 4;
                    pixels = new int[width * height];
                    unread = 0;
                    for (int i = 0; i < pixels.length; i++)
                    {
                        pixels[i] = in.readInt();
                    }
                }
            }
            catch (OutOfMemoryError error)
            {
                // The fallback is a 16 by 16 tile of the element color, which keeps the element
                // drawable after a failed load.
                AppUtil.skipFully(in, unread);
                width = 16;
                height = 16;
                pixels = new int[width * height];
                for (int i = 0; i < pixels.length; i++)
                {
                    pixels[i] = color;
                }
            }
            readBase(in);
        }
        catch (Throwable throwable)
        {
            // Checked exceptions such as IOException leave through sneakyThrow unchanged, since
            // this method declares none.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Write data to stream.
     * @param out the output stream
     */
    public final void save(DataOutputStream out)
    {
        try
        {
            out.writeUTF(name);
            out.writeInt(color);
            // write keeps only the low byte of the flags, matching the readUnsignedByte in load.
            out.write(getFlags());
            out.writeFloat((float) bounds[0]);
            out.writeFloat((float) bounds[1]);
            out.writeFloat((float) bounds[2]);
            out.writeFloat((float) bounds[3]);
            out.writeFloat((float) bounds[4]);
            out.writeFloat((float) bounds[5]);
            try
            {
                // The file is read fully into memory first so its length can be written ahead of
                // the bytes.
                InputStream in = Connector.openInputStream("file:///" + imagePath);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                AppUtil.copy(in, buffer, null);
                in.close();
                // The true flag is written only after the whole file was read, so a failed open
                // or read leaves nothing written before the raw-pixel branch.
                out.writeBoolean(true);
                out.writeInt(buffer.size());
                buffer.writeTo(out);
            }
            catch (Exception exception)
            {
                // Any failure reading the file falls back to the raw layout, which load reads back
                // when the flag is false.
                out.writeBoolean(false);
                out.writeInt(width);
                out.writeInt(height);
                for (int i = 0; i < pixels.length; i++)
                {
                    out.writeInt(pixels[i]);
                }
            }
            writeBase(out);
        }
        catch (Throwable throwable)
        {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Load image pixels if they are not loaded yet.
     */
    public final void allocate()
    {
        // Reloads only when pixels were never set or were cleared, as setProperty does when the
        // image path changes.
        if (pixels == null)
        {
            try
            {
                InputStream in = Connector.openInputStream("file:///" + imagePath);
                Image image = Image.createImage(in);
                in.close();
                System.gc();
                width  = image.getWidth();
                height = image.getHeight();
                pixels = new int[width * height];
                image.getRGB(pixels, 0, width, 0, 0, width, height);
            }
            catch (Throwable e)
            {
                // Any failure, including a missing file or running out of memory, yields a 16 by
                // 16 block of the current color.
                width = 16;
                height = 16;
                pixels = new int[width * height];
                for (int i = 0; i < pixels.length; i++)
                {
                    pixels[i] = color;
                }
            }
        }
    }

    /**
     * Build mask.
     */
    public final void refresh()
    {
        screenBounds[0] = toScreen(bounds[0], 0);
        screenBounds[1] = toScreen(bounds[1], 1);
        screenBounds[2] = toScreen(bounds[2], 2);
        screenBounds[3] = toScreen(bounds[3], 3);
        screenBounds[4] = toScreen(bounds[4], 2);
        screenBounds[5] = toScreen(bounds[5], 3);
        // Cleared first so that a failure part way through leaves paint on the plain fill rather
        // than on a stale or half-built mask.
        maskReady = false;
        try
        {
            // number of tiles needed to cover the rectangle
            int horzCount = (screenBounds[2] + width  - 1) / width;
            // Ceiling division: a 50-pixel-wide rectangle with a 16-pixel image gives (50 + 15) /
            // 16 = 4 tiles and a rowStride of 64. A zero image size makes this divide throw, and
            // the catch then leaves the plain-fill fallback.
            int vertCount = (screenBounds[3] + height - 1) / height;
            rowStride = width * horzCount;
            System.gc();
            maskPixels = new int[rowStride * height * vertCount];
            // Tiling
            for (int horzIndex = 0; horzIndex < horzCount; horzIndex++)
            {
                for (int vertIndex = 0; vertIndex < vertCount; vertIndex++)
                {
                    for (int tileRow = 0; tileRow < height; tileRow++)
                    {
                        // Copies one image row into tile (horzIndex, vertIndex); the destination
                        // offset moves by width for each tile column and by rowStride for each
                        // mask row.
                        System.arraycopy(
                            pixels, width * tileRow,
                            maskPixels,
                            width * horzIndex +
                            (vertIndex * height + tileRow) * rowStride,
                            width);
                    }
                }
            }
            // draw the rounded shape to find the pixels outside it
            Image maskImage = Image.createImage(
                screenBounds[2], screenBounds[3]);
            Graphics graphics = maskImage.getGraphics();
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, screenBounds[2], screenBounds[3]);
            graphics.setColor(0xFFFFFF);
            graphics.fillRoundRect(
                0, 0, screenBounds[2], screenBounds[3],
                screenBounds[4], screenBounds[5]);
            System.gc();
            // Same length and stride as maskPixels, so index i refers to the same pixel in both;
            // entries past the rectangle stay 0 and are cleared too.
            int contourPixels[] = new int[maskPixels.length];
            maskImage.getRGB(contourPixels, 0, rowStride, 0, 0,
                screenBounds[2], screenBounds[3]);
            for (int index = 0; index < contourPixels.length; index++)
            {
                // Black marks the area outside the rounded corners; zeroing alpha there makes
                // drawRGB skip those pixels.
                if ((contourPixels[index] & 0xFFFFFF) == 0)
                {
                    maskPixels[index] = 0x00000000;
                }
            }
            maskReady = true;
        }
        catch (Throwable throwable)
        {
            // mask stays unavailable; draw falls back to a plain fill
        }
        System.gc();
    }

    /**
     * Draw element.
     * @param graphics the graphics object
     */
    public final void paint(Graphics graphics)
    {
        if (hidden)
        {
            return;
        }
        // The mask is used only when the document fills backgrounds and the last refresh
        // succeeded.
        if (maskReady && parent.document.fillBackground)
        {
            graphics.drawRGB(maskPixels, 0, rowStride,
                screenBounds[0], screenBounds[1],
                screenBounds[2], screenBounds[3], true);
        }
        else
        {
            // Without fillBackground no color is set, so the fill uses whatever color earlier
            // drawing left on graphics.
            if (parent.document.fillBackground)
            {
                graphics.setColor(color);
            }
            graphics.fillRoundRect(
                screenBounds[0], screenBounds[1],
                screenBounds[2], screenBounds[3],
                screenBounds[4], screenBounds[5]);
        }
    }

    /**
     * Apply animation.
     * @param canvas do update canvas
     * @param update do update element
     */
    public final void animate(boolean canvas, boolean update)
    {
        for (int i = 0; i < keyframeCount; i++)
        {
            Keyframe keyframe = (Keyframe) keyframes.elementAt(i);
            keyframe.updatePosition(parent.document.currentFrame);
            if (!keyframe.isActive())
            {
                continue;
            }
            switch (keyframe.getPropertyId())
            {
                case 0:
                    setVisibility(ShapeMath.lerp(
                        keyframe.getValue(), keyframe.getProgress()));
                    break;
                // Color does not set update: it is not part of the mask and shows only in the
                // plain fill or in fallback pixels.
                case 1:
                    color = ShapeMath.lerpColor(
                        keyframe.getValue(), keyframe.getProgress());
                    break;
                case 2:
                    bounds[0] = ShapeMath.lerp(
                        keyframe.getValue(), keyframe.getProgress());
                    update = true;
                    break;
                case 3:
                    bounds[1] = ShapeMath.lerp(
                        keyframe.getValue(), keyframe.getProgress());
                    update = true;
                    break;
                case 4:
                    bounds[2] = ShapeMath.lerp(
                        keyframe.getValue(), keyframe.getProgress());
                    update = true;
                    break;
                case 5:
                    bounds[3] = ShapeMath.lerp(
                        keyframe.getValue(), keyframe.getProgress());
                    update = true;
                    break;
                // Arc changes set update so the mask is rebuilt.
                case 6:
                    bounds[4] = ShapeMath.lerp(
                        keyframe.getValue(), keyframe.getProgress());
                    update = true;
                    break;
                case 7:
                    bounds[5] = ShapeMath.lerp(
                        keyframe.getValue(), keyframe.getProgress());
                    update = true;
                    break;
            }
        }
        // Geometry changes reach the screen only when canvas is true; pixels are not reloaded
        // here.
        if (canvas && update)
        {
            refresh();
        }
    }

    /**
     * Get attribute by id.
     * @param attribute attribute id
     * @param element element index
     */
    public final Object getProperty(int attribute, int element)
    {
        switch (attribute)
        {
            case 0x02: return new Double(bounds[0]);
            case 0x03: return new Double(bounds[1]);
            case 0x04: return new Double(bounds[2]);
            case 0x05: return new Double(bounds[3]);
            case 0x06: return new Double(bounds[4]);
            case 0x07: return new Double(bounds[5]);
            // 0x1E returns the path as stored, which stays null until setProperty sets it.
            case 0x1E: return imagePath;
        }
        return null;
    }

    /**
     * Set attribute by id.
     * @param value attribute value
     * @param attribute attribute id
     * @param element element index
     */
    public final void setProperty(Object value, int attribute, int element)
    {
        switch (attribute)
        {
            case 0x02:
                // Values must be Double, or the cast throws ClassCastException; screen bounds
                // change only at the next refresh.
                bounds[0] = ((Double) value).doubleValue();
                break;
            case 0x03:
                bounds[1] = ((Double) value).doubleValue();
                break;
            case 0x04:
                bounds[2] = ((Double) value).doubleValue();
                break;
            case 0x05:
                bounds[3] = ((Double) value).doubleValue();
                break;
            case 0x06:
                bounds[4] = ((Double) value).doubleValue();
                break;
            case 0x07:
                bounds[5] = ((Double) value).doubleValue();
                break;
            case 0x1E:
                imagePath = (String) value;
                // Clearing pixels makes the next allocate read the new path; the mask is not
                // rebuilt here.
                pixels = null;
                break;
        }
    }

    /**
     * Rethrow any throwable without declaring it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T
    {
        // The cast to T is erased at runtime, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) throwable;
    }
}
