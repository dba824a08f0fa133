package com.meldelix.sdk.economy.stores.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store product's details, from the JSON Play billing returns ("productId", "price", ...).
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    SkuDetails(String json) throws JSONException {
        // Only text that isn't a JSON object throws; a missing "productId" or "price" reads as "".
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        // The price stays the store's display text, not a number.
        mPrice = o.optString("price");
    }

    String getSku() {
        return mSku;
    }

    /**
     * The formatted price in the store's currency, e.g. "$0.99".
     */
    public String getPrice() {
        return mPrice;
    }
}
