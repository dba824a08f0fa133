package com.meldelix.sdk.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.helpshift.Core;
import com.meldelix.api.PushNotification;
import com.meldelix.api.PushNotification.FilterType;
import com.meldelix.api.PushNotification.GroupType;
import com.meldelix.api.PushNotification.PushNotificationResponseListener;
import com.meldelix.api.PushNotificationPermissions;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.core.util.UuidManager;
import com.meldelix.game.GameActivity;
import com.meldelix.sdk.notifications.NotificationCenter;
import com.meldelix.sdk.push.adm.ADMRegistration;
import com.meldelix.sdk.push.adm.ADMService;
import com.meldelix.sdk.push.c2dm.C2DMRegistration;
import com.meldelix.sdk.push.c2dm.C2DMService;
import com.meldelix.slots.mobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Applications using this SDK should call {@link #init(Context, SNID, String)} then
 * {@link #registerForPushNotifications(String, boolean, PushResponseListener)} then
 * {@link #registerToken(String, boolean, PushResponseListener)}
 */
public enum PushNotificationManager
{
    /**
     * Single-instance enum; all registration and listener state is shared process-wide.
     */
    INSTANCE;

    public static final String TAG = PushNotificationManager.class.getSimpleName();

    // the preferences storage constants
    private final String PREFERENCE = "com.meldelix.sdk.push";
    /**
     * This preference key holds the token last accepted by the addToContactList call, and it is
     * used to skip re-registration.
     */
    private final String PREF_KEY_SAVED_TOKEN = "smac_c2dm_reg_id";

    private PushNotification mClient = null;

    private String mSenderId;
    private SNID mSnid;
    private String mUniqueId;
    private Context mContext;

    private PushResponseListener<String> mRegisterResponseListener;
    private PushSelectedListener mSelectedListener;

    private PushNotificationListener mNotificationListener;
        
    private boolean mIsInitialized = false;
    
    private final List<PushNotificationMessage> mQueuedNotifications = new ArrayList<>();

    /**
     * @deprecated use {@link #init(Context, SNID, String)}; appId is not used
     */
    @Deprecated
    public void init(Context appContext, SNID snid, String identifier, String appId)
    {
        // Null snid is accepted here; only the context and identifier are required.
        if (appContext == null || identifier == null)
        {
            throw new IllegalArgumentException("context and uniqueId cannot be null");
        }

        Log.d(TAG, "Initializing with snid: " + snid + " and device id: " + identifier);

        // The application context is kept so that an Activity passed in is not retained by this
        // singleton.
        mContext = appContext.getApplicationContext();
        mSnid = snid;
        mUniqueId = identifier;

        // A re-init drops the previous registration and selection listeners, so callers must
        // register them again.
        mRegisterResponseListener = null;
        mSelectedListener = null;

        
        // Without a session for this network the manager stays uninitialized, and every guarded
        // call below becomes a silent no-op.
        UserSession session = UserSessionManager.getInstance(mContext).getSession(mSnid);

        mSenderId = null;
        mIsInitialized = false;
        if (session != null)
        {
            // The client is created once and then reused across re-inits; only its network id is
            // updated.
            if (mClient == null)
            {
                Log.d(TAG, "Creating new client for social network: " + snid);
                mClient = PushNotification.getSharedInstance(mContext, snid);
            }
            else
            {
                Log.d(TAG, "Using existing client with social network: " + snid);
                mClient.setSocialNetworkId(snid);
            }

            mIsInitialized = true;
        }
    }

    /**
     * Delegates with a null appId, which the four-argument overload ignores.
     */
    public void init(Context appContext, SNID snid, String identifier)
    {
        this.init(appContext, snid, identifier, null);
    }

    public void init(Context appContext, SNID snid) {
        this.init(appContext, snid, UuidManager.getUuid(appContext), null);
    }
    
    public SNID getSnid()
    {
        if (!mIsInitialized)
        {
            Log.e(TAG, "Cannot return SNID, push manager is uninitialized");
        }
        
        return mSnid;
    }
    
    /**
     * Attempts to register for remote push notifications.
     * If not overridden by forceReregistration it will short circuit this call and call onSuccess from
     * {@link PushResponseListener} if the current device is registered
     * 
     * @param globalSenderId The ADM or GCM sender ID
     * @param forceReregistration Whether or not we should skip short circut if we're already registered
     * @param listener PushResponseListener that provides callbacks for success and failure
     */
    public void registerForPushNotifications(final String globalSenderId, final boolean forceReregistration, final PushResponseListener<String> listener) {

        // An empty sender id is only logged; execution continues and the later equals check then
        // runs against that empty value.
        if(TextUtils.isEmpty(globalSenderId))
        {
            Log.e(TAG, "register: ADM or GCM sender ID must be specified");
        }
        
        // Returns without calling the listener, so a caller waiting on a callback gets none when
        // uninitialized.
        if (!mIsInitialized)
        {
            return;
        }

        Log.d(TAG, "Registering for push notifications with sender id: " + globalSenderId + " and force: " + forceReregistration);

        mSenderId = globalSenderId;
        // The listener is stored rather than called directly because a fresh registration reports
        // back later through didRegisterForPushNotifications or didReceiveRegistrationError.
        mRegisterResponseListener = listener;

        // Check if ADM library is in the APK
        if (GameActivity.isADMLibraryAvailable()) {
        	String existingId = ADMRegistration.getRegistrationId(mContext);
	        // Re-registers when forced, when no id is stored, or when the stored id belongs to a
	        // different sender. Otherwise the stored id is reported synchronously.
	        if (forceReregistration || (TextUtils.isEmpty(existingId)) || !mSenderId.equals(ADMRegistration.getSenderId(mContext))) {
	            Log.d(TAG, "New registration");
	            // Backoff is reset so an explicit registration is not delayed by earlier failed
	            // retries.
	            ADMRegistration.resetBackoff(mContext);
	            ADMRegistration.register(mContext, globalSenderId);
	        } else {
	            Log.d(TAG, "Using previously saved ADM registration ID: " + existingId);
	            didRegisterForPushNotifications(existingId);
	        }
        } else {
	        String existingId = C2DMRegistration.getRegistrationId(mContext);
	        if (forceReregistration || (TextUtils.isEmpty(existingId)) || !mSenderId.equals(C2DMRegistration.getSenderId(mContext))) {
	            Log.d(TAG, "New registration");
	            C2DMRegistration.resetBackoff(mContext);
	            C2DMRegistration.register(mContext, globalSenderId);
	        } else {
	            Log.d(TAG, "Using previously saved C2DM registration ID: " + existingId);
	            didRegisterForPushNotifications(existingId);
	        }
        }
    }
    
    /**
     * Registers existing token for current session.  This will register stored tokens for apps
     * and will also register any new tokens for an app.
     * 
     * @param forceRegistrationToken Determines if the token will be registered with Meldelix if it
     * is already stored on the app.
     * @param listener A callback for success and failure.  It will call onSuccess if the
     * token was already registered on Meldelix or was registered.
     */
    public void registerToken(final boolean forceRegistrationToken, final PushResponseListener<Boolean> listener)
    {
        // Picks the stored id from whichever push library is active and registers it with no
        // package override.
        String registrationId;
        if (GameActivity.isADMLibraryAvailable()) {
        	registrationId = ADMRegistration.getRegistrationId(mContext);
        	registerToken(null, registrationId, forceRegistrationToken, listener);
        } else {
        	registrationId = C2DMRegistration.getRegistrationId(mContext);
        	registerToken(registrationId, forceRegistrationToken, listener);
        }
    }
    
    /**
     * Registers existing token for current session.  This will register stored tokens for apps
     * and will also register any new tokens for an app.
     * 
     * @param registrationId The Android token obtained from an android app registration intent.
     * @param forceRegistrationToken Determines if the token will be registered with Meldelix if it
     * is already stored on the app.
     * @param listener A callback for success and failure.  It will call onSuccess if the
     * token was already registered on Meldelix or was registered.
     */
    public void registerToken(final String registrationId, final boolean forceRegistrationToken, final PushResponseListener<Boolean> listener) {
    	registerToken(null, registrationId, forceRegistrationToken, listener);
    }
    
    /**
     * Registers existing token for current session.  This will register stored tokens for apps
     * and will also register any new tokens for an app.
     * 
     * @param packageName The package name to set on the client, if not null.
     * @param registrationId The Android token obtained from an android app registration intent.
     * @param forceRegistrationToken Determines if the token will be registered with Meldelix if it
     * is already stored on the app.
     * @param listener A callback for success and failure.  It will call onSuccess if the
     * token was already registered on Meldelix or was registered.
     */
    public void registerToken(final String packageName, final String registrationId, final boolean forceRegistrationToken, final PushResponseListener<Boolean> listener)
    {
        // An empty id is only logged and may still be sent below, unless it matches a saved empty
        // token, and that case is ruled out by the isEmpty check.
        if(TextUtils.isEmpty(registrationId))
        {
            Log.e(TAG, "registerToken: registrationId must be specified");
        }
        
        if (!mIsInitialized)
        {
            return;
        }
        
        Log.d(TAG, "Registering token: " + registrationId + " with force: " + forceRegistrationToken);

        String currentToken = getSavedToken();
        
        // if the token already has been registered with Meldelix, we don't need to redo it
        if (!TextUtils.isEmpty(currentToken) && !forceRegistrationToken && currentToken.equals(registrationId))
        {
            Log.d(TAG, "Token already registered with Meldelix");    
            if (listener != null)
            {   
                listener.onSuccess(true);      
            }   
        }   
        else    
        {   
            Log.d(TAG, "Registering new token");
            if(packageName != null)
            {
                // The package name set here stays on the shared client for later calls as well.
                mClient.setPackageName(packageName);
            }
            mClient.addToContactList(registrationId, mUniqueId, mSenderId, new PushNotificationResponseListener<Boolean>() {
                @Override
                public void onSuccess(Boolean retVal)
                {
                    Log.d(TAG, "Token registration succeeded with: " + retVal);
                    // The token is saved only on a true result, so a false reply leaves the next
                    // call to retry registration.
                    if (retVal)
                        setSavedToken(registrationId);
                    if (listener != null)
                        listener.onSuccess(retVal);
                }

                @Override
                public void onError(String retMsg)
                {
                    Log.e(TAG, "Token registration failed with: " + retMsg);
                    if (listener != null)
                        listener.onError(retMsg);
                }   
            });
        } 
    }

    /**
     * Returns the SDK-stored registration id or an empty string if not initialized
     */
    public String getRegistrationId()
    {
        if (mIsInitialized)
        {
            if (GameActivity.isADMLibraryAvailable()) {
                return ADMRegistration.getRegistrationId(mContext);
            } else {
                return C2DMRegistration.getRegistrationId(mContext);
            }
        }
        else
        {
            return "";
        }
    }
    
    /**
     * Sets the listener for incoming notifications
     * 
     * @param listener The instance of the push notification callback listener
     */
    public void registerNotificationListener(PushNotificationListener listener)
    {
        // Setting null is allowed; messages then queue in didReceiveMessage until a listener is
        // set again.
        mNotificationListener = listener;
        
        // send any messages that may have come in while there was no listener in place
        if (mNotificationListener != null && !mQueuedNotifications.isEmpty())
        {
            synchronized(mQueuedNotifications)
            {
                Iterator<PushNotificationMessage> it = mQueuedNotifications.iterator();
                while (it.hasNext())
                {
                    PushNotificationMessage message = it.next();

                    // notify the listener
                    Log.d(TAG, "Notifying new listener of queued messages");
                    if (message != null)
                    {
                        mNotificationListener.onMessage(message);
                    }
                    
                    // Each message is removed after delivery, so it is delivered only once, and
                    // null entries are dropped.
                    it.remove();
                }
            }
        }
    }
    
    public void registerSelectedListener(PushSelectedListener listener)
    {
        // A listener set before init is ignored silently.
        if (mIsInitialized)
        {
            mSelectedListener = listener;
        }
    }

    /**
     * Sends a propagating push notification to other users.  
     * @param useSandbox Indicates whether to send the message to sandbox or live devices.
     * 
     * @deprecated This method is deprecated in favor of sendNotification(String, SNID, PushNotificationMessage, PushResponseListener).  
     * 
     * @param receiverZid The Meldelix ID of the user being sent to
     * @param snid Social network ID the user being sent to
     */
    @Deprecated
    public void sendNotification(boolean useSandbox, String receiverZid, SNID snid, PushNotificationMessage message, PushResponseListener<String> listener){
        // Mutates the caller's message before delegating.
        message.setUseSandbox(useSandbox);
        sendNotification(receiverZid, snid, message, listener);
    }

    /**
     * Sends a propagating push notification to other users.  
     * @param receiverZid The Meldelix ID of the user being sent to
     * @param snid Social network ID the user being sent to
     */
    public void sendNotification(String receiverZid, SNID snid, PushNotificationMessage message, PushResponseListener<String> listener)
    {
        if (!mIsInitialized)
        {
            return;
        }

        //Get payload
        JSONObject payload = null;
        try {
            payload = PushNotificationMessage.format(message);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            // The early return happens only when a listener exists; without one, the send proceeds
            // with a null payload.
            if (listener != null) {
                listener.onError(e.getMessage());
                return;
            }
        }
        
        // send the push notification
        mClient.send(message.getMessageType(), receiverZid, snid, payload, new PushNotificationResponseListener<String>() {
            @Override
            public void onSuccess(String retVal) {
                if (listener != null) {
                    listener.onSuccess(retVal);
                }
            }
            
            @Override
            public void onError(String retMsg) {
                if (listener != null) {
                    listener.onError(retMsg);
                }
            }
        });
    }
 
    /** 
     * Obtains the users notification level game subscriptions.
     *
     * @param listener PushResponseListener that provides callbacks for success and failure.
     */
    public void getSubscribedMessageTypes(final PushResponseListener<PushNotificationPermissions> listener)
    {
        if (!mIsInitialized)
        {
            return;
        }
        
        mClient.getPermissionList(new PushNotificationResponseListener<PushNotificationPermissions>() {
            @Override
            public void onSuccess(PushNotificationPermissions retVal)
            {
                if (listener != null)
                    listener.onSuccess(retVal);
            }
            
            @Override
            public void onError(String retMsg)
            {
                if (listener != null)
                    listener.onError(retMsg);
            }           
            
        });
    }
    
    /**
     * Same check as the inline mIsInitialized guards, but this one also logs the failure.
     */
    private boolean isInitialized()
    {
        if (!mIsInitialized)
        {
            Log.e(TAG, "Request not possible, push manager is not initialized");
        }

        return mIsInitialized;
    }
    
    /** 
     * Asynchronously obtains value indicating whether the user has opted into or out of
     * a specific event.
     *
     * @param eventId Indicates the desired event
     * @param listener Returns true if the user is subscribed to the event
     */
    public void getGamePermission(final int eventId, final PushResponseListener<Boolean> listener)
    {
        if (!isInitialized())
        {
            return;
        }
        
        
        getSubscribedMessageTypes(new PushResponseListener<PushNotificationPermissions>(){
            @Override
            public void onSuccess(PushNotificationPermissions permissions){
                boolean isSubscribed = false;
                
                // obtain the session
                UserSession session = null;
                // The session is looked up when the response arrives, so a session ended in the
                // meantime reports false instead of an error.
                UserSessionManager manager = UserSessionManager.getInitializedInstance();
                if (manager != null)
                {
                    session = manager.getSession(mSnid);
                }

                // if there is a session, we can proceed
                if (session != null)
                {
                    Map<Integer, Boolean> subscriptions = permissions.getSubscribedMessageTypesForGame(session.mAppId);
                    // The containsKey check avoids unboxing a missing entry; a present null value
                    // would still throw on the comparison with true.
                    if (subscriptions.keySet().contains(eventId) && subscriptions.get(eventId) == true)
                    {
                        isSubscribed = true;
                    }
                }
                
                if (listener != null)
                {
                    listener.onSuccess(isSubscribed);
                }
            }
            
            @Override
            public void onError(String retMsg)
            {
                if (listener != null)
                    listener.onError(retMsg);
            }
        
        });
        
    }
    
    /** 
     * Subscribes to or unsubscribes from a single game event.
     *
     * @param eventId Indicates the event being subscribed to or unsubscribed from.
     * @param isSubscribed If true, the user is subscribed to the event.
     * @param listener PushResponseListener that provides callbacks for success and failure.
     */
    public void setEventSubscription(int eventId, boolean isSubscribed, final PushResponseListener<JSONObject> listener)
    {
        if (!mIsInitialized)
        {
            return;
        }
        
        mClient.setMessageLevelPermission(eventId, isSubscribed, new PushNotificationResponseListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject retVal) {
                if (listener != null)
                    listener.onSuccess(retVal);
            }
            
            @Override
            public void onError(String retMsg) {
                if (listener != null)
                    listener.onError(retMsg);
            }
            
        });
    }

    /**
     * Enables one of the application groups for a specified social network.
     *
     * @param group Indicates which group is being enabled or disabled.
     * @param enabled If true, group opts user in. 
     * @param listener PushResponseListener that provides callbacks for success and failure.
     */
    public void setAppLevelPermission(GroupType group, boolean enabled, final PushResponseListener<Boolean> listener)
    {
        if (!mIsInitialized)
        {
            return;
        }
        
        // update the subscription
        mClient.setAppLevelPermission(group, enabled, new PushNotificationResponseListener<Boolean>() {
            @Override
            public void onSuccess(Boolean retVal) {
                if (listener != null)
                    listener.onSuccess(retVal);
            }
            
            @Override
            public void onError(String retMsg) {
                if (listener != null)
                    listener.onError(retMsg);
            }
            
        });
    }
    
    /** 
     * Removes a users mobile device from receiving notifications from certain social networks or from all social networks.
     * 
     * @param regId the registration id to remove from contact list
     * @param filter the social network to filter by when removing registration
     * @param listener PushResponseListener that provides callbacks for success and failure.
     */
    public void removeFromContactList(String regId, FilterType filter, final PushResponseListener<Boolean> listener) {
        if (!mIsInitialized)
        {
            return;
        }

        mClient.removeFromContactList(regId, filter, new PushNotificationResponseListener<Boolean>() {
            @Override
            public void onSuccess(Boolean retVal) {
                if (listener != null)
                    listener.onSuccess(retVal);
            }
            
            @Override
            public void onError(String retMsg) {
                if (listener != null)
                    listener.onError(retMsg);
            }
        });
    }
    
    public Intent getNotificationSelectedIntent(Context appContext, Object obj)
    {
    	if (GameActivity.isADMLibraryAvailable()) {
    		return ADMService.getNotificationSelectedIntent(appContext, obj);
    	} else {
    		return C2DMService.getNotificationSelectedIntent(appContext, obj);
    	}
    }
    
    public PendingIntent getNotificationSelectedPendingIntent(Context appContext, Intent intent)
    {
    	if (GameActivity.isADMLibraryAvailable()) {
    		return ADMService.getNotificationSelectedPendingIntent(appContext, intent);
    	} else {
    		return C2DMService.getNotificationSelectedPendingIntent(appContext, intent);
    	}
    }
    
    /**
     * Called both for a stored id reused synchronously and for a fresh registration delivered
     * later. The id is passed to Helpshift before the listener runs.
     */
    public void didRegisterForPushNotifications(String registrationId)
    {
    	// register the push notification ID with Helpshift
    	Core.registerDeviceToken(mContext, registrationId);
    	
        if (mRegisterResponseListener != null)
            mRegisterResponseListener.onSuccess(registrationId);
    }

    public void didUnregister(Context appContext)
    {
        // nothing to do on unregistration
    }

    public void didReceiveRegistrationError(Context appContext, String error)
    {
        if (mRegisterResponseListener != null)
            mRegisterResponseListener.onError(error);
    }

    /**
     * Always posts a system notification, then either hands the message to the listener or queues
     * it for the next listener.
     */
    public void didReceiveMessage(Context appContext, PushNotificationMessage message)
    {
        Log.d(TAG, "PushNotificationManager received notification message " + PushNotificationMessage.format(message));
        
        // the data bundle
        Map<String, Object> args = new HashMap<>();

        // no custom icon
        args.put("icon",0);

        // set the arguments
        args.put("titleText", appContext.getResources().getString(R.string.app_name));
        // Passed to the notification queue as a delay, assuming those units.
        args.put("timeInSecs", 1);
        args.put("contentText", message.getMessage());
        args.put("tickerText", message.getMessage());
        args.put("sendKey", message.getAppData().optString("sendkey"));
        args.put("incentive", message.getAppData().optString("incentive"));
        
        String richPNImage = "";

        try
        {
            PackageManager pm = appContext.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            String baseUrl = ai.metaData.getString("com.meldelix.game.BaseAssetURL");
            String androidRich = message.getAppData().optString("android_rich");
            // Rich image is set only when the app data names one; a missing meta-data bundle or
            // key lands in the catch and leaves the image empty.
            if(!androidRich.isEmpty()){
                richPNImage = baseUrl + "/rich_pn/" + androidRich;
            }
        }
        catch (Exception e)
        {
            com.meldelix.core.util.Log.e("AppConfig", e.toString());
        }
        
        args.put("richPNImage", richPNImage);

        // display the nofitication
        NotificationCenter.queueNotification(appContext, args);

        if (mNotificationListener != null)
        {
            // to debug if your listener is not receiving messages
            Log.d(TAG, "PushNotificationManager invoking listener for " + message.getMessage());
            mNotificationListener.onMessage(message);
        }
        else
        {
            // add to the queue to send
            synchronized(mQueuedNotifications)
            {
                Log.d(TAG, "Queueing received notification for message type " + message.getMessageType());
                mQueuedNotifications.add(message);
            }
        }
    }

    public void didSelectNotification(String appData)
    {
        //Fire out to any client of SDK
        if(mSelectedListener != null)
        {
            mSelectedListener.onNotificationSelected(appData);
        }
    }
    
    private void setSavedToken(String token)
    {
        if (mIsInitialized)
        {
            // get the saved information
            SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCE, 0);
    
            // save the changes
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREF_KEY_SAVED_TOKEN, token);
            // commit() writes synchronously on the caller's thread, so the token is persisted
            // before the listener is notified.
            editor.commit();
        }
    }
    
    private String getSavedToken()
    {
        // An empty string stands for "no saved token", both when uninitialized and when nothing is
        // stored.
        return (mIsInitialized ? mContext.getSharedPreferences(PREFERENCE, 0).getString(PREF_KEY_SAVED_TOKEN, "") : "");   
    }

}
