/*
 * Keeps one session per social network in a concurrent map and mirrors the ones worth saving into
 * a private SharedPreferences file, keyed by the network id's string form. A single lazily created
 * instance restores every stored session at construction. Adding or deleting a session writes
 * through to preferences before the map changes. Restoration turns each saved network id back into
 * the matching session subclass, built from its stored JSON.
 */
package com.meldelix.core.usersession;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UserSessionManager {
    private static final String TAG = UserSessionManager.class.getSimpleName();
    private static final String PERFERENCES_FILE_NAME = "sessions_pref";

    private final Map<SocialUtil.SNID, UserSession> mSessions;
    private final SharedPreferences mPreferences;

    private static UserSessionManager mUserSessionManager;

    /**
     * Restoring inside the constructor means the map is already filled by the time getInstance
     * first returns.
     */
    private UserSessionManager(SharedPreferences sharedPreferences) {
        mPreferences = sharedPreferences;
        mSessions = new ConcurrentHashMap<SocialUtil.SNID, UserSession>();
        restore();
    }

    /**
     * The method is synchronized, so concurrent first calls create only one manager. Later calls
     * ignore the context.
     */
    public synchronized static UserSessionManager getInstance(Context context) {
        if (mUserSessionManager == null) {
            mUserSessionManager = new UserSessionManager(context.getSharedPreferences(PERFERENCES_FILE_NAME, Context.MODE_PRIVATE));
        }

        return mUserSessionManager;
    }

    public Collection<UserSession> sessions() {
        return mSessions.values();
    }

    /**
     * Returns null until getInstance has been called at least once.
     */
    public static UserSessionManager getInitializedInstance() {
        return mUserSessionManager;
    }


    /**
     * The session always goes into memory, but is written to disk only when shouldSaveSession
     * holds. The return value is true when no save was attempted, and otherwise is the result of
     * the commit. Any earlier session for the same snid is replaced.
     */
    public synchronized boolean addSession(SocialUtil.SNID snid, UserSession config) {
        boolean saved = true;
        if (config.shouldSaveSession()) {
            saved = save(snid, config);
        }
        mSessions.put(snid, config);
        return saved;
    }

    /**
     * The in-memory entry is removed even when the commit fails. The returned flag reports only
     * the preferences write.
     */
    public synchronized boolean deleteSession(SocialUtil.SNID snid) {
        boolean deleted = delete(snid);
        mSessions.remove(snid);
        return deleted;
    }

    public UserSession getSession(SocialUtil.SNID snid) {
        return mSessions.get(snid);
    }

    public boolean hasSession(SocialUtil.SNID snid) {
        return mSessions.get(snid) != null;
    }

    private boolean save(SocialUtil.SNID key, UserSession config) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(key.toString(), config.serialize());
        return editor.commit();
    }

    private boolean delete(SocialUtil.SNID key) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.remove(key.toString());
        return editor.commit();
    }

    /**
     * Stored keys that map to no known network id are logged and skipped. Each value is cast to
     * String, so the preferences file is expected to hold only serialized sessions. Ids without a
     * restore case are logged and left out of the map.
     */
    private void restore() {
        Map<String, ?> savedObjects = mPreferences.getAll();
        for (Map.Entry<String, ?> entry : savedObjects.entrySet()) {
            String key = entry.getKey();
            SocialUtil.SNID snid =  SocialUtil.SNID.getSNID(key);
            if (snid == null) {
                Log.e(TAG, "Bad key found: " + key);
                continue;
            }

            UserSession session = null;
            String value = (String)entry.getValue();
            switch (snid) {
                case Facebook:
                    session = new FacebookUserSession(value);
                    break;
                case Anonymous:
                    session = new AnonUserSession(value);
                    break;
                case GooglePlay:
                    session = new GooglePlayUserSession(value);
                    break;
                default:
                    Log.e(TAG, "Couldn't restore session from disk for snid: " + key);
            }
            if (session != null) {
                mSessions.put(snid, session);
            }
        }
    }

    /**
     * Returns the serialized JSON of the session stored for snid, creating the manager first if
     * needed.
     */
    private static String getSessionNative(Context context, SocialUtil.SNID snid) { // Called from native code
        return UserSessionManager.getInstance(context).getSession(snid).serialize();
    }

}
