/*
 * Gets anonymous ad-engine sessions for one app id. getSharedInstance hands out a single instance
 * per app id; requestSession reads or creates that app's anonymous user id in private preferences,
 * then runs a blocking AnonymousSessionCall with it. A missing session in the result becomes an
 * IOException carrying the error type and message.
 */
package com.meldelix.sdk.mobileads.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.sdk.mobileads.adengine.AnonymousSessionCall;
import com.meldelix.sdk.mobileads.adengine.AnonymousSessionResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Anonymous sessions of an app: the device keeps one anonymous user id per app, and the ad engine
 * issues sessions for it.
 */
public class ZapAnonymousAuthorization implements AnonymousAuthorizationProvider {
    private static final String PREFERENCES = "com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization";

    /**
     * Guarded by the class lock that getSharedInstance holds.
     */
    private static final Map<String, ZapAnonymousAuthorization> sInstances = new HashMap<String, ZapAnonymousAuthorization>();

    private final String mAppId;

    private ZapAnonymousAuthorization(String appId) {
        mAppId = appId;
    }

    /**
     * The same app id always gets the same instance, made on its first request.
     */
    public static synchronized ZapAnonymousAuthorization getSharedInstance(String appId) {
        ZapAnonymousAuthorization instance = sInstances.get(appId);
        if (instance == null) {
            instance = new ZapAnonymousAuthorization(appId);
            sInstances.put(appId, instance);
        }
        return instance;
    }

    @Override
    public AnonymousSession requestSession(Context context) throws IOException {
        // executeSync blocks until the server answers, so this must run off the main thread.
        AnonymousSessionResult result = new AnonymousSessionCall(context, mAppId, getUserId(context)).executeSync();
        AnonymousSession session = result.getSession();
        if (session == null) {
            // The message joins type and text, e.g. "network - timeout".
            throw new IOException(result.getErrorType() + " - " + result.getErrorMessage());
        }
        return session;
    }

    /**
     * The app's anonymous user on this device, made on first use.
     */
    private synchronized String getUserId(Context context) {
        // One preferences file holds the user ids of every app id, each under its own key.
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // For app id "42" the key is "userId.42".
        String key = "userId." + mAppId;
        String userId = prefs.getString(key, null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            // Written with commit before returning, so a later call on this device reads the same
            // id.
            prefs.edit().putString(key, userId).commit();
        }
        return userId;
    }
}
