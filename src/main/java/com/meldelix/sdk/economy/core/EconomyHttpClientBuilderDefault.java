/*
 * Builds the HTTP client for each API call, choosing a DefaultHttpClient constructor by which of
 * the connection manager and parameters are non-null.
 */
package com.meldelix.sdk.economy.core;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.conn.ClientConnectionManager;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.HttpParams;

/**
 * The default builder implementation, always returns a conventional instance
 * of the HTTP client.
 */

public class EconomyHttpClientBuilderDefault implements EconomyHttpClientBuilder {

    @Override
    public HttpClient getNewHttpClient(ClientConnectionManager cm, HttpParams httpParameters) {
        HttpClient httpClient;

        // With no connection manager, the client is built from the parameters alone and sets up
        // its own connections.
        if (cm == null && httpParameters != null) {
            httpClient = new DefaultHttpClient(httpParameters);
        } else if (cm != null && httpParameters != null) {
            httpClient = new DefaultHttpClient(cm, httpParameters);
        } else {
            // Null parameters reach this branch whatever cm is, so a non-null cm is not used here.
            httpClient = new DefaultHttpClient();
        }

        return httpClient;
    }
}
