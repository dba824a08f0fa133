/*
 * Behaves the same as CurlHttpClient, except that its single working method,
 * execute(HttpUriRequest), passes the request to NetworkManagerOrgApache.executeWithCurl instead.
 * Every other execute overload writes an error log and throws ClientProtocolException, and
 * getParams and getConnectionManager return null. Callers have to use that single overload. Its
 * log lines use the tag "CurlHttpClient" as well, so they cannot be told apart from the other
 * class's by tag alone.
 */
package com.meldelix.lh;

import android.util.Log;

import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.ResponseHandler;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.conn.ClientConnectionManager;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.IOException;

public class CurlHttpClientOrgApache implements HttpClient {
  public CurlHttpClientOrgApache(ClientConnectionManager mgr, HttpParams params) {
  }

  @Override
  public HttpParams getParams() {
    // A null result here means callers cannot read or adjust request parameters through this
    // client.
    Log.e("CurlHttpClient", "Curl:getParams not implemented");
    return null;
  }

  @Override
  public ClientConnectionManager getConnectionManager() {
    // Null as well, so connection pooling and shutdown are not reachable through this client.
    Log.e("CurlHttpClient", "Curl:getConnectionManager7 not implemented");
    return null;
  }

  @Override
  public <T> T execute(HttpHost target, HttpRequest request,
      ResponseHandler<? extends T> responseHandler, HttpContext context)
      throws IOException, ClientProtocolException {
    // Response-handler overloads never send anything; the handler is never called and the caller
    // only sees the exception.
    Log.e("CurlHttpClient", "Curl:Error execute8 not implemented");
    throw new ClientProtocolException();
  }

  @Override
  public <T> T execute(HttpHost target, HttpRequest request,
      ResponseHandler<? extends T> responseHandler) throws IOException,
      ClientProtocolException {
    Log.e("CurlHttpClient", "Curl:Error execute7 not implemented");
    throw new ClientProtocolException();
  }

  @Override
  public <T> T execute(HttpUriRequest request, 
                       ResponseHandler<? extends T> responseHandler, 
                       HttpContext context) 
                       throws IOException, ClientProtocolException {
    Log.e("CurlHttpClient", "Curl:Error execute6 not implemented");
    throw new ClientProtocolException();
  }

  @Override
  public <T> T execute(HttpUriRequest request,
      ResponseHandler<? extends T> responseHandler) throws IOException,
      ClientProtocolException {
    Log.e("CurlHttpClient", "Curl:Error execute5 not implemented");
    throw new ClientProtocolException();
  }

  @Override
  public HttpResponse execute(HttpHost target, HttpRequest request,
      HttpContext context) throws IOException, ClientProtocolException {
    // Supplying a target host or context separately is rejected in the same way, so the host has
    // to be inside the request URI.
    Log.e("CurlHttpClient", "Curl:Error execute4 not implemented");
    throw new ClientProtocolException();
  }

  @Override
  public HttpResponse execute(HttpHost target, HttpRequest request)
      throws IOException, ClientProtocolException {
    Log.e("CurlHttpClient", "Curl:Error execute3 not implemented");
    throw new ClientProtocolException();
  }

  @Override
  public HttpResponse execute(HttpUriRequest request, HttpContext context)
      throws IOException, ClientProtocolException {
    Log.e("CurlHttpClient", "Curl:Error execute2 not implemented");
    throw new ClientProtocolException();
  }

  @Override
  public HttpResponse execute(HttpUriRequest request) throws IOException,
      ClientProtocolException {
    // The response comes entirely from NetworkManagerOrgApache.executeWithCurl; its result or
    // exception passes straight to the caller.
    return (NetworkManagerOrgApache.executeWithCurl(request));
  }
}
