/*
 * Builds the ad engine request anonymousSession under the current plugin name, for example
 * adEngine.anonymousSession. It sends client id 0 and adds the app and user ids to the common
 * clientId, context and debug params; AnonymousSessionResult reads the reply.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for an anonymous session for the app's anonymous user on this device; it needs no token.
 */
public class AnonymousSessionCall extends AdEngineMethodCall<AnonymousSessionResult> {
    private final String mAppId;
    private final String mUserId;

    public AnonymousSessionCall(Context context, String appId, String userId) {
        super(context, 0);
        mAppId = appId;
        mUserId = userId;
    }

    @Override
    protected String getMethodName() {
        return "anonymousSession";
    }

    @Override
    protected void addParams(JSONObject params) throws JSONException {
        params.put("appId", mAppId);
        params.put("userId", mUserId);
    }

    @Override
    public AnonymousSessionResult createResult(SimpleHttpResponse response) {
        return new AnonymousSessionResult(response);
    }
}
