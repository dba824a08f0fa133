package com.meldelix.sdk.economy.model.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model object that writes itself as JSON. Implementations also write a "class" field and
 * offer a static fromJsonObject(JSONObject), which JsonSerializingHelper uses to read them back.
 */
public interface JsonSerializable {

    /**
     * The object must hold a "class" field naming the implementing class, or objectsFromJsonArray
     * cannot rebuild it.
     */
    JSONObject toJsonObject() throws JSONException;

    String toJsonString() throws JSONException;
}
