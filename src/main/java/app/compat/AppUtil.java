package app.compat;

import app.core.InsertedInputStream;
import app.core.provider.FileHandle;
import app.core.provider.ResourceLoader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

/**
 * Helpers shared by the whole program: resources, record store names, number and name
 * formatting, and a few settings kept for the settings form.
 */
public final class AppUtil {

    /**
     * Record store names by index: 0 constants, 1 recent files, 2 settings, 3 panels, 4 layout
     * cache, 5 module icons, 6 module records, 7 aliases, 8 icon cache, 9 text snippets,
     * 10 fonts, 11 MIME types.
     */
    public static final String[] storageNames = {
        "Constants", "Recent files", "Settings", "Panels", "Layout", "Module icons",
        "Modules", "Aliases", "Icons", "Templates", "Fonts", "MIME types"
    };

    /** Scroll lists a page at a time on a held key. */
    public static boolean fastScroll;
    /** User-Agent sent on network connections. */
    public static String userAgent = "";

    private static final Random random = new Random();

    /** Characters not allowed in file names. */
    private static final String BAD_CHARS = "\\/:*?\"<>|";

    private AppUtil() {
    }

    /** Opens a resource of the JAR, or returns null when it is missing. */
    public static InputStream openResource(String path) {
        return AppUtil.class.getResourceAsStream(path);
    }

    public static String getStoreName(int index) {
        // There is no range check: only indexes 0..11 exist.
        return storageNames[index];
    }

    /** True when the class can be loaded, i.e. the phone has the API. */
    public static boolean hasClass(String name) {
        try {
            // Catches Throwable so that link errors also count as a missing class, not just
            // ClassNotFoundException.
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    public static int parseIntOr(String s, int defaultValue) {
        try {
            // Null, blank or malformed text all give the default, and surrounding spaces are
            // allowed.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static float floatOrDefault(String s, float defaultValue) {
        try {
            return Float.parseFloat(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** Parses a colour written as hex AARRGGBB (or RRGGBB); defaultValue when absent or bad. */
    public static int parseColor(String s, int defaultValue) {
        try {
            // Parsed as a long so values above 7FFFFFFF fit, then cut to an int, e.g. FF000000
            // gives -16777216. Six digits leave alpha at 0.
            return (int) Long.parseLong(s.trim(), 16);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** Formats a number with a space between groups of three digits, e.g. 1 048 576. */
    public static String formatNumber(long n) {
        String digits = Long.toString(n < 0 ? -n : n);
        StringBuffer sb = new StringBuffer();
        if (n < 0) {
            sb.append('-');
        }
        int len = digits.length();
        for (int i = 0; i < len; i++) {
            // A space goes before each digit whose count of remaining digits is a multiple of 3.
            if (i > 0 && (len - i) % 3 == 0) {
                sb.append(' ');
            }
            sb.append(digits.charAt(i));
        }
        return sb.toString();
    }

    /** Writes n with at least the given number of digits, padded with zeros. */
    public static String padNumber(int n, int digits) {
        // Zeros go before the sign is added, e.g. padNumber(-5, 3) is "-005".
        StringBuffer sb = new StringBuffer(Integer.toString(n < 0 ? -n : n));
        while (sb.length() < digits) {
            sb.insert(0, '0');
        }
        if (n < 0) {
            sb.insert(0, '-');
        }
        return sb.toString();
    }

    /** Writes d rounded to the given number of decimals, e.g. formatDouble(1.5, 2) is "1.50". */
    public static String formatDouble(double d, int decimals) {
        long scale = 1;
        for (int i = 0; i < decimals; i++) {
            scale *= 10;
        }
        boolean negative = d < 0;
        // Rounds half up on the magnitude. The sign is kept only when the rounded value is not
        // zero, e.g. -0.001 with 2 decimals gives "0.00".
        long scaled = (long) ((negative ? -d : d) * scale + 0.5);
        StringBuffer sb = new StringBuffer();
        if (negative && scaled != 0) {
            sb.append('-');
        }
        sb.append(scaled / scale);
        if (decimals > 0) {
            sb.append('.');
            // The fraction is padded with zeros on its left, e.g. 1.05 gives 105, fraction "5",
            // written "05".
            String frac = Long.toString(scaled % scale);
            for (int i = frac.length(); i < decimals; i++) {
                sb.append('0');
            }
            sb.append(frac);
        }
        return sb.toString();
    }

    private static Calendar calendar(long time) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time == -1L ? System.currentTimeMillis() : time));
        return c;
    }

    /**
     * A default name from a time (-1 = now): year, month, day, "_", hour, minute, second,
     * e.g. 20261212_130512.
     */
    public static String formatName(long time) {
        Calendar c = calendar(time);
        // Calendar.MONTH counts from 0, hence the + 1.
        return padNumber(c.get(Calendar.YEAR), 4) + padNumber(c.get(Calendar.MONTH) + 1, 2)
                + padNumber(c.get(Calendar.DAY_OF_MONTH), 2) + "_"
                + padNumber(c.get(Calendar.HOUR_OF_DAY), 2) + padNumber(c.get(Calendar.MINUTE), 2)
                + padNumber(c.get(Calendar.SECOND), 2);
    }

    /** Date and time (-1 = now) as 2026-12-12 13:05, with ":12" seconds when asked. */
    public static String formatDateTime(long time, boolean seconds) {
        Calendar c = calendar(time);
        String s = padNumber(c.get(Calendar.YEAR), 4) + "-" + padNumber(c.get(Calendar.MONTH) + 1, 2)
                + "-" + padNumber(c.get(Calendar.DAY_OF_MONTH), 2) + " "
                + padNumber(c.get(Calendar.HOUR_OF_DAY), 2) + ":" + padNumber(c.get(Calendar.MINUTE), 2);
        return seconds ? s + ":" + padNumber(c.get(Calendar.SECOND), 2) : s;
    }

    /** A media time in microseconds as m:ss, or h:mm:ss from an hour on. */
    public static String formatTime(long micros) {
        long s = micros / 1000000L;
        long h = s / 3600;
        // Minutes get two digits only when hours are shown, e.g. 75 s gives 1:15 and 3725 s gives
        // 1:02:05.
        String ms = padNumber((int) (s / 60 % 60), h > 0 ? 2 : 1) + ":" + padNumber((int) (s % 60), 2);
        return h > 0 ? h + ":" + ms : ms;
    }

    /** A random int from min to max, both included. */
    public static int random(int min, int max) {
        // Masking clears the sign bit, so the remainder is never negative. max must not be below
        // min.
        return min + (random.nextInt() & 0x7FFFFFFF) % (max - min + 1);
    }

    /** The ints from first to last in order, leaving out skip (-1 leaves out none). */
    public static int[] range(int first, int last, int skip) {
        Vector v = new Vector();
        for (int i = first; i <= last; i++) {
            if (i != skip) {
                v.addElement(new Integer(i));
            }
        }
        int[] result = new int[v.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) v.elementAt(i)).intValue();
        }
        return result;
    }

    /**
     * The extension of a file name or path, without the dot (the type tag modules are
     * registered under); "" when the last name has none.
     */
    public static String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        // A dot before the last '/' belongs to a directory, e.g. "a.b/c" gives "". A trailing dot
        // also gives "".
        if (dot < 0 || dot < name.lastIndexOf('/')) {
            return "";
        }
        return name.substring(dot + 1);
    }

    /** The file name suffix of a type tag: "." and the tag. */
    public static String classSuffix(String tag) {
        return "." + tag;
    }

    /** A file name is valid when it has none of \ / : * ? " < > |. */
    public static boolean isValidName(String name) {
        for (int i = 0; i < BAD_CHARS.length(); i++) {
            if (name.indexOf(BAD_CHARS.charAt(i)) >= 0) {
                return false;
            }
        }
        return true;
    }

    /** Replaces the characters not allowed in file names with '_'. */
    public static String escapeName(String name) {
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (BAD_CHARS.indexOf(chars[i]) >= 0) {
                chars[i] = '_';
            }
        }
        return new String(chars);
    }

    /**
     * Copies the input to its end into the output. With a listener the copied bytes are
     * reported through advance, and a cancel stops the copy.
     */
    public static void copy(InputStream in, OutputStream out, ProgressListener listener)
            throws IOException {
        byte[] buffer = new byte[4096];
        int n;
        // Cancel is checked after each block is written, so the copy stops only after the current
        // block has been written.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
            if (listener != null) {
                listener.advance(n);
                if (listener.isCancelled()) {
                    break;
                }
            }
        }
    }

    /**
     * Skips n bytes of the input, reading a byte where skip moves nothing, so an input that ends
     * first throws EOFException.
     */
    public static void skipFully(DataInputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            if (skipped <= 0) {
                // readByte throws EOFException at the end of the input. Otherwise it consumes one
                // byte, counted as skipped.
                in.readByte();
                skipped = 1;
            }
            n -= skipped;
        }
    }

    /** The progress line of a file copy: the file name, then the target. */
    public static String copyMessage(String from, String to) {
        // Searching from length - 2 passes over a trailing '/', so "a/b/" gives "b/". A name with
        // no '/' is kept whole.
        return from.substring(from.lastIndexOf('/', from.length() - 2) + 1) + "\n" + to;
    }

    /** The text shown for an error: its message, or the class name when it has none. */
    public static String describe(Throwable t) {
        String message = t.getMessage();
        return message != null && message.length() > 0 ? message : t.getClass().getName();
    }

    /** Collects the rest of an enumeration into the given vector, or a new one when null. */
    public static Vector collect(Enumeration e, Vector target) {
        if (target == null) {
            target = new Vector();
        }
        while (e.hasMoreElements()) {
            target.addElement(e.nextElement());
        }
        return target;
    }

    /**
     * Writes the edited content of a file (its patch chain) back as the file: the content goes
     * to a temporary file beside it, which then replaces the original. Returns the open handle
     * of the new file.
     */
    public static FileHandle rebuild(FileHandle file, InsertedInputStream content,
            ProgressListener listener) throws IOException {
        String name = file.getName();
        FileHandle temp = (FileHandle) ResourceLoader.openConnection(file.getUrl() + ".tmp");
        // A leftover .tmp is emptied rather than appended to.
        if (temp.exists()) {
            temp.truncate(0L);
        } else {
            temp.create();
        }
        OutputStream out = temp.openOutput();
        // Reads from the start, whatever position content was left at.
        content.seek(0);
        if (listener != null) {
            listener.setMaximum(content.getSize());
            listener.setProgress(0);
        }
        byte[] buffer = new byte[4096];
        int n;
        while ((n = content.read(buffer, 0, buffer.length)) > 0) {
            out.write(buffer, 0, n);
            if (listener != null) {
                listener.advance(n);
            }
        }
        out.close();
        // The streams over the original are closed before that file is deleted.
        content.getRoot().close();
        content.close();
        // The URL is taken before the original is closed, so the new file can be reopened under
        // it.
        String url = file.getUrl();
        // The original is removed first, so renaming the temp file to its name does not collide.
        file.delete();
        file.close();
        temp.rename(name);
        // Opened again by the new name: MicroEmulator's FileConnection keeps writing to the old
        // path after rename.
        FileHandle renamed = (FileHandle) ResourceLoader.openConnection(url);
        temp.close();
        return renamed;
    }
}
