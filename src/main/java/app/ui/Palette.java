/*
 * Holds the screen color scheme as a static array of ARGB values and fills it from several
 * sources. load lists style names from a bundled index. loadStyle opens the named bundled archive
 * and passes it to applyScheme, which also updates cached images, icons and modules. readColors
 * derives the full array from ten stored values, readColorList and writeColors share a
 * count-prefixed binary format, and saveColors writes the colors as INI text.
 */
package app.ui;

import app.compat.AppUtil;
import app.compat.Codec;
import app.compat.EncodedWriter;
import app.compat.IniReader;
import app.core.CacheFile;
import app.core.CachedByteStream;
import app.core.ErrorLog;
import app.core.ImageTools;
import app.core.IniConfig;
import app.core.KeyValue;
import app.core.ModuleRegistry;
import app.core.ProgressHost;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Contains color scheme used on screen.
 */
public final class Palette {
    /**
     * Twenty-six entries in the same order as colorKeys, so colors[i] is the color named
     * colorKeys[i]; entry 23 is the only one here that is not fully opaque.
     */
    public static int[] colors = { 0xFF000080, 0xFF008000, 0xFFFF0000, 0xFFFFFFFF, 0xFF000080,
        0xFF000000, 0xFF808080, 0xFFD0D0D0, 0xFFD0D0D0, 0xFFFFFFFF, 0xFF000080, 0xFF000080, 0xFF000080,
        0xFF008000, 0xFFD0D0D0, 0xFFD0D0D0, 0xFFFFFFFF, 0xFF000080, 0xFF000080, 0xFF000080, 0xFFFFFFFF,
        0xFF000080, 0xFF000080, 0xD0D0D0D0, 0xFFFFFFFF, 0xFF000080 };
    public static String[] colorKeys = { "Fore", "AltFore", "HLFore", "LTBorder", "MDBorder", "DKBorder", "Disabled", "Back1",
        "Back2", "SelFore", "SelBack1", "SelBack2", "MnFore", "MnAltFore", "MnBack1", "MnBack2", "MnSelFore", "MnSelBack1",
        "MnSelBack2", "SKFore", "SKSelFore", "SKSelBack1", "SKSelBack2", "Drap", "SBLine", "SBFore" };
    
    public static String[] styleNames;

    /**
     * Each value from style.ini becomes one style name, in file order. If reading fails midway,
     * the error is logged and the names read so far are kept. styleNames stays null until this
     * runs, so loadStyle needs it first.
     */
    public static void load() {
        Vector names = new Vector();
        
        try {
            InputStream in = AppUtil.openResource("/style/style.ini");
            IniReader iniReader = IniReader.openStream(in);
            
            KeyValue keyValue;
            while ((keyValue = KeyValue.readFrom(iniReader)) != null) {
                names.addElement(keyValue.value);
            }
            
            iniReader.close();
        } catch (Exception e) {
            ErrorLog.logError(43, e);
        }
        
        styleNames = new String[names.size()];
        names.copyInto(styleNames);
    }

    public static boolean loadStyle(int index) throws IOException {
        // An index outside styleNames gives false without opening anything.
        if ((index < 0) || (index >= styleNames.length)) {
            return false;
        }
        
        CacheFile compCache = new CacheFile();  // temporarily used for dealing with compressed data
        compCache.setSource(new CachedByteStream(AppUtil.openResource("/style/" + styleNames[index] + ".ncs")));
        boolean result = applyScheme(compCache);
        compCache.flush();
        
        return result;
    }

    /**
     * Reads ten ints into indices 0, 1, 2 and 5 to 11; every other entry is copied from these.
     */
    public static void readColors(DataInputStream in) throws IOException {
        colors[0] = in.readInt();
        colors[1] = in.readInt();
        colors[2] = in.readInt();
        colors[5] = in.readInt();
        colors[6] = in.readInt();
        colors[7] = in.readInt();
        colors[8] = in.readInt();
        colors[9] = in.readInt();
        colors[10] = in.readInt();
        colors[11] = in.readInt();
        
        // deriving the remaining colors from the ones read
        colors[3] = colors[9];
        colors[4] = colors[0];
        colors[12] = colors[0];
        colors[13] = colors[1];
        colors[14] = colors[7];
        colors[15] = colors[8];
        colors[16] = colors[9];
        colors[17] = colors[10];
        colors[18] = colors[11];
        colors[19] = colors[0];
        colors[20] = colors[9];
        colors[21] = colors[10];
        colors[22] = colors[11];
        colors[24] = colors[0];
        colors[25] = colors[0];
        
        for (int i = 0; i < colors.length; i++) {
            // Forcing alpha to 0xFF drops any transparency in the values read.
            colors[i] |= 0xFF000000; // making all colors opaque
        }
        
        // Set after the opacity loop so its 0xC0 alpha is not overwritten; with Back1 at
        // 0xFFD0D0D0 it becomes 0xC0D0D0D0.
        colors[23] = 0xC0000000 | (colors[7] & 0x00FFFFFF); // semi-transparent color for dragged items
    }
    
    /**
     * Updates style elements if they have appropriate files available in archive.
     * @param cache archive with scheme files
     *
     * @return true if some important elements were updated
     */
    public static boolean applyScheme(CacheFile cache) {
        boolean changed = false;
        
        InputStream in;
        
        // Each of the four archive entries is optional and handled only if present; only icons.ini
        // and modules.ini make the result true.
        if ((in = cache.openEntryStream(cache.getEntry("scheme.ini"))) != null) {
            IniReader iniReader = IniReader.openStream(in);
            IniConfig config = new IniConfig(iniReader, true);
            iniReader.close();
            
            for (int i = 0; i < colors.length; i++) {
                // scheme can have partial definitions and some colors left unchanged
                colors[i] = AppUtil.parseColor(config.getValue("Colors", colorKeys[i]), colors[i]);
            }
        }
        
        if ((in = cache.openEntryStream(cache.getEntry("images.ini"))) != null) {
            IniReader iniReader = IniReader.openStream(in);
            KeyValue keyValue;
            
            while ((keyValue = KeyValue.readFrom(iniReader)) != null) {
                // Each key names an image cache slot and each value an archive entry; an image
                // that fails to load is skipped and the rest continue.
                if ((in = cache.openEntryStream(cache.getEntry(keyValue.value))) != null) {
                    try {
                        ImageTools.cacheImage(keyValue.key, Image.createImage(in));
                        in.close();
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }
            
            iniReader.close();
        }
        
        if ((in = cache.openEntryStream(cache.getEntry("icons.ini"))) != null) {
            ProgressHost.pushDisplayable();
            IniReader iniReader;
            PlayerUiTheme.loadIconsFrom(iniReader = IniReader.openStream(in), ProgressHost.getProgressCallback(), Settings.simpleGraphics);
            iniReader.close();
            
            changed = true;
        }
        
        if ((in = cache.openEntryStream(cache.getEntry("modules.ini"))) != null) {
            ProgressHost.pushDisplayable();
            IniReader iniReader;
            ModuleRegistry.reload(iniReader = IniReader.openStream(in), ProgressHost.getProgressCallback(), Settings.simpleGraphics);
            iniReader.close();
            
            changed = true;
        }
        
        // The image cache is emptied after icons and modules have been loaded, whether or not any
        // entry was found.
        ImageTools.clearCache();
        ProgressHost.popDisplayable();
        
        return changed;
    }
    
    public static void saveColors(OutputStream out) {
        IniConfig config = new IniConfig(false);
        
        for (int i = 0; i < colors.length; i++) {
            // Each color is stored as uppercase hex under its key, so 0xFF000080 becomes FF000080.
            config.setValue("Colors", colorKeys[i], Integer.toHexString(colors[i]).toUpperCase());
        }
        
        EncodedWriter writer;
        (writer = new EncodedWriter(out, Codec.defaultEncoding)).writeBom();
        
        config.writeTo(writer);
        writer.close();
    }
    
    public static void readColorList(DataInputStream in) throws IOException {
        int length;
        
        // The mismatched ints are still read so the stream stays aligned for whatever follows; a
        // count of zero or less reads nothing more.
        if ((length = in.readInt()) == colors.length) {
            // applying current data
            for (int i = 0; i < length; i++) {
                colors[i] = in.readInt();
            }
        } else {
            // data of a different size is skipped, current colors are kept
            for (int i = 0; i < length; i++) {
                in.readInt();
            }
        }
    }
    
    public static void writeColors(DataOutputStream out) throws IOException {
        // Writes the format readColorList reads back: the count, then each color.
        out.writeInt(colors.length);
        
        for (int i = 0; i < colors.length; i++) {
            out.writeInt(colors[i]);
        }
    }
}
