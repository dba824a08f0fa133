package com.meldelix.sdk.economy.core;

import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.conn.ClientConnectionManager;
import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.impl.conn.tsccm.ThreadSafeClientConnManager;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.params.HttpProtocolParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared code used to execute Meldelix Economy API calls, to be used by the specific derived execution classes.
 */
public abstract class BaseApiCall
{
   /**
    * Class logging tag.
    */
   protected static final String LOG_TAG = "BaseApiCall";
   /**
    * The semantic API version of the Meldelix Economy API, 'major'.'minor'.
    */
   protected static final String API_VERSION = "1.2";
   /**
    * The Meldelix Economy API server host, base URL.
    */
   private static final String ORIGINAL_HTTP_API_URL = "https://api.platform.example/";
   /**
    * Socket timeout, milliseconds.
    */
   protected static final int SOCKET_TIMEOUT = 30000;
   /**
    * Connection timeout, milliseconds.
    */
   protected static final int CONNECTION_TIMEOUT = 10000;
   /**
    * The cancelled flag, determines if further calls should be made by extending classes. Initialized
    * to false to reflect that the current request has not been cancelled.
    */
   protected boolean mIsCancelled = false;
   /**
    * The session object used to construct HTTP requests. Subclasses must initialize this.
    */
   protected Session mSession;

   /**
    * Basic function of sending requests to the Meldelix Economy API and returning the result. Sends a list of 
    * API calls to the API.
    * @param callArray A list of Meldelix Economy API calls formatted as JSON objects.
    * @return TaskResult containing the response as a JSON object, and error (if any).
    */
   protected TaskResult<JSONObject> executeCalls(List<JSONObject> callArray)
   {
      TaskResult<JSONObject> taskResult;

      // If the call has been cancelled, do not assemble and send the request
      if(!mIsCancelled)
      {
         // The body carries the call list under "calls" and, when one is available, the API token
         // under "token"; an empty list still sends an empty array.
         JSONObject jsonBody = new JSONObject();
         
         try
         {
            // Assemble the calls (converting List -> JSONArray for payload segment)
            jsonBody.put("calls", new JSONArray(callArray));
            // Assemble the auth token
            Object requestToken = (mSession == null ? null : mSession.getApiToken() == null ? null : mSession
                  .getApiToken().getToken());
            if(requestToken != null)
            {
               jsonBody.put("token", requestToken);
            }
         }
         catch(JSONException e)
         {
            String jsonErrorMsg = "JSON exception adding params to Meldelix API request: " + e.toString();
            TaskResult<JSONObject> jsonErrorTaskResult = handleError(new MeldelixError(MeldelixError.Domain.INTERNAL,
                  1, jsonErrorMsg), null);
            taskResult = jsonErrorTaskResult;
            return taskResult;
         }

         // A configured override URL takes precedence; the built-in base URL is used only when the
         // override is null.
         String apiUrl = EconomyConfiguration.sharedConfiguration().getOverrideApiUrl();

         if(apiUrl == null)
         {
            apiUrl = ORIGINAL_HTTP_API_URL;
         }

         HttpPost httpPost = new HttpPost(apiUrl);

         List<BasicNameValuePair> formNVP = new ArrayList<BasicNameValuePair>();
         formNVP.add(new BasicNameValuePair("version", API_VERSION));
         // The whole JSON body travels as a single form field, sent next to the API version field.
         // The form is encoded in ISO-8859-1, as the server decodes it, so characters beyond it
         // are written as JSON unicode escapes instead of being replaced with question marks.
         formNVP.add(new BasicNameValuePair("payload", escapeBeyondLatin1(jsonBody.toString())));
         // The auth token is left out of the log
         EconomyLog.d(LOG_TAG, "PAYLOAD PARAMS" + jsonBody.optJSONArray("calls"));
         try
         {
            // On failure no request is sent and the caller gets an INTERNAL error with no response
            // body.
            httpPost.setEntity(new UrlEncodedFormEntity(formNVP));
         }
         catch(UnsupportedEncodingException e)
         {
            String encodeErrorMessage = "Encoding exception on request: " + e.toString();
            TaskResult<JSONObject> encodingErrorTaskResult = handleError(new MeldelixError(MeldelixError.Domain.INTERNAL,
                  1, encodeErrorMessage), null);
            taskResult = encodingErrorTaskResult;
            return taskResult;
         }

         // Set HTTP connection parameters
         HttpParams httpParameters = new BasicHttpParams();
         // Set the HTTP version
         HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
         // The charset applies to the HTTP protocol parameters; the form entity is built
         // separately before these parameters exist.
         HttpProtocolParams.setContentCharset(httpParameters, "ISO-8859-1");
         // The POST body is sent straight away, without waiting for a 100-continue reply from the
         // server.
         HttpProtocolParams.setUseExpectContinue(httpParameters, false);
         // Set the timeout values
         HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
         HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
         // Create and initialize scheme registry for HTTP and SSL
         SchemeRegistry schemeRegistry = new SchemeRegistry();
         schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
         schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

         // We need a thread-safe client connection manager, use default connection pooling rules
         ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);

         // Create an HTTP client instance through the configured client builder
         HttpClient httpClient = EconomyHttpClientBuilderManager.GetHttpClientBuilder().getNewHttpClient(cm,
               httpParameters);
         try
         {
            // A null response skips the status check, and the entity read below then fails and is
            // reported as a response error.
            HttpResponse httpResponse = httpClient.execute(httpPost);

            // Any non-2xx status is reported as an HTTP error
            if((httpResponse != null)
                  && (httpResponse.getStatusLine().getStatusCode() < HttpStatus.SC_OK || httpResponse.getStatusLine()
                        .getStatusCode() >= HttpStatus.SC_MULTIPLE_CHOICES))
            {
               // Status codes outside 200 to 299 become an HTTP domain error whose code is the
               // status, e.g. 404, and the body is never read.
               TaskResult<JSONObject> errorTaskResult = handleError(new MeldelixError(MeldelixError.Domain.HTTP, httpResponse
                     .getStatusLine().getStatusCode(), httpResponse.getStatusLine().toString()), null);
               taskResult = errorTaskResult;
               return taskResult;
            }

            try
            {
               // A body that is not a JSON object throws here and falls through to the INTERNAL
               // response error below.
               JSONObject response = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));

               // If the response result contains an error object, add it to the task result.
               if(response.has("error"))
               {
                  String apiErrorMessage;
                  // An error object missing its "type" or "message" string throws, which also
                  // becomes an INTERNAL response error.
                  JSONObject errorJSONObject = response.getJSONObject("error");
                  String apiErrorType = errorJSONObject.getString("type");
                  String apiErrorMsg = errorJSONObject.getString("message");
                  apiErrorMessage = apiErrorType + ":" + apiErrorMsg;
                  // API errors keep the full response next to the error, unlike transport errors,
                  // which carry a null response.
                  taskResult = new TaskResult<JSONObject>(response, new MeldelixError(MeldelixError.Domain.API,
                        1, apiErrorMessage));

                  // Check if the error is an Auth exception or session expiration and intercept it
                  if(apiErrorType.equalsIgnoreCase("core.authException") 
                        || apiErrorType.equalsIgnoreCase("auth.sessionExpired"))
                  {
                     // An auth failure invalidates the session and notifies listeners only when a
                     // session exists; the error result is returned either way.
                     if(mSession != null)
                     {
                        // The current session is marked as invalid and a session expired event dispatched
                        mSession.setIsValid(false);
                        Events.INSTANCE.sendNotification(Events.EventType.SESSION_EXPIRED, mSession);
                     }
                  }
               }
               else
               // Otherwise, return the response result with no error.
               {
                  taskResult = new TaskResult<JSONObject>(response, null);
               }

               // For a valid Facebook session, a token returned by the API replaces the session's API token
               if((mSession != null) && (mSession.isValid()) && (mSession.getSnid() == Session.SOCIAL_NETWORK_ID_FACEBOOK)
                     && response.has("token"))
               {
                  String validationToken = response.getString("token");
                  // Assumes the session has an API token, because a Facebook session with a null
                  // auth token has none and would throw here.
                  mSession.getApiToken().setDapiToken(validationToken);
                  EconomyLog.i(LOG_TAG, "Replaced social network auth (verbose) token");
               }

               EconomyLog.d(LOG_TAG, taskResult.toString());
            }
            // Response entity exceptions
            catch(Exception e)
            {
               taskResult = handleError(new MeldelixError(MeldelixError.Domain.INTERNAL, 1,
                     "Response error: " + e.toString()), null);
            }

         }
         // Query exceptions
         catch(ClientProtocolException e)
         {
            // ClientProtocolException is itself an IOException, so it has to be caught before the
            // general IOException handler.
            taskResult = handleError(new MeldelixError(MeldelixError.Domain.HTTP, 1,
                  "Client protocol response error: " + e.toString()), null);
         }

         // Connection and socket exceptions
         catch(IOException e)
         {
            taskResult = handleError(new MeldelixError(MeldelixError.Domain.HTTP, 1, "IO response error: "
                  + e.toString()), null);
         }
      }
      else
      {
         // Early exit error
         taskResult = handleError(new MeldelixError(MeldelixError.Domain.PLUGIN, 1,
               "The request was cancelled before it could be run"), null);
      }

      return taskResult;
   }

   /**
    * Writes each character beyond ISO-8859-1 as a JSON unicode escape; JSON text only holds such
    * characters inside strings, where the escape stands for the same character.
    */
   private static String escapeBeyondLatin1(String json)
   {
      StringBuilder escaped = new StringBuilder(json.length());
      for(int i = 0; i < json.length(); i++)
      {
         char c = json.charAt(i);
         if(c > 0xFF)
         {
            escaped.append(String.format("\\u%04x", (int) c));
         }
         else
         {
            escaped.append(c);
         }
      }
      return escaped.toString();
   }

   /**
    * Builds and attaches an error object to the result of an API call.
    * @param error the error object to be attached to the response result
    * @param response the JSON response to return with the error, may be null
    * @return an TaskResult with the error attached
    */
   private TaskResult<JSONObject> handleError(MeldelixError error, JSONObject response)
   {
      // Every error path ends here, so each failure is logged once at error level.
      TaskResult<JSONObject> errorResult = new TaskResult<JSONObject>(response, error);

      // Log the error so it can be obtained from a LogCat dump
      EconomyLog.e(LOG_TAG, String.valueOf(error));

      return errorResult;
   }

   /**
    * Fishes the JSONObject matching the Meldelix Economy API call dispatch back from an executeCalls response, using the call
    * offset index.
    * @param callResponses The JSON object containing the 'calls' array returned from executeCalls.
    * @param callIndex The index in the executeCalls array from which to extract the individual call's response.
    * @return The individual Meldelix Economy API call's JSON response.
    */
   protected static JSONObject getCallResponse(JSONObject callResponses, int callIndex)
   {
      JSONObject callResponse = null;

      if(callResponses != null)
      {
         try
         {
            JSONArray jsonCallResultArray = callResponses.getJSONArray("calls");
            // A negative or too large index, a missing "calls" array, or a non-object element
            // gives null instead of throwing.
            callResponse = (JSONObject) jsonCallResultArray.get(callIndex);
         }
         catch(JSONException e)
         {
            EconomyLog.e(LOG_TAG, "JSON exception fishing individual call response from Meldelix API result: " + e
                  .toString());
         }
      }

      return callResponse;
   }

   /**
    * Cancel the current request; executeCalls will not send it afterwards.
    */
   public void cancel()
   {
      // The flag is read only at the start of executeCalls, so a request that is already under way
      // keeps running.
      mIsCancelled = true;
   }

   protected boolean isCancelled()
   {
      return mIsCancelled;
   }

   public Session getUserSession()
   {
      return mSession;
   }
}
