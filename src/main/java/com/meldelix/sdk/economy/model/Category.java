/*
 * Holds a catalog category's fields and its items. The fields are fixed at construction, either
 * from server JSON with snake_case keys or from a stored copy with camelCase keys through
 * fromJsonObject. The item list grows only through addItem and is handed out only as a copy.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.EconomyHelper;
import com.meldelix.sdk.economy.util.EqualsUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A catalog category and the items in it. The server sends {code, name, description, x_data}.
 */
public class Category implements JsonSerializable, JsonSerializingConstants {

    private final String mCode;
    private final JSONObject mXData;
    private final String mName;
    private final String mDescription;
    /**
     * Items are kept only in memory: toJsonObject does not write them.
     */
    private final List<Item> mItems = new ArrayList<Item>();

    public Category(JSONObject categoryData) {
        this(categoryData.optString("code", null), EconomyHelper.parseJsonMetaData(categoryData, "x_data"),
                categoryData.optString("name", null), categoryData.optString("description", null));
    }

    public Category(String code, JSONObject xData, String name, String description) {
        mCode = code;
        mXData = xData;
        mName = name;
        mDescription = description;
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

    public List<Item> getItems() {
        // A copy, so callers cannot add or remove items except through addItem.
        return new ArrayList<Item>(mItems);
    }

    public void addItem(Item item) {
        // No duplicate check; the same item can be added twice.
        mItems.add(item);
    }

    public boolean isExactMatch(Category other) {
        // xData is compared as text through String.valueOf, so two null values match as "null",
        // but null and an empty object do not.
        return other != null && EqualsUtils.areEqual(mCode, other.mCode) && EqualsUtils.areEqual(mName, other.mName)
                && EqualsUtils.areEqual(mDescription, other.mDescription)
                && EqualsUtils.areEqual(String.valueOf(mXData), String.valueOf(other.mXData));
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("class", getClass().getName());
        json.put("code", mCode);
        // In org.json a null value removes the key, so null fields are left out and read back as
        // null.
        json.put("xData", mXData);
        json.put("name", mName);
        json.put("description", mDescription);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    public static Category fromJsonObject(JSONObject json) throws JSONException {
        // A category stored with a null code has no "code" key, so reading it back throws
        // JSONException.
        return new Category(json.getString("code"), json.optJSONObject("xData"), json.optString("name", null),
                json.optString("description", null));
    }
}
