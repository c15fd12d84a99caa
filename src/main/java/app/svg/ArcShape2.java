/*
 * Draws an arc inside a bounding box, either as a flat fillArc in the element colour or as a
 * bitmap tiled across the box and cut to the arc shape. load and save stream the bounds, the
 * angles and the bitmap, which is stored either as the encoded image file or as raw ARGB ints.
 * allocate decodes the file named by imagePath when no pixels are held. refresh converts the
 * bounds to screen units and builds maskPixels, the tiled bitmap with everything outside the arc
 * made transparent. paint draws that buffer, or falls back to fillArc when it is not ready.
 * animate and setProperty change bounds and angles, and refresh must run again after them.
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

public final class ArcShape2 extends Element {
    /**
     * Document-space x, y, width and height of the arc's bounding box, converted to screen units
     * on axes 0 to 3 in refresh.
     */
    private double[] bounds;
    private int[] screenBounds;
    /**
     * Start and extent of the arc in degrees, passed straight to Graphics.fillArc; they are stored
     * as shorts, so only their low 16 bits survive a save.
     */
    private int startAngle;
    private int arcAngle;

    private String imagePath;
    /**
     * ARGB texture in row-major order, imageWidth entries per row; null until load or allocate
     * fills it, and setProperty clears it when the path changes.
     */
    private int[] pixels;
    private int imageWidth;
    private int imageHeight;
    /**
     * Tiled and arc-clipped copy of pixels with maskStride ints per row, meaningful only while
     * maskReady is true.
     */
    private int[] maskPixels;
    private int maskStride;
    /**
     * True only once refresh has built the whole mask; paint checks it before touching maskPixels.
     */
    private boolean maskReady;

    public ArcShape2() {
        bounds = new double[4];
        screenBounds = new int[4];
        maskReady = false;
        bounds[0] = 0.0D;
        bounds[1] = 0.0D;
        bounds[2] = 0.0D;
        bounds[3] = 0.0D;
        startAngle = 0;
        arcAngle = 0;
    }

    /**
     * Field order must match save exactly: name, colour, kind byte, four bounds floats, two
     * angle shorts, an image block, then extras.
     */
    @Override
    public final void load(DataInputStream dataInputStream) {
        try {
            name = dataInputStream.readUTF();
            color = dataInputStream.readInt();
            setFlags(dataInputStream.readUnsignedByte());
            bounds[0] = dataInputStream.readFloat();
            bounds[1] = dataInputStream.readFloat();
            bounds[2] = dataInputStream.readFloat();
            bounds[3] = dataInputStream.readFloat();
            startAngle = dataInputStream.readShort();
            arcAngle = dataInputStream.readShort();
            System.gc();

            // Bytes of the image block still unread, so that an OutOfMemoryError during allocation
            // can skip them and leave the stream aligned for readBase.
            long pending = 0L;
            try {
                if(dataInputStream.readBoolean()) {
                    int i = dataInputStream.readInt();
                    if(i < 0) {
                        throw new IOException("Invalid image length: " + i);
                    }
                    // Set before the byte array is allocated, so if that allocation fails the
                    // catch skips all i encoded bytes; after readFully it drops to 0, since a
                    // failure while decoding has nothing left to skip.
                    pending = i;
                    byte[] bytes = new byte[i];
                    dataInputStream.readFully(bytes);
                    pending = 0L;
                    // Data that cannot be decoded throws IllegalArgumentException, which the
                    // OutOfMemoryError catch does not handle, so load as a whole fails.
                    Image image = Image.createImage(bytes, 0, i);
                    imageWidth = image.getWidth();
                    imageHeight = image.getHeight();
                    System.gc();
                    pixels = new int[imageWidth * imageHeight];
                    image.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
                } else {
                    imageWidth = dataInputStream.readInt();
                    imageHeight = dataInputStream.readInt();
                    if(imageWidth < 0 || imageHeight < 0
                            || (imageHeight != 0 && imageWidth > Integer.MAX_VALUE / imageHeight)) {
                        throw new IOException("Invalid image size: " + imageWidth + "x" + imageHeight);
                    }
                    // Four bytes per ARGB int, computed in long; a 3x2 image gives 24 bytes to
                    // skip if the array allocation fails.
                    pending = (long)imageWidth * imageHeight * 4L;
                    pixels = new int[imageWidth * imageHeight];
                    for(int i = 0; i < pixels.length; ++i) {
                        pixels[i] = dataInputStream.readInt();
                    }
                    pending = 0L;
                }
            } catch (OutOfMemoryError outofmemoryerror) {
                // Skipping the unread image bytes keeps the following fields at the right offset;
                // pending is 0 when the failure came after the data was consumed.
                AppUtil.skipFully(dataInputStream, pending);
                // When memory runs out, the bitmap becomes a 16x16 block of the element colour, so
                // tiling in refresh still has pixels to work with.
                imageWidth = 16;
                imageHeight = 16;
                pixels = new int[imageWidth * imageHeight];
                for(int i = 0; i < pixels.length; ++i) {
                    pixels[i] = color;
                }
            }

            // Base element data follows the image block, in the order writeBase produces it.
            readBase(dataInputStream);
            return;
        } catch (Throwable e) {
            // Every failure, including the IOExceptions above, leaves load through rethrow
            // unchanged, even though the method declares no checked exceptions.
            throw rethrow(e);
        }
    }

    @Override
    public final void save(DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeUTF(name);
            dataOutputStream.writeInt(color);
            dataOutputStream.writeByte(getFlags());
            dataOutputStream.writeFloat((float)bounds[0]);
            dataOutputStream.writeFloat((float)bounds[1]);
            dataOutputStream.writeFloat((float)bounds[2]);
            dataOutputStream.writeFloat((float)bounds[3]);
            dataOutputStream.writeShort(startAngle);
            dataOutputStream.writeShort(arcAngle);

            // The file at imagePath is read fully into memory before anything is written, so a
            // failure to open or read it leaves the output untouched and the catch writes a
            // complete raw block instead.
            try {
                InputStream inputStream = Connector.openInputStream("file:///" + imagePath);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                AppUtil.copy(inputStream, byteArrayOutputStream, null);
                inputStream.close();
                byte[] encoded = byteArrayOutputStream.toByteArray();
                dataOutputStream.writeBoolean(true);
                dataOutputStream.writeInt(encoded.length);
                dataOutputStream.write(encoded, 0, encoded.length);
            } catch (Exception exception) {
                // Raw form: false, width, height, then width*height ints, matching the else branch
                // in load; it needs pixels already set by load or allocate.
                dataOutputStream.writeBoolean(false);
                dataOutputStream.writeInt(imageWidth);
                dataOutputStream.writeInt(imageHeight);
                for(int i = 0; i < pixels.length; ++i) {
                    dataOutputStream.writeInt(pixels[i]);
                }
            }

            writeBase(dataOutputStream);
            return;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }


    public final void allocate() {
        // Loads only when pixels is null, as after construction or after setProperty changes the
        // image path; once pixels is set, by success or fallback, later calls do nothing.
        if(pixels == null) {
            try {
                InputStream inputStream;
                Image image = Image.createImage(inputStream = Connector.openInputStream("file:///" + imagePath));
                inputStream.close();
                System.gc();
                imageWidth = image.getWidth();
                imageHeight = image.getHeight();
                pixels = new int[imageWidth * imageHeight];
                image.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
                return;
            } catch (Throwable throwable) {
                // A missing file, bad data or lack of memory leaves a 16x16 block of the element
                // colour, the same fallback load uses.
                imageWidth = 16;
                imageHeight = 16;
                pixels = new int[imageWidth * imageHeight];
                for(int i = 0; i < pixels.length; ++i) {
                    pixels[i] = color;
                }
            }
        }
    }

    @Override
    public final void refresh() {
        // Axes 0 and 1 give the position; axes 2 and 3 give the width and height.
        screenBounds[0] = toScreen(bounds[0], 0);
        screenBounds[1] = toScreen(bounds[1], 1);
        screenBounds[2] = toScreen(bounds[2], 2);
        screenBounds[3] = toScreen(bounds[3], 3);
        // Cleared first so that if anything below throws, paint uses fillArc rather than a mask
        // built for the old bounds.
        maskReady = false;

        try {
            // Whole tiles needed to cover the width, rounded up: a 50-pixel-wide arc with a
            // 16-pixel image needs (50 + 15) / 16 = 4 tiles, giving maskStride 64.
            int i = (screenBounds[2] + imageWidth - 1) / imageWidth;
            int j = (screenBounds[3] + imageHeight - 1) / imageHeight;
            maskStride = imageWidth * i;
            System.gc();
            // The buffer covers whole tiles and may reach past the screen size; drawRGB later
            // reads only the first screenBounds[2] columns of the first screenBounds[3] rows.
            maskPixels = new int[maskStride * imageHeight * j];

            int i1;
            int j1;
            for(i1 = 0; i1 < i; ++i1) {
                for(j1 = 0; j1 < j; ++j1) {
                    for(int k1 = 0; k1 < imageHeight; ++k1) {
                        // Copies source row k1 into tile (i1, j1), which starts at column
                        // imageWidth * i1 and row imageHeight * j1 of the buffer.
                        System.arraycopy(pixels, imageWidth * k1, maskPixels, imageWidth * i1 + (imageHeight * j1 + k1) * maskStride, imageWidth);
                    }
                }
            }

            Image image;
            Graphics graphics;
            (graphics = (image = Image.createImage(screenBounds[2], screenBounds[3])).getGraphics()).setColor(0);
            graphics.fillRect(0, 0, screenBounds[2], screenBounds[3]);
            graphics.setColor(-1);
            graphics.fillArc(0, 0, screenBounds[2], screenBounds[3], startAngle, arcAngle);
            System.gc();
            int[] ai;
            // maskStride serves as the scan length so each row lines up with the same row of
            // maskPixels; entries past the drawn width and height stay 0.
            image.getRGB(ai = new int[maskPixels.length], 0, maskStride, 0, 0, screenBounds[2], screenBounds[3]);
            int k = 0;

            for(int l = ai.length; k < l; ++k) {
                // Alpha is masked off because opaque black reads back with a full alpha byte; a
                // pixel with zero RGB lies outside the arc or outside the drawn area, so its mask
                // entry becomes fully transparent.
                if((ai[k] & 16777215) == 0) {
                    maskPixels[k] = 0;
                }
            }

            // Reached only if every step succeeded; a zero imageWidth, missing pixels, a zero
            // screen size or lack of memory end in the empty catch, leaving maskReady false so
            // paint draws a flat arc.
            maskReady = true;
        } catch (Throwable throwable) {
        }

        System.gc();
    }

    @Override
    public final void paint(Graphics graphics) {
        if(!hidden) {
            // The textured mask is used only when the document fills backgrounds; otherwise the
            // arc is drawn with fillArc.
            if(maskReady && parent.document.fillBackground) {
                // processAlpha is true, so entries zeroed in refresh leave whatever is underneath
                // visible.
                graphics.drawRGB(maskPixels, 0, maskStride, screenBounds[0], screenBounds[1], screenBounds[2], screenBounds[3], true);
            } else {
                // Without fillBackground the colour stays as the caller last set it on graphics.
                if(parent.document.fillBackground) {
                    graphics.setColor(color);
                }

                graphics.fillArc(screenBounds[0], screenBounds[1], screenBounds[2], screenBounds[3], startAngle, arcAngle);
            }
        }
    }

    @Override
    public final void animate(boolean flag, boolean flag1) {
        // Each keyframe is moved to the document's current frame before its active state and value
        // are read.
        for(int i = 0; i < keyframeCount; ++i) {
            Keyframe keyframe;
            (keyframe = (Keyframe)keyframes.elementAt(i)).updatePosition(parent.document.currentFrame);
            if(keyframe.isActive()) {
                int j;
                // The value from getPropertyId selects the property: 0 visibility, 1 colour, 2 to 5 bounds,
                // 8 and 9 angles. All other values are ignored.
                switch(j = keyframe.getPropertyId()) {
                    case 0:
                        setVisibility(ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress()));
                        break;
                    case 1:
                        color = ShapeMath.lerpColor(keyframe.getValue(), keyframe.getProgress());
                        break;
                    case 2:
                        bounds[0] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                        flag1 = true;
                        break;
                    case 3:
                        bounds[1] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                        flag1 = true;
                        break;
                    case 4:
                        bounds[2] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                        flag1 = true;
                        break;
                    case 5:
                        bounds[3] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                        flag1 = true;
                        break;
                    case 6:
                    case 7:
                    default:
                        break;
                    case 8:
                        startAngle = ShapeMath.lerpRound(keyframe.getValue(), keyframe.getProgress());
                        flag1 = true;
                        break;
                    case 9:
                        arcAngle = ShapeMath.lerpRound(keyframe.getValue(), keyframe.getProgress());
                        flag1 = true;
                }
            }
        }

        // flag1 arrives as the caller's dirty state and is set by any bounds or angle change;
        // visibility and colour alone do not trigger refresh, and refresh runs only when flag also
        // allows it.
        if(flag && flag1) {
            refresh();
        }

    }

    @Override
    public final Object getProperty(int i, int j) {
        // The second argument is ignored; ids 2 to 5 give bounds as Double, 8 and 9 give the
        // angles as Integer and 30 gives the image path.
        switch(i) {
            case 2:
                return new Double(bounds[0]);
            case 3:
                return new Double(bounds[1]);
            case 4:
                return new Double(bounds[2]);
            case 5:
                return new Double(bounds[3]);
            case 6:
            case 7:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            default:
                return null;
            case 8:
                return new Integer(startAngle);
            case 9:
                return new Integer(arcAngle);
            case 30:
                return imagePath;
        }
    }

    @Override
    public final void setProperty(Object obj, int i, int j) {
        // obj must have the type getProperty returns for the same id, or the cast throws
        // ClassCastException; changes reach the screen only after refresh.
        switch(i) {
            case 2:
                bounds[0] = ((Double)obj).doubleValue();
                break;
            case 3:
                bounds[1] = ((Double)obj).doubleValue();
                break;
            case 4:
                bounds[2] = ((Double)obj).doubleValue();
                break;
            case 5:
                bounds[3] = ((Double)obj).doubleValue();
                break;
            case 6:
            case 7:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            default:
                break;
            case 8:
                startAngle = ((Integer)obj).intValue();
                break;
            case 9:
                arcAngle = ((Integer)obj).intValue();
                break;
            case 30:
                imagePath = (String)obj;
                // Dropping the pixels makes the next allocate load the new file, and refresh
                // should follow it.
                pixels = null;
                break;
            
        }
    }

    // Rethrows the original exception unchanged, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
