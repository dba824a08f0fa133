/*
 * Builds HTTP POST requests returning an HttpEntity, with every mix of headers, query params and
 * body. Params go to the base class constructor and headers through setHeaders. A body comes
 * either as raw bytes or as an HttpEntity, which is read fully into a byte array. After execution,
 * onPostExecute picks one listener callback from the base class's error state and the stored
 * response.
 */
package com.meldelix.core.net.request.simple;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.util.Map;

public class HttpPostRequest extends BaseRequest<HttpEntity> {

    private static final String LOG_TAG = "HttpPostRequest";
    private static final long serialVersionUID = -1036769848279526723L;

    public HttpPostRequest(String url, ResponseListener<HttpEntity> listener) {
        super(url, Type.POST, null, listener);
    }

    public HttpPostRequest(String url, Map<String, String> headers, ResponseListener<HttpEntity> listener) {
        super(url, Type.POST, null, listener);
        setHeaders(headers);
    }

    public HttpPostRequest(String url, Map<String, String> headers, Map<String, String> params, ResponseListener<HttpEntity> listener) {
        super(url, Type.POST, params, listener);
        setHeaders(headers);
    }

    public HttpPostRequest(String url, HttpEntity body, ResponseListener<HttpEntity> listener) {
        super(url, Type.POST, null, listener);
        // A failed read of the entity is only logged, setBody is never called, and the constructor
        // returns normally. The same holds for the other entity constructors.
        try {
            setBody(EntityUtils.toByteArray(body));
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException converting HttpEntity to byte array: " + e.getMessage());
        }
    }

    public HttpPostRequest(String url, Map<String, String> headers, HttpEntity body, ResponseListener<HttpEntity> listener) {
        super(url, Type.POST, null, listener);
        setHeaders(headers);
        try {
            setBody(EntityUtils.toByteArray(body));
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException converting HttpEntity to byte array: " + e.getMessage());
        }
    }

    public HttpPostRequest(String url, Map<String, String> headers, Map<String, String> params, HttpEntity body, ResponseListener<HttpEntity> listener) {
        // Passing params to the base constructor here, unlike the null used by the simpler
        // overloads, lets a single POST carry both params and a body.
        super(url, Type.POST, params, listener);
        setHeaders(headers);
        try {
            setBody(EntityUtils.toByteArray(body));
        } catch (IOException e) {
            Log.e(LOG_TAG, "IOException converting HttpEntity to byte array: " + e.getMessage());
        }
    }

    public HttpPostRequest(String url, Map<String, String> headers, byte[] body, ResponseListener<HttpEntity> listener) {
        super(url, Type.POST, null, listener);
        setHeaders(headers);
        setBody(body);
    }

    public HttpPostRequest(String url, Map<String, String> headers, Map<String, String> params, byte[] body, ResponseListener<HttpEntity> listener) {
        super(url, Type.POST, params, listener);
        setHeaders(headers);
        setBody(body);
    }

    @Override
    public void onPostExecute() {
        // The response is fetched once into a local, so both branches below use the same object.
        HttpResponse httpResponse = getResponse();

        // Nothing is delivered without a listener. On error the entity is passed if a response
        // exists, or null otherwise. Without an error, the status code, headers and entity are all
        // read from the response.
        if (!hasListener()) {
            return;
        } else if (hasErrors()) {
            getListener().onError(getErrorCode(), getErrorMessage(), (httpResponse != null ? httpResponse.getEntity() : null));
        } else {
            getListener().onSuccess(httpResponse.getStatusLine().getStatusCode(), httpResponse.getAllHeaders(), httpResponse.getEntity());
        }
    }

}
