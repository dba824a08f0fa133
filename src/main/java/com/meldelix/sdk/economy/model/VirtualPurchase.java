/*
 * Virtual-currency purchase that adds a single item price to the shared purchase fields and their
 * JSON form. It is written through Purchase.toJsonString. It is read back by fromJsonObject, which
 * Purchase.fromJsonString also uses for any class name other than RealMoneyPurchase.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.util.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase paid with virtual currency, at the item's price in one currency (null when free).
 */
public class VirtualPurchase extends Purchase {

    private final Price mItemPrice;

    public VirtualPurchase(String itemSku, String itemCode, String itemVariantCode, String itemName, String itemDescription,
                           int quantity, Date timestamp, String transactionIdentifier, JSONObject itemXData, boolean isRestore,
                           Price itemPrice) {
        super(itemSku, itemCode, itemVariantCode, itemName, itemDescription, quantity, timestamp, transactionIdentifier, itemXData, isRestore);
        mItemPrice = itemPrice;
    }

    public Price getItemPrice() {
        return mItemPrice;
    }

    @Override
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject json = super.toJsonObject();
        // The price is nested as an object; for a free item the null value drops the key, and
        // optJSONObject on the reading side returns null.
        json.put("itemPrice", mItemPrice == null ? null : mItemPrice.toJsonObject());
        return json;
    }

    public static VirtualPurchase fromJsonObject(JSONObject json) throws JSONException {
        // Uses the same key names as the base writer. A missing quantity reads as 0 and a missing
        // isRestore as false, and itemSku comes first here, matching the base constructor's order.
        return new VirtualPurchase(json.optString("itemSku", null), json.optString("itemCode", null),
                json.optString("itemVariantCode", null), json.optString("itemName", null),
                json.optString("itemDescription", null), json.optInt("quantity"),
                DateUtils.dateFromISO8601(json.optString("timestamp", null)), json.optString("transactionIdentifier", null),
                json.optJSONObject("itemXData"), json.optBoolean("isRestore"), Price.fromJsonObject(json.optJSONObject("itemPrice")));
    }
}
