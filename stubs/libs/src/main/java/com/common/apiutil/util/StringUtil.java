/*
 * Stand-in for the POS vendor SDK class com.common.apiutil.util.StringUtil (no registry serves
 * the SDK); written from what the wrappers in src/main/java/com/common use, not the vendor's code.
 */
package com.common.apiutil.util;

/**
 * Hex helpers used by RSReader: received bytes are kept as one uppercase hex string without
 * separators (frames are cut at "0D0A"), and each cut frame is turned back into bytes.
 */
public final class StringUtil {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private StringUtil() {
    }

    /** {0x41, 0x0D, 0x0A} gives "410D0A"; null gives "" (RSReader logs a reply that may be null). */
    public static String toHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = HEX[(data[i] >> 4) & 0x0F];
            out[2 * i + 1] = HEX[data[i] & 0x0F];
        }
        return new String(out);
    }

    /**
     * "4142" (either case, blanks ignored) gives {0x41, 0x42}; an odd count of digits is read as if
     * a leading 0 stood before it; null gives an empty array.
     *
     * @throws IllegalArgumentException if a character is not a hex digit
     */
    public static byte[] toBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        String s = hex.replaceAll("\\s", "");
        if ((s.length() & 1) == 1) {
            s = "0" + s;
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a hex string: " + hex);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
