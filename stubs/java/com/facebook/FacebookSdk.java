// Stand-in for the Facebook SDK's entry point (not rebuilt): nothing needs setting up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
  private FacebookSdk() {
  }

  /**
   * Does nothing here.
   */
  public static void sdkInitialize(Context context) {
  }
}
