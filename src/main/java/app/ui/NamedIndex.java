package app.ui;

/**
 * A label/integer pair.
 */
public final class NamedIndex
{
    /** Text of the pair. */
    public String label;
    /** Integer value associated with the label. */
    public int index;

    /**
     * Creates an empty label/index pair.
     */
    protected NamedIndex()
    {
    }
}
