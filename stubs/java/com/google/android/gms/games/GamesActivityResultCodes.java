// Stand-in for Play Games' activity result codes (not rebuilt).
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
  /** The games screen signed out or lost its connection; the client must reconnect. */
  public static final int RESULT_RECONNECT_REQUIRED = 10001;

  private GamesActivityResultCodes() {
  }
}
