/*
 * Serves as the base for per-network user sessions. It holds the identity fields and the JSON key
 * names that subclasses use to serialize and restore themselves. Subclasses supply serialize, the
 * session map and the DAPI credentials.
 */
package com.meldelix.core.usersession;

import android.text.TextUtils;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.HashMap;

public abstract class UserSession {

    private static final String TAG = UserSession.class.getSimpleName();
    
    protected static String sDapiUrl = "http://api.sessions.example/";

    public static final String ZID_KEY = "zid";
    public static final String APP_ID_KEY = "app_id";
    public static final String USER_ID_KEY = "user_id";
    public static final String TOKEN_KEY = "access_token";
    public static final String EXPIRES_KEY = "expires";

    public String mZid;
    public String mAppId;
    public String mUserId;
    public String mToken;
    public SocialUtil.SNID mSnId;

    /**
     * The string is ignored here. Subclasses parse it and assign every field themselves.
     */
    UserSession(String serializedObject) {
        // Subclasses parse the serialized object themselves
    }

    UserSession(String zid, String appId, String userId) {
        // Empty or null values are only logged. They are still stored, and shouldSaveSession later
        // keeps a session with null fields from being persisted.
        if (TextUtils.isEmpty(zid) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(userId)) {
            Log.e(TAG, "Some params were empty");
        }

        mZid = zid;
        mAppId = appId;
        mUserId = userId;
    }

    /**
     * A session is persisted only when zid, app id, user id and token are all non-null. An empty
     * string passes this check.
     */
    public boolean shouldSaveSession() {
        return mZid != null && mAppId != null && mUserId != null && mToken != null;
    }

    abstract String serialize();

    public abstract HashMap<String, Object> getSessionMap();

    public abstract String getDapiToken();

    public abstract String getDapiUser();
}
