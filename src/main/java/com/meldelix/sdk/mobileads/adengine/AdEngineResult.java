/*
 * The constructor sorts the HTTP response once, in a fixed order: a transport error, then a status
 * other than 200, then the JSON body. Subclasses read getData() in their own constructors and may
 * call setError() to reject data they cannot use, which makes isSuccess() false. shouldRetry()
 * combines the stored status code with the error type to tell callers whether a new attempt may
 * pass.
 */
package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad engine's answer to one call: its data, or the error that stopped it (no answer, an HTTP
 * status other than 200, an error object, or data the call could not read).
 */
public class AdEngineResult {
    /**
     * Auth error types sent by the server; both are compared ignoring case and make shouldRetry
     * true.
     */
    private static final String ERROR_CORE_AUTH_EXCEPTION = "core.authException";
    private static final String ERROR_AUTH_SESSION_EXPIRED = "auth.sessionExpired";
    protected static final String ERROR_INVALID_DATA = "invalidData";

    private final SimpleHttpResponse mHttpResponse;
    private JSONObject mData;
    private String mErrorType;
    private String mErrorMessage;

    public AdEngineResult(SimpleHttpResponse httpResponse) {
        mHttpResponse = httpResponse;
        // A transport error wins over any status or body.
        if (httpResponse.getError() != null) {
            setError("network", httpResponse.getError());
        } else if (httpResponse.getStatusCode() != 200) {
            setError("http", "HTTP " + httpResponse.getStatusCode());
        } else {
            try {
                // A top-level error object takes priority; only without one is the first entry of
                // calls read, for example {"calls":[{"data":{"x":1}}]} sets the data and no error,
                // and any later entries are ignored.
                JSONObject body = new JSONObject(httpResponse.getBodyText());
                JSONObject error = body.optJSONObject("error");
                if (error == null) {
                    JSONArray calls = body.optJSONArray("calls");
                    JSONObject call = calls == null ? null : calls.optJSONObject(0);
                    if (call != null) {
                        error = call.optJSONObject("error");
                        mData = call.optJSONObject("data");
                    }
                }
                if (error != null) {
                    // An error object without a type is recorded as unknown, so isSuccess stays
                    // false.
                    setError(error.optString("type", "unknown"), error.optString("message", null));
                }
            } catch (JSONException e) {
                // Body text that does not parse as JSON becomes an invalidData error.
                setError(ERROR_INVALID_DATA, "Response is not JSON: " + e.getMessage());
            }
        }
    }

    /**
     * The call's data; null when there is none.
     */
    protected JSONObject getData() {
        return mData;
    }

    protected void setError(String type, String message) {
        mErrorType = type;
        mErrorMessage = message;
    }

    public boolean isSuccess() {
        // Data that comes with an error counts as failure, and so does no error with no data, as
        // from an empty calls list.
        return mErrorType == null && mData != null;
    }

    public boolean hasData() {
        return mData != null;
    }

    public String getErrorType() {
        return mErrorType;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public SimpleHttpResponse getHttpResponse() {
        return mHttpResponse;
    }

    public boolean hasCoreAuthExceptionError() {
        return ERROR_CORE_AUTH_EXCEPTION.equalsIgnoreCase(mErrorType);
    }

    public boolean hasAuthSessionExpiredError() {
        return ERROR_AUTH_SESSION_EXPIRED.equalsIgnoreCase(mErrorType);
    }

    /**
     * A failure may pass on a later try: no answer, a server-side HTTP error, or an auth error.
     */
    public boolean shouldRetry() {
        if (isSuccess()) {
            return false;
        }
        // For example, status 0 or 503 retries and 404 does not, while a 200 whose error type is
        // auth.sessionExpired does.
        int status = mHttpResponse.getStatusCode();
        return status == 0 || status >= 500 || hasCoreAuthExceptionError() || hasAuthSessionExpiredError();
    }
}
