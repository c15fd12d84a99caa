/*
 * Turns a byte array into a lowercase hex string, high nibble first.
 */
package app.digest;

/**
 * Writes bytes as lowercase hex digits, two per byte.
 */
public final class HexEncoder {

    private static final String DIGITS = "0123456789abcdef";

    private HexEncoder() {
    }

    public static String toHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer(bytes.length << 1);
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops the sign bits that the shift copies in, so byte -1 gives index 15 and
            // "ff".
            sb.append(DIGITS.charAt((bytes[i] >> 4) & 0xF));
            sb.append(DIGITS.charAt(bytes[i] & 0xF));
        }
        return sb.toString();
    }
}
