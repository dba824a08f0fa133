package com.meldelix.sdk.mobileads.util;

import android.content.Context;
import android.util.Log;

/**
 * The ads SDK's logging, on top of android.util.Log. Errors and warnings always go out; the
 * callers check isEnabled before verbose output.
 */
public class AdLog {
    /**
     * Verbose logging is on when this tag is loggable at DEBUG
     * (adb shell setprop log.tag.MeldelixAds DEBUG).
     */
    private static final String TAG = "MeldelixAds";

    /**
     * Callers check this before building verbose strings, so they skip the concatenation while
     * logging is off.
     */
    public static boolean isEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    /**
     * Logs a step of an ad's life together with the activity it runs in.
     */
    public static void m(String tag, String msg, Context context) {
        // The context's toString is appended straight to msg, so msg should end with its own
        // separator.
        if (isEnabled()) {
            Log.d(tag, msg + context);
        }
    }
}
