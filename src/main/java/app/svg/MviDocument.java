/*
 * Holds an animated vector document: it loads and saves its binary form, steps layers through
 * animation frames, renders them to an LCDUI Graphics and exports every frame as SVG. Layers are
 * Group objects kept in a Vector whose size is mirrored in layerCount, and each frame operation
 * loops over them calling animate, allocate or refresh. setSize must run before paint can use the
 * offscreen buffer and pixel tiles; load and exportSvg call it themselves. A counters array
 * supplies running numbers for generated names and is saved with the document.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

import app.compat.ProgressListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds definitions and current state of an MVI document.
 */
public final class MviDocument {
  // General document properties
  private String title;
  private String description;
  /**
   * New documents use 1025, loaded ones keep the stored value, and save always writes 1025.
   */
  private int version;

  // Canvas properties
  private int background;
  private boolean backgroundVisible;
  /**
   * paint fills the background only when this flag and backgroundVisible are both true.
   */
  public boolean fillBackground;
  /**
   * Render size in pixels, derived by setSize; on a new document both stay zero until setSize or
   * fitToSize runs.
   */
  public int width;
  public int height;
  /**
   * Size the document was designed at; setSize falls back to it, or keeps its ratio when one
   * requested dimension is negative.
   */
  private int designWidth;
  private int designHeight;
  /**
   * Entries 0, 1, 4 and 5 are stored in the file; setSize recomputes entry 2 as the render width
   * divided by entry 4, and entry 3 as the height divided by entry 5.
   */
  public double[] transform = new double[6];

  // Animation properties
  public int currentFrame;
  private double frameRate;
  /**
   * Milliseconds per frame, derived from frameRate by setFrameRate.
   */
  private long frameDuration;
  private int endFrame;
  /**
   * Wrap budget for nextFrame and previousFrame: zero stops at the ends, a positive value is
   * counted down on each wrap, and a negative value wraps without limit.
   */
  private int loopCount;

  // Rendering-related buffers and graphics contexts
  private int[] savedClip = new int[4];
  /**
   * savedClip, savedColor and savedStrokeStyle hold the caller's Graphics state during paint so it
   * can be restored at the end.
   */
  private int savedColor;
  private int savedStrokeStyle;
  /**
   * Offscreen image of width by height; it is null if setSize could not allocate it, which makes
   * paint draw every layer straight to the target.
   */
  private Image buffer;
  private Graphics bufferGraphics;
  /**
   * Per-tile ARGB arrays of tileWidth times tileHeight; effects work on pixels, and rotation
   * writes its result into filteredPixels.
   */
  private int[] pixels;
  private int[] filteredPixels;
  /**
   * The buffer is cut into a tileCount by tileCount grid so that both tile arrays fit in memory.
   */
  private int tileCount;
  private int tileWidth;
  private int tileHeight;

  // A set of counters used when generating auto-assigned names
  private int[] counters = new int[Element.shapeNames.length];

  // Definition records
  private Vector records;

  /**
   * Opaque bytes passed from load to save unchanged; emptied when they could not be held in
   * memory.
   */
  private byte[] payload;

  // Layers
  private Vector layers;
  /**
   * Mirrors layers.size(), and every loop uses it, so any change to layers must update it as
   * addLayer and removeLayer do.
   */
  private int layerCount;

  /**
   * Builds an empty document at the design size 1000 by 1000 with an opaque black background, no
   * animation and zeroed name counters; the render size and buffer stay unset until setSize.
   */
  public MviDocument() {
    version = 1025;
    title = Element.defaultTitle();
    description = title;
    designWidth = 1000;
    designHeight = 1000;
    transform[0] = 0.0;
    transform[1] = 0.0;
    transform[2] = 1;
    transform[3] = 1;
    transform[4] = 1;
    transform[5] = 1;
    fillBackground = true;
    backgroundVisible = true;
    background = 0xFF000000;
    endFrame = 0;
    loopCount = 0;
    // A rate of 0 gives the longest frame duration, Integer.MAX_VALUE milliseconds.
    setFrameRate(0.0);
    records = new Vector();
    payload = new byte[0];
    for (int i = 0; i < counters.length; i++) {
      counters[i] = 0;
    }
    layers = new Vector();
    layerCount = 0;
  }

  /**
   * Reads a whole document; throws IOException on a bad signature, an incompatible version or a
   * negative payload size.
   */
  public MviDocument(DataInputStream input) throws IOException {
    load(input);
  }

  private void load(DataInputStream stream) throws IOException {
    // Read and validate file signature ("MVI" followed by a zero byte)
    if (stream.readInt() != 0x4D564900) {
      throw new IOException("MVI signature not found");
    }

    // Read document version
    version = stream.readUnsignedShort();
    // Only the high byte is compared, so any 0x04xx version loads, including 1025 (0x0401).
    if ((version & 0xFF00) != 0x0400) {
      throw new IOException("Incompatible version: 0x"
        + Integer.toHexString(version).toUpperCase()
        + " != 0x" + Integer.toHexString(1025).toUpperCase());
    }

    // Read document metadata
    title = stream.readUTF();
    description = stream.readUTF();

    // Read canvas
    designWidth = stream.readInt();
    designHeight = stream.readInt();
    // Transform entries 2 and 3 are not stored; the setSize call at the end recomputes them.
    transform[0] = stream.readFloat();
    transform[1] = stream.readFloat();
    transform[4] = stream.readFloat();
    transform[5] = stream.readFloat();
    fillBackground = stream.readBoolean();
    backgroundVisible = stream.readBoolean();
    background = stream.readInt();

    // Read animation
    endFrame = stream.readInt();
    loopCount = stream.readInt();
    setFrameRate((double) stream.readFloat());
    int payloadSize = stream.readInt();
    if (payloadSize < 0) {
      throw new IOException("Invalid payload size: " + payloadSize);
    }

    // Skip the payload if it does not fit in memory
    try {
      // On OutOfMemoryError the payload becomes an empty array and its bytes are skipped, so a
      // later save writes it with length 0.
      payload = new byte[payloadSize];
      stream.readFully(payload);
    } catch (OutOfMemoryError oome) {
      payload = new byte[0];
      stream.skip(payloadSize);
    }

    // Read name counters
    int recordedCount = stream.readUnsignedShort();
    // Stored counts beyond counters.length are read and dropped; if fewer are stored, the
    // remaining counters keep their zero start values.
    for (int i = 0; i < recordedCount; i++) {
      if (i < counters.length) {
        counters[i] = stream.readUnsignedShort();
      } else {
        stream.readUnsignedShort();
      }
    }

    // Load definition records
    recordedCount = stream.readUnsignedShort();
    // Records, then layers, are read in the order save writes them; each Group receives this
    // document while it is being read.
    records = new Vector(recordedCount);
    for (int i = 0; i < recordedCount; i++) {
      records.addElement(new ElementRecord(stream));
    }

    // Load layers
    layerCount = stream.readUnsignedShort();
    layers = new Vector(layerCount);
    for (int g = 0; g < layerCount; g++) {
      Group group = new Group(this, stream);
      layers.addElement(group);
    }

    // Both arguments negative selects the design size, and the call also allocates the render
    // buffer and tiles.
    setSize(-1, -1);
  }

  /**
   * Writes fields in the order load reads them, with the version fixed at 1025, then all counters,
   * records and layers, and finally one zero short.
   */
  public final void save(DataOutputStream output) throws IOException {
    output.writeInt(0x4D564900);
    output.writeShort(1025);
    output.writeUTF(title);
    output.writeUTF(description);
    output.writeInt(designWidth);
    output.writeInt(designHeight);
    output.writeFloat((float) transform[0]);
    output.writeFloat((float) transform[1]);
    output.writeFloat((float) transform[4]);
    output.writeFloat((float) transform[5]);
    output.writeBoolean(fillBackground);
    output.writeBoolean(backgroundVisible);
    output.writeInt(background);
    output.writeInt(endFrame);
    output.writeInt(loopCount);
    output.writeFloat((float) frameRate);
    output.writeInt(payload.length);
    output.write(payload);
    output.writeShort(counters.length);
    for (int i = 0; i < counters.length; i++) {
      output.writeShort(counters[i]);
    }
    output.writeShort(records.size());
    for (int i = 0; i < records.size(); i++) {
      ((ElementRecord)records.elementAt(i)).write(output);
    }
    output.writeShort(layerCount);
    for (int g = 0; g < layerCount; g++) {
      ((Group)layers.elementAt(g)).save(output);
    }
    output.writeShort(0);
  }

  /**
   * Writes each frame from 0 to endFrame as a hidden SVG group that a set element makes visible
   * for one frame duration; the render size and current frame are restored afterwards.
   */
  public final void exportSvg(
    PrintStream output,
    String comment,
    ProgressListener progressListener)
  {
    // Save state
    int oldWidth = width;
    int oldHeight = height;
    int currentSavedFrame = currentFrame;
    if (progressListener != null) {
      progressListener.setProgress(0);
      progressListener.setMaximum(endFrame + 1);
    }
    // Export uses the design size, so the viewBox and background rectangle carry designWidth and
    // designHeight.
    setSize(-1, -1);

    // Write prolog
    output.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    if (comment != null) {
      output.println("<!-- " + comment
          + " -->");
    }
    output.print("<svg");

    // Indicate namespaces used
    output.print(" xmlns=\"http://www.w3.org/2000/svg\"");

    // Indicate image dimensions
    output.print(" viewBox=\"0 0"
            + " " + Integer.toString(width)
            + " " + Integer.toString(height) + "\"");

    output.println(">");
    output.println("\t<title>" + escapeXml(title) + "</title>");
    output.println("\t<desc>" + escapeXml(description) + "</desc>");

    // Background rectangle
    output.print("\t<rect");

    output.print(" width=\"" + Integer.toString(width) + "\"");
    output.print(" height=\"" + Integer.toString(height) + "\"");

    output.print(" stroke=\"" + Element.toColorString(background) + "\"");
    output.print(" fill=\"" + Element.toColorString(background) + "\"");

    output.println("/>");

    // frameDuration is in milliseconds and SVG timing in seconds: frameRate 10 gives 100 ms,
    // written as 0.1, and frame 3 then begins at 0.3.
    String duration = Double.toString(frameDuration / 1000.0);
    // Starting from frame 0 lets each loop pass simply increment currentFrame and animate every
    // layer.
    seekFrame(0);
    while (currentFrame <= endFrame) {
      // Write out animation sequence
      output.println("\t<g visibility=\"hidden\">");
      output.print("\t\t<set");
      output.print(" attributeName=\"visibility\"");
      output.print(" to=\"visible\"");
      output.print(" begin=\""
              + Double.toString(currentFrame * frameDuration / 1000.0)
              + "\"");
      output.print(" dur=\"" + duration + "\"");

      // Keep last animation frame visible indefinitely
      if (currentFrame == endFrame) {
        output.print(" fill=\"freeze\"");
      }

      output.println("/>");

      // Write frame contents
      for (int g = 0; g < layerCount; g++) {
        Group group = (Group)layers.elementAt(g);

        // Set animation frame and write layer content
        group.animate(true, false);
        group.writeSvg(output);

      }
      output.println("\t</g>");

      // Advance to next frame in sequence
      if (progressListener != null) {
        progressListener.advance(1);
      }
      // After the last frame currentFrame is endFrame + 1; seekFrame below clamps it and walks
      // back to the saved frame.
      currentFrame++;
    }
    output.println("</svg>");

    // Restore state
    seekFrame(currentSavedFrame);
    setSize(oldWidth, oldHeight);
  }

  /**
   * Replaces characters that have a meaning in XML markup with entities.
   */
  private static String escapeXml(String text) {
    if (text == null) {
      return null;
    }
    // Quotes are left as they are; the results here only go into element text, where quotes need
    // no escaping.
    StringBuffer result = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (ch == '&') {
        result.append("&amp;");
      } else if (ch == '<') {
        result.append("&lt;");
      } else if (ch == '>') {
        result.append("&gt;");
      } else {
        result.append(ch);
      }
    }
    return result.toString();
  }

  /**
   * Names the layer from shapeNames[0] and the incremented counters[0] (a counter at 2 gives the
   * suffix 3), binds it to this document and refreshes it before appending.
   */
  public final void addLayer(Group layer) {
    layer.setName(new StringBuffer(
            Element.shapeNames[0])
            .append(" ").append(Integer.toString(++counters[0])).toString());
    layer.setDocument(this);
    layer.refresh();
    layers.addElement(layer);
    layerCount = layers.size();
  }

  /**
   * Clamps the target to 0..endFrame, then moves currentFrame one step at a time, calling
   * animate(false, false) on every layer at each step; going from 2 to 5 animates at frames 3, 4
   * and 5. Every layer is then allocated and refreshed, even when the frame did not change.
   */
  public final void seekFrame(int frame) {
    if (frame < 0) {
      frame = 0;
    } else if (frame > endFrame) {
      frame = endFrame;
    }
    if (frame > currentFrame) {
      for (; ; ) {
        currentFrame++;
        for (int g = 0; g < layerCount; g++) {
          Group group = (Group)layers.elementAt(g);
          group.animate(false, false);
        }
        if (currentFrame >= frame) {
          break;
        }
      }
    } else if (frame < currentFrame) {
      for (; ; ) {
        currentFrame--;
        for (int g = 0; g < layerCount; g++) {
          Group group = (Group)layers.elementAt(g);
          group.animate(false, false);
        }
        if (currentFrame <= frame) {
          break;
        }
      }
    }
    for (int g = 0; g < layerCount; g++) {
      Group group = (Group)layers.elementAt(g);
      group.allocate();
      group.refresh();
    }
  }

  /**
   * Advances one frame and animates every layer. At endFrame it returns false when loopCount is
   * zero; otherwise it rewinds with seekFrame(0), counts down a positive loopCount and animates
   * frame 0.
   */
  public final boolean nextFrame() {
    if (currentFrame < endFrame) {
      currentFrame++;
    } else {
      if (loopCount == 0) {
        return false;
      }
      seekFrame(0);
      if (loopCount > 0) {
        loopCount--;
      }
    }
    for (int g = 0; g < layerCount; g++) {
      Group group = (Group)layers.elementAt(g);
      group.animate(true, false);
    }
    return true;
  }

  /**
   * Mirror of nextFrame: it steps back, and at frame 0 wraps to endFrame under the same loopCount
   * rules.
   */
  public final boolean previousFrame() {
    if (currentFrame > 0) {
      currentFrame--;
    } else {
      if (loopCount == 0) {
        return false;
      }
      seekFrame(endFrame);
      if (loopCount > 0) {
        loopCount--;
      }
    }
    for (int g = 0; g < layerCount; g++) {
      Group group = (Group)layers.elementAt(g);
      group.animate(true, false);
    }
    return true;
  }

  /**
   * Re-animates every layer at the current frame without moving currentFrame.
   */
  public final void updateLayers() {
    for (int g = 0; g < layerCount; g++) {
      Group group = (Group)layers.elementAt(g);
      group.animate(true, false);
    }
  }

  /**
   * Resizes document to given width and height and updates all layer
   * rendering bounds. If both values are negative, the design size is used;
   * if only one of them is negative, it is calculated from the other one so
   * that the design proportions are kept.
   *
   * @param width  new document width in pixels or a negative value.
   * @param height new document height in pixels or a negative value.
   */
  public final void setSize(int width, int height) {
    // Integer arithmetic keeps the design ratio: a design of 800 by 600 with setSize(400, -1)
    // gives height 600 * 400 / 800 = 300.
    if (width < 0) {
      if (height < 0) {
        this.width = designWidth;
        this.height = designHeight;
      } else {
        this.width = designWidth * height / designHeight;
        this.height = height;
      }
    } else {
      if (height < 0) {
        this.width = width;
        this.height = designHeight * width / designWidth;
      } else {
        this.width = width;
        this.height = height;
      }
    }
    // For example, width 500 with transform[4] at 2 gives transform[2] = 250.
    transform[2] =
            1 / transform[4] * this.width;
    transform[3] =
            1 / transform[5] * this.height;
    for (int i = 0; i < layerCount; i++) {
      Group layer = (Group)layers.elementAt(i);
      layer.refresh();
    }
    System.gc();
    try {
      buffer = Image.createImage(this.width, this.height);
      bufferGraphics = buffer.getGraphics();
      pixels = null;
      filteredPixels = null;
      // Starts with one full-size tile and adds one to tileCount after each OutOfMemoryError,
      // shrinking each tile side; 240 by 320 with tileCount 2 gives four tiles of 120 by 160.
      tileCount = 1;
      do {
        tileWidth = this.width / tileCount;
        tileHeight = this.height / tileCount;
        try {
          pixels = new int[tileWidth * tileHeight];
          filteredPixels = new int[pixels.length];
        } catch (OutOfMemoryError oome) {
          pixels = null;
          filteredPixels = null;
          tileCount++;
        }
      } while ((pixels == null) || (filteredPixels == null));
    } catch (OutOfMemoryError oome) {
      // If even the image cannot be created, every rendering buffer is null and paint falls back
      // to drawing layers directly.
      buffer = null;
      bufferGraphics = null;
      pixels = null;
      filteredPixels = null;
    }
  }

  /**
   * Picks the largest size with the design ratio that fits the box: a design of 1000 by 500 (ratio
   * 2) in a 300 by 300 box gives setSize(300, 150).
   */
  public final void fitToSize(int width, int height) {
    double ratio = (double) designWidth / (double) designHeight;
    if (ratio > (double) width / (double) height) {
      setSize(width, (int) (width / ratio));
    } else {
      setSize((int) (height * ratio), height);
    }
  }

  /**
   * Only stores the values; width, height and buffers change at the next setSize.
   */
  public final void setDesignSize(int width, int height) {
    designWidth = width;
    designHeight = height;
  }

  public final int getDesignWidth() {
    return designWidth;
  }

  public final int getDesignHeight() {
    return designHeight;
  }

  public final void setBackgroundVisible(boolean visible) {
    backgroundVisible = visible;
  }

  public final boolean isBackgroundVisible() {
    return backgroundVisible;
  }

  public final void setBackground(int rgb) {
    this.background = rgb;
  }

  public final int getBackground() {
    return background;
  }

  /**
   * Draws the document at (x, y) within the current clip, then restores the caller's clip, color,
   * stroke style and translation.
   */
  public final void paint(Graphics g, int x, int y) {
    // Save context
    savedClip[0] = g.getClipX();
    savedClip[1] = g.getClipY();
    savedClip[2] = g.getClipWidth();
    savedClip[3] = g.getClipHeight();
    savedColor = g.getColor();
    savedStrokeStyle = g.getStrokeStyle();

    // Clip and translate
    g.clipRect(x, y, width, height);
    g.translate(x, y);

    // Fill canvas with background color
    if (fillBackground && backgroundVisible) {
      g.setColor(background);
      g.fillRect(0, 0, width, height);
    }

    // Render all layers
    Group group;
    if (bufferGraphics != null) {
      Effect effect;
      Enumeration enumeration;
      for (int i = 0; i < layerCount; i++) {
        group = (Group)layers.elementAt(i);
        if (!group.hasAttributes() && (group.rotation == 0)) {
          // A group with no attributes and no rotation is painted directly
          group.paint(g);
        } else {
          // Otherwise, render it to the buffer first and apply effects and
          // rotation on a pixel array.
          bufferGraphics.translate(
            -bufferGraphics.getTranslateX(), -bufferGraphics.getTranslateY());
          bufferGraphics.setClip(0, 0, width, height);
          // The buffer is cleared to the group's buffer color each time, so pixels from a
          // previously buffered group do not carry over.
          bufferGraphics.setColor(group.getBufferColor());
          bufferGraphics.fillRect(0, 0, width, height);
          // Shifting by the negated screen position puts the group's screen corner at the buffer
          // origin, matching where drawRGB later places the tiles.
          bufferGraphics.translate(
            -group.getScreenX(), -group.getScreenY());
          group.paint(bufferGraphics);

          // Copy to the screen tile by tile, so the pixel arrays fit in memory
          for (int tx = 0; tx < tileCount; tx++) {
            for (int ty = 0; ty < tileCount; ty++) {
              // Each tile is read at its grid offset, and effects then run in attribute order on
              // pixels; ColorRunFill, for one, edits pixels in place, so later effects and the
              // drawn tile see its output.
              buffer.getRGB(
                pixels, 0, tileWidth, tx * tileWidth, ty * tileHeight,
                tileWidth, tileHeight);
              if (group.hasAttributes()) {
                enumeration = group.attributeElements();
                while (enumeration.hasMoreElements()) {
                  effect = (Effect)enumeration.nextElement();
                  effect.apply(pixels, filteredPixels, tileWidth, tileHeight);
                }
              }
              // Rotation writes into filteredPixels, which is drawn instead of pixels; drawRGB
              // with processAlpha true blends the tile's alpha over the target.
              if (group.rotation != 0) {
                PixelOps.rotate(
                        pixels, filteredPixels, tileWidth, tileHeight, group
                        .rotation);
                g.drawRGB(filteredPixels, 0, tileWidth,
                        group.getScreenX() + tx * tileWidth,
                        group.getScreenY() + ty * tileHeight,
                        tileWidth, tileHeight, true);
              } else {
                g.drawRGB(pixels, 0, tileWidth,
                        group.getScreenX() + tx * tileWidth,
                        group.getScreenY() + ty * tileHeight,
                        tileWidth, tileHeight, true);
              }
            }
          }
        }
      }
    } else {
      // Without a buffer, effects and rotation are not applied and each layer paints itself.
      for (int i = 0; i < layerCount; i++) {
        group = (Group)layers.elementAt(i);
        group.paint(g);
      }
    }

    // Restore context
    g.translate(-x, -y);
    g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    g.setColor(savedColor);
    g.setStrokeStyle(savedStrokeStyle);
  }

  /**
   * Duration is in whole milliseconds: 25 gives 40, 3 gives 333 after truncation, any rate above
   * 1000 gives 1, and zero or negative gives Integer.MAX_VALUE.
   */
  public final void setFrameRate(double frameRate) {
    this.frameRate = frameRate;
    if (frameRate <= 0.0) {
      frameDuration = Integer.MAX_VALUE;
    } else if (frameRate <= 1000.0) {
      frameDuration = (long) (1000 / frameRate);
    } else {
      frameDuration = 1;
    }
  }

  /**
   * seekFrame clamps its target to this value, and nextFrame wraps after reaching it.
   */
  public final void setEndFrame(int endFrame) {
    this.endFrame = endFrame;
  }

  public final void setLoopCount(int loopCount) {
    this.loopCount = loopCount;
  }

  public final double getFrameRate() {
    return frameRate;
  }

  public final long getFrameDuration() {
    return frameDuration;
  }

  public final int getLoopCount() {
    return loopCount;
  }

  public final int getEndFrame() {
    return endFrame;
  }

  public final int getVersion() {
    return version;
  }

  /**
   * Increments counters[type + 2] and returns the type name with that number; a counter at 4
   * yields the suffix 5 and stores 5.
   */
  public final String nextTypedName(int type) {
    return new StringBuffer(Element.getTypeName(type))
            .append(" ").append(Integer.toString(++counters[type + 2])).toString();
  }

  /**
   * Returns the name nextTypedName would give now, without changing the counter.
   */
  public final String peekTypedName(int type) {
    return new StringBuffer(Element.getTypeName(type))
            .append(" ").append(Integer.toString(counters[type + 2] + 1))
            .toString();
  }

  /**
   * The counter slot counters[type + 34] depends on type alone, so all subtypes of a type share
   * one running number while the label comes from the subtype.
   */
  public final String nextIndexedName(int type, int subtype) {
    return new StringBuffer(Element.getSubtypeName(type, subtype))
            .append(" ").append(Integer.toString(++counters[type + 34]))
            .toString();
  }

  public final String peekIndexedName(int type, int subtype) {
    return new StringBuffer(Element.getSubtypeName(type, subtype))
            .append(" ").append(Integer.toString(counters[type + 34] + 1))
            .toString();
  }

  /**
   * Uses counters[type + 59], with the same increment-then-format rule as nextTypedName.
   */
  public final String nextEffectName(int type) {
    return new StringBuffer(Element.getEffectTypeName(type))
            .append(" ").append(Integer.toString(++counters[type + 59]))
            .toString();
  }

  public final Enumeration layerEnumeration() {
    return layers.elements();
  }

  /**
   * Returns the first layer whose name equals id, or null if none does.
   */
  public final Group findLayer(String id) {
    Group layer;
    for (int i = 0; i < layerCount; i++) {
      layer = (Group)layers.elementAt(i);
      if (layer.getName().equals(id)) {
        return layer;
      }
    }
    return null;
  }

  public final void removeLayer(Group layer) {
    layers.removeElement(layer);
    layerCount = layers.size();
  }

  /**
   * Both indices are clamped into the list's range; equal indices leave the order unchanged.
   */
  public final void swapLayers(int layerIndex1, int layerIndex2) {
    if (layerIndex1 < 0) {
      layerIndex1 = 0;
    } else if (layerIndex1 >= layers.size()) {
      layerIndex1 = layers.size() - 1;
    }
    if (layerIndex2 < 0) {
      layerIndex2 = 0;
    } else if (layerIndex2 >= layers.size()) {
      layerIndex2 = layers.size() - 1;
    }
    Object temp = layers.elementAt(layerIndex2);
    layers.setElementAt(layers.elementAt(layerIndex1), layerIndex2);
    layers.setElementAt(temp, layerIndex1);
  }

  /**
   * A null title is stored as an empty string, so getTitle and save never see null.
   */
  public final void setTitle(String title) {
    if (title != null) {
      this.title = title;
    } else {
      this.title = "";
    }
  }

  public final void setDescription(String description) {
    if (description != null) {
      this.description = description;
    } else {
      this.description = "";
    }
  }

  public final String getTitle() {
    return title;
  }

  public final String getDescription() {
    return description;
  }
}
