/*
 * Three choice groups pick a phone font: face and size map by row index onto the MIDP Font
 * constants in faces and sizes, and the style rows map onto bits. The setters preselect a font,
 * and getMode, getFlags and toString read the current choice back as a TextFont, a slot index or a
 * label.
 */
package app.ui;

import app.compat.Strings;
import app.core.TextFont;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

/**
 * Font chooser: face, size and style groups. The choice names one of the 72 TextFont slots
 * (3 faces, 3 sizes, 8 style combinations).
 */
public class OptionsForm extends Form {
    /**
     * Row i of each group stands for entry i of these arrays, so their order must match the order
     * in which the labels are appended.
     */
    private static final int[] faces = {Font.FACE_SYSTEM, Font.FACE_MONOSPACE, Font.FACE_PROPORTIONAL};
    private static final int[] sizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};

    private ChoiceGroup faceChoice;
    private ChoiceGroup sizeChoice;
    private ChoiceGroup styleChoice;

    public OptionsForm(String title) {
        super(title);
        faceChoice = new ChoiceGroup(Strings.getString(this, 440), Choice.EXCLUSIVE);
        for (int i = 0; i < faces.length; i++) {
            faceChoice.append(Strings.getString(this, 441 + i), null);
        }
        sizeChoice = new ChoiceGroup(Strings.getString(this, 444), Choice.EXCLUSIVE);
        for (int i = 0; i < sizes.length; i++) {
            sizeChoice.append(Strings.getString(this, 445 + i), null);
        }
        // Medium is preselected, so a size is chosen even before setSize is called.
        sizeChoice.setSelectedIndex(1, true);
        // Bit i of the style is entry i: bold, italic, underlined.
        styleChoice = new ChoiceGroup(Strings.getString(this, 448), Choice.MULTIPLE);
        for (int i = 0; i < 3; i++) {
            styleChoice.append(Strings.getString(this, 449 + i), null);
        }
        append(faceChoice);
        append(sizeChoice);
        append(styleChoice);
    }

    public final void setFace(int face) {
        for (int i = 0; i < faces.length; i++) {
            // A value not found in faces leaves the current choice as it was.
            if (faces[i] == face) {
                faceChoice.setSelectedIndex(i, true);
            }
        }
    }

    public final void setSize(int size) {
        for (int i = 0; i < sizes.length; i++) {
            if (sizes[i] == size) {
                sizeChoice.setSelectedIndex(i, true);
            }
        }
    }

    public final void setStyle(int style) {
        for (int i = 0; i < 3; i++) {
            // Each of the three rows is set or cleared, so styles from an earlier call do not
            // stay; bits above 2 are ignored.
            styleChoice.setSelectedIndex(i, (style & (1 << i)) != 0);
        }
    }

    private int getStyle() {
        int style = 0;
        for (int i = 0; i < 3; i++) {
            if (styleChoice.isSelected(i)) {
                // Bits 1, 2 and 4 match Font.STYLE_BOLD, STYLE_ITALIC and STYLE_UNDERLINED, so
                // bold and underlined give 5.
                style |= 1 << i;
            }
        }
        return style;
    }

    /** The chosen font. */
    public final TextFont getMode() {
        return TextFont.getFont(faces[faceChoice.getSelectedIndex()], getStyle(),
                sizes[sizeChoice.getSelectedIndex()]);
    }

    /** The slot index of the chosen font. */
    public final int getFlags() {
        return TextFont.encodeIndex(faces[faceChoice.getSelectedIndex()], getStyle(),
                sizes[sizeChoice.getSelectedIndex()]);
    }

    /** Names the chosen font: face, size, then the styles. */
    public String toString() {
        // The face and size labels come first and are always present, then the label of each
        // checked style in row order, each after a space.
        StringBuffer sb = new StringBuffer(faceChoice.getString(faceChoice.getSelectedIndex()));
        sb.append(' ').append(sizeChoice.getString(sizeChoice.getSelectedIndex()));
        for (int i = 0; i < 3; i++) {
            if (styleChoice.isSelected(i)) {
                sb.append(' ').append(styleChoice.getString(i));
            }
        }
        return sb.toString();
    }
}
