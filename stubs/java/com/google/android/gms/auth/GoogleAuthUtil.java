// Stand-in for Google Play services' OAuth token helper (not rebuilt): hands out a new opaque
// token for the account and scope.
package com.google.android.gms.auth;

import android.content.Context;

import java.util.UUID;

public final class GoogleAuthUtil {
  private GoogleAuthUtil() {
  }

  /**
   * Ignores account and scope and never throws.
   */
  public static String getToken(Context context, String accountName, String scope) {
    return UUID.randomUUID().toString().replace("-", "");
  }
}
