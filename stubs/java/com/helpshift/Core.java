// Stand-in for the Helpshift SDK's core (not rebuilt): keeps the last push device token it is
// given.
package com.helpshift;

import android.content.Context;
import android.util.Log;

public final class Core {
  /** The last token given to registerDeviceToken, or null. */
  public static volatile String deviceToken;

  private Core() {
  }

  public static void registerDeviceToken(Context context, String token) {
    deviceToken = token;
    Log.i("Helpshift", "registerDeviceToken " + token);
  }
}
