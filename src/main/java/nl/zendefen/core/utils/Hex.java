/*
 * Conversions between bytes/ints and hexadecimal text. bytesToHex, byteToHex and hexChar write
 * upper case; encodeHexString and intToHex write lower case. Decoding accepts both cases.
 */
package nl.zendefen.core.utils;

public final class Hex {
    private static final char[] DIGITS_UPPER = "0123456789ABCDEF".toCharArray();

    private Hex() {
    }

    /**
     * @param nibble value 0-15 (higher bits are ignored)
     */
    public static char hexChar(byte nibble) {
        return DIGITS_UPPER[nibble & 0x0F];
    }

    public static String bytesToHex(byte[] bytes) {
        return bytesToHex(bytes, 0, bytes.length);
    }

    public static String bytesToHex(byte[] bytes, int offset, int length) {
        char[] out = new char[length * 2];
        for(int i = 0; i < length; i++) {
            byte b = bytes[offset + i];
            out[i * 2] = hexChar((byte) (b >> 4));
            out[i * 2 + 1] = hexChar(b);
        }
        return new String(out);
    }

    /**
     * @param value an unsigned byte value 0-255
     */
    public static String byteToHex(short value) {
        return new String(new char[] { hexChar((byte) (value >> 4)), hexChar((byte) value) });
    }

    public static String encodeHexString(byte[] bytes) {
        return bytesToHex(bytes).toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * @throws IllegalArgumentException on an odd length or a character that is not a hex digit
     */
    public static byte[] decodeHex(String hex) {
        int len = hex.length();
        if(len % 2 != 0) throw new IllegalArgumentException("Hex string must have an even number of digits: " + hex);
        byte[] out = new byte[len / 2];
        for(int i = 0; i < len; i += 2)
            out[i / 2] = (byte) ((digit(hex, i) << 4) | digit(hex, i + 1));
        return out;
    }

    private static int digit(String hex, int idx) {
        int d = Character.digit(hex.charAt(idx), 16);
        if(d < 0) throw new IllegalArgumentException("Not a hex digit at index " + idx + ": " + hex);
        return d;
    }

    /**
     * Parses up to 8 hex digits as an unsigned 32-bit value, so "ffffffff" gives -1.
     */
    public static int decodeHexInt(String hex) {
        return Integer.parseUnsignedInt(hex, 16);
    }

    public static String intToHex(int value) {
        return Integer.toHexString(value);
    }
}
