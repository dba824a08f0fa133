/*
 * Routes the SDK's log calls to android.util.Log behind one process-wide switch; each method
 * forwards only while mEnabled is true. Callers still build their message strings when logging is
 * off.
 */
package com.meldelix.sdk.economy.util;

import android.util.Log;

/**
 * The economy SDK's log, on top of android.util.Log. Off until enableLogging is called.
 */
public class EconomyLog {

    /**
     * Volatile, so a switch flipped on one thread is seen by log calls on other threads.
     */
    private static volatile boolean mEnabled = false;

    public static boolean isEnabled() {
        return mEnabled;
    }

    public static void enableLogging() {
        mEnabled = true;
    }

    public static void disableLogging() {
        mEnabled = false;
    }

    public static void d(String tag, String msg) {
        if (mEnabled) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (mEnabled) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (mEnabled) Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (mEnabled) Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        if (mEnabled) Log.e(tag, msg, t);
    }
}
