package app.compat;

/**
 * Case conversion for the letters of Latin-1, Latin Extended-A, Greek and Cyrillic, since
 * String.toLowerCase of CLDC changes only ASCII on many phones. Folding is conversion to lower
 * case, so names that differ only in case fold to the same string.
 */
public final class CaseConverter {

    private CaseConverter() {
    }

    /**
     * Maps one capital letter to its small letter. Every other char, including small letters,
     * digits and symbols, comes back unchanged.
     */
    private static char toLowerChar(char c) {
        if (c < 'A') {
            return c;
        }
        if (c <= 'Z') {
            // ASCII small letters sit 32 above their capitals, so 'A' (0x41) becomes 'a' (0x61).
            return (char) (c + 32);
        }
        if (c < 0xC0) {
            return c;
        }
        // Latin-1: C0..DE except D7 (multiplication sign)
        if (c <= 0xDE) {
            // Same offset of 32 as ASCII, for example 0xC9 becomes 0xE9.
            return c == 0xD7 ? c : (char) (c + 32);
        }
        // Latin Extended-A: pairs with the capital at the even code (0100..0137, 014A..0177),
        // at the odd code in 0139..0148 and 0179..017E; 0178 is Y with diaeresis
        if (c >= 0x100 && c <= 0x137 || c >= 0x14A && c <= 0x177) {
            // For example 0x100 becomes 0x101. An odd code is already small and stays.
            return (c & 1) == 0 ? (char) (c + 1) : c;
        }
        if (c >= 0x139 && c <= 0x148 || c >= 0x179 && c <= 0x17E) {
            return (c & 1) == 1 ? (char) (c + 1) : c;
        }
        if (c == 0x178) {
            // 0x178 is the one capital here whose small letter, 0xFF, lies in Latin-1.
            return 0xFF;
        }
        // Greek capitals 0391..03AB except 03A2
        if (c >= 0x391 && c <= 0x3AB && c != 0x3A2) {
            return (char) (c + 32);
        }
        // Cyrillic: 0400..040F -> 0450..045F, 0410..042F -> 0430..044F
        if (c >= 0x400 && c <= 0x40F) {
            // These capitals sit 80 below their small letters, so 0x401 becomes 0x451.
            return (char) (c + 80);
        }
        if (c >= 0x410 && c <= 0x42F) {
            return (char) (c + 32);
        }
        // Cyrillic pairs 0460..0481 and 048A..04BF with the capital at the even code
        if (c >= 0x460 && c <= 0x481 || c >= 0x48A && c <= 0x4BF) {
            return (c & 1) == 0 ? (char) (c + 1) : c;
        }
        return c;
    }

    /**
     * Mirrors toLowerChar over the same ranges, so toUpperChar(toLowerChar(c)) gives back every
     * capital c that toLowerChar maps.
     */
    public static char toUpperChar(char c) {
        if (c < 'a') {
            return c;
        }
        if (c <= 'z') {
            return (char) (c - 32);
        }
        if (c < 0xE0) {
            return c;
        }
        if (c <= 0xFE) {
            // 0xF7 is the division sign and stays, like 0xD7 in toLowerChar.
            return c == 0xF7 ? c : (char) (c - 32);
        }
        if (c == 0xFF) {
            return 0x178;
        }
        if (c >= 0x100 && c <= 0x137 || c >= 0x14A && c <= 0x177) {
            return (c & 1) == 1 ? (char) (c - 1) : c;
        }
        if (c >= 0x139 && c <= 0x148 || c >= 0x179 && c <= 0x17E) {
            return (c & 1) == 0 ? (char) (c - 1) : c;
        }
        // Greek small 03B1..03CB except final sigma 03C2
        if (c >= 0x3B1 && c <= 0x3CB && c != 0x3C2) {
            return (char) (c - 32);
        }
        if (c >= 0x430 && c <= 0x44F) {
            return (char) (c - 32);
        }
        if (c >= 0x450 && c <= 0x45F) {
            return (char) (c - 80);
        }
        if (c >= 0x460 && c <= 0x481 || c >= 0x48A && c <= 0x4BF) {
            return (c & 1) == 1 ? (char) (c - 1) : c;
        }
        return c;
    }

    /** Folds one character for case-insensitive comparison. */
    public static char foldChar(char c) {
        // Folding only lowers, so a capital and its small letter fold to the same char.
        return toLowerChar(c);
    }

    /** Folds a string for case-insensitive comparison. */
    public static String foldCase(String s) {
        return toLowerCase(s);
    }

    /**
     * Converts each char on its own. The result always has the same length as s.
     */
    public static String toLowerCase(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = toLowerChar(chars[i]);
        }
        return new String(chars);
    }

    public static String toUpperCase(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = toUpperChar(chars[i]);
        }
        return new String(chars);
    }
}
