/*
 * Represents a player's experiment and its variants. The JSON constructor reads the server's
 * snake_case keys and tolerates missing or malformed parts by using defaults and skipping bad
 * variants. toJsonObject writes the same top-level keys, so fromJsonObject reads a stored copy
 * back through that same constructor. The second constructor takes its parts as given, with no
 * checks.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.EconomyHelper;
import com.meldelix.sdk.economy.util.EqualsUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An experiment the player takes part in. The server sends {name, variants_count,
 * active_variant_number, x_data, variants:[variant], active_variant:variant}, each variant as
 * {number, name, xData}.
 */
public class Experiment implements JsonSerializable, JsonSerializingConstants {

    private final String mName;
    private final int mVariantsCount;
    private final int mActiveVariantNumber;
    private final JSONObject mXData;
    private final List<ExperimentVariant> mVariants;
    private final ExperimentVariant mActiveVariant;

    public Experiment(JSONObject experimentData) {
        mName = experimentData.optString("name", null);
        // optInt gives 0 for a missing or non-numeric count, and the same holds for the active
        // variant number.
        mVariantsCount = experimentData.optInt("variants_count");
        mActiveVariantNumber = experimentData.optInt("active_variant_number");
        mXData = EconomyHelper.parseJsonMetaData(experimentData, "x_data");
        // Never null from this constructor: a missing array gives an empty list.
        mVariants = variantsFromJson(experimentData.optJSONArray("variants"));
        ExperimentVariant active = null;
        // When "active_variant" is absent or cannot be read, mActiveVariant stays null; it is not
        // looked up among the variants by number.
        JSONObject activeJson = experimentData.optJSONObject("active_variant");
        if (activeJson != null) {
            try {
                active = ExperimentVariant.fromJsonObject(activeJson);
            } catch (JSONException e) {
                // left without an active variant
            }
        }
        mActiveVariant = active;
    }

    public Experiment(String name, int variantsCount, int activeVariantNumber, JSONObject xData,
                      List<ExperimentVariant> variants, ExperimentVariant activeVariant) {
        mName = name;
        mVariantsCount = variantsCount;
        mActiveVariantNumber = activeVariantNumber;
        mXData = xData;
        // Stored as passed, so it may be null, and later changes to the caller's list show here.
        mVariants = variants;
        mActiveVariant = activeVariant;
    }

    private static List<ExperimentVariant> variantsFromJson(JSONArray array) {
        List<ExperimentVariant> variants = new ArrayList<ExperimentVariant>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                // Entries that are not JSON objects are skipped.
                if (json != null) {
                    try {
                        variants.add(ExperimentVariant.fromJsonObject(json));
                    } catch (JSONException e) {
                        // a variant without a number is skipped
                    }
                }
            }
        }
        return variants;
    }

    public String getName() {
        return mName;
    }

    public int getVariantsCount() {
        return mVariantsCount;
    }

    public int getActiveVariantNumber() {
        return mActiveVariantNumber;
    }

    public JSONObject getXData() {
        return mXData;
    }

    public List<ExperimentVariant> getVariants() {
        // Returns the stored list itself.
        return mVariants;
    }

    public ExperimentVariant getActiveVariant() {
        return mActiveVariant;
    }

    public boolean isExactMatch(Experiment other) {
        // Variants and the active variant are not compared; xData is compared as text, where null
        // matches only null.
        return other != null && EqualsUtils.areEqual(mName, other.mName) && mVariantsCount == other.mVariantsCount
                && mActiveVariantNumber == other.mActiveVariantNumber
                && EqualsUtils.areEqual(String.valueOf(mXData), String.valueOf(other.mXData));
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("class", getClass().getName());
        json.put("name", mName);
        json.put("variants_count", mVariantsCount);
        json.put("active_variant_number", mActiveVariantNumber);
        // A null xData is left out, in the same way as a null active variant.
        json.put("x_data", mXData);
        JSONArray variants = new JSONArray();
        // Checked because the second constructor may have been given a null list; such a list is
        // written as an empty array.
        if (mVariants != null) {
            for (ExperimentVariant variant : mVariants) {
                variants.put(variantJson(variant));
            }
        }
        json.put("variants", variants);
        // put with null removes the key, so an experiment without an active variant stores none
        // and reads back with null.
        json.put("active_variant", mActiveVariant == null ? null : variantJson(mActiveVariant));
        return json;
    }

    private static JSONObject variantJson(ExperimentVariant variant) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("number", variant.getNumber());
        json.put("name", variant.getName());
        json.put("xData", variant.getXData());
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    public static Experiment fromJsonObject(JSONObject json) {
        return new Experiment(json);
    }
}
