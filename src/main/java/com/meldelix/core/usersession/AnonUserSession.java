/*
 * Holds an anonymous player's login (zid, app id, user id, password, token and its expiry) and
 * stores it as a JSON string. Both constructors end in init, which sets the token pair and marks
 * the network as Anonymous. serialize writes the same keys that the string constructor reads, so a
 * stored session comes back whole. update later swaps only the token pair.
 */
package com.meldelix.core.usersession;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AnonUserSession extends UserSession {
    private static final String TAG = AnonUserSession.class.getSimpleName();
    public static final String PASSWORD_KEY = "password";

    public String mPassword;
    /**
     * Expiry as the engine gives it to AnonymousChannel.
     */
    public String mAccessTokenExpires;

    public AnonUserSession(String zid, String appId, String userId, String password, String accessToken, String accessTokenExpires) {
        super(zid, appId, userId);
        mPassword = password;
        init(accessToken, accessTokenExpires);
    }

    /**
     * Reads the keys in order. A missing key throws, the error is only logged, and every field
     * after it keeps what the superclass constructor left, including the network id that init
     * would set.
     */
    AnonUserSession(String serializedObject) {
        super(serializedObject);
        try {
            JSONObject userInfo = new JSONObject(serializedObject);
            mZid = userInfo.getString(ZID_KEY);
            mAppId = userInfo.getString(APP_ID_KEY);
            mUserId = userInfo.getString(USER_ID_KEY);
            mPassword = userInfo.getString(PASSWORD_KEY);
            init(userInfo.getString(TOKEN_KEY), userInfo.getString(EXPIRES_KEY));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Shared by both constructors, so the network id is set the same way however the session was
     * made.
     */
    private void init(String accessToken, String accessTokenExpires) {
        mToken = accessToken;
        mAccessTokenExpires = accessTokenExpires;
        mSnId = SocialUtil.SNID.Anonymous;
    }

    @Override
    String serialize() {
        final JSONObject userInfo = new JSONObject();
        try {
            userInfo.put(ZID_KEY, mZid);
            userInfo.put(APP_ID_KEY, mAppId);
            userInfo.put(USER_ID_KEY, mUserId);
            userInfo.put(PASSWORD_KEY, mPassword);
            userInfo.put(TOKEN_KEY, mToken);
            userInfo.put(EXPIRES_KEY, mAccessTokenExpires);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return userInfo.toString();
    }

    /**
     * Leaves out the password and the app id, unlike serialize.
     */
    @Override
    public HashMap<String, Object> getSessionMap() {
        HashMap<String, Object> sessionObject = new HashMap<String, Object>();
        sessionObject.put(ZID_KEY, mZid);
        sessionObject.put(USER_ID_KEY, mUserId);
        sessionObject.put(TOKEN_KEY, mToken);
        sessionObject.put(EXPIRES_KEY, mAccessTokenExpires);
        return sessionObject;
    }

    public void update(String accessToken, String accessTokenExpires) {
        mToken = accessToken;
        mAccessTokenExpires = accessTokenExpires;
    }

    /**
     * An anonymous session is known to DAPI by its zid.
     */
    @Override
    public String getDapiUser() {
        return mZid;
    }

    /**
     * The anonymous token is sent as it is: DAPIEncoder puts a token that is not a JSON object
     * into the payload as a plain string.
     */
    @Override
    public String getDapiToken() {
        return mToken;
    }
}
