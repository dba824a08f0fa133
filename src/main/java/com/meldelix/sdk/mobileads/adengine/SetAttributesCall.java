/*
 * Builds the setAttributes ad-engine call. The base call takes the method name and parameters from
 * the overrides, this class sends the given map as an "attributes" object, and createResult wraps
 * the answer in a SetAttributesResult.
 */
package com.meldelix.sdk.mobileads.adengine;

import android.content.Context;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores user attributes on the server.
 */
public class SetAttributesCall extends AdEngineMethodCall<SetAttributesResult> {
    private final Map<String, Object> mAttributes;

    public SetAttributesCall(Context context, Map<String, Object> attributes, int clientId) {
        super(context, clientId);
        mAttributes = attributes;
    }

    @Override
    protected String getMethodName() {
        return "setAttributes";
    }

    @Override
    protected void addParams(JSONObject params) throws JSONException {
        // The map's entries are put into a new JSON object when the parameters are built.
        params.put("attributes", new JSONObject(mAttributes));
    }

    @Override
    public SetAttributesResult createResult(SimpleHttpResponse response) {
        return new SetAttributesResult(response);
    }
}
