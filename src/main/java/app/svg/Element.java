package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every drawable element of an MVI document. Holds the name, colour, flags, keyframes and
 * parent Group, and the type-code registry that Group.load and Group.save use: every element
 * record starts with the code typeCodeOf returns, and create builds the element back from it.
 */
public abstract class Element
{
	/**
	 * Name table: [0] layer prefix, [1] unused, [2..33] the 32 element types, [34..58] the 25
	 * keyframe kinds (a kind is the property code it animates), [59..65] the 7 effect types.
	 * MviDocument keeps one name counter per entry.
	 */
	public static final String[] shapeNames = {
		"Layer", "Element",
		"Clip", "Line", "Arc", "Rectangle", "Round rect", "Point", "Triangle", "Polygon",
		"Regular polygon", "Curve", "Spline", "Thick line", "Thick rect", "Thick triangle",
		"Thick polygon", "Thick reg. polygon", "Thick curve", "Thick spline", "Picture",
		"Textured arc", "Textured round rect", "Textured triangle", "Textured polygon",
		"Linear gradient", "Radial gradient", "Lines", "Arcs", "Rects", "Round rects", "Points",
		"Triangles", "Polygons",
		"Visibility", "Color", "X", "Y", "Width", "Height", "Arc width", "Arc height",
		"Start angle", "Arc angle", "Angle", "Rotation", "Stroke width", "Offset X", "Offset Y",
		"Scale X", "Scale Y", "Path x", "Path y", "Path x2", "Path y2", "Path x3", "Path y3",
		"Path rx", "Path ry",
		"Color map", "Flood fill", "Run fill", "Color matrix", "Convolve", "Blend", "Two tone"
	};

	/** Captions of the property codes above 24, which are no keyframe kinds. */
	private static final String[] extraLabels = {
		"Path kind", "Sides", "Count", "Samples", "Mode", "Image"
	};

	/** Document of elements and groups that belong to no document yet. */
	public static MviDocument defaultDocument = new MviDocument();

	/**
	 * One counter for all elements of every document. It only grows, so defaultName yields "#1",
	 * "#2" and so on.
	 */
	private static int nameCounter;

	/** Flag bits of the byte every element record stores. */
	private static final int FLAG_FILLED = 1;
	/**
	 * The flag bits combine: filled and hidden give 5.
	 */
	private static final int FLAG_DOTTED = 2;
	private static final int FLAG_HIDDEN = 4;

	protected String name = "";
	protected int color = 0xFFFFFFFF;
	protected boolean hidden;
	protected boolean filled;
	protected int strokeStyle = Graphics.SOLID;
	protected Vector keyframes = new Vector();
	/**
	 * Must equal keyframes.size(). findKeyframe and writeBase loop up to it, so every change to
	 * the vector updates it.
	 */
	protected int keyframeCount;
	protected Group parent;

	/** Builds the element of the given type code; an unknown code throws. */
	public static Element create(int code)
	{
		// Codes are stored in files, so a number must keep its class and must match typeCodeOf.
		switch (code)
		{
			case 0: return new ClipRect();
			case 1: return new Line();
			case 2: return new EllipseShape();
			case 3: return new RectShape();
			case 4: return new RoundRect();
			case 5: return new DotShape();
			case 6: return new PolygonShape3();
			case 7: return new Polyline2();
			case 8: return new PolygonShape2();
			case 9: return new Curve();
			case 10: return new Polyline();
			case 11: return new ThickLine();
			case 12: return new RectShape3();
			case 13: return new SvgPolygon();
			case 14: return new Polyline3();
			case 15: return new PolygonShape();
			case 16: return new PolylineShape2();
			case 17: return new PolylineShape();
			case 18: return new ImageItem2();
			case 19: return new ArcShape2();
			case 20: return new RoundRect2();
			case 21: return new PatternShape();
			case 22: return new TexturedPolygon();
			case 23: return new TriangleStrip();
			case 24: return new GradientArc();
			case 25: return new LineSet();
			case 26: return new ArcShape();
			case 27: return new RectShape2();
			case 28: return new RoundRectShape();
			case 29: return new StrokedLine();
			case 30: return new TriangleShape();
			case 31: return new TriangleMesh();
			default:
				// An unknown code in a file stops the load with this exception.
				throw new IllegalArgumentException("Unknown element type: " + Integer.toString(code));
		}
	}

	/** Inverse of create. */
	public static int typeCodeOf(Element e)
	{
		// Checks run in order. If one listed class extends another, the subclass must come first,
		// or it is saved under its parent's code.
		if (e instanceof ClipRect) return 0;
		else if (e instanceof Line) return 1;
		else if (e instanceof EllipseShape) return 2;
		else if (e instanceof RectShape) return 3;
		else if (e instanceof RoundRect) return 4;
		else if (e instanceof DotShape) return 5;
		else if (e instanceof PolygonShape3) return 6;
		else if (e instanceof Polyline2) return 7;
		else if (e instanceof PolygonShape2) return 8;
		else if (e instanceof Curve) return 9;
		else if (e instanceof Polyline) return 10;
		else if (e instanceof ThickLine) return 11;
		else if (e instanceof RectShape3) return 12;
		else if (e instanceof SvgPolygon) return 13;
		else if (e instanceof Polyline3) return 14;
		else if (e instanceof PolygonShape) return 15;
		else if (e instanceof PolylineShape2) return 16;
		else if (e instanceof PolylineShape) return 17;
		else if (e instanceof ImageItem2) return 18;
		else if (e instanceof ArcShape2) return 19;
		else if (e instanceof RoundRect2) return 20;
		else if (e instanceof PatternShape) return 21;
		else if (e instanceof TexturedPolygon) return 22;
		else if (e instanceof TriangleStrip) return 23;
		else if (e instanceof GradientArc) return 24;
		else if (e instanceof LineSet) return 25;
		else if (e instanceof ArcShape) return 26;
		else if (e instanceof RectShape2) return 27;
		else if (e instanceof RoundRectShape) return 28;
		else if (e instanceof StrokedLine) return 29;
		else if (e instanceof TriangleShape) return 30;
		else if (e instanceof TriangleMesh) return 31;
		// An element type missing from this list cannot be saved.
		throw new IllegalArgumentException();
	}

	/** Caption of a property row; idx above 0 numbers the point the row belongs to. */
	public static String getLabel(int prop, int idx)
	{
		// Props 0 to 24 are keyframe kinds at shapeNames[34..58], props 25 to 30 index
		// extraLabels, and others throw. getLabel(2, 3) gives "X 3".
		String text = prop < 25 ? shapeNames[34 + prop] : extraLabels[prop - 25];
		if (idx > 0)
			return text + " " + Integer.toString(idx);
		return text;
	}

	public static String getTypeName(int type)
	{
		// type indexes the 32 element type names, so it must be 0 to 31.
		return shapeNames[2 + type];
	}

	/** Keyframe names depend on the kind only; the index is counted under the same kind. */
	public static String getSubtypeName(int type, int subtype)
	{
		// subtype is not used. Every keyframe of a kind gets the same base name.
		return shapeNames[34 + type];
	}

	public static String getEffectTypeName(int type)
	{
		// type runs from 0 to 6 over the seven effect names.
		return shapeNames[59 + type];
	}

	/** A fresh name for keyframes, effects and records that have none yet. */
	public static String defaultName()
	{
		// The counter rises before use, so the first name is "#1".
		return "#" + Integer.toString(++nameCounter);
	}

	public static String defaultTitle()
	{
		return "Untitled";
	}

	/** File name (without extension) offered when a drawing is saved into a folder. */
	public static String defaultFileName()
	{
		return "untitled";
	}

	/** #RRGGBB form of an ARGB colour; alpha is dropped. */
	public static String toColorString(int argb)
	{
		// Setting bit 24 forces seven hex digits, so leading zeros survive. substring then drops
		// that bit: 0xFF00FF00 gives "#00FF00".
		String hex = Integer.toHexString((argb & 0xFFFFFF) | 0x1000000);
		return "#" + hex.substring(1).toUpperCase();
	}

	/** Reads the body that follows the type byte. */
	public abstract void load(DataInputStream in) throws IOException;

	public abstract void save(DataOutputStream out) throws IOException;

	/** Rebuilds the derived arrays from the stored parameters; shapes without any have nothing to do. */
	public void allocate()
	{
	}

	/** Converts the derived arrays to screen coordinates. */
	public abstract void refresh();

	public abstract void paint(Graphics g);

	/** Applies the keyframes at the document's current frame. */
	public abstract void animate(boolean visible, boolean updateCoords);

	public abstract Object getProperty(int prop, int idx);

	public abstract void setProperty(Object value, int prop, int idx);

	public void writeSvg(PrintStream out)
	{
	}

	public void setParent(Group parent)
	{
		this.parent = parent;
	}

	public int toScreen(double unit, int axis)
	{
		// Needs a parent. An element without one throws NullPointerException here and in toUnit.
		return parent.toScreen(unit, axis);
	}

	public double toUnit(int screen, int axis)
	{
		return parent.toUnit(screen, axis);
	}

	public final String getName()
	{
		return name;
	}

	public final void setName(String name)
	{
		this.name = name;
	}

	public final int getColor()
	{
		return color;
	}

	public final void setColor(int color)
	{
		this.color = color;
	}

	public final int getFlags()
	{
		// Dotted is reported only when strokeStyle is DOTTED, matching setFlags, so the two
		// round-trip.
		return (filled ? FLAG_FILLED : 0) | (strokeStyle == Graphics.DOTTED ? FLAG_DOTTED : 0) | (hidden ? FLAG_HIDDEN : 0);
	}

	public final void setFlags(int flags)
	{
		filled = (flags & FLAG_FILLED) != 0;
		strokeStyle = (flags & FLAG_DOTTED) != 0 ? Graphics.DOTTED : Graphics.SOLID;
		hidden = (flags & FLAG_HIDDEN) != 0;
	}

	public final boolean isFilled()
	{
		return filled;
	}

	public final void setFilled(boolean filled)
	{
		this.filled = filled;
	}

	public final boolean isDotted()
	{
		return strokeStyle == Graphics.DOTTED;
	}

	public final void setDotted(boolean dotted)
	{
		strokeStyle = dotted ? Graphics.DOTTED : Graphics.SOLID;
	}

	public final boolean isHidden()
	{
		return hidden;
	}

	public final void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}

	/** Default of the filled flag for new elements. */
	public final void setFirstOption(boolean filled)
	{
		setFilled(filled);
	}

	/** Default of the dotted flag for new elements. */
	public final void setSecondOption(boolean dotted)
	{
		setDotted(dotted);
	}

	/** Keyframe kind 0: a value of 0.5 or more shows the element. */
	public final void setVisibility(double value)
	{
		// Values between 0 and 1 switch visibility halfway through.
		hidden = value < 0.5;
	}

	/** Prepares a new element with its default parameters. */
	public final void init()
	{
		// allocate works from the element's current parameters, so set those before init.
		allocate();
	}

	/** Caption of the element on the editor screen. */
	public final String label()
	{
		return name;
	}

	/** Document the element belongs to. */
	protected MviDocument document()
	{
		// Elements without a parent take their names from defaultDocument.
		return parent != null ? parent.document : defaultDocument;
	}

	/**
	 * Adds a keyframe; with named set it gets the next name of its kind from the document.
	 */
	public final void addKeyframe(Keyframe keyframe, boolean named)
	{
		// Naming reads the keyframe's property and point index, so set those before adding it.
		if (named)
			keyframe.setName(document().nextIndexedName(keyframe.getPropertyId(), keyframe.getPointIndex()));
		keyframes.addElement(keyframe);
		keyframeCount = keyframes.size();
	}

	public final Enumeration keyframes()
	{
		return keyframes.elements();
	}

	public final Keyframe findKeyframe(String name)
	{
		Keyframe keyframe;

		// The first keyframe with exactly this name wins.
		for (int i = 0; i < keyframeCount; i++)
		{
			keyframe = (Keyframe)keyframes.elementAt(i);
			if (keyframe.getName().equals(name))
				return keyframe;
		}
		return null;
	}

	public final void removeKeyframe(Keyframe keyframe)
	{
		keyframes.removeElement(keyframe);
		keyframeCount = keyframes.size();
	}

	/** Swaps two keyframes; indices are clamped to the valid range, as in Group.swapChildren. */
	public final void moveKeyframe(int index1, int index2)
	{
		// On an empty list both indices end at -1, and elementAt throws
		// ArrayIndexOutOfBoundsException. Equal indices leave the order as it is.
		if (index1 < 0)
			index1 = 0;
		else if (index1 >= keyframes.size())
			index1 = keyframes.size() - 1;
		if (index2 < 0)
			index2 = 0;
		else if (index2 >= keyframes.size())
			index2 = keyframes.size() - 1;

		Object object = keyframes.elementAt(index2);
		keyframes.setElementAt(keyframes.elementAt(index1), index2);
		keyframes.setElementAt(object, index1);
	}

	/** Reads the common tail of every record: the keyframe list. */
	protected final void readBase(DataInputStream in) throws IOException
	{
		// The count is unsigned 16-bit, so it can be at most 65535. writeShort in writeBase keeps
		// only its low 16 bits.
		int n = in.readUnsignedShort();

		// Replaces the previous list rather than adding to it.
		keyframes = new Vector(n);
		for (int i = 0; i < n; i++)
			keyframes.addElement(new Keyframe(in));
		keyframeCount = n;
	}

	protected final void writeBase(DataOutputStream out) throws IOException
	{
		out.writeShort(keyframeCount);
		for (int i = 0; i < keyframeCount; i++)
			((Keyframe)keyframes.elementAt(i)).write(out);
	}

	/**
	 * Writes the colour attributes. thin: the outline is a one-pixel line that may be dotted;
	 * fillable: the shape is filled when its filled flag is set.
	 */
	protected final void writeSvgStyle(PrintStream out, boolean thin, boolean fillable)
	{
		// Fills only when both fillable and filled, and then draws no outline.
		if (fillable && filled)
		{
			// Alpha is dropped, so a translucent colour exports as opaque.
			out.print(" fill=\"" + toColorString(color) + "\"");
			out.print(" stroke=\"none\"");
		}
		else
		{
			out.print(" fill=\"none\"");
			out.print(" stroke=\"" + toColorString(color) + "\"");
			// Only thin outlines carry a dash. Thick shapes ignore the dotted flag.
			if (thin && strokeStyle == Graphics.DOTTED)
				out.print(" stroke-dasharray=\"1,1\"");
		}
		if (hidden)
			out.print(" visibility=\"hidden\"");
	}
}
