/*
 * Holds a Google Play login session: the shared identity fields plus an access token and its
 * expiry value. A session can be built from explicit values or rebuilt from the JSON that
 * serialize produces, using the same key constants, so saving and restoring round-trip.
 * getSessionMap exposes the fields without the app id. getDapiToken encodes app id, network id,
 * zid, user id and token through DAPIEncoder, while getDapiUser is just the zid.
 */
package com.meldelix.core.usersession;

import com.meldelix.core.util.DAPIEncoder;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayUserSession extends UserSession {
    private static final String TAG = GooglePlayUserSession.class.getSimpleName();
    /**
     * This is the expiry value as supplied by the caller. It is stored and serialized unchanged,
     * and never compared against a clock in this class.
     */
    public long mAccessTokenExpires;


    public GooglePlayUserSession(String zid, String appId, String userId, String accessToken, long accessTokenExpires) {
        super(zid, appId, userId);
        init(accessToken, accessTokenExpires);
    }

    /**
     * This constructor is package-private and is used when restoring from preferences. If any key
     * is missing or the JSON is malformed, the error is logged and the fields not yet assigned
     * keep their defaults, including a null mSnId if init never ran.
     */
    GooglePlayUserSession(String serializedObject) {
        super(serializedObject);
        try {
            JSONObject userInfo = new JSONObject(serializedObject);
            mZid = userInfo.getString(ZID_KEY);
            mAppId = userInfo.getString(APP_ID_KEY);
            mUserId = userInfo.getString(USER_ID_KEY);
            init(userInfo.getString(TOKEN_KEY), userInfo.getLong(EXPIRES_KEY));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void init(String accessToken, long accessTokenExpires) {
        mToken = accessToken;
        mAccessTokenExpires = accessTokenExpires;
        // The network id is fixed here rather than taken as input. Both constructors go through
        // init, so every fully built instance reports GooglePlay.
        mSnId = SocialUtil.SNID.GooglePlay;
    }

    @Override
    String serialize() {
        final JSONObject userInfo = new JSONObject();
        try {
            userInfo.put(ZID_KEY, mZid);
            userInfo.put(APP_ID_KEY, mAppId);
            userInfo.put(USER_ID_KEY, mUserId);
            userInfo.put(TOKEN_KEY, mToken);
            userInfo.put(EXPIRES_KEY, mAccessTokenExpires);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return userInfo.toString();
    }

    @Override
    public HashMap<String, Object> getSessionMap() {
        HashMap<String, Object> sessionObject = new HashMap<String, Object>();
        sessionObject.put(ZID_KEY, mZid);
        sessionObject.put(USER_ID_KEY, mUserId);
        sessionObject.put(TOKEN_KEY, mToken);
        sessionObject.put(EXPIRES_KEY, mAccessTokenExpires);
        return sessionObject;
    }

    /**
     * Replaces only the token and expiry and leaves the identity fields and mSnId alone. Nothing
     * is persisted here, so a caller must re-add the session to store the new values.
     */
    public void update(String accessToken, long accessTokenExpires) {
        mToken = accessToken;
        mAccessTokenExpires = accessTokenExpires;
    }

    @Override
    public String getDapiUser() {
        return mZid;
    }

    @Override
    public String getDapiToken() {
        String token = null;
        try {
            // Returns null when encoding throws a JSONException, so callers must handle a missing
            // token.
            token = DAPIEncoder.encodeSession(mAppId, mSnId.toString(), mZid, mUserId, mToken);
        } catch (JSONException e) {
            Log.e(TAG, "Unable to encode googleplay session");
        }

        return token;
    }


}
