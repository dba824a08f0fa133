/*
 * Builds HTTP GET requests returning an HttpEntity. Optional headers are set here, and optional
 * query params are handed to the base class constructor. After execution, onPostExecute reports
 * the outcome to a ResponseListener.
 */
package com.meldelix.core.net.request.simple;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;

import cz.msebera.android.httpclient.HttpEntity;

import java.util.Map;

public class HttpGetRequest extends BaseRequest<HttpEntity> {

    private static final long serialVersionUID = 1895495333044456811L;

    public HttpGetRequest(String url, ResponseListener<HttpEntity> listener) {
        super(url, Type.GET, null, listener);
    }

    public HttpGetRequest(String url, Map<String, String> headers, ResponseListener<HttpEntity> listener) {
        super(url, Type.GET, null, listener);
        setHeaders(headers);
    }

    public HttpGetRequest(String url, Map<String, String> headers, Map<String, String> params, ResponseListener<HttpEntity> listener) {
        super(url, Type.GET, params, listener);
        setHeaders(headers);
    }

    @Override
    public void onPostExecute() {
        if (!hasListener()) {
            return;
        }

        // There are three outcomes. With errors, onError gets the entity if a response exists.
        // With a response and no errors, onSuccess gets the status, headers and entity. With
        // neither, onError still fires with ERROR_NO_RESPONSE and a null entity.
        if (hasErrors()) {
            getListener().onError(getErrorCode(), getErrorMessage(), (getResponse() != null ? getResponse().getEntity() : null));
        } else if (getResponse() != null) {
            getListener().onSuccess(getResponse().getStatusLine().getStatusCode(), getResponse().getAllHeaders(), getResponse().getEntity());
        } else {
            getListener().onError(ERROR_NO_RESPONSE, getErrorMessage(), null);
        }
    }

}
