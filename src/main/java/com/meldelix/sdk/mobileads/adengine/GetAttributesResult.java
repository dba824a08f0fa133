/*
 * Copies the "attributes" object of a response into a string map. With no data, or no such object,
 * the map stays empty.
 */
package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The server's values, from data {"attributes": {"key": "value"}}.
 */
public class GetAttributesResult extends AdEngineResult {
    private final Map<String, String> mAttributes = new HashMap<String, String>();

    GetAttributesResult(SimpleHttpResponse response) {
        super(response);
        JSONObject attributes = hasData() ? getData().optJSONObject("attributes") : null;
        if (attributes != null) {
            for (Iterator<String> keys = attributes.keys(); keys.hasNext();) {
                String key = keys.next();
                // optString gives a non-string value as its text, so 5 is stored as "5".
                mAttributes.put(key, attributes.optString(key));
            }
        }
    }

    /**
     * Returns the field itself, so callers see and can change the same map.
     */
    public Map<String, String> getAttributes() {
        return mAttributes;
    }
}
