package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.EconomyHelper;
import com.meldelix.sdk.economy.util.EqualsUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A catalog campaign. The server sends {code, name, description, x_data,
 * releases_at, expires_at}, the dates in ISO 8601.
 */
public class Campaign implements JsonSerializable, JsonSerializingConstants {

    private final String mCode;
    private final JSONObject mXData;
    private final String mName;
    private final String mDescription;
    private final String mReleasesAt;
    private final String mExpiresAt;

    public Campaign(JSONObject campaignData) {
        this(campaignData.optString("code", null), EconomyHelper.parseJsonMetaData(campaignData, "x_data"),
                campaignData.optString("name", null), campaignData.optString("description", null),
                campaignData.optString("releases_at", null), campaignData.optString("expires_at", null));
    }

    public Campaign(String code, JSONObject xData, String name, String description, String releasesAt, String expiresAt) {
        mCode = code;
        mXData = xData;
        mName = name;
        mDescription = description;
        mReleasesAt = releasesAt;
        mExpiresAt = expiresAt;
    }

    public String getCode() {
        return mCode;
    }

    public JSONObject getXData() {
        return mXData;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getReleasesAtAsString() {
        return mReleasesAt;
    }

    public String getExpiresAtAsString() {
        return mExpiresAt;
    }

    /**
     * Nothing reads a campaign's items, so none are kept.
     */
    public void addItem(Item item) {
    }

    public boolean isExactMatch(Campaign other) {
        return other != null && EqualsUtils.areEqual(mCode, other.mCode) && EqualsUtils.areEqual(mName, other.mName)
                && EqualsUtils.areEqual(mDescription, other.mDescription)
                && EqualsUtils.areEqual(String.valueOf(mXData), String.valueOf(other.mXData))
                && EqualsUtils.areEqual(mReleasesAt, other.mReleasesAt) && EqualsUtils.areEqual(mExpiresAt, other.mExpiresAt);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("class", getClass().getName());
        json.put("code", mCode);
        json.put("xData", mXData);
        json.put("name", mName);
        json.put("description", mDescription);
        json.put("releasesAt", mReleasesAt);
        json.put("expiresAt", mExpiresAt);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    public static Campaign fromJsonObject(JSONObject json) throws JSONException {
        return new Campaign(json.getString("code"), json.optJSONObject("xData"), json.optString("name", null),
                json.optString("description", null), json.optString("releasesAt", null), json.optString("expiresAt", null));
    }
}
