/*
 * Extends a category with release and expiry dates, kept as the strings received with no date
 * parsing. It is built from server JSON with snake_case keys, while toJsonObject and
 * fromJsonObject use camelCase keys for a stored copy.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.util.EqualsUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A catalog campaign: a category's fields and items, with the dates it runs. The server sends
 * {code, name, description, x_data, releases_at, expires_at}, the dates in ISO 8601.
 */
public class Campaign extends Category {

    private final String mReleasesAt;
    private final String mExpiresAt;

    public Campaign(JSONObject campaignData) {
        super(campaignData);
        // Missing dates stay null.
        mReleasesAt = campaignData.optString("releases_at", null);
        mExpiresAt = campaignData.optString("expires_at", null);
    }

    public Campaign(String code, JSONObject xData, String name, String description, String releasesAt, String expiresAt) {
        super(code, xData, name, description);
        mReleasesAt = releasesAt;
        mExpiresAt = expiresAt;
    }

    public String getReleasesAtAsString() {
        return mReleasesAt;
    }

    public String getExpiresAtAsString() {
        return mExpiresAt;
    }

    /**
     * The superclass check fails first on a null other, so the other's fields are never read in
     * that case.
     */
    public boolean isExactMatch(Campaign other) {
        return super.isExactMatch(other) && EqualsUtils.areEqual(mReleasesAt, other.mReleasesAt)
                && EqualsUtils.areEqual(mExpiresAt, other.mExpiresAt);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // A null date removes the key, and fromJsonObject then reads it back as null.
        return super.toJsonObject().put("releasesAt", mReleasesAt).put("expiresAt", mExpiresAt);
    }

    public static Campaign fromJsonObject(JSONObject json) throws JSONException {
        // "code" is required; items are not part of the stored form and come back empty.
        return new Campaign(json.getString("code"), json.optJSONObject("xData"), json.optString("name", null),
                json.optString("description", null), json.optString("releasesAt", null), json.optString("expiresAt", null));
    }
}
