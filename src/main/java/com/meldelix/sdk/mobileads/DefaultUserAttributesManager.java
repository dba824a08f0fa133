/*
 * Keeps boolean user attributes in private SharedPreferences and mirrors them to a remote service
 * through a UserAttributesSyncHandler running on a supplied HandlerThread. set writes locally and
 * forwards the value as the string "true" or "false". setLocal(Map) applies string values coming
 * back, turning those two strings into booleans and treating the unset marker as a removal. start
 * must come first: it creates the sync handler and the preferences, then asks for a fetch of every
 * stored key with a delay argument of 3.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.HandlerThread;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;
import java.util.Set;

class DefaultUserAttributesManager implements UserAttributesManager {
    
    private static final String LOG_TAG = DefaultUserAttributesManager.class.getSimpleName();

    private SharedPreferences     mPrefs               = null;
    private final HandlerThread   mHandlerThread; 
    private UserAttributesSyncHandler mSyncHandler;
    private final AdConfiguration mConfig;
    private final AdRemoteService mRemoteService;
    
    private static final String USER_ATTR_VALUE_TRUE = "true";
    private static final String USER_ATTR_VALUE_FALSE = "false";
    private static final String USER_ATTR_VALUE_UNSET = "zade_unset";
    
    public DefaultUserAttributesManager(AdRemoteService remoteService, HandlerThread handlerThread, AdConfiguration config) {
        mRemoteService = remoteService;
        mHandlerThread = handlerThread;
        mConfig = config;
    }
    
    @Override
    public void start(Context context, AdsDelegate adsDelegate) {
        // Uses the supplied thread's looper, so that thread must already be running when start is
        // called.
        mSyncHandler = new UserAttributesSyncHandler(this, mRemoteService, mHandlerThread.getLooper());
        mSyncHandler.setPeriodicSyncInterval(mConfig.getUserAttributesSyncInterval());
        // The preferences file is named after this class's simple name, so renaming the class
        // would start from an empty store.
        mPrefs = context.getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
        fetch(3);
    }
    
    @Override
    public void destroy() {
        // With mPrefs cleared, the local setters do nothing and getBoolean returns null.
        mPrefs = null;
        mSyncHandler.shutdown();
    }
    
    @Override
    public void setAdsDelegate(AdsDelegate adsDelegate) {}
    
    @Override
    public void set(String key, boolean value) {
        // The value is written locally before it is synced, so getBoolean sees it straight away.
        setLocal(key, value);
        String valueString = value ? USER_ATTR_VALUE_TRUE : USER_ATTR_VALUE_FALSE;
        mSyncHandler.set(key,  valueString);
    }
    
    @Override
    public void setLocal(String key, boolean value) {
        if (null != mPrefs) {
            final SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(key, value);
            // commit writes synchronously on the calling thread.
            editor.commit();
        }
    }
    
    @Override
    public void setLocal(Map<String, String> attributes) {
        if (null != mPrefs) {
            final SharedPreferences.Editor editor = mPrefs.edit();
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                String value = entry.getValue();
                // For example, {"a":"true","b":"zade_unset","c":"x"} stores a as true, removes b,
                // and stores c as the string "x".
                if (value.equals(USER_ATTR_VALUE_TRUE)) {
                    editor.putBoolean(entry.getKey(), true);
                } else if (value.equals(USER_ATTR_VALUE_FALSE)) {
                    editor.putBoolean(entry.getKey(), false);
                } else if (value.equals(USER_ATTR_VALUE_UNSET)) {
                    editor.remove(entry.getKey());
                } else {
                    // Save any other value as a plain string
                    editor.putString(entry.getKey(), value);
                }
            }
            // One commit applies all entries together.
            editor.commit();
        }
    }

    @Override
    public Boolean getBoolean(String key) {
        // Returns null, not false, for an unknown key or before start.
        return (mPrefs == null || !mPrefs.contains(key)) ? null : mPrefs.getBoolean(key, false);
    }

    @Override
    public void fetch() {
        // A delay of 0 requests the fetch without waiting.
        fetch(0);
    }
    
    /**
     * Handle fetch of user attributes
     * @param delaySeconds delay in seconds passed on to the sync handler's fetch
     */
    void fetch(int delaySeconds) {
        if (mPrefs != null) {
            // get all as keys, so we can pass the keys in the fetch
            Map<String,?> attrs = mPrefs.getAll();
            Set<String> keys = attrs.keySet();
            mSyncHandler.fetch(keys, delaySeconds);
        } else {
            if (AdLog.isEnabled()) 
                AdLog.e(LOG_TAG, "shared prefs not initialized (forgot to call start?)");
        }
    }

    @Override
    public void pause() {
        mSyncHandler.pause();
    }

    @Override
    public void resume() {
        mSyncHandler.resume();
    }

}
