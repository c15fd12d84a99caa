package app.ui;

import app.compat.AppUtil;
import app.compat.ProgressListener;
import app.core.BitmapFont;
import app.core.ErrorLog;
import app.core.TextFont;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Bitmap fonts of the user and memory release. fontNames holds, per TextFont slot, the folder of
 * a bitmap font (font.bin or font.ini) or an empty string for the phone's font; the names are kept
 * in record store 10.
 */
public final class MemoryUtil {
    /**
     * Each index is a TextFont slot. The static block sets every entry to a string, so loadFonts
     * can call length() on all of them.
     */
    public static String[] fontNames = new String[72];

    static {
        for (int i = 0; i < fontNames.length; i++) {
            fontNames[i] = "";
        }
    }

    /** Drops the loaded bitmap fonts and collects garbage. */
    public static void releaseMemory() {
        for (int i = 0; i < fontNames.length; i++) {
            // Only bitmap fonts are dropped, and slots that use the phone's font are left alone.
            if (TextFont.getByIndex(i) instanceof BitmapFont) {
                TextFont.register(null, i);
            }
        }
        System.gc();
    }

    /** Reads the font names and loads every bitmap font they name. */
    public static void loadFonts(ProgressListener listener) {
        try {
            RecordStore r = RecordStore.openRecordStore(AppUtil.getStoreName(10), true);
            if (r.getNumRecords() > 0) {
                // Record 1 holds an int count, followed by that many UTF names.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(r.getRecord(1)));
                // The count is capped at the array length. Slots past the count keep their current
                // names.
                int n = Math.min(in.readInt(), fontNames.length);
                for (int i = 0; i < n; i++) {
                    fontNames[i] = in.readUTF();
                }
                in.close();
            }
            r.closeRecordStore();
        } catch (Exception e) {
            // The names read before an error are kept, and fonts are still loaded below.
            ErrorLog.logError(141, e);
        }
        for (int i = 0; i < fontNames.length; i++) {
            if (fontNames[i].length() > 0) {
                try {
                    TextFont.register(new BitmapFont(fontNames[i], listener), i);
                } catch (Exception e) {
                    // Each font fails on its own, so the rest still load.
                    ErrorLog.logError(142, e);
                }
            }
        }
    }

    /** Writes the font names to record store 10. */
    public static void saveFontNames() {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            // All slots are written, empty names included, so the count always equals the array
            // length.
            out.writeInt(fontNames.length);
            for (int i = 0; i < fontNames.length; i++) {
                out.writeUTF(fontNames[i]);
            }
            byte[] b = buf.toByteArray();
            out.close();
            RecordStore r = RecordStore.openRecordStore(AppUtil.getStoreName(10), true);
            // The first record added to an empty store gets id 1, which is the id loadFonts reads.
            if (r.getNumRecords() == 0) {
                r.addRecord(b, 0, b.length);
            } else {
                r.setRecord(1, b, 0, b.length);
            }
            r.closeRecordStore();
        } catch (Exception e) {
            ErrorLog.logError(143, e);
        }
    }
}
