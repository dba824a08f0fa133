/*
 * Converts model objects to and from JSON arrays. Writing calls each element's toJsonObject.
 * Reading relies on the class field that each element wrote and calls that class's public static
 * fromJsonObject(JSONObject) by reflection, so any class stored this way must declare that method
 * under that exact name and signature. The adjustment methods are typed wrappers over the generic
 * pair, and the tag methods convert string sets directly.
 */
package com.meldelix.sdk.economy.model.json;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes lists of model objects to JSON arrays and reads them back through each element's
 * "class" field and that class's static fromJsonObject(JSONObject). A null list or array gives an
 * empty one.
 */
public class JsonSerializingHelper {

    public static JSONArray jsonArrayFromObjects(List<? extends JsonSerializable> objects) throws JSONException {
        JSONArray array = new JSONArray();
        if (objects != null) {
            for (JsonSerializable object : objects) {
                // Elements keep the list's order, so reading the array back returns the objects in
                // the same sequence.
                array.put(object.toJsonObject());
            }
        }
        return array;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List objectsFromJsonArray(JSONArray array) throws JSONException {
        List objects = new ArrayList();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // getString throws JSONException when an element has no class field, which ends
                // the whole read with no partial list returned.
                String className = json.getString("class");
                try {
                    // getMethod finds only public methods, and invoke with a null receiver works
                    // only if the method is static.
                    Method fromJsonObject = Class.forName(className).getMethod("fromJsonObject", JSONObject.class);
                    objects.add(fromJsonObject.invoke(null, json));
                } catch (Exception e) {
                    // Any failure here (an unknown class, a missing method, or an exception thrown
                    // inside the reader) is rethrown as a JSONException naming the class.
                    throw new JSONException("Could not read a " + className + ": " + e);
                }
            }
        }
        return objects;
    }

    public static JSONArray adjustmentsToJsonArray(List<AccountAdjustmentRecord> adjustments) throws JSONException {
        return jsonArrayFromObjects(adjustments);
    }

    @SuppressWarnings("unchecked")
    public static List<AccountAdjustmentRecord> adjustmentsFromJsonArray(JSONArray array) throws JSONException {
        // The cast is unchecked: the list holds whatever classes the array names, and a wrong
        // element only fails later where it is used as an AccountAdjustmentRecord.
        return objectsFromJsonArray(array);
    }

    public static JSONArray tagsToJsonArray(Set<String> tags) {
        JSONArray array = new JSONArray();
        if (tags != null) {
            for (String tag : tags) {
                array.put(tag);
            }
        }
        return array;
    }

    public static Set<String> tagsFromJsonArray(JSONArray array) throws JSONException {
        // A HashSet drops duplicate tags and does not keep the array's order; for example, the
        // tags a, b, a read back as the two tags a and b.
        Set<String> tags = new HashSet<String>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                tags.add(array.getString(i));
            }
        }
        return tags;
    }
}
