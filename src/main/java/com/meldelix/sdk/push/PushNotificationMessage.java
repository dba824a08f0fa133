/*
 * Holds the fields of one push notification and converts them in both directions. format builds an
 * outgoing request body from three parts: a "vars" block from formatVars, an "android" block from
 * formatAndroid and an "ios" block from formatIOS, and each platform block gets its own appData
 * object. parse turns a received JSON object back into a message. Both platform formatters read
 * the same shared fields: message, badge count, expiry, filters, app data, message type and user
 * data. JSON errors are logged and swallowed, so callers get a partly built object instead of an
 * exception.
 */
package com.meldelix.sdk.push;

import android.os.Bundle;

import com.meldelix.core.util.Log;
import com.meldelix.game.GameActivity;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push message that can be formatted into a request body with template variables,
 * an Android payload and an iOS payload, or parsed from a received Android push.
 */
public class PushNotificationMessage {

    /**
     * Tag used for every log line written by this class.
     */
    private static final String TAG = PushNotificationMessage.class.getSimpleName();
    private String mFromSenderId = null;
    /**
     * Sent as "collapseKey" in the Android payload only, and only when non-null.
     */
    private String mCollapseKey = null;
    /**
     * Defaults to true, but isUsesGCM ignores it whenever GameActivity.isADMLibraryAvailable()
     * returns true.
     */
    private boolean usesGCM = true;

    private String mMessage;
    private int mBadgeCount;
    /**
     * Written as "expiry" into both payloads on every format call, so an unset value goes out as
     * 0.
     */
    private long mExpiry;
    private String mSound;
    /**
     * A null filter is left out of the payload. The udId and clientId filters go to both
     * platforms, the package name filter only to Android, and the bundle id filter only to iOS.
     */
    private String miOSBundleIdFilter;
    private String mUdIdFilter;
    private String mPackageNameFilter;
    private String mClientIdFilter;

    private String mUserData;
    /**
     * Written as "et" into both appData blocks; it stays 0 unless set or parsed.
     */
    private int mMessageType;
    /**
     * After parse this is the received JSON object itself, holding whatever keys remain once
     * "android", "et" and "ud" are removed.
     */
    private JSONObject mAppData;
    /**
     * Stored by reference and returned as-is by formatVars; it may be null.
     */
    private JSONObject mTemplateVariables;
    /**
     * Read only by formatIOS, which sends it as the string "true" or "false".
     */
    private boolean useSandbox;

    

    private static final String PAYLOAD_JSON_KEY_APP_DATA = "appData";
    private static final String PAYLOAD_JSON_KEY_TEMPLATE_VARS = "vars";

    private static final String PAYLOAD_JSON_KEY_IOS_PAYLOAD = "ios";
    private static final String PAYLOAD_JSON_KEY_IOS_REQUEST_MESSAGE = "message";
    private static final String PAYLOAD_JSON_KEY_IOS_REQUEST_BADGE_COUNT = "badgeCount";
    private static final String PAYLOAD_JSON_KEY_IOS_REQUEST_EXPIRY_IN_UTC_SECS = "expiry";
    private static final String PAYLOAD_JSON_KEY_IOS_REQUEST_SANDBOX = "sandbox";
    private static final String PAYLOAD_JSON_KEY_IOS_REQUEST_SOUND = "sound";
    private static final String PAYLOAD_JSON_KEY_IOS_REQUEST_BUNDLE_ID_FILTER = "bundleIdFilter";
    private static final String PAYLOAD_JSON_KEY_IOS_REQUEST_UDID_FILTER = "udIdFilter";
    private static final String PAYLOAD_JSON_KEY_IOS_REQUEST_CLIENTID_FILTER = "clientIdFilter";

    private static final String PAYLOAD_JSON_KEY_IOS_APPDATA_USERDATA = "ud";
    private static final String PAYLOAD_JSON_KEY_IOS_APPDATA_MESSAGE_TYPE = "et";

    private static final String PAYLOAD_JSON_KEY_ANDROID_PAYLOAD = "android";
    private static final String PAYLOAD_JSON_KEY_ANDROID_REQUEST_MESSAGE = "message";
    private static final String PAYLOAD_JSON_KEY_ANDROID_REQUEST_BADGE_COUNT = "badgeCount";
    private static final String PAYLOAD_JSON_KEY_ANDROID_REQUEST_PACKAGE_NAME_FILTER = "packageNameFilter";
    private static final String PAYLOAD_JSON_KEY_ANDROID_REQUEST_COLLAPSE_KEY = "collapseKey";
    private static final String PAYLOAD_JSON_KEY_ANDROID_REQUEST_UDID_FILTER = "udIdFilter";
    private static final String PAYLOAD_JSON_KEY_ANDROID_REQUEST_CLIENTID_FILTER = "clientIdFilter";
    private static final String PAYLOAD_JSON_KEY_ANDROID_REQUEST_EXPIRY_IN_UTC_SECS = "expiry";

    /**
     * A received Android push uses "alert" and "badge", while an outgoing request uses "message"
     * and "badgeCount".
     */
    private static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE = "alert";
    private static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE_TYPE = "et";
    private static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_USERDATA = "ud";
    private static final String PAYLOAD_JSON_KEY_ANDROID_RESPONSE_BADGE = "badge";

    /**
     * The transport key is always present in the Android payload; its value is one of the two
     * transport constants below.
     */
    private static final String PAYLOAD_JSON_KEY_ANDROID_REQUEST_TRANSPORT = "transport";
    private static final String PAYLOAD_JSON_KEY_ANDROID_APPDATA_USERDATA = "ud";
    private static final String PAYLOAD_JSON_KEY_ANDROID_APPDATA_MESSAGE_TYPE = "et";
    private static final String TRANSPORT_GCM = "gcm";
    private static final String TRANSPORT_ADM = "adm";
    


    public PushNotificationMessage(Bundle message) throws JSONException {
    }

    public PushNotificationMessage() {

    }

    /**
     * The "android" object is required, because getJSONObject throws when it is missing. In that
     * case the exception is logged and a notification with null message and app data is returned.
     * Missing "alert" or "ud" become empty strings via optString, and missing "badge" or "et"
     * become 0. Example: {"android":{"alert":"Hi","badge":2},"et":3,"ud":"x","k":"v"} yields
     * message "Hi", badge 2, type 3, user data "x" and app data {"k":"v"}.
     */
    public static PushNotificationMessage parse(JSONObject json) {
        PushNotificationMessage notification = new PushNotificationMessage();
        try {
            Log.v(TAG, "PushNotificationMessage::parse json " + json.toString());
            JSONObject androidJSON = json.getJSONObject(PAYLOAD_JSON_KEY_ANDROID_PAYLOAD);
            String message = androidJSON.optString(PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE);
            notification.setMessage(message);
            int badgeCount = androidJSON.optInt(PAYLOAD_JSON_KEY_ANDROID_RESPONSE_BADGE, 0);
            notification.setBadgeCount(badgeCount);
            // Removing the consumed keys from the caller's object keeps them out of the app data
            // set at the end. The passed object is changed in place.
            json.remove(PAYLOAD_JSON_KEY_ANDROID_PAYLOAD);

            // message type
            int messageType = json.optInt(PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE_TYPE, 0);
            notification.setMessageType(messageType);
            json.remove(PAYLOAD_JSON_KEY_ANDROID_RESPONSE_MESSAGE_TYPE);

            // set user data
            String userData = json.optString(PAYLOAD_JSON_KEY_ANDROID_RESPONSE_USERDATA);
            notification.setUserData(userData);
            json.remove(PAYLOAD_JSON_KEY_ANDROID_RESPONSE_USERDATA);

            // at this point, all that should be left over is app data
            notification.setAppData(json);

        } catch (JSONException e1) {
            // Fields set before the failure stay on the returned notification.
            Log.e(TAG, "error parsing", e1);
        }
        return notification;
    }

    /**
     * Builds the request body holding the template variables and the Android and iOS payloads.
     */
    public static JSONObject format(PushNotificationMessage targetedPushMessage) {

        JSONObject returnValue = new JSONObject();
        try {

            // The three parts are built independently; each platform builder runs its own appData
            // merge.
            JSONObject jsonVars = PushNotificationMessage.formatVars(targetedPushMessage);
            JSONObject jsonAndroid = PushNotificationMessage.formatAndroid(targetedPushMessage);
            JSONObject jsoniOS = PushNotificationMessage.formatIOS(targetedPushMessage);

            // With org.json, putting a null value removes the key, so "vars" is absent from the
            // body when no template variables were set.
            returnValue.put(PAYLOAD_JSON_KEY_TEMPLATE_VARS, jsonVars);
            returnValue.put(PAYLOAD_JSON_KEY_ANDROID_PAYLOAD, jsonAndroid);
            returnValue.put(PAYLOAD_JSON_KEY_IOS_PAYLOAD, jsoniOS);
            
            Log.v(TAG, "PushNotificationMessage:format " + returnValue);
        }
        catch (JSONException e) {
            // On failure the returned body holds only the keys put before the exception.
            Log.e(TAG, "Unable to format exception", e);

        }
        return returnValue;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public int getBadgeCount() {
        return mBadgeCount;
    }

    public void setBadgeCount(int badgeCount) {
        mBadgeCount = badgeCount;
    }

    public long getExpiry() {
        return mExpiry;
    }

    public void setExpiry(long expiry) {
        mExpiry = expiry;
    }

    /**
     * Only applies to iOS pushes. Left out of the payload when null.
     */
    public String getSound() {
        return mSound;
    }

    public void setSound(String sound) {
        mSound = sound;
    }

    public String getIOSBundleIdFilter() {
        return miOSBundleIdFilter;
    }

    public void setIOSBundleIdFilter(String iOSBundleIdFilter) {
        miOSBundleIdFilter = iOSBundleIdFilter;
    }

    public String getUdIdFilter() {
        return mUdIdFilter;
    }

    public void setUdIdFilter(String udidFilter) {
        mUdIdFilter = udidFilter;
    }

    public String getPackageNameFilter() {
        return mPackageNameFilter;
    }

    public void setPackageNameFilter(String packageNameFilter) {
        mPackageNameFilter = packageNameFilter;
    }

    public String getClientIdFilter() {
        return mClientIdFilter;
    }

    public void setClientIdFilter(String clientIdFilter) {
        mClientIdFilter = clientIdFilter;
    }

    public int getMessageType() {
        return mMessageType;
    }

    public void setMessageType(int messageType) {
        mMessageType = messageType;
    }

    /**
     * Variables for the notification template.
     * @param vars
     */
    public void setTemplateVariables(JSONObject vars) {
        mTemplateVariables = vars;
    }
    
    public JSONObject getTemplateVariables() {
        return mTemplateVariables;
    }    

    /**
     * Extra data copied into the appData block of each platform payload.
     * @return
     */
    @Deprecated
    public JSONObject getAppData() {
        return mAppData;
    }

    /**
     * Extra data copied into the appData block of each platform payload.
     * @param appData
     */
    @Deprecated
    public void setAppData(JSONObject appData) {
        mAppData = appData;
    }

    public String getUserData() {
        return mUserData;
    }

    public void setUserData(String userData) {
        mUserData = userData;
    }

    public String getFromSenderId() {
        return mFromSenderId;
    }

    public void setFromSenderId(String mFromSenderId) {
        this.mFromSenderId = mFromSenderId;
    }

    public String getCollapseKey() {
        return mCollapseKey;
    }

    public void setCollapseKey(String mCollapseKey) {
        this.mCollapseKey = mCollapseKey;
    }

    /**
     * Put failures are logged rather than thrown, so addVarData and addAppData never throw
     * JSONException.
     */
    private void addKeyValue(JSONObject object, String key, String value) {
        try {
            object.put(key, value);
        }
        catch (JSONException e) {
            Log.e(TAG, "Unable to set '" + value + "' on key '" + key + "' for object '" + object + "': "
                    + e.getMessage());
        }
    }

    /**
     * Creates the variables object on first use. A repeated key overwrites the earlier value. A
     * later setTemplateVariables call replaces the whole object, discarding keys added here.
     */
    public void addVarData(String key, String value){
        if (mTemplateVariables == null) {
            mTemplateVariables = new JSONObject();
        }
        addKeyValue(mTemplateVariables, key, value);
    }
    
    /**
     * Same lazy creation and overwrite rules as addVarData, applied to the app data copied into
     * both platform payloads.
     */
    public void addAppData(String key, String value) {
        if (mAppData == null) {
            mAppData = new JSONObject();
        }
        addKeyValue(mAppData, key, value);
    }

    /**
     * Example: if the ADM library is available this returns false even after setUsesGCM(true).
     * Otherwise it returns the stored flag, which defaults to true.
     */
    public boolean isUsesGCM() {
        return GameActivity.isADMLibraryAvailable() ? false : usesGCM;
    }

    public void setUsesGCM(boolean usesGCM) {
        this.usesGCM = usesGCM;
    }

    /**
     * Badge count, sandbox and expiry are always written, even at their defaults. Message, sound
     * and the filters are written only when non-null.
     */
    private static JSONObject formatIOS(PushNotificationMessage targetedPushMessage) {
        JSONObject json = new JSONObject();
        try {
            if (targetedPushMessage.getMessage() != null) {
                json.put(PAYLOAD_JSON_KEY_IOS_REQUEST_MESSAGE, targetedPushMessage.getMessage());
            }
            json.put(PAYLOAD_JSON_KEY_IOS_REQUEST_BADGE_COUNT, targetedPushMessage.getBadgeCount());
            if (targetedPushMessage.getSound() != null) {
                json.put(PAYLOAD_JSON_KEY_IOS_REQUEST_SOUND, targetedPushMessage.getSound());
            }
            // Sandbox is sent as a string, not a JSON boolean.
            json.put(PAYLOAD_JSON_KEY_IOS_REQUEST_SANDBOX, Boolean.toString(targetedPushMessage.isUseSandbox()));
            json.put(PAYLOAD_JSON_KEY_IOS_REQUEST_EXPIRY_IN_UTC_SECS, targetedPushMessage.getExpiry());
            if (targetedPushMessage.getIOSBundleIdFilter() != null) {
                json.put(PAYLOAD_JSON_KEY_IOS_REQUEST_BUNDLE_ID_FILTER, targetedPushMessage.getIOSBundleIdFilter());
            }
            if (targetedPushMessage.getUdIdFilter() != null) {
                json.put(PAYLOAD_JSON_KEY_IOS_REQUEST_UDID_FILTER, targetedPushMessage.getUdIdFilter());
            }
            if (targetedPushMessage.getClientIdFilter() != null) {
                json.put(PAYLOAD_JSON_KEY_IOS_REQUEST_CLIENTID_FILTER, targetedPushMessage.getClientIdFilter());
            }
            // appData is always present in the iOS payload, even when no app data was set, because
            // it carries at least "et".
            JSONObject jsonAppData = formatIOSAppData(targetedPushMessage);
            json.put(PAYLOAD_JSON_KEY_APP_DATA, jsonAppData);

        }
        catch (JSONException e) {
            Log.e(TAG, "error formatting android data ", e);
        }

        return json;
    }

    private static JSONObject formatAndroid(PushNotificationMessage targetedPushMessage) {
        JSONObject json = new JSONObject();
        try {
            if (targetedPushMessage.getMessage() != null) {
                json.put(PAYLOAD_JSON_KEY_ANDROID_REQUEST_MESSAGE, targetedPushMessage.getMessage());
            }
            json.put(PAYLOAD_JSON_KEY_ANDROID_REQUEST_BADGE_COUNT, targetedPushMessage.getBadgeCount());
            if (targetedPushMessage.getCollapseKey() != null) {
                json.put(PAYLOAD_JSON_KEY_ANDROID_REQUEST_COLLAPSE_KEY, targetedPushMessage.getCollapseKey());
            }
            if (targetedPushMessage.getPackageNameFilter() != null) {
                json.put(PAYLOAD_JSON_KEY_ANDROID_REQUEST_PACKAGE_NAME_FILTER, targetedPushMessage
                        .getPackageNameFilter());
            }
            if (targetedPushMessage.getUdIdFilter() != null) {
                json.put(PAYLOAD_JSON_KEY_ANDROID_REQUEST_UDID_FILTER, targetedPushMessage.getUdIdFilter());
            }
            if (targetedPushMessage.getClientIdFilter() != null) {
                json.put(PAYLOAD_JSON_KEY_ANDROID_REQUEST_CLIENTID_FILTER, targetedPushMessage.getClientIdFilter());
            }
            
            json.put(PAYLOAD_JSON_KEY_ANDROID_REQUEST_EXPIRY_IN_UTC_SECS, targetedPushMessage.getExpiry());
            // "adm" is written first and then replaced by "gcm" when isUsesGCM is true. Example:
            // with ADM unavailable and the default flag the result is "gcm"; after
            // setUsesGCM(false), or with ADM available, it is "adm".
            json.put(PAYLOAD_JSON_KEY_ANDROID_REQUEST_TRANSPORT, TRANSPORT_ADM);
            if (targetedPushMessage.isUsesGCM()) {
                json.put(PAYLOAD_JSON_KEY_ANDROID_REQUEST_TRANSPORT, TRANSPORT_GCM);
            }
            // The read cannot fail, since the transport key was written just above.
            Log.d(TAG, "Android Transport is set to " + json.get(PAYLOAD_JSON_KEY_ANDROID_REQUEST_TRANSPORT));

            JSONObject jsonAppData = formatAndroidAppData(targetedPushMessage);
            json.put(PAYLOAD_JSON_KEY_APP_DATA, jsonAppData);
        }
        catch (JSONException e) {
	        Log.e(TAG, "error formatting android data ", e);
        }

        return json;
        
    }
    

    /**
     * Returns the stored object itself rather than a copy, so later changes to it also alter any
     * body already built from it.
     */
    private static JSONObject formatVars(PushNotificationMessage targetedPushMessage) {
        Log.d(TAG, "PushNotificationMessage vars is " + 
        		(targetedPushMessage.getTemplateVariables() == null?"<null>":targetedPushMessage.getTemplateVariables().toString() )
        );
        return targetedPushMessage.getTemplateVariables();
    }

    /**
     * App data keys are copied first and "et" and "ud" are put afterwards, so those two override
     * app data entries with the same names. Example: app data {"et":"9","k":"v"} with message type
     * 2 gives {"k":"v","et":2}. Nested values are copied by reference.
     */
    private static JSONObject formatAndroidAppData(PushNotificationMessage targetedPushMessage) {
        JSONObject json = new JSONObject();
        try {
            Log.d(TAG, "PushNotificationMessage appData is " + 
            		(targetedPushMessage.getAppData() == null?"<null>":targetedPushMessage.getAppData().toString() )
            );
            // set the app data
            if (targetedPushMessage.getAppData() != null) {
                Iterator<String> it = targetedPushMessage.getAppData().keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // get is used, not opt, and it cannot fail here because the key comes from the
                    // same object's key iterator.
                    json.put(key, targetedPushMessage.getAppData().get(key));
                }
            }

            // set the message type
            json.put(PAYLOAD_JSON_KEY_ANDROID_APPDATA_MESSAGE_TYPE, targetedPushMessage.getMessageType());

            // set the userdata
            if (targetedPushMessage.getUserData() != null) {
                // Written only when non-null; a message built by parse has a non-null user data,
                // so "ud" is always sent for it.
                json.put(PAYLOAD_JSON_KEY_ANDROID_APPDATA_USERDATA, targetedPushMessage.getUserData());
            }
        }
        catch (JSONException e) {
	        Log.e(TAG, "error formatting android data ", e);
        }

        return json;
    }

    /**
     * Produces the same content as formatAndroidAppData, but as a separate object, so each
     * platform payload owns its own appData.
     */
    private static JSONObject formatIOSAppData(PushNotificationMessage targetedPushMessage) {
        JSONObject json = new JSONObject();
        try {
            Log.d(TAG, "PushNotificationMessage appData is " + 
            		(targetedPushMessage.getAppData() == null?"<null>":targetedPushMessage.getAppData().toString() )
            );
            // set the app data
            if (targetedPushMessage.getAppData() != null) {
                Iterator<String> it = targetedPushMessage.getAppData().keys();
                while (it.hasNext()) {
                    String key = it.next();
                    json.put(key, targetedPushMessage.getAppData().get(key));
                }
            }

            // set the message type
            json.put( PAYLOAD_JSON_KEY_IOS_APPDATA_MESSAGE_TYPE, targetedPushMessage.getMessageType());

            // set the userdata
            if (targetedPushMessage.getUserData() != null) {
                json.put(PAYLOAD_JSON_KEY_IOS_APPDATA_USERDATA, targetedPushMessage.getUserData());
            }
        }
        catch (JSONException e) {
	        Log.e(TAG, "error formatting android data ", e);
        }

        return json;
    }

    /**
     * Only formatIOS reads this flag; the Android payload has no sandbox setting.
     */
    public boolean isUseSandbox() {
        return useSandbox;
    }

    public void setUseSandbox(boolean useSandbox) {
        this.useSandbox = useSandbox;
    }
}
