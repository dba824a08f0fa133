/*
 * Builds HTTP DELETE requests whose response payload is an HttpEntity and reports the outcome to a
 * ResponseListener once execution ends. Every constructor fixes the type to DELETE and passes no
 * query params to the base class. Each then optionally sets headers and sets a body, taken either
 * as raw bytes or read fully out of an HttpEntity. After the request runs, onPostExecute turns the
 * base class's error and response state into exactly one listener callback.
 */
package com.meldelix.core.net.request.simple;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.util.Map;

public class HttpDeleteRequest extends BaseRequest<HttpEntity> {

    private static final String LOG_TAG = "HttpDeleteRequest";
    private static final long serialVersionUID = 1L;

    public HttpDeleteRequest(String url, ResponseListener<HttpEntity> listener) {
        super(url, Type.DELETE, null, listener);
    }

    public HttpDeleteRequest(String url, Map<String, String> headers, ResponseListener<HttpEntity> listener) {
        super(url, Type.DELETE, null, listener);
        setHeaders(headers);
    }

    public HttpDeleteRequest(String url, HttpEntity body, ResponseListener<HttpEntity> listener) {
        super(url, Type.DELETE, null, listener);
        // If reading the entity throws, the exception is only logged and setBody is never called,
        // so construction still completes.
        try {
            setBody(EntityUtils.toByteArray(body));
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException converting HttpEntity to byte array: " + e.getMessage());
        }
    }

    public HttpDeleteRequest(String url, Map<String, String> headers, HttpEntity body, ResponseListener<HttpEntity> listener) {
        super(url, Type.DELETE, null, listener);
        setHeaders(headers);
        try {
            setBody(EntityUtils.toByteArray(body));
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException converting HttpEntity to byte array: " + e.getMessage());
        }
    }

    public HttpDeleteRequest(String url, Map<String, String> headers, byte[] body, ResponseListener<HttpEntity> listener) {
        super(url, Type.DELETE, null, listener);
        setHeaders(headers);
        setBody(body);
    }

    @Override
    public void onPostExecute() {
        if (!hasListener()) {
            return;
        }

        // On error the listener gets the response entity when a response exists, or null
        // otherwise. The other branch reads the status code, headers and entity straight from the
        // response.
        if (hasErrors()) {
            getListener().onError(getErrorCode(), getErrorMessage(), (getResponse() != null ? getResponse().getEntity() : null));
        } else {
            getListener().onSuccess(getResponse().getStatusLine().getStatusCode(), getResponse().getAllHeaders(), getResponse().getEntity());
        }
    }

}
