// Stand-in for the Adjust SDK's install referrer receiver (not rebuilt): keeps the referrer of the
// last broadcast it is handed.
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AdjustReferrerReceiver extends BroadcastReceiver {
  /** The "referrer" extra of the last broadcast, or null. */
  public static volatile String lastReferrer;

  @Override
  public void onReceive(Context context, Intent intent) {
    lastReferrer = intent.getStringExtra("referrer");
    Log.i("Adjust", "referrer " + lastReferrer);
  }
}
