// Stand-in for the AdColony video ad SDK (not rebuilt): configure makes the given zones available
// and tells the availability listeners on the main thread; a rewarded (V4VC) ad shown in an
// available zone plays through: it reports started, finished and a successful reward.
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AdColony {
  private static final String TAG = "AdColony";

  private static Activity activity;
  private static final Set<String> zones = new HashSet<String>();
  private static final List<AdColonyAdAvailabilityListener> availabilityListeners =
      new ArrayList<AdColonyAdAvailabilityListener>();
  private static final List<AdColonyV4VCListener> v4vcListeners = new ArrayList<AdColonyV4VCListener>();

  private AdColony() {
  }

  public static synchronized void configure(Activity activity, String options, String appId, String... zoneIds) {
    AdColony.activity = activity;
    zones.addAll(Arrays.asList(zoneIds));
    Log.i(TAG, "configure " + appId + " (" + options + ") zones " + Arrays.toString(zoneIds));
    // Zones turn available right after configure, with no download wait as in the SDK.
    for (final String zone : zoneIds) {
      post(new Runnable() {
        @Override
        public void run() {
          for (AdColonyAdAvailabilityListener listener : copy(availabilityListeners)) {
            listener.onAdColonyAdAvailabilityChange(true, zone);
          }
        }
      });
    }
  }

  public static synchronized void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
    availabilityListeners.add(listener);
  }

  public static synchronized void addV4VCListener(AdColonyV4VCListener listener) {
    v4vcListeners.add(listener);
  }

  public static void pause() {
  }

  public static synchronized void resume(Activity activity) {
    AdColony.activity = activity;
  }

  /** A view of the ad: played through in an available zone, otherwise only finished. */
  static synchronized void show(final AdColonyV4VCAd ad) {
    final boolean available = activity != null && zones.contains(ad.zoneId);
    Log.i(TAG, "show " + ad.zoneId + (available ? "" : ": zone not available"));
    post(new Runnable() {
      @Override
      public void run() {
        AdColonyAdListener listener = ad.listener;
        if (available && listener != null) {
          listener.onAdColonyAdStarted(ad);
        }
        if (listener != null) {
          listener.onAdColonyAdAttemptFinished(ad);
        }
        if (available) {
          for (AdColonyV4VCListener v4vc : copy(v4vcListeners)) {
            v4vc.onAdColonyV4VCReward(new AdColonyV4VCReward(true));
          }
        }
      }
    });
  }

  private static void post(Runnable r) {
    new Handler(Looper.getMainLooper()).post(r);
  }

  private static synchronized <T> List<T> copy(List<T> list) {
    return new ArrayList<T>(list);
  }
}
