/*
 * Holds targeting values by key and copies them into a plain map or a JSONObject, with each value
 * writing its own entry through AdTargetingValue.
 */
package com.meldelix.sdk.mobileads;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AdTargetingParameters {

    private final Map<String, AdTargetingValue> mParameters;

    AdTargetingParameters() {
        mParameters = new HashMap<String, AdTargetingValue>();
    }

    AdTargetingParameters merge(AdTargetingParameters other) {
        // With a null argument this same instance is returned, not a copy. Otherwise a new
        // instance gets this object's entries and then the other's, so the other wins on duplicate
        // keys: {a:1,b:2} merged with {b:3} gives {a:1,b:3}.
        AdTargetingParameters merged = this;
        if(other != null) {
            merged = new AdTargetingParameters();
            merged.mParameters.putAll(mParameters);
            merged.mParameters.putAll(other.mParameters);
        }
        return merged;
    }

    void add(String key, AdTargetingValue value) {
        // Adding an existing key replaces its value.
        mParameters.put(key, value);
    }

    void remove(String key) {
        mParameters.remove(key);
    }

    void removeAll() {
        mParameters.clear();
    }

    void addToMap(Map<String, Object> out) {
        Set<String> keys = mParameters.keySet();
        if(keys != null) {
            for(String key: keys) {
                AdTargetingValue val = mParameters.get(key);
                val.addToMap(key, out);
            }
        }
    }

    void addToJSON(JSONObject out) {
        Set<String> keys = mParameters.keySet();
        if(keys != null) {
            for(String key: keys) {
                AdTargetingValue val = mParameters.get(key);
                try {
                    // A JSONException drops only that key; the remaining keys are still written.
                    val.addToJSON(key, out);
                } catch(JSONException ex) {
                    // Intentionally ignore any errors in this method - this is a best effort impl.
                }
            }
        }
    }

}
