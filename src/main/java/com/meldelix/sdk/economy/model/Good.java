/*
 * Base value object for catalog goods, holding a code, name, type, durable flag, deleted flag and
 * free-form xData JSON. Identity for equals and hashCode is the code ignoring case, and foldCase
 * makes the hash agree with equalsIgnoreCase. isExactMatch compares the serialized fields exactly.
 * toJsonObject and fromJsonObject convert to and from JSON.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base item type.  Base item types have a code, name, a set of extra metadata and a type.
 */
public class Good implements JsonSerializable, JsonSerializingConstants {

    protected String mCode;
    protected String mName;
    protected JSONObject mXData;
    protected boolean mDurable;
    protected String mType;
    /**
     * Set from deleted_at when read from JSON; toJsonObject does not write it.
     */
    protected boolean mDeleted;


    public Good(final String code, final String name, final JSONObject xData, final boolean durable,
            final String type, final boolean deleted) {
        mCode = code;
        mName = name;
        mXData = xData;
        mDurable = durable;
        mType = type;
        mDeleted = deleted;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();

        // org.json drops a key whose value is null, so a null xData is simply absent. mDeleted is
        // not written, so a round trip through fromJsonObject comes back not deleted.
        json.put("class", this.getClass().getName());
        json.put("code", mCode);
        json.put("xData", mXData);
        json.put("name", mName);
        json.put("type", mType);
        json.put("durable", mDurable);

        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        return this.toJsonObject().toString();
    }

    public static Good fromJsonObject(JSONObject json) throws JSONException {
        // code, name, type and durable are required and throw JSONException when absent; xData is
        // optional and may end up null.
        String code = json.getString("code");
        JSONObject xData = json.optJSONObject("xData");
        String name = json.getString("name");
        String type = json.getString("type");
        boolean durable = json.getBoolean("durable");
        // A missing deleted_at, an explicit JSON null or the string null all read as not deleted;
        // any other value, such as a timestamp, marks the good deleted.
        boolean deleted = !json.optString("deleted_at", "null").equals("null");

        return new Good(code, name, xData, durable, type, deleted);
    }

    public static Good fromJsonString(String jsonString) throws JSONException {
        return Good.fromJsonObject(new JSONObject(jsonString));
    }

    public String getCode() {
        return this.mCode;
    }

    public String getName() {
        return this.mName;
    }

    public JSONObject getXData() {
        return mXData;
    }

    public boolean isDurable() {
        return mDurable;
    }

    public String getType() {
        return mType;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    @Override
    public boolean equals (Object other) {
        boolean result = false;

        if (null != other && other instanceof Good) {

            final Good otherGood = (Good) other;

            // check object equality.
            if (this == other) {
                return true;
            }

            // Codes are compared ignoring case, and hashCode hashes the case-folded code.
            result = otherGood.getCode().equalsIgnoreCase(this.getCode());
        }

        return result;
    }

    @Override
    public int hashCode() {
        return HashCodeUtils.hash(23, foldCase(getCode()));
    }

    /**
     * Folds each code point by upper-casing and then lower-casing it, the same two steps
     * equalsIgnoreCase applies per character, so codes that are equal ignoring case fold to the
     * same string; "Gems" and "GEMS" both become "gems". Stepping by Character.charCount keeps
     * surrogate pairs together.
     */
    private static String foldCase(final String code) {
        if (code == null) {
            return null;
        }
        final StringBuilder folded = new StringBuilder(code.length());
        for (int i = 0; i < code.length(); ) {
            final int cp = code.codePointAt(i);
            folded.appendCodePoint(Character.toLowerCase(Character.toUpperCase(cp)));
            i += Character.charCount(cp);
        }
        return folded.toString();
    }

    @Override
    public String toString() {
        return "Name:" + mName + "Code:" + mCode;
    }

    /**
     * Stricter than equals: the code is compared with exact case, and xData is compared through
     * its string form, where null becomes "null". The deleted flag is not compared.
     */
    public boolean isExactMatch(Good otherGood) {
        return EqualsUtils.areEqual(mCode, otherGood.mCode) &&
                EqualsUtils.areEqual(String.valueOf(mXData), String.valueOf(otherGood.mXData)) &&
                EqualsUtils.areEqual(mType, otherGood.mType) &&
                EqualsUtils.areEqual(mName, otherGood.mName) &&
                EqualsUtils.areEqual(mDurable, otherGood.mDurable);
    }
}
