package app.compat;

import app.core.CachedByteStream;
import app.core.PatternSearchStream;
import app.core.RewindableStream;
import app.core.provider.FileHandle;

import java.io.EOFException;
import java.io.InputStream;

/**
 * Text reader used throughout the codebase. Wraps an InputBuffer
 * and adds stream and file-handle opening, encoding auto-detection
 * from a byte-order mark, and per-char convenience methods.
 */
public final class IniReader implements CharSource {


    private InputBuffer reader;
    private int encoding; // >=0 table index, -1 UTF-8, -2 UTF-16BE, -3 UTF-16LE
    private int origin; // offset in reader where the text starts, after any byte-order mark

    /**
     * Open a reader on the given InputStream, with auto-detected encoding.
     *
     * @param in input stream
     * @return IniReader
     */
    public static IniReader openStream(InputStream in) {
        return wrap(new CachedByteStream(in), Codec.defaultEncoding, true);
    }

    public static IniReader openSource(FileHandle sf) {
        return wrap(new RewindableStream(sf), Codec.defaultEncoding, true);
    }

    public IniReader(InputBuffer reader, int encoding, int origin) {
        this.reader = reader;
        this.encoding = encoding;
        this.origin = origin;
    }

    private static IniReader wrap(PatternSearchStream rs, int defaultEnc, boolean check) {
        // The reader starts just past any mark, so the mark is not read as text. origin keeps the
        // mark length (3 for UTF-8, 2 for UTF-16), so position() and seek() count from after the
        // mark.
        rs.seek(0);
        int enc = detectEncoding(rs, defaultEnc);
        int offset = rs.getPosition();
        return new IniReader(new InputBuffer(rs), enc, offset);
    }

    /**
     * On a byte-order mark the stream is left just past it. Otherwise it is reset to where it
     * started and defaultEnc is returned. The UTF-8 mark is checked only when a third byte is
     * available.
     */
    public static int detectEncoding(PatternSearchStream in, int defaultEnc) {
        try {
            int c1, c2, c3;
            in.mark(4);
            if (in.available() >= 2) {
                c1 = in.read();
                c2 = in.read();
                if (c1 == 254 && c2 == 255) {
                    // UTF-16 big-endian BOM
                    return -2;
                } else if (c1 == 255 && c2 == 254) {
                    // UTF-16 little-endian BOM
                    return -3;
                } else if (in.available() > 0) {
                    c3 = in.read();
                    if (c1 == 239 && c2 == 187 && c3 == 191) {
                        // UTF-8 BOM
                        return -1;
                    }
                }
            }
            in.reset();
            return defaultEnc;
        } catch (Throwable t) {
            // Rethrows I/O errors unchecked, so callers see them without a throws clause.
            throw sneakyThrow(t);
        }
    }

    /**
     * At end of input this throws EOFException.
     */
    public final char readChar() throws EOFException {
        return nextChar();
    }

    public final char readCharBackward() throws EOFException {
        return previousChar();
    }

    /**
     * At end of input this throws EOFException unchecked.
     */
    private char nextChar() {
        try {
            if (reader.available() > 0) {
                if (encoding >= 0)
                    return Codec.toChar(reader.read(), encoding);
                else if (encoding == -1) { // UTF-8
                    int c = reader.read();
                    if (c == -1)
                        return 65535; // feof()
                    else if ((c & 128) == 0)
                        return (char) c;
                    else {
                        // Only 1- to 3-byte sequences are decoded. A 4-byte sequence or a bad
                        // continuation byte yields '\0' after consuming the bytes already read.
                        if ((c & 224) == 192) {
                            int c2 = reader.read();
                            if ((c2 & 192) == 128) {
                                return (char) ((c & 31) << 6 | (c2 & 63));
                            }
                        } else if ((c & 240) == 224) {
                            int c2 = reader.read();
                            int c3 = reader.read();
                            if ((c2 & 192) == 128 && (c3 & 192) == 128) {
                                // E2 82 AC gives (2 << 12) | (2 << 6) | 0x2C = 0x20AC.
                                return (char) ((c & 15) << 12 | (c2 & 63) << 6 | (c3 & 63));
                            }
                        }
                    }
                    return '\0'; // invalid character
                } else if (encoding == -2) { // UTF-16MSB
                    return reader.readChar();
                } else if (encoding == -3) { // UTF-16LSB
                    // The low byte comes first.
                    return (char) (reader.read() | (reader.read() << 8));
                }
            }
            throw new EOFException();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private char previousChar() {
        try {
            if (reader.getPosition() > 0) {
                if (encoding >= 0)
                    return Codec.toChar(reader.readBackward(), encoding);
                else if (encoding == -1) { // UTF-8
                    // Reads the last byte first and walks back to the lead byte. An invalid
                    // sequence leaves the position moved back over the bytes read.
                    int c3 = reader.readBackward();
                    if (c3 == -1)
                        return 65535; // feof()
                    else if ((c3 & 128) == 0)
                        return (char) c3;
                    else if ((c3 & 192) == 128) {
                        int c2 = reader.readBackward();
                        if ((c2 & 224) == 192) {
                            return (char) ((c2 & 31) << 6 | (c3 & 63));
                        } else if ((c2 & 192) == 128) {
                            int c1 = reader.readBackward();
                            if ((c1 & 240) == 224) {
                                return (char) ((c1 & 15) << 12 | (c2 & 63) << 6 | (c3 & 63));
                            }
                        }
                    }

                    return '\0'; // invalid character
                } else if (encoding == -2) { // UTF-16MSB
                    // Walking backwards, the first byte read is the low byte of a big-endian pair.
                    return (char) (reader.readBackward() | (reader.readBackward() << 8));
                } else if (encoding == -3) { // UTF-16LSB
                    return (char) ((reader.readBackward() << 8) | reader.readBackward());
                }
            }
            throw new EOFException();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Read next non-empty line from stream, stripping ';' comments.
     *
     * @return String, or null at end of stream
     */
    public final String readLine() {
        char c;
        int commentIndex;
        String line = null;
        StringBuffer s = new StringBuffer();
        boolean gotLine = false;
        // Tabs become spaces and CRs are dropped. Any ';' ends the line's content, even inside a
        // value, and blank lines are skipped.
        while (reader.available() > 0) {
            s.setLength(0);
            while (reader.available() > 0) {
                c = nextChar();
                if (c == '\n')
                    break;
                if (c == '\t')
                    c = ' ';
                if (c != '\r')
                    s.append(c);
            }
            line = s.toString();
            commentIndex = line.indexOf(';');
            if (commentIndex >= 0)
                line = line.substring(0, commentIndex);
            line = line.trim();
            if (line.length() > 0) {
                gotLine = true;
                break;
            }
        }
        if (gotLine)
            return line;
        else
            return null;
    }

    public final int skipLines(int count) {
        int linesRead = 0;
        // Returns a raw byte position, counted from the stream start including any mark, where
        // 1-based line number count begins. A count of 1 or less gives the position just after the
        // mark.
        reader.seek(0);
        // step over a byte-order mark, if any
        detectEncoding(reader, encoding);
        linesRead = 1;
        // read lines
        while (reader.available() > 0 && linesRead < count) {
            if (nextChar() == '\n')
                linesRead++;
        }
        // return the position at which the next line will begin
        return reader.getPosition();
    }

    /**
     * offset and limitBytes are raw byte positions. A negative offset searches from the current
     * position, and a negative limit searches to the end. s must not be empty. The position is
     * restored afterwards.
     */
    public final int indexOf2(String s, int offset, int limitBytes, boolean ignoreCase) {
        int matchStart = -1;
        char c;
        int origPos = reader.getPosition(), pos, charStart;

        if (offset >= 0)
            reader.seek(offset);

        int matchIndex = 0;
        final char[] match2;
        if (ignoreCase)
            match2 = CaseConverter.foldCase(s).toCharArray();
        else
            match2 = s.toCharArray();

        // read until find match or N bytes read
        final int len2 = match2.length;
        while (reader.available() > 0) {
            // A char can take several bytes (UTF-8, UTF-16), so its start is taken before it is read.
            charStart = reader.getPosition();
            if (ignoreCase)
                c = CaseConverter.foldChar(nextChar());
            else
                c = nextChar();
            if (c == match2[matchIndex]) {
                if (matchStart < 0)
                    matchStart = charStart;
                matchIndex++;
                if (matchIndex >= len2)
                    break;
            } else if (matchStart >= 0) {
                // restart the comparison one char after where the partial match began
                reader.seek(matchStart);
                nextChar();
                matchStart = -1;
                matchIndex = 0;
                continue;
            } else {
                matchStart = -1;
                matchIndex = 0;
            }
            if (limitBytes >= 0) {
                pos = reader.getPosition();
                if (pos >= limitBytes)
                    break;
            }
        }

        // reset stream position, return result
        reader.seek(origPos);
        if (matchIndex >= len2)
            return matchStart;
        else
            return -1;
    }

    public final int available() {
        return reader.available();
    }

    /**
     * Counts from the end of any byte-order mark.
     */
    public final int position() {
        return reader.getPosition() - origin;
    }

    public final void seek(int newPos) {
        reader.seek(newPos + origin);
    }

    public final void skip(int chars) {
        // Table encodings use one byte per char, so the byte position moves directly. Other
        // encodings decode char by char.
        if (this.encoding >= 0) {
            reader.seek(this.reader.getPosition() + chars);
        } else {
            for (int i = 0; i < chars; i++)
                this.nextChar();
        }
    }

    public final void back(int chars) {
        if (this.encoding >= 0) {
            reader.seek(this.reader.getPosition() - chars);
        } else {
            for (int i = 0; i < chars; i++)
                this.previousChar();
        }
    }

    public final void close() {
        reader.close();
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The compiler infers T as RuntimeException at each call site, so checked exceptions
        // escape undeclared. This method never returns.
        throw (T) thrown;
    }

}
