package com.meldelix.sdk.mobileads.auth;

/**
 * An anonymous user's session with the platform API.
 */
public class AnonymousSession {
    /**
     * Both fields are final, so a session never changes. A new token means a new session.
     */
    private final String mZid;
    private final String mApiToken;

    public AnonymousSession(String zid, String apiToken) {
        mZid = zid;
        mApiToken = apiToken;
    }

    public String getZid() {
        return mZid;
    }

    /**
     * The token the calls carry.
     */
    public String getApiToken() {
        return mApiToken;
    }
}
