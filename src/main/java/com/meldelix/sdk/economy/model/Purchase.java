/*
 * Base for purchases, holding the item sku, code, variant, name, description, quantity, timestamp,
 * transaction identifier, item data and restore flag. Each subclass extends toJsonObject with its
 * own fields. toJsonString writes the result, and fromJsonString reads it back by choosing the
 * subclass named in the class field. The fields are protected and mutable, and
 * RealMoneyPurchase.populatePurchaseFromItem overwrites several of them after construction.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.util.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase of an item, paid with real money or with virtual currency.
 */
public abstract class Purchase {

    /**
     * Protected and non-final so a subclass can replace item details after construction; each
     * getter returns whatever the last writer stored.
     */
    protected String mTransactionIdentifier;
    protected String mItemSku;
    protected String mItemCode;
    protected String mItemVariantCode;
    protected String mItemName;
    protected String mItemDescription;
    protected int mQuantity;
    protected Date mTimestamp;
    protected JSONObject mItemXData;
    protected boolean mIsRestore;

    protected Purchase(String itemSku, String itemCode, String itemVariantCode, String itemName, String itemDescription,
                       int quantity, Date timestamp, String transactionIdentifier, JSONObject itemXData, boolean isRestore) {
        mItemSku = itemSku;
        mItemCode = itemCode;
        mItemVariantCode = itemVariantCode;
        mItemName = itemName;
        mItemDescription = itemDescription;
        mQuantity = quantity;
        mTimestamp = timestamp;
        mTransactionIdentifier = transactionIdentifier;
        mItemXData = itemXData;
        mIsRestore = isRestore;
    }

    public String getTransactionIdentifier() {
        return mTransactionIdentifier;
    }

    public String getItemSku() {
        return mItemSku;
    }

    public String getItemCode() {
        return mItemCode;
    }

    public String getItemVariantCode() {
        return mItemVariantCode;
    }

    public String getItemName() {
        return mItemName;
    }

    public String getItemDescription() {
        return mItemDescription;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public Date getTimestamp() {
        return mTimestamp;
    }

    public JSONObject getItemXData() {
        return mItemXData;
    }

    public boolean isRestore() {
        return mIsRestore;
    }

    protected JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        // Stores the fully qualified runtime class name, which fromJsonString compares against
        // RealMoneyPurchase to pick the reader, so renaming or moving a subclass changes what
        // older stored JSON names.
        json.put("class", getClass().getName());
        // A null field is left out of the object because org.json's put removes the key for a null
        // value; the readers use opt methods and so get null back.
        json.put("transactionIdentifier", mTransactionIdentifier);
        json.put("itemSku", mItemSku);
        json.put("itemCode", mItemCode);
        json.put("itemVariantCode", mItemVariantCode);
        json.put("itemName", mItemName);
        json.put("itemDescription", mItemDescription);
        json.put("quantity", mQuantity);
        // The date is written as an ISO 8601 string through DateUtils, and both subclasses read it
        // back with dateFromISO8601.
        json.put("timestamp", DateUtils.dateToISO8601(mTimestamp));
        json.put("itemXData", mItemXData);
        json.put("isRestore", mIsRestore);
        return json;
    }

    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    /**
     * Reads a purchase written by toJsonString, as the class named in its "class" field.
     */
    public static Purchase fromJsonString(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);
        // getString throws JSONException when the class field is missing; every other name,
        // including an unknown one, is read as a VirtualPurchase.
        if (RealMoneyPurchase.class.getName().equals(json.getString("class"))) {
            return RealMoneyPurchase.fromJsonObject(json);
        }
        return VirtualPurchase.fromJsonObject(json);
    }
}
