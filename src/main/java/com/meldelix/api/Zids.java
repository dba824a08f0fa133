/*
 * Client for the zids.map remote method, which maps a list of uids from one social network to zid
 * values. One shared instance is created by whichever getSharedInstance overload runs first; a url
 * passed to a later call is ignored. map validates its input and builds {fromNetwork, uids}, then
 * getMappings sends the request and turns the response into a list of Friend objects that is
 * handed to the listener's onRequestComplete, with failures going to onError.
 */
package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.dapi.DAPIClient;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import cz.msebera.android.httpclient.Header;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Zids extends DAPIClient {

    /**
     * Remote method name passed to call() by getMappings.
     */
    public static final String GET_USER_MAPPINGS = "zids.map";
    public static final String RESPONSE_RESULT = "result";
    public static final String RESPONSE_DATA = "data";
    public static final String RESPONSE_MSG = "msg";
    public static final String KEY_FROM_NETWORK = "fromNetwork";
    public static final String KEY_UIDS = "uids";

    private static Zids mZids = null;

    private static final String TAG = Zids.class.getSimpleName();

    private Zids(Context ctx, String appId) {
        super(ctx);
        setAppId(appId);
    } 

    /**
     * Same as the two-argument constructor but also overrides the endpoint url.
     */
    private Zids(Context ctx, String url, String appId) {
        super(ctx);
        setUrl(url);
        setAppId(appId);
    }


    public static synchronized Zids getSharedInstance(Context context, String appId) {
        if (mZids == null) {
            mZids = new Zids(context.getApplicationContext(), appId);
        }

        return mZids;
    }

    public static synchronized Zids getSharedInstance(Context context, String url, String appId) {
        if (mZids == null) {
            mZids = new Zids(context.getApplicationContext(), url, appId);
        }

        return mZids;
    }

    /**
     * Throws before any request is made when uids is null or empty or when the listener is null.
     * Other failures are reported through the listener instead.
     */
    public void map(SocialUtil.SNID snid, JSONArray uids,
            SocialUtil.SocialResponseListener<ArrayList<Friend>> responseListener) 
            throws InvalidParameterException {
        if (uids == null || uids.length() == 0) {
            throw new InvalidParameterException("Need valid snUids to get zids");
        }
        if (responseListener == null) {
            throw new InvalidParameterException("Need a listener for callback with the mapped zids");
        }
        
        JSONObject params = new JSONObject();
        try {
            params.put("fromNetwork", snid.toString());
            params.put("uids", uids);
            // toString(2) pretty-prints the params with an indent of 2 and can itself throw
            // JSONException, which is why the log call sits inside the try.
            Log.d(TAG," params: "+params.toString(2));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            responseListener.onError(418,
                    "Error creating getUserMappings calls " + e.getMessage());
        }

        getMappings(snid,params, responseListener);
    }

  
    
    /**
     * Sends the mapping request. On success every top-level entry of the response data becomes one
     * Friend; on a server failure, unparseable data or a transport error, the listener's onError
     * is called instead.
     */
    private void getMappings(
            SocialUtil.SNID snid,
            JSONObject data,
            final SocialUtil.SocialResponseListener<ArrayList<Friend>> responseListener) {

        try {
            call(GET_USER_MAPPINGS, data.toString(), true,
                    new ResponseListener<DAPIResponse>() {
                        private static final long serialVersionUID = 1L;

                        public void onSuccess(int responseCode, Header[] responseHeaders,
                                DAPIResponse content) {
                            if (content != null && content.isSuccess()) {
                                Log.d(TAG,"onsuccessgetmapping, responseCode: "+responseCode);
                                Log.d(TAG,"onsuccessgetmapping, content: "+content);
                                JSONObject responseData;
                                try {
                                    // The data string must be a JSON object; anything else is
                                    // reported with code 418 and no result list.
                                    responseData = new JSONObject(content.getData());
                                } catch (JSONException e) {
                                    Log.e(TAG, "Failed to parse JSON data", e);
                                    responseListener.onError(418,
                                            "Failed to parse JSON data" + e.getMessage());
                                    return;
                                }
                                ArrayList<Friend> result = new ArrayList<Friend>();

                                Iterator<String> keys = responseData.keys();

                                // Each top-level value is one user's id map; the entry keyed by
                                // the Meldelix SNID gives the zid, and any other key gives the social
                                // uid, the last one seen winning.
                                while (keys.hasNext()) {
                                    try {
                                        String key = keys.next();
                                        JSONObject friend = responseData.getJSONObject(key);
                                        Iterator<String> snids = friend.keys();
                                        String zid = null;
                                        String snuid = null;
                                        while (snids.hasNext()) {
                                            // This loop variable shadows the snid parameter, so
                                            // snid inside the loop means the response key.
                                            String snid = snids.next();
                                            if (snid.equals(SocialUtil.SNID.Meldelix.toString())) {
                                                zid = friend.getString(snid);
                                            } else {
                                                snuid = friend.getString(snid);
                                            }
                                        }
                                        // A user entry with no Meldelix key yields a Friend with a
                                        // null zid; an entry with only that key yields a null
                                        // social uid.
                                        result.add(new Friend(zid, snuid));
                                    } catch (JSONException e) {
                                        Log.e(TAG, "Error building getUserMapping response", e);
                                        // One malformed user entry aborts the whole mapping, and
                                        // none of the entries already built are delivered.
                                        responseListener.onError(418,
                                                "Error building getUserMapping response" + e.getMessage());
                                        return;
                                    }
                                }
                                // Exceptions thrown by the listener's onRequestComplete are logged
                                // and swallowed, so they do not reach the network layer.
                                try {
                                    responseListener.onRequestComplete(result);
                                } catch (Exception e) {
                                    Log.e(TAG, "Error processing getUserMapping request", e);
                                }
                            } else {
                                // This branch is reached also when content is null, and then
                                // no message is available.
                                String msg = content != null ? content.getMsg() : null;
                                Log.e(TAG, "DAPI usermappings call request failed: "
                                        + msg);
                                responseListener.onError(418,
                                        "DAPI usermappings call request failed: " + msg);
                            }
                        }

                        // Transport failures reach the listener with code 1 and errorMessage; the
                        // original errorCode and content are only logged.
                        public void onError(int errorCode, String errorMessage, DAPIResponse content) {
                            Log.d(TAG,"onErrorgetmapping, errorCode: "+errorCode+", errorMessage: "+errorMessage+", content: "+content);


                            try {
                                responseListener
                                        .onError(1, errorMessage);
                            } catch (Exception e) {
                                Log.e(TAG, "Error notifying listener of getFriend response", e);
                            }
                        }
                    }
                    );
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            responseListener.onError(420,e.getMessage());
        }
    }
}
