/*
 * Builds JSON request bodies for batched DAPI calls using short single-letter keys. encodeCall
 * makes one call object, and each encodePayload overload puts one call, or a ready-made JSONArray
 * of calls, under "c" with authentication under "t". That token is either a session given as text
 * or an object built by encodeToken from app credentials. encodeSession produces session text
 * whose leading "{" makes the payload methods nest it as an object. Every method builds fresh
 * objects and shares no state.
 */
package com.meldelix.core.util;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DAPIEncoder 
{
  public static final String DAPI_VERSION = "1.2";
  public static final String DAPI_BASE_URL = "http://api.dapi.example/";
  public static final String DAPI_BASE_SSL_URL = "https://api.dapi.example/";
  
  public static final String DAPI_STAGING_BASE_URL = "http://api.staging.dapi.example/";
  
  public static final String DAPI_BATCH_CALL = "batch.multiCall";
  
  //Dapi random constants
  public static final String SNID = "n";
  
  //Constants for JSONObject human readable field names
  public static final String NAME = "n";
  /**
   * NAME and SNID share the key "n", but NAME goes into call objects and SNID into token or
   * session objects, so they never collide.
   */
  public static final String METHOD = "m";
  public static final String ARGS = "al";
  public static final String APPID = "a";
  public static final String USER_ID = "u";
  public static final String SESSION = "s";
  public static final String VERSION = "v";
  public static final String SECRET = "as";
  public static final String TOKEN = "t";
  public static final String PAYLOAD = "p";
  public static final String CALLS = "c";
  
  private DAPIEncoder()
  {
    //Utility class no constructing
  } 
  
  /**
   * Example: ("x.y", "{\"k\":1}", "7") yields {"m":"x.y","al":{"k":1},"n":"7"}. Args must be JSON
   * object text: "[1]" makes new JSONObject throw. Null or empty args and request id are left out
   * entirely.
   */
  public static JSONObject encodeCall(String dapiMethod, String args, String requestId) throws Exception
  {
    JSONObject call = new JSONObject();
    
    call.put(METHOD, dapiMethod);
    if(!TextUtils.isEmpty(args))call.put(ARGS, new JSONObject(args));
    if(!TextUtils.isEmpty(requestId))call.put(NAME, requestId);
    
    return call;
  }
  
  /**
   * The first argument is stored under "a" and the second under "n". With org.json, a null value
   * removes the key instead of storing null.
   */
  public static JSONObject encodeToken(String appId, String snId, String secret) throws Exception
  {
    JSONObject call = new JSONObject();
    //Make token object
    call.put(APPID, appId);
    call.put(SNID, snId);
    call.put(SECRET, secret);
    
    return call;
  }
  
  public static String encodePayload(String dapiMethod, String args, String requestId) throws Exception
  {
    JSONObject payload = new JSONObject();
    JSONArray calls = new JSONArray();
    
    calls.put(encodeCall(dapiMethod, args, requestId));
    payload.put(CALLS, calls);
    
    return payload.toString();
  }
  /**
   * Text starting with "{", such as encodeSession output, is nested as a JSON object, and any
   * other token is stored as a plain string. A null session throws NullPointerException.
   */
  public static String encodePayload(String dapiMethod, String args, String requestId, String session) throws Exception
  {
    JSONObject payload = new JSONObject();
    JSONArray calls = new JSONArray();
    
    calls.put(encodeCall(dapiMethod, args, requestId));
    payload.put(CALLS, calls);
    if(session.startsWith("{"))
    {
      payload.put(TOKEN, new JSONObject(session));
    }
    else
    {
      payload.put(TOKEN, session);
    }
     
    return payload.toString();
  }
  public static String encodePayload(String dapiMethod, String args, String requestId, String appsecretName,  String appId, String secret) throws Exception
  {
    JSONObject payload = new JSONObject();
    JSONArray calls = new JSONArray();
    
    calls.put(encodeCall(dapiMethod, args, requestId));
    payload.put(CALLS, calls);
    
    // The appsecretName, appId and secret arguments are passed in that order to encodeToken's
    // appId, snId and secret slots.
    payload.put(TOKEN, encodeToken(appsecretName, appId, secret));
    
    return payload.toString();
  }
  /**
   * The batch forms take a prepared calls array, for example one built from encodeCall results,
   * and attach it without copying it.
   */
  public static String encodePayload(String session, JSONArray calls) throws Exception
  {
    JSONObject payload = new JSONObject();

    payload.put(CALLS, calls);
    if(session.startsWith("{"))
    {
      payload.put(TOKEN, new JSONObject(session));
    }
    else
    {
      payload.put(TOKEN, session);
    }
     
    return payload.toString();
  }
  public static String encodePayload(String appsecretName, String appId, String secret, JSONArray calls) throws Exception
  {
    JSONObject payload = new JSONObject();
    payload.put(CALLS, calls);
    payload.put(TOKEN, encodeToken(appsecretName, appId, secret));
    
    return payload.toString();
  }
  
  /**
   * The result holds "a", "n", "u" (from the us argument) and "s", where "s" is a nested object
   * with user_id taken from u and access_token.
   */
  public static String encodeSession(String appName, String snId, String us, String u, String token) throws JSONException
  {
    JSONObject s = new JSONObject();
    s.put("user_id", u);
    s.put("access_token",token);
    
    JSONObject session = new JSONObject();
    session.put(APPID, appName);
    session.put(SNID, snId);
    
    session.put(USER_ID, us);
    session.put(SESSION, s);
    
    return session.toString();
  }
  
  
}
