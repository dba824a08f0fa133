/*
 * Holds one targeting value of a fixed kind and writes it under a given key into either a
 * JSONObject or a plain map. The constructor that is called sets mType, and only the field for
 * that type is meaningful. STRING_MAP values nest further AdTargetingValue entries, which both
 * writers walk recursively.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdTargetingValue {
    private static final String LOG_TAG = AdTargetingValue.class.getSimpleName();

    enum Type {
        STRING,
        STRING_LIST,
        DOUBLE,
        LONG,
        STRING_MAP,
    }

    /**
     * Final and set by each constructor, so a value never changes kind.
     */
    private final Type mType;

    private String mStringValue;
    private List<String> mStringListValue;
    private double mDoubleValue;
    private long mLongValue;
    private Map<String, AdTargetingValue> mMapValue;

    public AdTargetingValue(String value) {
        mStringValue = value;
        mType = Type.STRING;
    }

    public AdTargetingValue(List<String> value) {
        mStringListValue = value;
        mType = Type.STRING_LIST;
    }

    public AdTargetingValue(double value) {
        mDoubleValue = value;
        mType = Type.DOUBLE;
    }

    public AdTargetingValue(long value) {
        mLongValue = value;
        mType = Type.LONG;
    }

    public AdTargetingValue(Map<String, AdTargetingValue> value) {
        mMapValue = value;
        mType = Type.STRING_MAP;
    }

    void addToJSON(String key, JSONObject out) throws JSONException {
        switch(mType) {
            case STRING:
                out.put(key, mStringValue);
                break;
            case STRING_LIST:
                // The list is wrapped in a JSONArray so the entry is a JSON array of strings.
                JSONArray arr = new JSONArray(mStringListValue);
                out.put(key, arr);
                break;
            case DOUBLE:
                out.put(key, mDoubleValue);
                break;
            case LONG:
                out.put(key, mLongValue);
                break;
            case STRING_MAP:
                // Each entry writes itself into a fresh object, so a map of age as LONG 30 and
                // tags as STRING_LIST [a,b] under key user becomes
                // {"user":{"age":30,"tags":["a","b"]}}. A null map gives an empty object.
                JSONObject obj = new JSONObject();
                if(mMapValue != null) {
                    for (Map.Entry<String, AdTargetingValue> entry : mMapValue.entrySet()) {
                        entry.getValue().addToJSON(entry.getKey(), obj);
                    }
                }
                out.put(key, obj);
                break;
            default:
                break;
        }
    }

    void addToMap(String key, Map<String, Object> out) {
        switch(mType) {
            case STRING:
                out.put(key, mStringValue);
                break;

            case STRING_LIST:
                // The list itself goes into the map, not a copy, so later changes to it show up
                // there.
                out.put(key, mStringListValue);
                break;

            case DOUBLE:
                // Doubles and longs are boxed to Double and Long.
                out.put(key, mDoubleValue);
                break;

            case LONG:
                out.put(key, mLongValue);
                break;

            case STRING_MAP:
                // Nested values become a plain HashMap of plain objects, the same way the JSON
                // branch builds nested objects. A null map gives an empty one.
                Map<String, Object> map = new HashMap<String, Object>();
                if(mMapValue != null) {
                    for (Map.Entry<String, AdTargetingValue> entry : mMapValue.entrySet()) {
                        entry.getValue().addToMap(entry.getKey(), map);
                    }
                }
                out.put(key, map);
                break;

            default:
                // Reached only by a Type with no case here; the value is logged and skipped.
                if(AdLog.isEnabled())AdLog.e(LOG_TAG, "attempted to add targeting param of unsupported type to map: " + mType);
                break;

        }
    }

}
