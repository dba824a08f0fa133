/*
 * Reports app lifecycle, payment and network events to a tracking server over HTTP. Each public
 * event method builds a params object and hands it to send. send adds the event name, app id,
 * device id and stored referrer, then posts the JSON to the server URL joined with the event name.
 * The URL is read once from the manifest when the instance is built; if it is missing, every event
 * is logged and dropped. Each reply goes to its own TrackerResponseListener, which only logs the
 * outcome.
 */
package com.meldelix.sdk.installtracker;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.net.request.simple.HttpPostRequest;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-house install tracker. Each event is posted as JSON, with the device id and the install
 * referrer that ReferralReceiver kept, to the tracking server at
 * "<ServerURL><event>"; ServerURL comes from the manifest meta-data
 * "com.meldelix.sdk.installtracker.ServerURL". Replies are read as InstallTrackerResponse.
 */
public class InstallTracker {

  private static final String TAG = "InstallTracker";

  private static InstallTracker sInstance = null;

  private final Context mContext;
  private final String mServerUrl;

  /**
   * One tracker per application context.
   */
  public static synchronized InstallTracker getInstance(Context context) {
    Context appContext = context.getApplicationContext();
    // A call with a different application context replaces the instance, so the returned tracker
    // always belongs to the caller's application context.
    if (sInstance == null || sInstance.mContext != appContext) {
      sInstance = new InstallTracker(appContext);
    }
    return sInstance;
  }

  private InstallTracker(Context context) {
    mContext = context;
    String url = null;
    try {
      ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      // The key is this class's package name plus ".ServerURL". A manifest without meta-data
      // leaves metaData null, and the NullPointerException catch then leaves url null.
      url = ai.metaData.getString(getClass().getPackage().getName() + ".ServerURL");
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
    } catch (NullPointerException e) {
      Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
    }
    // A null URL makes send drop every event.
    mServerUrl = url;
  }

  public void appLaunch(String appId) {
    send("app_launch", appId, new JSONObject());
  }

  public void appOpen(String appId) {
    send("app_open", appId, new JSONObject());
  }

  public void appClose(String appId) {
    send("app_close", appId, new JSONObject());
  }

  /**
   * A NaN or infinite amount makes put throw; the catch logs it and the event is still sent,
   * without "amount".
   */
  public void paymentReceived(String appId, float amount) {
    JSONObject params = new JSONObject();
    try {
      // Through String.valueOf, as InstallTrackerManager does for Facebook: 0.99f stays 0.99.
      params.put("amount", Double.parseDouble(String.valueOf(amount)));
    } catch (JSONException e) {
      Log.e(TAG, "Bad amount: " + amount);
    }
    send("payment_received", appId, params);
  }

  public void networkMap(String appId, String snid, String snuid) {
    send("network_map", appId, networkParams(snid, snuid));
  }

  public void ftueComplete(String appId, String snid, String snuid) {
    send("ftue_complete", appId, networkParams(snid, snuid));
  }

  private static JSONObject networkParams(String snid, String snuid) {
    JSONObject params = new JSONObject();
    try {
      // With org.json, putting a null value removes the key, so a null snid or snuid is simply
      // absent from the body.
      params.put("snid", snid);
      params.put("snuid", snuid);
    } catch (JSONException e) {
      Log.e(TAG, "Bad network ids: " + e.getMessage());
    }
    return params;
  }

  /**
   * Posts the event through the request stack at once; the reply is only logged.
   */
  private void send(String event, String appId, JSONObject params) {
    if (mServerUrl == null) {
      Log.e(TAG, "No tracking server URL, " + event + " not sent");
      return;
    }
    try {
      // Mutates the params built by the caller. These four keys are written last, so they override
      // any same-named entries.
      params.put("event", event);
      params.put("app_id", appId);
      params.put("device_id", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
      params.put("referrer", ReferralReceiver.getReferralString(mContext));
    } catch (JSONException e) {
      Log.e(TAG, "JSON error building " + event + ": " + e.getMessage());
      return;
    }

    Map<String, String> headers = new HashMap<String, String>();
    headers.put("Content-Type", "application/json");
    // The URL is plain concatenation, so ServerURL needs its trailing separator; a value ending in
    // "/" plus "app_open" forms the event's path.
    HttpPostRequest request = new HttpPostRequest(mServerUrl + event, headers, params.toString().getBytes(), new TrackerResponseListener(event));
    ConnectionManager.INSTANCE.executeRequest(request, null);
    Log.d(TAG, "Sent " + event);
  }

  /**
   * Reads the reply of one event. A reply that can't be read counts as a failure with
   * INTERNAL_ERROR.
   */
  private static class TrackerResponseListener implements ResponseListener<HttpEntity> {
    private static final long serialVersionUID = 1L;

    private final String mEvent;

    TrackerResponseListener(String event) {
      mEvent = event;
    }

    @Override
    public void onSuccess(int code, Header[] headers, HttpEntity entity) {
      onReply(code, entity);
    }

    @Override
    public void onError(int code, String msg, HttpEntity entity) {
      onReply(code, entity);
    }

    private void onReply(int code, HttpEntity entity) {
      InstallTrackerResponse response;
      try {
        // Any exception while reading or parsing the body, including a missing entity, falls into
        // the catch.
        response = new InstallTrackerResponse(EntityUtils.toString(entity));
      } catch (Exception e) {
        response = new InstallTrackerResponse();
        // Replaces the HTTP code, so the failure log shows INTERNAL_ERROR instead of the server's
        // status.
        code = InstallTrackerResponse.INTERNAL_ERROR;
      }
      if (response.isSuccess()) {
        Log.d(TAG, mEvent + " tracked: " + response.getData());
      } else {
        Log.e(TAG, mEvent + " failed (" + code + "): " + response.getMsg());
      }
    }
  }
}
