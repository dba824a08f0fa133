// Stand-in for the Adjust SDK's entry point (not rebuilt): one default instance keeps the config
// and the events it is given.
package com.adjust.sdk;

public final class Adjust {
  private static AdjustInstance defaultInstance;

  private Adjust() {
  }

  public static synchronized AdjustInstance getDefaultInstance() {
    if (defaultInstance == null) {
      defaultInstance = new AdjustInstance();
    }
    return defaultInstance;
  }

  public static void onCreate(AdjustConfig config) {
    getDefaultInstance().onCreate(config);
  }
}
