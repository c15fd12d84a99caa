/*
 * Models a layer with a position box, a scaling block, a rotation, an ordered list of child
 * elements and a list of effects, and carries them through loading, animation, painting and SVG
 * export. load and save use the same field order, and in the stream each child and effect is
 * preceded by a type code byte. refresh and animate recompute the derived scale entries through
 * updateMatrix and then pass the update on to the children. paint clips and translates the
 * Graphics to the box before painting the children in list order. toScreen and toUnit convert
 * between scene units and screen pixels using the document's offset and scale.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Group extends Element
{
    private double[] transform = new double[4]; // x, y, width and height in scene units, converted to screen coordinates by toScreen
    public double[] scale = new double[7]; // [2], [3] and [6] are derived from [4], [5] and the document size in updateMatrix
    /**
     * Children reach this document as parent.document, as Polyline2 and RectShape2 do for the
     * current frame and fillBackground.
     */
    public MviDocument document;
    /**
     * Whole degrees, as written into the SVG rotate(); kept in the stream as a signed 16-bit
     * value.
     */
    public int rotation;
    private Vector children; // child elements
    /**
     * Mirrors children.size(). addChild and removeChild resync it, and the loops here and in save
     * run to it rather than to the Vector size.
     */
    private int childCount;
    /**
     * Unlike children, its length is always read from the Vector itself.
     */
    private Vector attributes; // effects
    /**
     * Holds the caller's clip rectangle during paint so that it can be restored afterwards.
     */
    private int[] clipBounds = new int[4];

    public Group(MviDocument document, DataInputStream input) throws IOException
    {
        // setDocument must come before load, because load reads the document's version to decide
        // whether rotation is in the stream; a null document falls back to defaultDocument. Only
        // field initializers run on this path, so scale[2], [3] and [6] stay zero until refresh.
        setDocument(document);
        load(input);
    }

    /**
     * The field order must match save exactly, and floats are widened to double on read. Each
     * child is built from its type code byte, loaded, given its screen buffers through allocate
     * and attached to this group. Screen coordinates are not computed here; that is left to
     * refresh.
     */
    public final void load(DataInputStream input) throws IOException
    {
        int id;

        name = input.readUTF();
        color = input.readInt();
        setFlags(input.readUnsignedByte());
        transform[0] = input.readFloat();
        transform[1] = input.readFloat();
        transform[2] = input.readFloat();
        transform[3] = input.readFloat();
        scale[0] = input.readFloat();
        scale[1] = input.readFloat();
        scale[4] = input.readFloat();
        scale[5] = input.readFloat();
        // Streams from documents below version 1025 carry no rotation field, so reading it
        // regardless of version would shift every later field by two bytes.
        if (document.getVersion() >= 1025)
            rotation = input.readShort();
        else
            rotation = 0;
        // Unsigned, so there can be 0 to 65535 children; zero skips the loop and leaves an empty
        // Vector.
        childCount = input.readUnsignedShort();
        children = new Vector(childCount);
        for (int i = 0; i < childCount; i++)
        {
            Element shape;

            shape = create(input.readUnsignedByte());
            shape.load(input);
            shape.allocate();
            shape.setParent(this);
            children.addElement(shape);
        }
        // The local named id holds the effect count here and is not the element name, which was
        // stored in name above.
        id = input.readUnsignedShort();
        attributes = new Vector(id);
        for (int i = 0; i < id; i++)
        {
            Effect effect;

            effect = Effect.create(input.readUnsignedByte());
            effect.readData(input);
            attributes.addElement(effect);
        }
        // readBase comes last here and writeBase comes last in save, so the base element data
        // follows all children and effects.
        readBase(input);
    }

    /**
     * Doubles are narrowed to float, so saved and reloaded values can lose precision; for example,
     * 0.1 comes back as about 0.10000000149. rotation is always written, which gives the layout
     * that load expects for version 1025 and above.
     */
    public final void save(DataOutputStream output) throws IOException
    {
        Element shape;
        Effect effect;

        output.writeUTF(name);
        output.writeInt(color);
        output.writeByte(getFlags());
        output.writeFloat((float)transform[0]);
        output.writeFloat((float)transform[1]);
        output.writeFloat((float)transform[2]);
        output.writeFloat((float)transform[3]);
        output.writeFloat((float)scale[0]);
        output.writeFloat((float)scale[1]);
        output.writeFloat((float)scale[4]);
        output.writeFloat((float)scale[5]);
        // writeShort keeps the low 16 bits and load reads them back signed, so rotation survives a
        // round trip only within -32768 to 32767.
        output.writeShort(rotation);
        output.writeShort(childCount);
        for (int i = 0; i < childCount; i++)
        {
            shape = (Element)children.elementAt(i);
            // The type code byte goes before each child so that load can pick the class through
            // create before reading its fields.
            output.writeByte(Element.typeCodeOf(shape));
            shape.save(output);
        }
        output.writeShort(attributes.size());
        for (int i = 0; i < attributes.size(); i++)
        {
            effect = (Effect)attributes.elementAt(i);
            output.writeByte(Effect.getTypeId(effect));
            effect.writeData(output);
        }
        writeBase(output);
    }

    /**
     * Sets a unit box at the origin, no offset, and divisors and derived scales of 1, which
     * matches what updateMatrix would give for a 1 by 1 document. This constructor assigns
     * defaultDocument directly rather than going through setDocument.
     */
    public Group()
    {
        document = defaultDocument;
        color = 0xFF000000; // opaque black
        transform[0] = 0; // x
        transform[1] = 0; // y
        transform[2] = 1; // width
        transform[3] = 1; // height
        scale[0] = 0;
        scale[1] = 0;
        scale[2] = 1;
        scale[3] = 1;
        scale[4] = 1;
        scale[5] = 1;
        scale[6] = 1;
        rotation = 0;
        children = new Vector();
        childCount = 0;
        attributes = new Vector();
    }

    /**
     * The document supplies a fresh name for the shape's type code, replacing any name the shape
     * had. setParent comes before refresh, so whatever refresh reads through the parent is already
     * in place. Shapes such as Polyline2 and RectShape2 write into buffers made by allocate during
     * refresh, so they need allocate before they are added.
     */
    public final void addChild(Element shape)
    {
        shape.setName(document.nextTypedName(typeCodeOf(shape)));
        shape.setParent(this);
        shape.refresh();
        children.addElement(shape);
        // Resynced from the Vector rather than incremented, so the count cannot drift from the
        // real size.
        childCount = children.size();
    }

    public final void allocate() // lets every child allocate its screen coordinate buffers
    {
        for (int i = 0; i < childCount; i++)
        {
            ((Element)children.elementAt(i)).allocate();
        }
    }

    /**
     * Recomputes this group's derived scales before refreshing every child.
     */
    public final void refresh()
    {
        updateMatrix(true);
    }

    /**
     * scale[2] and [3] are the document size divided by the divisors in [4] and [5], and scale[6]
     * is their root mean square, a single factor for sizes that have no direction. Example: a 240
     * by 320 document with divisors 1 and 2 gives 240 and 160, and scale[6] = sqrt((57600 + 25600)
     * / 2) ≈ 203.96. A zero divisor gives infinity in double arithmetic, not an exception.
     */
    private void updateMatrix(boolean recursive)
    {
        scale[2] = (1 / scale[4]) * document.width; // divide the document width by the width divisor
        scale[3] = (1 / scale[5]) * document.height; // divide the document height by the height divisor
        scale[6] = Math.sqrt((scale[2] * scale[2] + scale[3] * scale[3]) / 2);

        // animate passes false because it calls each child's animate itself; refresh passes true
        // so the children are reached.
        if (recursive)
        {
            for (int i = 0; i < childCount; i++)
            {
                ((Element)children.elementAt(i)).refresh();
            }
        }
    }

    /**
     * Only keyframes that are active at the document's current frame change anything. Each
     * property id maps to one field, and ids not listed are ignored.
     */
    public final void animate(boolean visible, boolean updateCoords)
    {
        Keyframe keyframe;
        int type;

        for (int i = 0; i < keyframeCount; i++)
        {
            keyframe = (Keyframe)keyframes.elementAt(i);
            keyframe.updatePosition(document.currentFrame);
            if (!keyframe.isActive())
                continue;
            switch(type = keyframe.getPropertyId())
            {
                case 0: // visibility
                    setVisibility(ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress()));
                break;

                case 1: // color
                    color = ShapeMath.lerpColor(keyframe.getValue(), keyframe.getProgress());
                break;

                // Position and size changes do not raise updateCoords, because paint converts
                // transform to screen pixels on every call.
                case 2: // x
                    transform[0] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                break;

                case 3: // y
                    transform[1] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                break;

                case 4: // width
                    transform[2] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                break;

                case 5: // height
                    transform[3] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                break;

                case 11: // rotation
                    rotation = ShapeMath.lerpRound(keyframe.getValue(), keyframe.getProgress());
                break;

                // Changes to the scale block alter the derived factors, so they force updateMatrix
                // here and, through the flag passed down, a coordinate update in every child.
                case 13:
                    scale[0] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                    updateCoords = true;
                break;

                case 14:
                    scale[1] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                    updateCoords = true;
                break;

                case 15:
                    scale[4] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                    updateCoords = true;
                break;

                case 16:
                    scale[5] = ShapeMath.lerp(keyframe.getValue(), keyframe.getProgress());
                    updateCoords = true;
                break;
            }
        }
        // While the group is not visible, the derived scales are left stale until a later refresh
        // or a visible animate with updateCoords.
        if (visible && updateCoords)
            updateMatrix(false);
        // Children are animated even when none of this group's keyframes fired, and they receive
        // updateCoords as it may have been raised above.
        for (int i = 0; i < childCount; i++)
        {
            ((Element)children.elementAt(i)).animate(visible, updateCoords);
        }
    }

    /** Background of the offscreen buffer the layer is painted into when it has effects. */
    public final int getBufferColor()
    {
        return color;
    }

    /** A layer's document is its own; it has no parent. */
    protected final MviDocument document()
    {
        return document;
    }

    public final int getScreenX()
    {
        return toScreen(transform[0], 0);
    }

    public final int getScreenY()
    {
        return toScreen(transform[1], 1);
    }

    /**
     * Children are painted in list order, so later ones draw on top of earlier ones.
     */
    public final void paint(Graphics graphics)
    {
        if (hidden)
            return;

        // The caller's clip is saved because clipRect can only narrow it, and the narrowing has to
        // be undone afterwards.
        clipBounds[0] = graphics.getClipX();
        clipBounds[1] = graphics.getClipY();
        clipBounds[2] = graphics.getClipWidth();
        clipBounds[3] = graphics.getClipHeight();

        // The clip is narrowed to the box in screen pixels, and then the origin moves to the box's
        // top-left corner so that children draw relative to it.
        graphics.clipRect(toScreen(transform[0], 0), toScreen(transform[1], 1), toScreen(transform[2], 2), toScreen(transform[3], 3));
        graphics.translate(toScreen(transform[0], 0), toScreen(transform[1], 1));

        for (int i = 0; i < childCount; i++)
        {
            ((Element)children.elementAt(i)).paint(graphics);
        }

        // Translation is undone before setClip because MIDP clip coordinates are relative to the
        // current translation, and the saved clip was read before translating.
        graphics.translate(-toScreen(transform[0], 0), -toScreen(transform[1], 1));
        graphics.setClip(clipBounds[0], clipBounds[1], clipBounds[2], clipBounds[3]);
    }

    /**
     * Positions add the document offset and then multiply by the document scale; sizes only
     * multiply. The int cast truncates toward zero. Example: unit 10 with offset 5 and scale 2
     * gives (10 + 5) * 2 = 30 on axis 0 and 20 on axis 2, and 1.9 on axis 2 with scale 1 gives 1.
     * Any other axis returns the truncated value unchanged.
     */
    public final int toScreen(double unit, int axis) // axis 0 and 1 convert positions, 2 and 3 convert sizes, 4 stroke widths
    {
        switch(axis)
        {
            case 0: return (int)((unit + document.transform[0]) * (double)document.transform[2]);
            case 1: return (int)((unit + document.transform[1]) * (double)document.transform[3]);
            case 2: return (int)(unit * (double)document.transform[2]);
            case 3: return (int)(unit * (double)document.transform[3]);
            // Stroke widths are model units like the line ends they surround, so they scale by
            // scale[6], the size that does not depend on direction.
            case 4: return (int)(unit * scale[6]);
            default: return (int)unit;
        }
    }

    /**
     * Divides by the scale and, for positions, subtracts the offset, so 30 on axis 0 with offset 5
     * and scale 2 gives 30 / 2 - 5 = 10. Because toScreen truncates, a round trip can end below
     * the starting value: 1.9 becomes 1 and comes back as 1.0.
     */
    public final double toUnit(int screen, int axis) // inverse of toScreen
    {
        switch(axis)
        {
            case 0: return (double)screen / (double)document.transform[2] - document.transform[0];
            case 1: return (double)screen / (double)document.transform[3] - document.transform[1];
            case 2: return (double)screen / (double)document.transform[2];
            case 3: return (double)screen / (double)document.transform[3];
            case 4: return (double)screen / scale[6];
            default: return (double)screen;
        }
    }

    /**
     * A null argument maps to defaultDocument, so document is not null after this call.
     */
    public final void setDocument(MviDocument document)
    {
        if (document != null)
            this.document = document;
        else
            this.document = defaultDocument;
    }

    public final Enumeration childElements()
    {
        return children.elements();
    }

    /**
     * Returns the first child whose name equals id, or null if none matches.
     */
    public final Element findChild(String id)
    {
        Element element;

        for (int i = 0; i < childCount; i++)
        {
            element = (Element)children.elementAt(i);
            if (element.getName().equals(id))
                return element;
        }

        return null;
    }

    /**
     * Cycles through the children by identity, with the first child following the last: for
     * children A, B and C, nextChild(C) gives A. An element that is not in the list is returned
     * unchanged, and a lone child returns itself.
     */
    public final Element nextChild(Element element)
    {
        for (int i = 0; i < childCount; i++)
        {
            if (children.elementAt(i) == element)
            {
                if (i == childCount - 1)
                    return (Element)children.elementAt(0);
                return (Element)children.elementAt(i + 1);
            }
        }
        return element;
    }

    /**
     * Mirror of nextChild: with children A, B and C, previousChild(A) gives C.
     */
    public final Element previousChild(Element element)
    {
        for (int i = 0; i < childCount; i++)
        {
            if (children.elementAt(i) == element)
            {
                if (i == 0)
                    return (Element)children.elementAt(childCount - 1);
                return (Element)children.elementAt(i - 1);
            }
        }
        return element;
    }

    /**
     * Removes the first element matched by equals; an absent element leaves both the list and
     * childCount unchanged. No setParent call is made for the removed element.
     */
    public final void removeChild(Element element)
    {
        children.removeElement(element);
        childCount = children.size();
    }

    /**
     * Clamping means an out-of-range index swaps the nearest end instead, so swapChildren(-3, 1)
     * swaps the first two children. Equal indices leave the list as it is. On an empty list both
     * indices clamp to -1 and elementAt throws.
     */
    public final void swapChildren(int index1, int index2) // indices are clamped to the valid range
    {
        if (index1 < 0)
            index1 = 0;
        else if (index1 >= children.size())
            index1 = children.size() - 1;
        if (index2 < 0)
            index2 = 0;
        else if (index2 >= children.size())
            index2 = children.size() - 1;

        Object object = children.elementAt(index2);
        children.setElementAt(children.elementAt(index1), index2);
        children.setElementAt(object, index1);
    }

    /**
     * As in addChild, the document supplies a fresh name for the effect's type id, overwriting the
     * effect's current name.
     */
    public final void addAttribute(Effect effect)
    {
        effect.setName(document.nextEffectName(Effect.getTypeId(effect)));
        attributes.addElement(effect);
    }

    public final Enumeration attributeElements()
    {
        return attributes.elements();
    }

    public final boolean hasAttributes()
    {
        if (attributes.size() > 0)
            return true;
        return false;
    }

    /**
     * Returns the first effect whose name equals name, or null if none matches.
     */
    public final Effect findAttribute(String name)
    {
        Effect effect;

        for (int i = 0; i < attributes.size(); i++)
        {
            effect = (Effect)attributes.elementAt(i);
            if (effect.getName().equals(name))
                return effect;
        }

        return null;
    }

    public final void removeAttribute(Effect effect)
    {
        attributes.removeElement(effect);
    }

    /**
     * Applies the same clamping as swapChildren to the effect list, so the caller can reorder
     * effects without its own range checks.
     */
    public final void swapAttributes(int index1, int index2) // indices are clamped to the valid range
    {
        if (index1 < 0)
            index1 = 0;
        else if (index1 >= attributes.size())
            index1 = attributes.size() - 1;
        if (index2 < 0)
            index2 = 0;
        else if (index2 >= attributes.size())
            index2 = attributes.size() - 1;

        Object object = attributes.elementAt(index2);
        attributes.setElementAt(attributes.elementAt(index1), index2);
        attributes.setElementAt(object, index1);
    }

    /**
     * Exposes rotation as an Integer and the box fields as Doubles, under the same ids that
     * animate uses. subIndex is ignored, and other ids give null.
     */
    public final Object getProperty(int property, int subIndex)
    {
        switch (property)
        {
            case 11: // rotation
                return new Integer(rotation);

            case 2: // x
                return new Double(transform[0]);

            case 3: // y
                return new Double(transform[1]);

            case 4: // width
                return new Double(transform[2]);

            case 5: // height
                return new Double(transform[3]);

            default:
                return null;
        }
    }

    /**
     * The value's type must match what getProperty returns, Integer for 11 and Double for 2 to 5,
     * or the cast throws ClassCastException. Other ids are ignored. Nothing is refreshed here, and
     * paint does not need it because it converts transform on each call.
     */
    public final void setProperty(Object value, int property, int subIndex)
    {
        switch (property)
        {
            case 11: // rotation
                rotation = ((Integer)value).intValue();
            break;

            case 2: // x
                transform[0] = ((Double)value).doubleValue();
            break;

            case 3: // y
                transform[1] = ((Double)value).doubleValue();
            break;

            case 4: // width
                transform[2] = ((Double)value).doubleValue();
            break;

            case 5: // height
                transform[3] = ((Double)value).doubleValue();
            break;
        }
    }

    /**
     * Writes the box position in screen pixels as a translate, then rotates by rotation about half
     * the box's screen size, which after the translate is the box's centre. Integer division
     * truncates, so a 101-pixel width gives a centre of 50. Children write their own markup
     * between the opening and closing g tags.
     */
    public final void writeSvg(PrintStream output)
    {
        Element element;

        output.print("\t\t<g");
        output.print(" transform=\"translate(" + Integer.toString(toScreen(transform[0], 0)) + ", " + Integer.toString(toScreen(transform[1], 1)) + ")");
        output.print(" rotate(" + Integer.toString(rotation) + ", " + Integer.toString(toScreen(transform[2], 2) / 2) + ", " + Integer.toString(toScreen(transform[3], 3) / 2) + ")\"");
        output.println(">");

        for (int i = 0; i < childCount; i++)
        {
            element = (Element)children.elementAt(i);
            element.writeSvg(output);
        }
        output.println("\t\t</g>");
    }
}
