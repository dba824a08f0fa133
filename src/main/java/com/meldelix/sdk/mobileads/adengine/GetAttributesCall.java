/*
 * Builds the getAttributes ad-engine call. The base call takes the method name and parameters from
 * the two overrides, this class adds the requested keys as one JSON array, and createResult turns
 * the server's answer into a GetAttributesResult.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads user attributes from the server.
 */
public class GetAttributesCall extends AdEngineMethodCall<GetAttributesResult> {
    private final Set<String> mKeys;

    public GetAttributesCall(Context context, Set<String> keys, int clientId) {
        super(context, clientId);
        mKeys = keys;
    }

    @Override
    protected String getMethodName() {
        return "getAttributes";
    }

    @Override
    protected void addParams(JSONObject params) throws JSONException {
        // The array follows the set's iteration order, so a HashSet gives no fixed key order.
        params.put("keys", new JSONArray(mKeys));
    }

    @Override
    public GetAttributesResult createResult(SimpleHttpResponse response) {
        return new GetAttributesResult(response);
    }
}
