// Stand-in for the Adjust SDK's tracker instance (not rebuilt): keeps the config it was started
// with and every event it is given, and prints each to the log under the tag "Adjust".
package com.adjust.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdjustInstance {
  private static final String TAG = "Adjust";

  /** The config given to onCreate, or null. */
  public AdjustConfig config;
  /** The tracked events, oldest first. */
  public final List<AdjustEvent> events = Collections.synchronizedList(new ArrayList<AdjustEvent>());

  void onCreate(AdjustConfig config) {
    this.config = config;
    Log.i(TAG, "onCreate " + config.appToken + " " + config.environment);
  }

  /**
   * Kept and logged only; the SDK sends it.
   */
  public void trackEvent(AdjustEvent event) {
    events.add(event);
    Log.i(TAG, "trackEvent " + event);
  }
}
