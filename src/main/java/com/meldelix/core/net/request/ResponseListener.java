package com.meldelix.core.net.request;

import cz.msebera.android.httpclient.Header;

import java.io.Serializable;

/**
 * Receives the result of a request. It is serialized with its request when the request is
 * stored for later, so implementations must be serializable.
 *
 * @param <T> The type of the content
 */
public interface ResponseListener<T> extends Serializable {

    void onSuccess(int responseCode, Header[] headers, T content);

    void onError(int errorCode, String errorMessage, T content);
}
