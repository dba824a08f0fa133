package com.meldelix.sdk.economy.core;

import java.io.Serializable;

import cz.msebera.android.httpclient.Header;

/**
 * Receives the reply of a plain HTTP request: a 2xx reply, or any other status.
 */
public interface HttpResponseListener<T> extends Serializable
{
   void onSuccess(int statusCode, Header[] headers, T response);

   /**
    * Non-2xx statuses arrive here, with the response body still passed.
    */
   void onError(int statusCode, String errorMessage, T response);
}
