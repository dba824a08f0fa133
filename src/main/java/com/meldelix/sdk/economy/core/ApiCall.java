/*
 * Sends a single API method call on a new thread and reports back through the listener. The call
 * is built as {"method":...,"params":...}, placed as the only entry of a list for executeCalls,
 * and the reply's entry at index 0 is handed on with the reply's error. If the JSON cannot be
 * built, the listener gets a null result and an INTERNAL error with code 1.
 */
package com.meldelix.sdk.economy.core;

import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Meldelix Economy API call, {"method":..., "params":...}, sent on a background thread. The
 * listener gets the call's own response, {"data":...} or {"error":...}, and the error if any.
 */
public class ApiCall extends BaseApiCall
{
   private final String mMethod;
   private final JSONObject mParams;

   public ApiCall(String method, JSONObject params, Session session)
   {
      mMethod = method;
      mParams = params;
      mSession = session;
   }

   public void execute(final ResponseListener<JSONObject> listener)
   {
      new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            TaskResult<JSONObject> result;
            try
            {
               JSONObject call = new JSONObject();
               call.put("method", mMethod);
               call.put("params", mParams);
               List<JSONObject> calls = new ArrayList<JSONObject>();
               calls.add(call);
               TaskResult<JSONObject> response = executeCalls(calls);
               // Index 0 is this call, since the list holds nothing else.
               result = new TaskResult<JSONObject>(getCallResponse(response.getResult(), 0), response.getError());
            }
            catch(JSONException e)
            {
               EconomyLog.e(LOG_TAG, "Could not build the call " + mMethod, e);
               result = new TaskResult<JSONObject>(null, new MeldelixError(MeldelixError.Domain.INTERNAL, 1, e.toString()));
            }
            // A null listener is allowed: the call is still sent and its result is dropped.
            if(listener != null)
            {
               listener.onComplete(result);
            }
         }
      }).start();
   }
}
