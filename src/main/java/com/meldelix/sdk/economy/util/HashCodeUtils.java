package com.meldelix.sdk.economy.util;

/**
 * Hash code and hex helpers.
 */
public class HashCodeUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Combines the seed with the object's hash code; a null object counts as 0.
     */
    public static int hash(int seed, Object object) {
        return 37 * seed + (object == null ? 0 : object.hashCode());
    }

    /**
     * Lower-case hex, two characters per byte.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            hex[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(hex);
    }
}
