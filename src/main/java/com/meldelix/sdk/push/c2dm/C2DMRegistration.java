package com.meldelix.sdk.push.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;

/**
 * Class used to manage registration with Google Cloud Messaging (C2DM).
 */
public class C2DMRegistration {

    public static final String TAG = "C2DMRegistration";

    /**
     * The key used to store the GCM sender ID in the preferences
     */
    public static final String PREF_KEY_SENDER_ID = "sender_id";

    /**
     * The key used to store the GCM backoff in the preferences
     */
    public static final String PREF_KEY_BACKOFF = "backoff";

    /**
     * The default GCM backoff (30 seconds)
     */
    private static final long DEFAULT_BACKOFF = 30 * 1000;

    /**
     * The registration id, sender id and backoff all live in this one private preferences file.
     */
    static final String PREFERENCE = "com.google.android.c2dm";
    static final String PREF_KEY_REG_ID = "dm_registration";

    /**
     * The registration request goes to Google's services framework, which answers with a
     * REGISTRATION broadcast that C2DMService handles.
     */
    private static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
    /**
     * setPackage limits the request to that package, so no other app receives it.
     */
    private static final String GSF_PACKAGE = "com.google.android.gsf";
    private static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
    private static final String EXTRA_SENDER = "sender";

    /**
     * Initiates GCM registration with the provided sender ID. The result arrives asynchronously
     * in C2DMService, which calls the methods in the PushNotificationManager class.
     *
     * @param context The application context
     * @param senderId The Sender ID supplied by Google
     */
    public static void register(Context context, String senderId) {
        // The sender id is stored before the request goes out, so it is already known when the
        // answer arrives.
        setSenderId(context, senderId);
        Intent registrationIntent = new Intent(REQUEST_REGISTRATION_INTENT);
        registrationIntent.setPackage(GSF_PACKAGE);
        // The pending intent tells the services framework which application asks.
        registrationIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT,
                PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        registrationIntent.putExtra(EXTRA_SENDER, senderId);
        // startService returns null when no service matches, meaning the services framework is
        // missing. The request is not retried here.
        if (context.startService(registrationIntent) != null) {
            Log.d(TAG, "Attempting GCM registration");
        } else {
            Log.i(TAG, "GCM is not available - no registration possible");
        }
    }

    /**
     * Gets the current registration ID for application on GCM service, if the
     * application is already registered. If the application is not registered,
     * this will return an empty string.
     *
     * @return registration ID
     */
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        // An empty string, not null, means not registered, so callers should test for empty.
        return prefs.getString(PREF_KEY_REG_ID, "");
    }

    /**
     * Clears the GCM Registration ID from the app preferences.
     *
     * @param context The application Context
     */
    static void clearRegistrationId(Context context) {
        // Stores an empty string instead of removing the key, which matches the default of
        // getRegistrationId.
        setRegistrationId(context, "");
    }

    /**
     * Sets the registration id stored in the shared preferences
     * @param context The application Context
     * @param regId
     */
    static void setRegistrationId(Context context, String regId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_REG_ID, regId);
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * Sets the Sender ID in configuration
     * @param context The application context to set in the preferences
     * @param senderId The value of the sender ID assigned by Google
     */
    static void setSenderId(Context context, String senderId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_SENDER_ID, senderId);
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * Gets the sender ID current set in the preferences
     * @param context The application context to get the sender ID
     * @return The sender ID currently set
     */
    public static String getSenderId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        // Empty when register has never run.
        return prefs.getString(PREF_KEY_SENDER_ID, "");
    }

    /**
     * Gets the current GCM backoff for the application.
     *
     * @param context The application context.
     *
     * @return The backoff in milliseconds.
     */
    static long getBackoff(Context context) {
        SharedPreferences pf = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        // In milliseconds. It is DEFAULT_BACKOFF until a SERVICE_NOT_AVAILABLE error doubles the
        // stored value.
        return pf.getLong(PREF_KEY_BACKOFF, DEFAULT_BACKOFF);
    }

    /**
     * Sets the backoff in the preferences.
     * @param context The application context
     * @param backoff The backoff to set in the preferences
     */
    static void setBackoff(Context context, long backoff) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREF_KEY_BACKOFF, backoff);
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * Resets the current new backoff to that set by default.
     * @param context The application context
     */
    public static void resetBackoff(Context context) {
        setBackoff(context, DEFAULT_BACKOFF);
    }

}
