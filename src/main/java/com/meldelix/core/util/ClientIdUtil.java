package com.meldelix.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;
import com.meldelix.slots.mobile.R;

/**
 * Holds one client id per process. getClientId fills it from preferences or the string resource,
 * and setClientId overwrites it.
 */
public class ClientIdUtil {
  private static final String TAG = ClientIdUtil.class.getSimpleName();
  private static String mClientId = null;
  public final static String BACKUP_PERFERENCES_FILE_NAME = "clientid_preferences";
  private final static String CLIENT_ID_KEY = "uuid";

  /**
   * Returns the cached client id, loading it from shared preferences or the default resource if needed.
   *
   * @param context
   * @return the client id
   */
  public static String getClientId(final Context context) {
    // Once the cache is set, later calls never read preferences or resources again, so changes
    // made outside setClientId are not seen.
    if (mClientId == null) {
      // First, see if we're storing our clientid in shared preferences
      mClientId = restore(context);

      // Next, see if we're using our own default clientid defined in strings.xml.
      if (mClientId == null) {
        // This fallback is not written to preferences, so a new process falls back to the resource
        // again until setClientId is called.
        mClientId = context.getResources().getString(R.string.client_id);
      }
    }
    Log.d(TAG, "getClientId " + mClientId);
    return mClientId;
  }

  public static void setClientId(final Context context, final String id) {
    // Store a backup of this to local preferences.
    SharedPreferences.Editor editor = context.getSharedPreferences(BACKUP_PERFERENCES_FILE_NAME, Context.MODE_PRIVATE).edit();
    editor.putString(CLIENT_ID_KEY, id);
    // apply writes in the background, which is why the cache is set right after: reads in this
    // process see the new id at once.
    SharedPreferencesCompat.apply(editor);
    Log.d(TAG, "Backing up locally in shared preferences: " + CLIENT_ID_KEY + " value: " + id);
    mClientId = id;

  }

  /**
   * Retrieve unique ID key value from shared preferences
   */
  private static String restore(final Context context) {
    SharedPreferences prefs = context.getSharedPreferences(BACKUP_PERFERENCES_FILE_NAME, Context.MODE_PRIVATE);

    // A missing key yields null, which is what sends getClientId to the resource fallback.
    String ret = prefs.getString(CLIENT_ID_KEY, null);
    Log.d(TAG, "Retrieving key: " + CLIENT_ID_KEY + " with value: " + ret);
    return ret;
  }
}
