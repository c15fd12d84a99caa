package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Bitmap effect superclass.
 *
 * @see ColorMap
 * @see ColorRunFill
 * @see FloodFill
 */
public abstract class Effect
{
    /**
     * setName never stores null; null restores this default.
     */
    protected String    name    = Element.defaultName();
    /**
     * Stored flag: a disabled effect leaves the pixels unchanged. New effects start enabled.
     */
    protected boolean   disabled = false;

    /**
     * Read data from stream.
     * @param in the input stream
     * @throws IOException if an I/O error occurs
     */
    public abstract void readData(DataInputStream in)
        throws IOException;

    /**
     * Write data to stream.
     * @param out the output stream
     * @throws IOException if an I/O error occurs
     */
    public abstract void writeData(DataOutputStream out)
        throws IOException;

    /**
     * Apply effect.
     * @param src the source image array
     * @param dest the destination image array
     * @param width the image width
     * @param height the image height
     *
     * @see ColorMap#apply
     * @see ColorRunFill#apply
     * @see FloodFill#apply
     */
    public abstract void apply(int src[], int dest[], int width, int height);

    /**
     * Set name.
     * @param name the name
     */
    public final void setName(String name)
    {
        if (name != null)
        {
            this.name = name;
        }
        else
        {
            this.name = Element.defaultName();
        }
    }

    /**
     * Get name.
     * @return the name
     */
    public final String getName()
    {
        return this.name;
    }

    /**
     * Set enabled.
     * @param enabled the enabled state
     */
    public final void setEnabled(boolean enabled)
    {
        this.disabled = !enabled;
    }

    /**
     * Is enabled.
     * @return true if enabled
     */
    public final boolean isEnabled()
    {
        return !this.disabled;
    }

    /**
     * Effect factory method.
     * @param type effect type index
     * @return new instance of the <code>Effect</code> with a given type
     */
    public static Effect create(int type)
    {
        Effect effect;
        // Type ids 0 to 6 must stay paired with getTypeId; an unknown id throws
        // IllegalArgumentException.
        switch (type)
        {
            case 0: effect = new ColorMap(); break;
            case 1: effect = new FloodFill(); break;
            case 2: effect = new ColorRunFill(); break;
            case 3: effect = new ColorTransform(); break;
            case 4: effect = new ConvolveFilter(); break;
            case 5: effect = new EffectScale(); break;
            case 6: effect = new ColorBlender(); break;
            default:
                throw new IllegalArgumentException(
                    "Unknown effect type: " + Integer.toString(type));
        }
        return effect;
    }

    /**
     * Get effect type index. An inverse to <code>create</code> method.
     * @param effect an instance of the <code>Effect</code>
     * @return the effect type index
     *
     * @see #create
     */
    public static int getTypeId(Effect effect)
    {
        int typeId;
        // A null effect matches no branch and throws IllegalArgumentException.
        if (effect instanceof ColorMap)
        {
            typeId = 0;
        }
        else if (effect instanceof FloodFill)
        {
            typeId = 1;
        }
        else if (effect instanceof ColorRunFill)
        {
            typeId = 2;
        }
        else if (effect instanceof ColorTransform)
        {
            typeId = 3;
        }
        else if (effect instanceof ConvolveFilter)
        {
            typeId = 4;
        }
        else if (effect instanceof EffectScale)
        {
            typeId = 5;
        }
        else if (effect instanceof ColorBlender)
        {
            typeId = 6;
        }
        else
        {
            throw new IllegalArgumentException();
        }
        return typeId;
    }
}
