/*
 * Builds DAPI request strings by joining JSON text by hand instead of through JSONObject. The
 * pieces are payloads for calls with and without a user session, a colon-joined signature hashed
 * with Utility.sha1hash, a batch argument list from DAPIRequest1.toString(), session strings, and,
 * in encode, a whole request URL. Only values passed through JSONObject.quote are escaped; every
 * other value is placed between quotes as it is, so it must not contain quote or backslash
 * characters. encode itself combines the payload layout and the signature rule rather than calling
 * those methods.
 */
package com.meldelix.core.util;

import android.text.TextUtils;

import com.facebook.internal.Utility;
import com.meldelix.core.dapi.DAPIRequest1;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DAPI_VERSION here is "1.1" and is added both to the hashed signature string and to the v query
 * parameter.
 */
public class DAPIEncoder1 {
  public static final String DAPI_VERSION = "1.1";
  public static final String DAPI_BASE_URL = "http://api.dapi.example/";
  public static final String DAPI_BASE_SSL_URL = "https://api.dapi.example/";
  public static final String DAPI_BATCH_CALL = "batch.multiCall";
  
  private DAPIEncoder1()
  {
    //Utility class no constructing
  }
  
  // Create a json payload for a dapi call with a user session
  public static String encodePayload(String dapiMethod, String dapiArgs, String dapiRequestId, String appId, String snId, String us, String u) throws Exception 
  {
    StringBuilder payload = new StringBuilder("{");
    payload.append("\"a\":\"").append(dapiMethod).append("\",");
    // The args string is embedded as a quoted JSON string, so "{}" arrives as "\"{}\"", not as a
    // nested object.
    payload.append("\"al\":").append(JSONObject.quote(dapiArgs)).append(",");
    payload.append("\"id\":\"").append(dapiRequestId).append("\",");
    payload.append("\"ai\":\"").append(appId).append("\",");
    payload.append("\"sn\":\"").append(snId).append("\",");
    payload.append("\"us\":").append(JSONObject.quote( us )).append(",");
    payload.append("\"u\":\"").append(u).append("\"");
    payload.append("}");
    return payload.toString();
  }
  
  // Create a json payload for a dapi call without a user session
  public static String encodePayload(String dapiMethod, String dapiArgs, String dapiRequestId, String appSecretGroupId, String meldelixId) throws Exception 
  {
    StringBuilder payload = new StringBuilder("{");
    payload.append("\"a\":\"").append(dapiMethod).append("\",");
    payload.append("\"al\":").append(JSONObject.quote(dapiArgs)).append(",");
    payload.append("\"id\":\"").append(dapiRequestId).append("\",");
    payload.append("\"ai\":\"").append(appSecretGroupId).append("\",");
    payload.append("\"sn\":\"").append(meldelixId).append("\"");
    payload.append("}");
    return payload.toString();
  }
  
  
  /**
   * Example: ("m", "{}", "1", "a", "n", null) hashes "m:{}:1:a:n:1.1". With secret "k" the hashed
   * string is "m:{}:1:a:n:k:1.1". A null or empty secret is skipped through TextUtils.isEmpty.
   */
  public static String encodeSignature(String dapiMethod, String dapiArgs, String dapiRequestId, String appId, String snId, String appSecret) throws Exception 
  {
    StringBuilder sig = new StringBuilder();
    sig.append(dapiMethod).append(":");
    sig.append(dapiArgs).append(":");
    sig.append(dapiRequestId).append(":");
    sig.append(appId).append(":");
    sig.append(snId).append(":");
    if (!TextUtils.isEmpty(appSecret))
    {
      sig.append(appSecret).append(":");
  }
    sig.append( DAPI_VERSION );
    String ret = Utility.sha1hash(sig.toString());
    return ret;
  }
  
  public static String encodeSignature(String dapiMethod, String dapiArgs, String dapiRequestId, String appId, String snId) throws Exception 
  {
    return DAPIEncoder1.encodeSignature(dapiMethod, dapiArgs, dapiRequestId, appId, snId, null);
  }
  
  /**
   * Commas are placed only between elements, so two requests give {"calls":[A,B]} and an empty
   * list gives {"calls":[]}.
   */
  public static String encodeMultiCall( List<DAPIRequest1> requests ) 
  {
     StringBuilder al = new StringBuilder();
     al.append("{\"calls\":[");
     
     boolean first = true;
     for( DAPIRequest1 r : requests ) 
     {
       if( first )
       {
         first = false;
       }
       else
       {
         al.append(",");
       }
       al.append( r.toString() );
     }
     al.append("]}");
     return al.toString();
  }

  /**
   * Unlike the other session values, this one carries "oauth": true next to the user id and token.
   */
  public static String encodeFacebookSession(String u, String token) throws JSONException 
  {
    final JSONObject us = new JSONObject();
    us.put("user_id", u);
    us.put("access_token", token);
    us.put("oauth", true);
    
    return us.toString();
  }
  
  /**
   * The first parameter is not read. The result is only the token as a quoted JSON string literal.
   */
  public static String encodeAnonymousSession(String zid, String token) throws JSONException 
  {
    return JSONObject.quote( token );
  }
  
  /**
   * The payload is URL-encoded as UTF-8 into p, so spaces become '+'. A non-null u adds session
   * fields, with u quoted under "us" and token under "u". A signature s is added only when u or
   * secret is non-null. The secret is hashed in only when there is no session, so a session
   * request's signature covers just the five call fields and the version. v is appended in every
   * case.
   */
  public static String encode(String url, String dapiMethod, String dapiArgs, String dapiRequestId, String appId, String snId, String u, String token, String secret) throws Exception 
  {
    StringBuilder request = new StringBuilder();
    request.append(url);
    request.append("?p=");
    StringBuilder payload = new StringBuilder("{");
    payload.append("\"a\":\"").append(dapiMethod).append("\",");
    payload.append("\"al\":").append(JSONObject.quote(dapiArgs)).append(",");
    payload.append("\"id\":\"").append(dapiRequestId).append("\",");
    payload.append("\"ai\":\"").append(appId).append("\",");
    payload.append("\"sn\":\"").append(snId).append("\"");
    if (u != null)
    {
      payload.append(",\"us\":").append(JSONObject.quote(u)).append(",");
      payload.append("\"u\":\"").append(token).append("\"");
    }
    payload.append("}");
    request.append(URLEncoder.encode(payload.toString(), "UTF-8"));
    if (u != null || secret != null) 
{
      StringBuilder sig = new StringBuilder();
      sig.append(dapiMethod).append(":");
      sig.append(dapiArgs).append(":");
      sig.append(dapiRequestId).append(":");
      sig.append(appId).append(":");
      sig.append(snId).append(":");
      if (u == null)
      {
        sig.append(secret).append(":");
      }
      sig.append(DAPI_VERSION);
      String s = Utility.sha1hash(sig.toString());
      // If the hash comes back null, the s parameter is left out and the request goes out without
      // it.
      if (s != null) 
{
        request.append("&s=").append(s);
      }
    }
    request.append("&v=").append(DAPI_VERSION);
    return request.toString();
  }

  /**
   * This uses the plain DAPI_BASE_URL constant, not DAPI_BASE_SSL_URL, so callers needing the
   * other host must call the url overload.
   */
  public static String encode(String dapiMethod, String dapiArgs, String dapiRequestId, String appId, String snId, String u, String token, String secret) throws Exception 
  {
    return encode(DAPI_BASE_URL, dapiMethod, dapiArgs, dapiRequestId, appId, snId, u, token, secret);
  }

}
