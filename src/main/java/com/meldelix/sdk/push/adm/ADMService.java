package com.meldelix.sdk.push.adm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.push.PushNotificationManager;
import com.meldelix.sdk.push.PushNotificationMessage;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Service handling push notifications using Amazon Device Messaging. The service is
 * registered under the name 'ADMService'. @see {@link ADMRegistration} for registering
 * with ADM.
 */
public class ADMService extends ADMMessageHandlerBase {
    
    private static final String TAG = ADMService.class.getSimpleName();
    
    /**
     * The intent extra key for getting the app data which corresponds to the notification which was
     * selected/opened by the user.
     */
    private static final String INTENT_EXTRA_PUSH_APP_DATA = "pushAppData";

    /**
     * Intent for notification when it is acted on (selected by user)
     */
    private static final String INTENT_NOTIFICATION_SELECTED = 
            "com.meldelix.sdk.push.NOTIFICATION_SELECTED";
    
    /**
     * The bundle key to use to get the payload of an ADM message for the Meldelix Mobile Stack. This
     * MUST be the key sent by Meldelix to get the payload.
     */
    private static final String BUNDLE_KEY_PAYLOAD = "payload";
    
    /**
     * The bundle key to use to get the sender id of a push message
     */
    private static final String BUNDLE_KEY_FROM = "from";
    
    /**
     * The bundle key to use to get the collapse key of a push message
     */
    private static final String BUNDLE_KEY_COLLAPSE_KEY = "collapse_key";
    
    // Registration error after which the backoff is doubled.
    private static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
    
    private static final String WAKELOCK_KEY = "ADM_LIB";
    /**
     * The wake lock is static, so one lock is shared by every service instance and by
     * runIntentInThisService.
     */
    private static PowerManager.WakeLock mWakeLock;

    /**
     * The constructor for the ADM service.
     */
    public ADMService() {
        // The library uses this name to label the handler base; it matches the service name in the
        // class comment.
        super("ADMService");
    }
   
    /**
     * ADM's handler base dispatches only ADM's own intents, so a selected notification, which
     * targets this service, is handled here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && INTENT_NOTIFICATION_SELECTED.equals(intent.getAction())) {
            handleNotificationSelected(this.getApplicationContext(), intent);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.amazon.device.messaging.ADMMessageHandlerBase#onMessage(android.content.Intent)
     */
    @Override
    public final void onMessage(Intent intent) {
        // Every exception is caught here, so a malformed message is logged instead of crashing the
        // service.
        try {
            Context context = this.getApplicationContext();
            handleMessageReceived(context, intent);
        } catch (Exception ex) {
            Log.e(TAG, "Could not handle recieved push notification data", ex);
        } finally {
            // The lock is released in finally, so it is freed even when handling fails; the isHeld
            // check covers messages that arrived without runIntentInThisService taking the lock.
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.amazon.device.messaging.ADMMessageHandlerBase#onRegistrationError(java.lang.String)
     */
    @Override
    protected void onRegistrationError(String error) {
        Log.e(TAG, "ADMService:onRegistrationError " + error);
        Context context = this.getApplicationContext();
        // The stored ID is cleared first, so getRegistrationId returns empty while registration is
        // in a failed state.
        ADMRegistration.clearRegistrationId(context);
        Log.e(TAG, "Registration error " + error);
        
        // Provide a hook for notifying the app developers about the error
        PushNotificationManager.INSTANCE.didReceiveRegistrationError(context, error);
        
        // Only SERVICE_NOT_AVAILABLE doubles the backoff, for example 30000 to 60000 to 120000 ms;
        // other errors leave it unchanged. Nothing caps the value.
        if (ERR_SERVICE_NOT_AVAILABLE.equals(error)) {
            long newBackoff = ADMRegistration.getBackoff(context) * 2;
            ADMRegistration.setBackoff(context, newBackoff);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.amazon.device.messaging.ADMMessageHandlerBase#onRegistered(java.lang.String)
     */
    @Override
    protected void onRegistered(String registrationId) {
        Log.d(TAG, "ADMService:onRegistered");
        Log.d(TAG, registrationId);
        // The ID is stored before the manager is told, so code reacting to the callback can read
        // it from the preferences.
        Context context = this.getApplicationContext();
        
        // Store the registration ID
        ADMRegistration.setRegistrationId(context, registrationId);
        
        // Tell the registration manager that we have obtained a new registration ID
        PushNotificationManager.INSTANCE.didRegisterForPushNotifications(registrationId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.amazon.device.messaging.ADMMessageHandlerBase#onUnregistered(java.lang.String)
     */
    @Override
    protected void onUnregistered(String registrationId) {
        Log.d(TAG, "ADMService:onUnregistered");
        Context context = this.getApplicationContext();
        // The local ID is cleared before didUnregister, so listeners see an empty ID.
        ADMRegistration.clearRegistrationId(context);
        PushNotificationManager.INSTANCE.didUnregister(context);
    }

    /**
     * When a ADM message is received, this method extracts message data from it and parses the
     * display notification object
     * 
     * @param context The application Context
     * @param intent
     */
    private void handleMessageReceived(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // A message with no extras is dropped without logging an error.
        if ((null != extras)) {
            Log.v(TAG, "Bundle keys " + Arrays.toString(extras.keySet().toArray()));
            try {
                if (extras.containsKey(BUNDLE_KEY_PAYLOAD)) {
                    String payload = extras.getString(BUNDLE_KEY_PAYLOAD);
                    // The payload must be a JSON object string; a missing or malformed value
                    // throws, and the catch below logs it.
                    JSONObject messagePayloadJson = new JSONObject(payload);
                    
                    PushNotificationMessage message = PushNotificationMessage.parse(messagePayloadJson);
                    
                    Log.v(TAG, "handleMessageReceived messageType " + message.getMessageType());
                    
                    // The sender and collapse key are optional, so they are only set on the
                    // message when present.
                    if (extras.containsKey(BUNDLE_KEY_FROM)) {
                        String fromSenderId = extras.getString(BUNDLE_KEY_FROM);
                        message.setFromSenderId(fromSenderId);
                    }
                    
                    if (extras.containsKey(BUNDLE_KEY_COLLAPSE_KEY)) {
                        String collapseKey = extras.getString(BUNDLE_KEY_COLLAPSE_KEY);
                        message.setCollapseKey(collapseKey);
                    }
                    
                    PushNotificationManager.INSTANCE.didReceiveMessage(context, message);
                } else {
                    // This is thrown only to reach the shared error log in the catch below.
                    throw new IllegalArgumentException("Bundle in ADM message extra did not " +
                            "contain expected key " + BUNDLE_KEY_PAYLOAD);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Could not parse push notification data", ex);
            }
        }
    }

    /**
     * Handle a retry request by re-registering.
     * 
     * @param context The application Context
     * @param intent
     */
    @SuppressWarnings("unused")
    private void handleRetryRegistration(Context context, Intent intent) {
        String senderId = ADMRegistration.getSenderId(context);
        // getSenderId returns an empty string rather than null when nothing is stored, so this
        // branch always runs once the preference exists or not.
        if (senderId != null) {
            Log.d(TAG, "Retrying ADM registration");
            ADMRegistration.register(context, senderId);
        } else {
            Log.e(TAG, "Could not retry registration as no sender ID was set. Make " +
                    "sure to call ADMService.register first");
        }
    }

    /**
     * Handle the results of a selected notification
     * 
     * @param context The application Context
     * @param intent
     */
    private void handleNotificationSelected(Context context, Intent intent) {
        String appData = null;
        Bundle bundle = intent.getExtras();
        // appData stays null when the extra is absent; the manager is still told that a
        // notification was selected.
        if (bundle != null && bundle.containsKey(INTENT_EXTRA_PUSH_APP_DATA)) {
            appData = bundle.getString(INTENT_EXTRA_PUSH_APP_DATA);
        }
        PushNotificationManager.INSTANCE.didSelectNotification(appData);
    }

    /**
     * Utility method to get an intent which targets this service with the notification selected
     * action and carries the notification app data.
     * 
     * @param context The application Context
     * @param extraAppData The extra app data
     * @return Intent for building the pending intent of a notification
     */
    public static Intent getNotificationSelectedIntent(Context context, Object extraAppData) {
        Intent notificationIntent = new Intent();
        notificationIntent.setClassName(context, ADMService.class.getName());
        notificationIntent.setAction(INTENT_NOTIFICATION_SELECTED);
        if (extraAppData != null) {
            // The app data travels as its toString form; the object itself is never sent.
            notificationIntent.putExtra(INTENT_EXTRA_PUSH_APP_DATA, extraAppData.toString());
        }
        return notificationIntent;
    }
    
    /**
     * Gets the notification selected pending intent which should be used as the intent when 
     * constructing the pending intent for a notification.
     * 
     * @param context The application Context
     * @param intent A notification selected intent, from 
     * 			ADMService.getNotificationSelectedIntent
     * @return A pending intent which should be used when creating a notification.  
     */
    public static PendingIntent getNotificationSelectedPendingIntent(Context context, 
            Intent intent) {
        // The request code is derived from the app data so notifications with different data get
        // their own PendingIntent; a matching one is updated with the current extras.
        String appData = intent.getStringExtra(INTENT_EXTRA_PUSH_APP_DATA);
        int requestCode = appData != null ? appData.hashCode() : 0;
        return PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** 
     * Run in this ADMService
     * 
     * @param context The Application Context
     * @param intent The intent to pass to the service
     */
    static void runIntentInThisService(Context context, Intent intent) {
    	// The lock is created once and reused. Each acquire is matched here by only one release
    	// per handled message in onMessage.
    	if (mWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
    	}
        mWakeLock.acquire();
        // The class name is forced, so the intent always targets ADMService whatever target it had
        // before.
        intent.setClassName(context, ADMService.class.getName());
        context.startService(intent);
    }
    
    public static class Receiver extends ADMMessageReceiver {
        public Receiver() {
            super(ADMService.class);
            // This is logged when the receiver is constructed, not once for each broadcast.
            Log.d(ADMService.TAG, "ADM Receiver broadcast message received");
        }
    }
}
