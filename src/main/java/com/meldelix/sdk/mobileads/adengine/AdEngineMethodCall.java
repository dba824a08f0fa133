package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call to the ad engine, a plugin of the platform API: the method is "<plugin>.<name>" and the
 * params carry the client id, the targeting context and the debug flag beside the call's own.
 * The engine's URL is the app's meta-data com.meldelix.sdk.mobileads.AdEngineURL, or the
 * platform API host; an override set on the call wins over both.
 */
public abstract class AdEngineMethodCall<R extends AdEngineResult> extends ApiCall<R> {
    private static final String LOG_TAG = AdEngineMethodCall.class.getSimpleName();

    /**
     * Used when the app sets no engine URL, or an empty one, in its meta-data.
     */
    private static final String DEFAULT_AD_ENGINE_URL = "https://api.platform.example/";
    private static final String AD_ENGINE_URL_META_DATA = "com.meldelix.sdk.mobileads.AdEngineURL";

    /**
     * Static, so a change affects the method name of every call made afterwards.
     */
    private static String sPluginName = "adEngine";

    protected final Context mContext;
    private final int mClientId;
    /**
     * Sent with every request under "context".
     */
    private final JSONObject mContextParameters = new JSONObject();
    private String mAdEngineURLOverride;
    private boolean mDebugMode;

    protected AdEngineMethodCall(Context context, int clientId) {
        mContext = context;
        mClientId = clientId;
    }

    /**
     * Picks the ad engine, "adEngine" (production) or "adEngine-staging".
     */
    public static void setPluginName(String pluginName) {
        sPluginName = pluginName;
    }

    public void setContextParameter(String key, Object value) {
        try {
            // A failed put, such as one with a NaN or infinite number, is logged and the key left
            // out.
            mContextParameters.put(key, value);
        } catch (JSONException e) {
            AdLog.e(LOG_TAG, "Could not set context parameter " + key, e);
        }
    }

    /**
     * Adds the given parameters to the call's context, replacing keys it already has.
     */
    public void copyContextParameters(JSONObject contextParameters) {
        for (Iterator<String> keys = contextParameters.keys(); keys.hasNext();) {
            String key = keys.next();
            // opt keeps each value's JSON type.
            setContextParameter(key, contextParameters.opt(key));
        }
    }

    /**
     * An empty or null URL leaves the default.
     */
    public void setAdEngineURLOverride(String url) {
        mAdEngineURLOverride = url;
    }

    public void setDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
    }

    /**
     * The call's name within the ad engine.
     */
    protected abstract String getMethodName();

    /**
     * Adds the call's own parameters.
     */
    protected abstract void addParams(JSONObject params) throws JSONException;

    @Override
    protected String getUrl() {
        // An empty string counts as unset and falls back to the default URL.
        if (!TextUtils.isEmpty(mAdEngineURLOverride)) {
            return mAdEngineURLOverride;
        }
        return getDefaultURL(mContext);
    }

    @Override
    protected String getMethod() {
        // For example, "adEngine.completeActivity".
        return sPluginName + "." + getMethodName();
    }

    @Override
    protected JSONObject getParams() throws JSONException {
        JSONObject params = new JSONObject();
        params.put("clientId", mClientId);
        params.put("context", mContextParameters);
        params.put("debug", mDebugMode);
        // The common fields go in first, so a key the call reuses replaces them.
        addParams(params);
        return params;
    }

    static String getDefaultURL(Context context) {
        try {
            // The meta-data is read on every call; nothing is cached.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String url = info.metaData == null ? null : info.metaData.getString(AD_ENGINE_URL_META_DATA);
            if (!TextUtils.isEmpty(url)) {
                return url;
            }
        } catch (PackageManager.NameNotFoundException e) {
            AdLog.e(LOG_TAG, "Could not read the app's meta-data", e);
        }
        return DEFAULT_AD_ENGINE_URL;
    }
}
