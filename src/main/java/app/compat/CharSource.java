package app.compat;

import java.io.EOFException;

/**
 * Char stream that can be read forwards and backwards and repositioned.
 * Implemented by IniReader.
 */
public interface CharSource {

    // ---- core read methods used by consumers ----

    /** Reads the next char; EOFException at the end. */
    char readChar() throws EOFException;
    /**
     * Steps back over the char that ends at the current position and returns it.
     */
    char readCharBackward() throws EOFException;
    int available();
    int position();
    void seek(int offset);
    void skip(int n);
    void back(int n);
}
