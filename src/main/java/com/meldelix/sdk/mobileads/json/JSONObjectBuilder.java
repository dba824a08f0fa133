/*
 * Wraps one JSONObject so that values can be added without handling JSONException. Each put
 * overload forwards to the wrapped object, and on a JSONException it logs the key and value under
 * the class's simple name instead of throwing. copyTo, copyFrom and the static copyJSON helper all
 * move top-level keys the same way, one key at a time.
 */
package com.meldelix.sdk.mobileads.json;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectBuilder
{
    private static final String LOG_TAG = JSONObjectBuilder.class.getSimpleName();

    /**
     * getJSONObject returns this same instance rather than a snapshot, so later put calls show up
     * in an object a caller already holds.
     */
    private final JSONObject mJSONObject;

    public JSONObjectBuilder()
    {
        mJSONObject = new JSONObject();
    }

    public JSONObject getJSONObject()
    {
        return mJSONObject;
    }

    public void put(String name, boolean value)
    {
        try {
            mJSONObject.put(name, value);
        } catch (JSONException exception) {
            Log.e(LOG_TAG,  "Exception adding key " + name + " value + " + value,  exception);
        }
    }

    public void put(String name, int value)
    {
        try {
            mJSONObject.put(name, value);
        } catch (JSONException exception) {
            Log.e(LOG_TAG,  "Exception adding key " + name + " value + " + value,  exception);
        }
    }

    /**
     * The float is passed on as a number; JSONObject rejects NaN and infinite numbers with a
     * JSONException, which is logged here, and the key is not added.
     */
    public void put(String name, float value)
    {
        try {
            mJSONObject.put(name, value);
        } catch (JSONException exception) {
            Log.e(LOG_TAG,  "Exception adding key " + name + " value + " + value,  exception);
        }
    }

    public void put(String name, long value)
    {
        try {
            mJSONObject.put(name, value);
        } catch (JSONException exception) {
            Log.e(LOG_TAG,  "Exception adding key " + name + " value + " + value,  exception);
        }
    }

    public void put(String name, String value)
    {
        try {
            mJSONObject.put(name, value);
        } catch (JSONException exception) {
            Log.e(LOG_TAG,  "Exception adding key " + name + " value + " + value,  exception);
        }
    }

    public void put(String name, JSONObject value)
    {
        try {
            mJSONObject.put(name, value);
        } catch (JSONException exception) {
            Log.e(LOG_TAG,  "Exception adding key " + name + " value + " + value,  exception);
        }
    }

    public void put(String name, JSONArray value)
    {
        try {
            mJSONObject.put(name, value);
        } catch (JSONException exception) {
            Log.e(LOG_TAG,  "Exception adding key " + name + " value + " + value,  exception);
        }
    }

    /**
     * Keys in target that share a name with a key of this builder are overwritten, and target keys
     * that this builder lacks are left as they were.
     */
    public void copyTo(JSONObject target)
    {
        copyJSON(mJSONObject, target);
    }

    public void copyFrom(JSONObject source)
    {
        copyJSON(source, mJSONObject);
    }

    @Override
    public String toString()
    {
        return mJSONObject.toString();
    }

    /**
     * Returns with no change when either object is null or the source has no keys. Example: source
     * {"a":1,"b":2} copied into destination {"b":9,"c":3} gives {"a":1,"b":2,"c":3}.
     */
    public static void copyJSON(JSONObject source, JSONObject destination)
    {
        if (destination == null || source == null || source.length() == 0) {
            return;
        }

        for (Iterator<?> i = source.keys(); i.hasNext();) {
            String key = (String)i.next();
            Object value = source.opt(key);
            try {
                // A failed put is logged for that key only, and the loop goes on with the
                // remaining keys.
                destination.put(key, value);
            } catch (JSONException exception) {
                Log.e(LOG_TAG,  "Exception adding key " + key + " value + " + value,  exception);
            }
        }
    }

}
