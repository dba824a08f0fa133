/*
 * Gives one random UUID per install. The first call makes it and keeps it in a private preferences
 * file, and later calls read it back.
 */
package com.meldelix.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;

import java.util.UUID;

/**
 * A random id made once per install and kept in preferences.
 */
public class UuidManager {
  private static final String TAG = UuidManager.class.getSimpleName();
  private static final String PREFERENCES_FILE_NAME = "uuid_preferences";
  private static final String UUID_KEY = "uuid";

  /**
   * Synchronized so that two threads can't each make and store a different id on first use.
   */
  public static synchronized String getUuid(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    String uuid = prefs.getString(UUID_KEY, null);
    if (uuid == null) {
      uuid = UUID.randomUUID().toString();
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(UUID_KEY, uuid);
      SharedPreferencesCompat.apply(editor);
      Log.d(TAG, "Created uuid " + uuid);
    }
    return uuid;
  }
}
