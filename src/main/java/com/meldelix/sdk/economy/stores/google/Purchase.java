/*
 * Parses one purchase's JSON in the constructor and keeps the parsed fields alongside the
 * unchanged raw text and its signature. The getters only return what the constructor stored.
 */
package com.meldelix.sdk.economy.stores.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Play purchase: the signed purchase data ("orderId", "productId", "purchaseTime",
 * "purchaseState", "developerPayload", "purchaseToken") and its signature.
 */
public class Purchase {
    /**
     * Item type and payload are public and not final, so callers can overwrite them after parsing;
     * every other field is fixed at construction.
     */
    public String mItemType;
    public String mDeveloperPayload;
    private final String mOrderId;
    private final String mSku;
    private final long mPurchaseTime;
    private final int mPurchaseState;
    private final String mToken;
    private final String mOriginalJson;
    private final String mSignature;

    /**
     * @param itemType "inapp" or "subs"
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        // Malformed JSON throws JSONException here. A missing key does not throw: optString yields
        // an empty string and optLong/optInt yield 0, so absent fields read as blank or zero.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
