/*
 * Logs the counter name locally, then passes only the params to RemoteService; the counter name is
 * not handed on.
 */
package com.meldelix.sdk.economy.util;

import com.meldelix.sdk.economy.remoteservice.RemoteService;

import org.json.JSONObject;

/**
 * Sends the SDK's own counters (Track.logCount).
 */
public class EconomyTrack {

    private static final String LOG_TAG = EconomyTrack.class.getSimpleName();

    public static void logCount(String counter, JSONObject params) {
        EconomyLog.d(LOG_TAG, "logCount " + counter);
        RemoteService.getInstance().logCount(params);
    }
}
