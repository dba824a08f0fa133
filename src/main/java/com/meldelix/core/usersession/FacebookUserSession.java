package com.meldelix.core.usersession;

import com.meldelix.core.util.DAPIEncoder;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUserSession extends UserSession {
    private static final String TAG = FacebookUserSession.class.getSimpleName();
    /**
     * Expiry in seconds, as FacebookChannel gives it.
     */
    public long mAccessTokenExpires;

    public FacebookUserSession(String zid, String appId, String userId, String accessToken, long accessTokenExpires) {
        super(zid, appId, userId);
        init(accessToken, accessTokenExpires);
    }

    FacebookUserSession(String serializedObject) {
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
        mSnId = SocialUtil.SNID.Facebook;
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
            token = DAPIEncoder.encodeSession(mAppId, mSnId.toString(), mZid, mUserId, mToken);
        } catch (JSONException e) {
            Log.e(TAG, "Unable to encode facebook session");
        }

        return token;
    }
}
