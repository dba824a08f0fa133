/*
 * Implements EconomyHttpClientBuilder so each getNewHttpClient call returns a fresh CurlHttpClient
 * built from the caller's connection manager and parameters; no client is cached or shared.
 */
package com.meldelix.game;

import com.meldelix.lh.CurlHttpClient;
import com.meldelix.sdk.economy.core.EconomyHttpClientBuilder;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.conn.ClientConnectionManager;
import cz.msebera.android.httpclient.params.HttpParams;

public class CurlHttpClientBuilder implements EconomyHttpClientBuilder {

	@Override
	public HttpClient getNewHttpClient(ClientConnectionManager mgr, HttpParams params) {
		return new CurlHttpClient(mgr, params);
	}
}
