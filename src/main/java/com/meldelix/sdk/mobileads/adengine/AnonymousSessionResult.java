/*
 * Lets the base class sort the response, then turns the call's data into a session; data that
 * lacks either field is marked invalid, so no session is handed out.
 */
package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.auth.AnonymousSession;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import org.json.JSONObject;

/**
 * The session, from data {"zid", "token"}.
 */
public class AnonymousSessionResult extends AdEngineResult {
    private AnonymousSession mSession;

    AnonymousSessionResult(SimpleHttpResponse response) {
        super(response);
        JSONObject data = getData();
        if (data != null) {
            String zid = data.optString("zid", null);
            String token = data.optString("token", null);
            // A missing field turns the result into an invalidData failure.
            if (zid == null || token == null) {
                setError(ERROR_INVALID_DATA, "session without zid or token");
            } else {
                mSession = new AnonymousSession(zid, token);
            }
        }
    }

    /**
     * Null unless the call succeeded.
     */
    public AnonymousSession getSession() {
        return isSuccess() ? mSession : null;
    }
}
