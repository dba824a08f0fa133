package com.meldelix.sdk.economy.util;

import com.meldelix.core.util.Crypto;

/**
 * Hash code and hex helpers.
 */
public class HashCodeUtils {

    /**
     * Combines the seed with the object's hash code; a null object counts as 0.
     */
    public static int hash(int seed, Object object) {
        // For seed 1 and a hash code of 5 this gives 37 * 1 + 5 = 42. Calls chain, as in
        // hash(hash(17, a), b), and int overflow wraps.
        return 37 * seed + (object == null ? 0 : object.hashCode());
    }

    /**
     * Lower-case hex, two characters per byte.
     */
    public static String bytesToHex(byte[] bytes) {
        return Crypto.bytesToHex(bytes);
    }
}
