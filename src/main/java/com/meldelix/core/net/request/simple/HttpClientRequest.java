package com.meldelix.core.net.request.simple;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;

import cz.msebera.android.httpclient.HttpEntity;

import java.util.Map;

/**
 * Request using the HttpClient library
 *
 */
public class HttpClientRequest extends BaseRequest<HttpEntity> {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     *
     * @param url URL of the resource to request
     * @param type Type of HTTP request
     * @param headers Headers to send during the request
     * @param body Body of the request represented as a byte array
     * @param listener Response listener to receive response data from the request
     */
    public HttpClientRequest(String url, Type type, Map<String, String> headers, byte[] body, ResponseListener<HttpEntity> listener) {
        // The params argument is null, so this request carries no parameters; the body and headers
        // are set after the base constructor runs.
        super(url, type, null, listener);
        setHeaders(headers);
        setBody(body);
    }

    @Override
    public void onPostExecute() {
        if (!hasListener()) {
            return;
        }

        // The entity stays null when there is no response, and onError is called with that null.
        HttpEntity entity = null;
        if (getResponse() != null) {
            entity = getResponse().getEntity();
        }

        // A missing response counts as an error even when no error was recorded, so onSuccess is
        // only reached with a response to read the status line from.
        if (hasErrors() || getResponse() == null) {
            getListener().onError(getErrorCode(), getErrorMessage(), entity);
        } else {
            getListener().onSuccess(getResponse().getStatusLine().getStatusCode(), getResponse().getAllHeaders(), entity);
        }
    }

}
