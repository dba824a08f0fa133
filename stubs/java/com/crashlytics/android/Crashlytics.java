// Stand-in for Crashlytics crash reporting (not rebuilt): keeps the log lines and the user
// identifier it is given.
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Crashlytics {
  /** The lines given to log, oldest first. */
  public static final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
  /** The last user identifier, or null. */
  public static volatile String userIdentifier;

  private Crashlytics() {
  }

  public static void log(String msg) {
    logs.add(msg);
  }

  public static void setUserIdentifier(String identifier) {
    userIdentifier = identifier;
  }
}
