/*
 * Two nulls are equal; otherwise a's equals method decides.
 */
package com.meldelix.sdk.economy.util;

/**
 * Null-safe equality.
 */
public class EqualsUtils {

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
