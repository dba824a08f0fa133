package com.meldelix.sdk.mobileads.auth;

/**
 * An anonymous user's session with the platform API.
 */
public class AnonymousSession {
    private final String mZid;
    private final String mApiToken;
    private final long mExpiresAtMs;

    /**
     * @param expiresAtMs epoch milliseconds; 0 when the server gave no expiry.
     */
    public AnonymousSession(String zid, String apiToken, long expiresAtMs) {
        mZid = zid;
        mApiToken = apiToken;
        mExpiresAtMs = expiresAtMs;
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

    public long getExpiresAtMs() {
        return mExpiresAtMs;
    }
}
