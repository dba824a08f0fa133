// Stand-in for the Facebook SDK's app events logger (not rebuilt): prints each event it is given
// to the log under the tag "AppEventsLogger".
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Events are only logged, never sent to Facebook.
 */
public final class AppEventsLogger {
  private static final String TAG = "AppEventsLogger";

  private AppEventsLogger() {
  }

  public static AppEventsLogger newLogger(Context context) {
    return new AppEventsLogger();
  }

  public static void activateApp(Context context) {
    Log.i(TAG, "activateApp " + context.getPackageName());
  }

  public void logPurchase(BigDecimal amount, Currency currency) {
    Log.i(TAG, "logPurchase " + amount.toPlainString() + " " + currency.getCurrencyCode());
  }

  public void logEvent(String eventName) {
    Log.i(TAG, "logEvent " + eventName);
  }

  public void logEvent(String eventName, Bundle parameters) {
    StringBuilder params = new StringBuilder();
    if (parameters != null) {
      for (String key : parameters.keySet()) {
        params.append(' ').append(key).append('=').append(parameters.get(key));
      }
    }
    Log.i(TAG, "logEvent " + eventName + params);
  }
}
