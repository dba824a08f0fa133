// Stand-in for the Helpshift SDK's set-up bridge (not rebuilt): keeps what install is given.
package com.helpshift;

import android.app.Activity;
import android.util.Log;

public final class HelpshiftBridge {
  /** The arguments of the last install call, or null. */
  public static volatile Activity activity;
  public static volatile String apiKey;
  public static volatile String domain;
  public static volatile String appId;

  private HelpshiftBridge() {
  }

  public static void install(Activity activity, String apiKey, String domain, String appId) {
    HelpshiftBridge.activity = activity;
    HelpshiftBridge.apiKey = apiKey;
    HelpshiftBridge.domain = domain;
    HelpshiftBridge.appId = appId;
    Log.i("Helpshift", "install " + domain + " " + appId);
  }
}
