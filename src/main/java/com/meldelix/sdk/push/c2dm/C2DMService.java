package com.meldelix.sdk.push.c2dm;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.meldelix.core.util.Log;
import com.meldelix.sdk.push.PushNotificationManager;
import com.meldelix.sdk.push.PushNotificationMessage;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Service handling push notifications using Google Cloud Messaging. Its Receiver takes the
 * REGISTRATION and RECEIVE broadcasts and runs them in this service. @see
 * {@link C2DMRegistration} for registering with GCM.
 */
public class C2DMService extends IntentService {

    private static final String TAG = C2DMService.class.getSimpleName();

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

    // The broadcasts of Google's services framework and their extras.
    private static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String EXTRA_UNREGISTERED = "unregistered";
    private static final String EXTRA_ERROR = "error";

    /**
     * The bundle key to use to get the payload of a GCM message for the Meldelix Mobile Stack. This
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

    private static final String WAKELOCK_KEY = "C2DM_LIB";
    /**
     * Static so the receiver can acquire it and the service can release it across the handoff. One
     * lock is shared by all intents.
     */
    private static PowerManager.WakeLock mWakeLock;

    public C2DMService() {
        super("C2DMService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            Context context = this.getApplicationContext();
            String action = intent.getAction();
            // Any other action is ignored, though the wake lock is still released below.
            if (INTENT_REGISTRATION.equals(action)) {
                handleRegistration(context, intent);
            } else if (INTENT_RECEIVE.equals(action)) {
                handleMessageReceived(context, intent);
            } else if (INTENT_NOTIFICATION_SELECTED.equals(action)) {
                handleNotificationSelected(context, intent);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Could not handle intent " + intent, ex);
        } finally {
            // Released in finally so that an exception does not keep the device awake. Wake locks
            // are reference counted by default, so each acquire in runIntentInThisService needs
            // one release.
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
    }

    /**
     * A REGISTRATION broadcast carries the new registration id, an error, or the unregistered
     * flag.
     */
    private void handleRegistration(Context context, Intent intent) {
        String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(EXTRA_ERROR);
        // When a broadcast carries several extras, unregistered comes before an error, and an
        // error before a new id.
        if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
            onUnregistered(context);
        } else if (error != null) {
            onRegistrationError(context, error);
        } else if (registrationId != null) {
            onRegistered(context, registrationId);
        }
    }

    private void onRegistrationError(Context context, String error) {
        Log.e(TAG, "C2DMService:onRegistrationError " + error);
        // The stored id is cleared on any error, so getRegistrationId then reports not registered.
        C2DMRegistration.clearRegistrationId(context);
        PushNotificationManager.INSTANCE.didReceiveRegistrationError(context, error);

        // Only this error doubles the stored backoff, for example 30 s to 60 s and then to 120 s.
        if (ERR_SERVICE_NOT_AVAILABLE.equals(error)) {
            long newBackoff = C2DMRegistration.getBackoff(context) * 2;
            C2DMRegistration.setBackoff(context, newBackoff);
        }
    }

    private void onRegistered(Context context, String registrationId) {
        Log.d(TAG, "C2DMService:onRegistered");
        Log.d(TAG, registrationId);
        // Stored first, so getRegistrationId already returns the new id by the time the manager is
        // told.
        C2DMRegistration.setRegistrationId(context, registrationId);
        PushNotificationManager.INSTANCE.didRegisterForPushNotifications(registrationId);
    }

    private void onUnregistered(Context context) {
        Log.d(TAG, "C2DMService:onUnregistered");
        C2DMRegistration.clearRegistrationId(context);
        PushNotificationManager.INSTANCE.didUnregister(context);
    }

    /**
     * When a GCM message is received, this method extracts message data from it and parses the
     * display notification object
     *
     * @param context The application Context
     * @param intent
     */
    private void handleMessageReceived(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if ((null != extras)) {
            Log.v(TAG, "Bundle keys " + Arrays.toString(extras.keySet().toArray()));
            try {
                // A message without the payload key is logged and dropped, not passed on.
                if (extras.containsKey(BUNDLE_KEY_PAYLOAD)) {
                    String payload = extras.getString(BUNDLE_KEY_PAYLOAD);
                    // A payload that is not JSON throws here and is caught below, so the message
                    // is dropped.
                    JSONObject messagePayloadJson = new JSONObject(payload);

                    PushNotificationMessage message = PushNotificationMessage.parse(messagePayloadJson);

                    Log.v(TAG, "handleMessageReceived messageType " + message.getMessageType());

                    // Both of these extras are optional and stay unset when the broadcast lacks
                    // them.
                    if (extras.containsKey(BUNDLE_KEY_FROM)) {
                        message.setFromSenderId(extras.getString(BUNDLE_KEY_FROM));
                    }

                    if (extras.containsKey(BUNDLE_KEY_COLLAPSE_KEY)) {
                        message.setCollapseKey(extras.getString(BUNDLE_KEY_COLLAPSE_KEY));
                    }

                    PushNotificationManager.INSTANCE.didReceiveMessage(context, message);
                } else {
                    throw new IllegalArgumentException("Bundle in GCM message extra did not " +
                            "contain expected key " + BUNDLE_KEY_PAYLOAD);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Could not parse push notification data", ex);
            }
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
        // appData stays null when the notification carried none. The manager is still told.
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
        // An explicit component, so only this service receives the selection.
        notificationIntent.setClassName(context, C2DMService.class.getName());
        notificationIntent.setAction(INTENT_NOTIFICATION_SELECTED);
        if (extraAppData != null) {
            // Stored as text through toString, which is what handleNotificationSelected reads
            // back.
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
     *          C2DMService.getNotificationSelectedIntent
     * @return A pending intent which should be used when creating a notification.
     */
    public static PendingIntent getNotificationSelectedPendingIntent(Context context,
            Intent intent) {
        String appData = intent.getStringExtra(INTENT_EXTRA_PUSH_APP_DATA);
        // Pending intents whose intents differ only in extras are matched by request code.
        // Deriving the code from the app data keeps one per distinct data, so FLAG_UPDATE_CURRENT
        // does not overwrite an earlier notification's extras. Data with equal hash codes still
        // share one.
        int requestCode = appData != null ? appData.hashCode() : 0;
        return PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Run in this C2DMService
     *
     * @param context The Application Context
     * @param intent The intent to pass to the service
     */
    static void runIntentInThisService(Context context, Intent intent) {
        // Created once, then reused for every broadcast.
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
        }
        // Acquired before startService, so the device stays awake until the finally in
        // onHandleIntent releases it.
        mWakeLock.acquire();
        // Retargets the incoming broadcast intent itself, keeping its action and extras.
        intent.setClassName(context, C2DMService.class.getName());
        context.startService(intent);
    }

    /**
     * Takes Google's REGISTRATION and RECEIVE broadcasts (declared in the manifest with the SEND
     * permission) and runs them in the service.
     */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(C2DMService.TAG, "C2DM Receiver broadcast message received");
            runIntentInThisService(context, intent);
        }
    }
}
