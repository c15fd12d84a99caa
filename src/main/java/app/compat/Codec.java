package app.compat;

import app.core.CachedByteStream;
import app.core.ErrorLog;
import app.core.KeyValue;
import app.core.RewindableStream;
import app.core.provider.FileHandle;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * String ↔ byte codec. Strings live as Java Unicode chars internally;
 * I/O converts them via single-byte tables loaded from /enc, or via
 * UTF-8 / UTF-16.
 */
public final class Codec {

    /** [encodingIdx][byte - 128 → unicodeChar]. */
    private static char[][] charTables;

    /** Reverse: [encodingIdx][unicode → byte 0..255], or null (slow scan) when not built. */
    private static byte[][] byteTables;

    /** Table file names listed in /enc/enc.ini. */
    private static String[] encodingNames;
    /** Encoding names listed in /enc/enc.ini. */
    public static String[] names;
    /**
     * Indices into the tables built by loadTables. Both stay 0 unless enc.ini sets DEFAULT or
     * ARCHIVE.
     */
    public static int defaultEncoding = 0;
    public static int archiveEncoding = 0;

    /**
     * Must run before any table-based encode, decode or encodingIndex call, because the table and
     * name arrays start out null.
     */
    public static void loadTables(boolean withReverseTable) {
        Vector encodings = new Vector();
        String defaultEnc = null, archiveEnc = null;
        // /enc/enc.ini holds name→file pairs plus optional DEFAULT=… and ARCHIVE=… entries.
        CachedByteStream selStream = new CachedByteStream(AppUtil.openResource("/enc/enc.ini"));
        int selEnc = IniReader.detectEncoding(selStream, -1);
        IniReader selIni = new IniReader(new InputBuffer(selStream), selEnc, 0);
        KeyValue env;
        while ((env = KeyValue.readFrom(selIni)) != null) {
            // Only the first DEFAULT and the first ARCHIVE entries are taken. Every other pair
            // becomes an encoding, and its position in the file fixes its index.
            if (defaultEnc == null && env.key.equals("DEFAULT"))
                defaultEnc = env.value;
            else if (archiveEnc == null && env.key.equals("ARCHIVE"))
                archiveEnc = env.value;
            else
                encodings.addElement(env);
        }
        selIni.close();

        charTables = new char[encodings.size()][128];
        names = new String[encodings.size()];
        encodingNames = new String[encodings.size()];
        for (int i = 0; i < encodings.size(); i++) {
            names[i] = ((KeyValue) encodings.elementAt(i)).key;
            encodingNames[i] = ((KeyValue) encodings.elementAt(i)).value;
            try {
                // INI variant: high-128 → unicode entries, hex-encoded.
                IniReader enc = IniReader.openStream(AppUtil.openResource("/enc/" + encodingNames[i] + ".ini"));
                // High bytes that the INI file does not list decode to char (byte - 128).
                for (int j = 0; j < 128; j++)
                    charTables[i][j] = (char) j;
                KeyValue entry;
                while ((entry = KeyValue.readFrom(enc)) != null) {
                    try {
                        // Keys are high byte values in hex: key "A0" is 160, so it is stored at
                        // slot 32. Keys outside 80..FF or non-hex text throw and are skipped.
                        charTables[i][Integer.parseInt(entry.key, 16) - 128] = (char) Integer.parseInt(entry.value, 16);
                    } catch (Exception e) {
                        // silent: malformed entries are skipped
                    }
                }
            } catch (NullPointerException e) {
                // Binary .enc fallback: 128 big-endian chars.
                try {
                    // Reached when opening or reading the INI variant raises NullPointerException.
                    // A full read of the binary file overwrites all 128 slots.
                    DataInputStream raw = new DataInputStream(AppUtil.openResource("/enc/" + encodingNames[i] + ".enc"));
                    for (int j = 0; j < 128; j++)
                        charTables[i][j] = raw.readChar();
                    raw.close();
                } catch (Exception e1) {
                    // On failure the table keeps whatever was filled so far, and loading goes on
                    // with the next encoding.
                    ErrorLog.logError(39, e1);
                }
            } catch (Exception e) {
                ErrorLog.logError(39, e);
            }
        }

        // Reverse table: 65536 bytes per encoding; left null (slow scan) if not wanted or out of memory.
        if (withReverseTable) {
            try {
                // This costs 65536 bytes per encoding, so five encodings take 327,680 bytes. That
                // cost is why the table is optional.
                byteTables = new byte[encodings.size()][65536];
                for (int i = 0; i < encodings.size(); i++) {
                    // Unicode chars with no mapping encode to 32, the same space that toByte
                    // returns when its scan finds nothing.
                    for (int j = 0; j < 65536; j++)
                        byteTables[i][j] = 32;
                    for (int j = 0; j < 128; j++)
                        byteTables[i][charTables[i][j]] = (byte) (j + 128);
                }
            } catch (OutOfMemoryError e) {
                byteTables = null;
            }
        } else {
            byteTables = null;
        }
        // Resolved after the tables so that encodingIndex can search encodingNames. The values are
        // matched against table file names or numbers, not against display names.
        if (defaultEnc != null)
            defaultEncoding = encodingIndex(defaultEnc);
        if (archiveEnc != null)
            archiveEncoding = encodingIndex(archiveEnc);
    }

    /**
     * Encode the given String into bytes using the given encoding.
     *
     * @param s String to encode
     * @param enc encoding to use (>=0 tables, -1 UTF-8, -2 UTF-16BE, -3 UTF-16LE)
     * @return bytes
     */
    public static byte[] encode(String s, int enc) {
        byte[] result;
        int i;
        char[] chars;
        // One byte per char. Chars the table cannot represent become 32.
        if (enc >= 0) {
            result = new byte[s.length()];
            chars = s.toCharArray();
            for (i = 0; i < s.length(); i++)
                result[i] = (byte) toByte(chars[i], enc);
            return result;
        } else if (enc == -1) {
            try {
                return s.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                // shouldn't happen
                ErrorLog.logError(40, e);
            }
        } else if (enc == -2) {
            // Two bytes per char, high byte first: U+20AC gives 0x20, 0xAC. Surrogate pairs pass
            // through as two separate chars.
            result = new byte[s.length() << 1];
            chars = s.toCharArray();
            for (i = 0; i < s.length(); i++) {
                result[i << 1] = (byte) (chars[i] >>> 8);
                result[(i << 1) + 1] = (byte) chars[i];
            }
            return result;
        } else if (enc == -3) {
            // Same as -2 with the byte order swapped: U+20AC gives 0xAC, 0x20.
            result = new byte[s.length() << 1];
            chars = s.toCharArray();
            for (i = 0; i < s.length(); i++) {
                result[i << 1] = (byte) chars[i];
                result[(i << 1) + 1] = (byte) (chars[i] >>> 8);
            }
            return result;
        }
        // Unknown codes, and a failed UTF-8 conversion, return null.
        return null;
    }

    /**
     * Returns how long String s would be if encoded using the given encoding.
     *
     * @param s String to examine
     * @param enc encoding to use
     * @return int length in output bytes
     */
    public static int byteLength(String s, int enc) {
        // Matches the length of encode's output. Unknown codes or a failed UTF-8 conversion give
        // -1.
        if (enc >= 0)
            return s.length();
        else if (enc == -1)
            try {
                return s.getBytes("UTF-8").length;
            } catch (UnsupportedEncodingException e) {
                ErrorLog.logError(41, e);
            }
        else if (enc == -2 || enc == -3)
            return s.length() << 1;
        return -1;
    }

    /**
     * Decode bytes from stream into a String using given encoding.
     *
     * @param in stream to read from
     * @param len number of bytes to read
     * @param enc encoding to use (>=0 tables, -1 UTF-8, -2 UTF-16BE, -3 UTF-16LE)
     * @return String decoded
     * @throws IOException if error reading stream
     */
    public static String decode(InputStream in, int len, int enc) throws IOException {
        byte[] buf = new byte[len];
        // A single read may return fewer than len bytes, and only the bytes it returns are
        // decoded.
        return decodeBytes(buf, 0, in.read(buf, 0, len), enc);
    }

    /**
     * Decode given bytes into a String using given encoding.
     *
     * @param b bytes to decode
     * @param offset offset in b array to start at
     * @param length number of bytes
     * @param enc encoding to use (>=0 tables, -1 UTF-8, -2 UTF-16BE, -3 UTF-16LE)
     * @return String decoded
     */
    public static String decodeBytes(byte[] b, int offset, int length, int enc) {
        StringBuffer s;
        int i;
        if (enc >= 0) {
            // The capacity is only a size hint; exactly length chars are appended.
            s = new StringBuffer(b.length);
            for (i = 0; i < length; i++)
                s.append(toChar(b[offset + i], enc));
            return s.toString();
        } else if (enc == -1) {
            try {
                return new String(b, offset, length, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                ErrorLog.logError(42, e);
            }
        } else if (enc == -2) {
            s = new StringBuffer(b.length / 2);
            // An odd trailing byte is dropped.
            if (length % 2 != 0)
                length--;
            for (i = offset; i < offset + length; i += 2)
                s.append((char) (((char) b[i] << 8) | (b[i + 1] & 0xFF)));
            return s.toString();
        } else if (enc == -3) {
            s = new StringBuffer(b.length / 2);
            if (length % 2 != 0)
                length--;
            for (i = offset; i < offset + length; i += 2)
                s.append((char) (((char) b[i + 1] << 8) | (b[i] & 0xFF)));
            return s.toString();
        }
        return null;
    }

    public static char toChar(int b, int enc) {
        // Accepts signed bytes: -1 becomes 255 and maps through charTables[enc][127].
        if (b < 0)
            b += 256;
        if (b < 128)
            return (char) b;
        else
            return charTables[enc][b - 128];
    }

    /**
     * Returns 0..255. Chars below 128 pass through unchanged.
     */
    public static int toByte(char c, int enc) {
        if (c < 128)
            return (int) c;
        else {
            // The mask undoes sign extension of stored bytes 128..255.
            if (byteTables != null)
                return (int) (byteTables[enc][c]) & 0xFF;
            // slow way without reverse table -- just scan through array looking for it
            for (int i = 0; i < 128; i++)
                if (c == charTables[enc][i])
                    return i + 128;
        }
        return 32; // space
    }

    /**
     * Convert file from one encoding to another.
     *
     * @param sf Source file
     * @param df Destination file
     * @param oldEncoding encoding of file
     * @param newEncoding encoding to convert to (>=0 tables, -1 UTF-8, -2 UTF-16BE, -3 UTF-16LE)
     * @param specifyEncoding whether to write a leading encoding mark in the output file
     * @throws IOException if error
     */
    public static void convertFile(FileHandle sf, FileHandle df, int oldEncoding, int newEncoding, boolean specifyEncoding)
            throws IOException {
        // Same-file conversion is refused whenever either side is a Unicode encoding, because
        // there a char's byte count can differ between input and output.
        if ((oldEncoding < 0 || newEncoding < 0) &&
                (sf.getPath() + sf.getName()).equals(df.getPath() + df.getName()))
            throw new IOException("For Unicode conversion source and destination files must be distinct");
        // open old file
        RewindableStream rs = new RewindableStream(sf);
        InputBuffer ir = new InputBuffer(rs);
        // skips a byte-order mark, if present; oldEncoding is used regardless
        IniReader.detectEncoding(ir, defaultEncoding);
        IniReader in = new IniReader(ir, oldEncoding, 0);
        // open new file
        EncodedWriter out = new EncodedWriter(df.openOutput(), newEncoding);
        // output leading identifier
        if (specifyEncoding) {
            out.writeBom();
        }
        // convert chars
        while (in.available() > 0)
            out.writeChar(in.readChar());
        // close everything
        out.close();
        in.close();
    }

    /**
     * Requires loadTables to have run first. A numeric string is returned as an index without a
     * range check, and an unknown name gives 0.
     */
    public static int encodingIndex(String enc) {
        try {
            return Integer.parseInt(enc);
        } catch (NumberFormatException e) {
            for (int i = 0; i < encodingNames.length; i++)
                if (encodingNames[i].equals(enc))
                    return i;
            return 0;
        }
    }

}
