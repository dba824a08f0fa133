package com.meldelix.core.localstorage.preferences;

import android.content.SharedPreferences;

/** Writes preferences in the background where the platform allows it. */
public class SharedPreferencesCompat {
  public static void apply(SharedPreferences.Editor editor) {
    try {
      // Older Editor implementations lack apply() and throw AbstractMethodError. commit() then
      // writes synchronously on this thread.
      editor.apply();
    } catch (AbstractMethodError e) {
      editor.commit();
    }
  }
}
