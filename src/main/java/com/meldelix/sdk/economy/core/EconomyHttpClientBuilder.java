package com.meldelix.sdk.economy.core;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.conn.ClientConnectionManager;
import cz.msebera.android.httpclient.params.HttpParams;

/**
 * Builds the HTTP clients the economy SDK sends its requests with. Either argument may be null.
 */
public interface EconomyHttpClientBuilder {

    /**
     * Either argument may be null on its own, so all four combinations must be handled.
     */
    HttpClient getNewHttpClient(ClientConnectionManager cm, HttpParams httpParameters);
}
