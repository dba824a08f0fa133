package com.meldelix.sdk.push.adm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.meldelix.core.localstorage.preferences.SharedPreferencesCompat;
import com.meldelix.sdk.push.PushNotificationManager;

/**
 * Class used to manage registration with the Amazon Device Messaging service.
 */
public class ADMRegistration {
	
	public static final String TAG = "ADMRegistration";
	
	/**
     * The key used to store the ADM sender ID in the preferences
     */
    public static final String PREF_KEY_SENDER_ID = "sender_id";
    
    /**
     * The key used to store the ADM backoff in the preferences
     */
    public static final String PREF_KEY_BACKOFF = "backoff";
    
    /**
     * The default ADM backoff (30 seconds)
     */
    private static final long DEFAULT_BACKOFF = 30 * 1000;
	
	static final String PREFERENCE = "com.amazon.adm";
    static final String PREF_KEY_REG_ID = "dm_registration";

    /**
     * Initiates ADM registration with the provided sender ID. This might start a library intent
     * involving the ADMService. If the library receives registration events from amazon push
     * network, it would call the methods in the PushNotificationManager class.
     * 
     * @param context The application context
     * @param senderId The Sender ID supplied by Amazon
     */
    public static void register(Context context, String senderId) {
        // The sender ID is stored before the support check, so a retry can read it even on devices
        // without ADM.
        setSenderId(context, senderId);
        ADM admObj = new ADM(context);
        if (admObj.isSupported()) {
            String registrationId = admObj.getRegistrationId();
            // A null ID from the ADM library means no registration yet, so registration starts
            // asynchronously and the result later arrives in ADMService.onRegistered or
            // onRegistrationError.
            if (registrationId == null) {
                admObj.startRegister();  // Result will be delivered asynchronously
                Log.d(TAG, "Attempting ADM registration");
            } else {            
                // If this is an explicit registration and are already registered, we can
                // directly trigger the success callback method in the Push Notification
                // Manager.
                Log.d(TAG, "We are already registered for ADM and this isn't a forced registration. " +
                        "Reg Id=" + getRegistrationId(context));          
                // The ID held by the ADM library is copied into the preferences, so
                // getRegistrationId matches it before the success callback runs.
                setRegistrationId(context, registrationId);
                PushNotificationManager.INSTANCE.didRegisterForPushNotifications(
                        registrationId);
            }
        } else {
            // On unsupported devices no callback of any kind is delivered, so callers must not
            // wait for one.
            Log.i(TAG, "ADM is not supported - no registration possible");
        }
    }
    
	/**
     * Gets the current registration ID for application on ADM service, if the
     * application is already registered.  If the application is not registered,
     * this will return an empty string.
     *
     * @return registration ID
     */
    public static String getRegistrationId(Context context) 
    {
        final SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCE,
                Context.MODE_PRIVATE);
        // Unregistered gives an empty string, never null; callers should test for emptiness.
        return prefs.getString(PREF_KEY_REG_ID, "");
    }
    
    /**
     * Clears the ADM Registration ID from the app preferences. This does not actually unregister
     * from ADM - just clear the registration ID in the application.
     * 
     * @param context The application Context
     */
    static void clearRegistrationId(Context context) {
        // An empty string, not removal of the key, marks "not registered"; getRegistrationId
        // returns the same value either way.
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
        // The write goes through SharedPreferencesCompat.apply, so a read made right after this
        // call must not be assumed to see a persisted value.
        SharedPreferencesCompat.apply(editor);
    }
    
    /**
     * Sets the Sender ID in configuration
     * @param context The application context to set in the preferences
     * @param senderId The value of the sender ID assigned by Amazon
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
        return prefs.getString(PREF_KEY_SENDER_ID , "");
    }
    
    /**
     * Gets the current ADM backoff for the application. This is the backoff that should be 
     * initially set in the {@link ADMService} in retry onRegistrationErrors.
     * 
     * @param context The application context.
     * 
     * @return The backoff in milliseconds.
     */
    static long getBackoff(Context context) {
        SharedPreferences pf = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        // With nothing stored, the default of 30 * 1000 = 30000 ms is used.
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
        // This restores 30000 ms after onRegistrationError has doubled the value, for example
        // after a successful retry.
        setBackoff(context, DEFAULT_BACKOFF);
    }

}
