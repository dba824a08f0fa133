package com.meldelix.sdk.mobileads.network;

import java.nio.charset.StandardCharsets;

/**
 * The answer to a SimpleHttpRequest: a status and a body, or an error when no answer came.
 */
public class SimpleHttpResponse {
    private final int mStatusCode;
    private final byte[] mBody;
    private final String mError;

    /**
     * A request that got no answer; the status code is 0.
     */
    public SimpleHttpResponse(String error) {
        mStatusCode = 0;
        mBody = null;
        mError = error;
    }

    /**
     * The array is kept as given.
     */
    public SimpleHttpResponse(int statusCode, byte[] body) {
        mStatusCode = statusCode;
        mBody = body;
        mError = null;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public byte[] getBody() {
        return mBody;
    }

    /**
     * This decodes as UTF-8 whatever charset the server declared. It is null when no answer came.
     */
    public String getBodyText() {
        return mBody == null ? null : new String(mBody, StandardCharsets.UTF_8);
    }

    public String getError() {
        return mError;
    }
}
