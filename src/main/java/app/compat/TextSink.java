package app.compat;

/**
 * Target of text written piece by piece, such as IniConfig.writeTo. EncodedWriter is one.
 */
public interface TextSink {

    /** Drops what was written before, where the target can. */
    void clear();

    /**
     * Appends text after what was written since the last clear.
     */
    void write(String text);
}
