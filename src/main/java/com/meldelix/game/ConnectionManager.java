package com.meldelix.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tracks the internet connectivity and notifies the zrt when there is a
 * change.
 *
 */
public class ConnectionManager extends BroadcastReceiver {
  private static boolean isConnected = false;
  private static boolean isWifiConnected = false;
  private static boolean isInitialized = false;

  /** Initialize the internet connectivity state. */
  public static void initialize(Context context) {
    // Read here first; onReceive refreshes both on each connectivity broadcast.
    isConnected = isConnected(context);
    isWifiConnected = isWifiConnected(context);
    isInitialized = true;
  }

  /** Checks if we are currently connected to the internet. */
  public static boolean isConnected() {
    return isConnected;
  }

  /**
   * Checks if we are currently connected to an active wifi Access Point.
   * Note: This wifi connection may not necessarily have access to the
   * internet.
   */
  public static boolean isWifiConnected() {
    return isWifiConnected;
  }

  /**
   * Checks if we are currently connected to an active wifi Access Point.
   * Note: This wifi connection may not necessarily have access to the
   * internet.
   */
  public static boolean isWifiConnected(Context ctx) {
    ConnectivityManager conMan =
       (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    // TYPE_WIFI may report no network on devices without wifi, which counts as not connected.
    NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    return (wifi != null && wifi.isConnected());
  }

  /** Determines the current internet connectivity. */
  public static boolean isConnected(Context ctx) {
    ConnectivityManager conMan =
       (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Null when there is no active network, which counts as disconnected.
    NetworkInfo network = conMan.getActiveNetworkInfo();
    return (network != null && network.isConnected());
  }

  @Override
  /** Called when the connectivity action occurs. */
  public void onReceive(Context context, Intent intent) {
    // Broadcasts that arrive before initialize are dropped, so the first native notice reflects a
    // change from the initialized state, not from the false default.
    if (isInitialized) {
      boolean _isConnected = isConnected(context);
      isWifiConnected = isWifiConnected(context);

      // Check if the state changed.
      if (isConnected != _isConnected) {
        isConnected = _isConnected;

        // Notify the zrt of the connectivity change.
        nativeOnConnectionChanged(isConnected);
      }
    }
  }

  private static native void nativeOnConnectionChanged(boolean connected);
}
