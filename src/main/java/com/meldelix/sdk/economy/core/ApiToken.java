package com.meldelix.sdk.economy.core;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The token sent with every API request: a plain string, or a JSON object describing the social
 * network session. The JSON form is kept as text so that the token stays serializable.
 */
public class ApiToken implements Serializable
{
   /**
    * Keep this fixed so that tokens serialized earlier still read back.
    */
   private static final long serialVersionUID = 1L;

   private String mToken;
   private String mJsonToken;

   public ApiToken(String token)
   {
      mToken = token;
   }

   public ApiToken(JSONObject token)
   {
      // A null token here throws NullPointerException.
      mJsonToken = token.toString();
   }

   /**
    * @return the token as a String or a JSONObject
    */
   public Object getToken()
   {
      // A string token wins over the JSON one, so after setDapiToken the JSON form is no longer
      // returned.
      if(mToken != null || mJsonToken == null)
      {
         return mToken;
      }
      try
      {
         return new JSONObject(mJsonToken);
      }
      catch(JSONException e)
      {
         // Text that no longer parses yields null rather than throwing.
         return null;
      }
   }

   /**
    * Replaces the token with the one the API issued.
    */
   public void setDapiToken(String token)
   {
      // The JSON form is kept but hidden from then on by the string.
      mToken = token;
   }
}
