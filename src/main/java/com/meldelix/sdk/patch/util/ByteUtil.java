package com.meldelix.sdk.patch.util;

/**
 * Byte array helpers.
 */
public class ByteUtil {
    /**
     * Reads len bytes from start as an unsigned big-endian number, e.g. {0x01, 0x02} gives 258.
     */
    public static long getLongFromBytes(byte[] b, int start, int len) {
        // len may be at most 8. A ninth byte would shift the first one out of the long.
        long value = 0;
        for (int i = start; i < start + len; i++) {
            value = (value << 8) | (b[i] & 0xFF);
        }
        return value;
    }
}
