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
 * A polygon filled with a tiled image texture, with a solid-color triangle fan when rasterizing is
 * not possible.
 */
public final class TexturedPolygon extends Element {
	// *** RUNTIME DATA ***
	
	/** Polygon vertices, in unscaled world coordinates. */
	private double[][] vertices;
	
	/** Screen coordinates vertices. */
	private int[][] screenVertices;
	
	/** Bounding box: minimum x, minimum y, width, height. */
	private double[] bounds = new double[4];
	
	/** Copy of <TT>bounds</TT> in screen coords. */
	private int[] screenBounds = new int[4];
	
	/** Image pixels data. Permanently kept at size: width*height. */
	private int[] pixels;
	
	/** Width and height of the polygon's pixel map. */
	private int width, height;
	
	
  /** Whether to apply the fast rasterization as
   * opposed to vector-drawing triangles.
   */
  private boolean rasterReady = false;
  
  /** The bitmap corresponding to the bounding box. Pixels
   * not in the polygon are set to 0.
   */
  private int[] maskPixels;
  
  /** Rectangle mask width . */  
  private int rowStride;
  	
	
	// *** PROPERTIES ***
	
	private PathPoint geometry;
	private int vertexCount;
	private String imagePath;
	
  
  public TexturedPolygon() {
    super();
    
    geometry = new PathPoint();
    geometry.kind = 2;
    
    vertexCount = 3;
  }
	
  
	public final void load(DataInputStream dis) throws IOException {
		name = dis.readUTF();
		color = dis.readInt();
		setFlags(dis.readUnsignedByte());
		geometry = new PathPoint(dis);
		vertexCount = dis.readUnsignedShort();
		
		// Image data
		System.gc();
		long unread = 0;
		try {
			if (dis.readBoolean()) {
				// Full image data
				int length = dis.readInt();
				if (length < 0)
					throw new IOException("Invalid image data length");
				unread = length;
				byte[] data = new byte[length];
				dis.readFully(data);
				unread = 0;
				// Put image data into the pixel array
				Image img = Image.createImage(data, 0, length);
				width = img.getWidth();
				height = img.getHeight();
				System.gc();
				pixels = new int[width * height];
				img.getRGB(pixels, 0, width, 0, 0, width, height);
			} else {
				// Image pixels color data
				width = dis.readInt();
				height = dis.readInt();
				// Rejects negative sizes and products that would overflow int before allocating
				// width*height pixels.
				if (width < 0 || height < 0
				    || (height > 0 && width > Integer.MAX_VALUE / height))
					throw new IOException("Invalid image dimensions");
				unread = 4L * width * height;
				pixels = new int[width * height];
				unread = 0;
				for (int i = 0; i < pixels.length; i++)
					pixels[i] = dis.readInt();
			}
		} catch (OutOfMemoryError e) {
			// Step over the image bytes not read
			AppUtil.skipFully(dis, unread);
			// Display entire shape with its color
			width = 16;
			height = 16;
			pixels = new int[width * height];
			for (int i = 0; i < pixels.length; i++)
				pixels[i] = color;
		}
		
		readBase(dis);
	}
	
	
	public final void save(DataOutputStream dos) throws IOException {
		dos.writeUTF(name);
		dos.writeInt(color);
		dos.writeByte(getFlags());
		geometry.write(dos);
		dos.writeShort(vertexCount);
		byte[] data = null;
		InputStream is = null;
		try {
			// Optimal: write image data directly
			is = Connector.openInputStream("file:///" + imagePath);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			AppUtil.copy(is, bos, null);
			data = bos.toByteArray();
		} catch (Exception e) {
			data = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		if (data != null) {
			dos.writeBoolean(true);
			// The length written is the exact byte count that follows, which load trusts.
			dos.writeInt(data.length);
			dos.write(data);
		} else {
			// Backup: store the raw pixels
			dos.writeBoolean(false);
			dos.writeInt(width);
			dos.writeInt(height);
			for (int i = 0; i < pixels.length; i++)
				dos.writeInt(pixels[i]);
		}
		writeBase(dos);
	}
	
	
	/** Calculate the vertices and the bounding box,
   * and load the image if it is not loaded yet.
   */
	public final void allocate() {
		// Vertices
		vertices = ShapeMath.computeVertices(geometry.x, geometry.y, geometry.x2, geometry.y2,
		  vertexCount, geometry.rx, geometry.ry);
		screenVertices = new int[vertices.length][2];
		
		// Bounding box
		double[] bb = ShapeMath.computeCorners(
		  geometry.x, geometry.y, geometry.x2, geometry.y2, geometry.ry);
		// The bounding box is the axis-aligned hull of the four corners; x and y are taken from
		// even and odd indices of the corner array.
		bounds[0] = Math.min(bb[0], Math.min(bb[2], Math.min(bb[4], bb[6])));
		bounds[1] = Math.min(bb[1], Math.min(bb[3], Math.min(bb[5], bb[7])));
		bounds[2] = Math.max(bb[0], Math.max(bb[2], Math.max(bb[4], bb[6]))) - bounds[0];
		bounds[3] = Math.max(bb[1], Math.max(bb[3], Math.max(bb[5], bb[7]))) - bounds[1];
		
		// Image
		if (pixels == null) {
      try {
        InputStream is = Connector.openInputStream("file:///" + imagePath);
        Image img = Image.createImage(is);
        is.close();
        System.gc();
        width = img.getWidth();
        height = img.getHeight();
        pixels = new int[width * height];
        img.getRGB(pixels, 0, width, 0, 0, width, height);
      } catch (Throwable e) {
        // Display entire shape
        width = 16;
        height = 16;
        pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++)
          pixels[i] = color;
      }
    }
	}
	

	/** Calculate the screen position of the bounding box and
   * the vertices of the polygon. Then compute rastering mask.
   */
	public final void refresh() {
		// Bounding box and shifting vertices
		screenBounds[0] = toScreen(bounds[0], 0);
		screenBounds[1] = toScreen(bounds[1], 1);
		screenBounds[2] = toScreen(bounds[2], 2);
		screenBounds[3] = toScreen(bounds[3], 3);
    for (int i = 0; i < vertices.length; i++) {
      // Vertices are made relative to the bounding box so the mask image and the drawRGB offset
      // share one origin.
      screenVertices[i][0] = toScreen(vertices[i][0] - bounds[0], 0); // Shift screen point to point on bounding box
      screenVertices[i][1] = toScreen(vertices[i][1] - bounds[1], 1);
    }
    
		// Create rastered image
		rasterReady = false;
		try {
			// Tiled texture
			int tilesX = (screenBounds[2] + width - 1) / width;
			int tilesY = (screenBounds[3] + height - 1) / height;
			// Row stride is the full tiled width, so one maskPixels row can be wider than
			// screenBounds[2]; paint and getRGB must both use this stride.
			rowStride = width * tilesX;
			System.gc();
			maskPixels = new int[rowStride * height * tilesY];
			for (int i = 0; i < tilesX; i++) {
				for (int j = 0; j < tilesY; j++) {
					for (int y = 0; y < height; y++) {
						// Copies texture row y into tile (i, j); the destination offset puts the
						// tile i widths across and j heights down in the tiled buffer.
						System.arraycopy(pixels, width * y,
						  maskPixels, width * i + (height * j + y) * rowStride, width);
					}
				}
			}
			// Transparent pixels mask
			Image mask = Image.createImage(screenBounds[2], screenBounds[3]);
			Graphics dest = mask.getGraphics();
			dest.setColor(0x000000);
			dest.fillRect(0, 0, screenBounds[2], screenBounds[3]);
			dest.setColor(0xFFFFFF);
			for (int i = 2; i < vertices.length; i++) {
				dest.fillTriangle(screenVertices[0][0], screenVertices[0][1],
				                  screenVertices[i][0], screenVertices[i][1],
				                  screenVertices[i-1][0], screenVertices[i-1][1]);
			}
			System.gc();
			int[] bitmap = new int[maskPixels.length];
			// Reads the mask with rowStride so each mask pixel lines up with the same index in
			// maskPixels; columns past screenBounds[2] stay zero and are cleared below.
			mask.getRGB(bitmap, 0, rowStride, 0, 0, screenBounds[2], screenBounds[3]);
			// Any pixel whose RGB is black, outside the polygon or in the padding, becomes fully
			// transparent; alpha is ignored in the test.
			for (int i = 0; i < bitmap.length; i++) {
				if ((bitmap[i] & 0x00FFFFFF) == 0x00000000)
					maskPixels[i] = 0x00000000;
			}
			// Set last, so any failure above, including running out of memory, leaves rasterReady
			// false.
			rasterReady = true;
		} catch (Throwable e) {
			// Screen mapping
			for (int i = 0; i < vertices.length; i++) {
				screenVertices[i][0] = toScreen(vertices[i][0], 0);
				screenVertices[i][1] = toScreen(vertices[i][1], 1);
			}
		}
		System.gc();
	}

	
	/** Set the display depending on which rendering is possible. */
	public final void paint(Graphics dest) {
		if (hidden) {
      return;
    }
    
		// drawRGB with alpha uses the transparent mask pixels to clip the tiled texture to the
		// polygon.
		if (rasterReady && parent.document.fillBackground) {
		  dest.drawRGB(maskPixels, 0, rowStride, screenBounds[0], screenBounds[1],
		    screenBounds[2], screenBounds[3], true);
		} else {
      if (parent.document.fillBackground) {
        dest.setColor(color);
      }
			for (int i = 2; i < vertices.length; i++) {
				dest.fillTriangle(screenVertices[0][0], screenVertices[0][1],
				                  screenVertices[i][0], screenVertices[i][1],
				                  screenVertices[i-1][0], screenVertices[i-1][1]);
			}
		}
	}


	/** Applies the keyframes at the current document time
   * and rebuilds the geometry when needed.
   * @param  rebuild  If <CODE>true</CODE>, allocate
   *     and refresh.
   * @param  dirty   If <CODE>true</CODE>, changes have
   *     been made since last round.
   */  
	public final void animate(boolean rebuild, boolean dirty) {
		// Apply all timeline rules
		for (int i = 0; i < keyframeCount; i++) {
			Keyframe keyframe = (Keyframe) keyframes.elementAt(i);
			keyframe.updatePosition(parent.document.currentFrame);
			if (!keyframe.isActive())
			  continue;
			
			switch (keyframe.getPropertyId()) {
			case 0:
				setVisibility(ShapeMath.lerp(keyframe.getValue(),
          keyframe.getProgress()));
        break;
			case 1:
				color = ShapeMath.lerpColor(keyframe.getValue(),
          keyframe.getProgress());
        break;
			case 2:
				geometry.x = ShapeMath.lerp(keyframe.getValue(),
          keyframe.getProgress());
				dirty = true;
				break;
			case 3:
				geometry.y = ShapeMath.lerp(keyframe.getValue(),
          keyframe.getProgress());
				dirty = true;
        break;
			case 4:
				geometry.x2 = ShapeMath.lerp(keyframe.getValue(),
          keyframe.getProgress());
				dirty = true;
        break;
			case 5:
				geometry.y2 = ShapeMath.lerp(keyframe.getValue(),
          keyframe.getProgress());
				dirty = true;
        break;
			case 10:
				geometry.rx = ShapeMath.lerpRound(keyframe.getValue(),
          keyframe.getProgress());
				dirty = true;
        break;
			case 11:
				geometry.ry = ShapeMath.lerpRound(keyframe.getValue(),
          keyframe.getProgress());
				dirty = true;
        break;
			default:
			}
		}
		
		// Pre-calculate element
		if (rebuild && dirty) {
			allocate();
			refresh();
		}
	}


  
  
  public final Object getProperty(int dim1, int dim2) {
		switch (dim1) {
		case 2:		return new Double(geometry.x);
		case 3:		return new Double(geometry.y);
		case 4:		return new Double(geometry.x2);
		case 5:		return new Double(geometry.y2);
		case 10: return new Integer(geometry.rx);
		case 11: return new Integer(geometry.ry);
		case 26: return new Integer(vertexCount);
		case 30: return imagePath;
		default: return null;
		}
	}
  
  
	public final void setProperty(Object value, int dim1, int dim2) {
		switch (dim1) {
		case 2:		geometry.x = ((Double)value).doubleValue(); break;
		case 3:		geometry.y = ((Double)value).doubleValue(); break;
		case 4:		geometry.x2 = ((Double)value).doubleValue(); break;
		case 5:		geometry.y2 = ((Double)value).doubleValue(); break;
		case 10: geometry.rx = ((Integer)value).intValue(); break;
		case 11: geometry.ry = ((Integer)value).intValue(); break;
		case 26: vertexCount = ((Integer)value).intValue(); break;
		case 30:
		  imagePath = (String) value;
		  // Clearing pixels makes the next allocate load the new image.
		  pixels = null;
		}
	}
  
}
