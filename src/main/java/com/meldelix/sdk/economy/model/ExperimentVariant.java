/*
 * Immutable experiment variant that can only be built through its two JSON factories;
 * fromJsonString parses the text and passes the object to fromJsonObject.
 */
package com.meldelix.sdk.economy.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One variant of an experiment: {number, name, xData}.
 */
public class ExperimentVariant {

    private final int mNumber;
    private final String mName;
    private final JSONObject mXData;

    private ExperimentVariant(int number, String name, JSONObject xData) {
        mNumber = number;
        mName = name;
        mXData = xData;
    }

    public static ExperimentVariant fromJsonObject(JSONObject json) throws JSONException {
        // The number is required because getInt throws JSONException when it is missing or not
        // numeric; name and xData are optional and become null when absent.
        return new ExperimentVariant(json.getInt("number"), json.optString("name", null), json.optJSONObject("xData"));
    }

    public static ExperimentVariant fromJsonString(String json) throws JSONException {
        return fromJsonObject(new JSONObject(json));
    }

    public int getNumber() {
        return mNumber;
    }

    public String getName() {
        return mName;
    }

    public JSONObject getXData() {
        return mXData;
    }
}
