package com.meldelix.sdk.economy.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers for the server's data.
 */
public class EconomyHelper {

    private static final String LOG_TAG = EconomyHelper.class.getSimpleName();

    /**
     * Reads a metadata field that the server sends either as an object or as a JSON string; null
     * when it is absent or not an object.
     */
    public static JSONObject parseJsonMetaData(JSONObject json, String key) {
        Object value = json.opt(key);
        // Both forms give the same object, e.g. {"a":1} as an object or as the string "{\"a\":1}".
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        // An empty string, a number or any other type gives null with no log line. Only a
        // non-empty string that fails to parse is logged.
        if (value instanceof String && ((String) value).length() > 0) {
            try {
                return new JSONObject((String) value);
            } catch (JSONException e) {
                EconomyLog.w(LOG_TAG, "Could not parse " + key + ": " + value);
            }
        }
        return null;
    }
}
