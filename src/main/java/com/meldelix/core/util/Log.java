/*
 * A thin pass-through to android.util.Log. Each method hands its tag, message and throwable
 * unchanged to the Android method of the same letter, so levels and filtering follow logcat.
 */
package com.meldelix.core.util;

/**
 * The SDKs' logging, on top of android.util.Log.
 */
public class Log {
  public static void v(String tag, String msg) { android.util.Log.v(tag, msg); }
  public static void d(String tag, String msg) { android.util.Log.d(tag, msg); }
  public static void d(String tag, String msg, Throwable t) { android.util.Log.d(tag, msg, t); }
  public static void i(String tag, String msg) { android.util.Log.i(tag, msg); }
  public static void w(String tag, String msg) { android.util.Log.w(tag, msg); }
  public static void e(String tag, String msg) { android.util.Log.e(tag, msg); }
  public static void e(String tag, String msg, Throwable t) { android.util.Log.e(tag, msg, t); }
}
