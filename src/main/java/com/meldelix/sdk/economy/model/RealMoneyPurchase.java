/*
 * Real-money purchase that carries the store receipt, signature, developer payload, notification
 * id, receipt user, extra data and tracking id alongside the shared purchase fields. The two
 * shorter constructors build it from store data with the item fields left empty.
 * populatePurchaseFromItem then copies the item fields and both prices from the catalog item.
 * toJsonObject extends the base JSON, and fromJsonObject reads that form back;
 * Purchase.fromJsonString calls it when the class field names this class.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.util.DateUtils;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase paid with real money through a store front, with the store's receipt.
 */
public class RealMoneyPurchase extends Purchase {

    /**
     * Not final: these stay null until populatePurchaseFromItem copies the catalog prices, unless
     * the full constructor was given them.
     */
    private Price mItemPrice;
    private Price mItemLocalizedPrice;
    private final String mReceiptData;
    private final String mReceiptSignature;
    private final String mDeveloperPayload;
    private final String mNotificationId;
    private final String mReceiptUser;
    private final JSONObject mXData;
    private final String mTrackingId;

    public RealMoneyPurchase(String itemCode, String itemVariantCode, String itemName, String itemDescription, int quantity,
                             Date timestamp, String transactionIdentifier, JSONObject itemXData, boolean isRestore, String itemSku,
                             Price itemPrice, Price itemLocalizedPrice, String receiptData, String receiptSignature,
                             String developerPayload, String notificationId, String receiptUser, JSONObject xData, String trackingId) {
        // The base constructor takes itemSku first, while this constructor takes it tenth, so the
        // two argument lists are in different orders.
        super(itemSku, itemCode, itemVariantCode, itemName, itemDescription, quantity, timestamp, transactionIdentifier, itemXData, isRestore);
        mItemPrice = itemPrice;
        mItemLocalizedPrice = itemLocalizedPrice;
        mReceiptData = receiptData;
        mReceiptSignature = receiptSignature;
        mDeveloperPayload = developerPayload;
        mNotificationId = notificationId;
        mReceiptUser = receiptUser;
        mXData = xData;
        mTrackingId = trackingId;
    }

    /**
     * A store's purchase, before the item details are filled in by populatePurchaseFromItem. The
     * notification id is the token that consumes the purchase at the store.
     */
    public RealMoneyPurchase(String itemSku, String itemVariantCode, int quantity, Date timestamp, String developerPayload,
                             String receiptData, String receiptSignature, String transactionIdentifier, String notificationId,
                             JSONObject xData, String trackingId) {
        // Item code, name, description, item data and both prices start null and isRestore starts
        // false; receiptUser is null here, unlike in the shorter constructor below.
        this(null, itemVariantCode, null, null, quantity, timestamp, transactionIdentifier, null, false, itemSku, null, null,
                receiptData, receiptSignature, developerPayload, notificationId, null, xData, trackingId);
    }

    /**
     * A store's purchase of one item made now, under a new transaction identifier.
     */
    public RealMoneyPurchase(String itemSku, String itemVariantCode, String developerPayload, String receiptData,
                             String receiptSignature, String receiptUser, JSONObject xData, String trackingId) {
        // Quantity is fixed at 1, the timestamp is the current time, a random UUID string is used
        // as the transaction identifier, and no notification id is kept.
        this(null, itemVariantCode, null, null, 1, new Date(), UUID.randomUUID().toString(), null, false, itemSku, null, null,
                receiptData, receiptSignature, developerPayload, null, receiptUser, xData, trackingId);
    }

    public Price getItemPrice() {
        return mItemPrice;
    }

    public Price getItemLocalizedPrice() {
        return mItemLocalizedPrice;
    }

    public String getReceiptData() {
        return mReceiptData;
    }

    public String getReceiptSignature() {
        return mReceiptSignature;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getNotificationId() {
        return mNotificationId;
    }

    public String getReceiptUser() {
        return mReceiptUser;
    }

    public JSONObject getXData() {
        return mXData;
    }

    public String getTrackingId() {
        return mTrackingId;
    }

    /**
     * Takes the code, variant, name, description, data and prices from the catalog item.
     */
    public void populatePurchaseFromItem(Item item) {
        // Overwrites any earlier values, including the variant code the store supplied; the item
        // sku, receipt fields and transaction identifier are left as they were.
        mItemCode = item.getCode();
        mItemVariantCode = item.getVariantCode();
        mItemName = item.getName();
        mItemDescription = item.getDescription();
        mItemXData = item.getXData();
        mItemPrice = item.getPrice();
        mItemLocalizedPrice = item.getLocalizedPrice();
    }

    @Override
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject json = super.toJsonObject();
        // Prices are nested as objects; a null price is passed as null, which drops the key, so
        // the reader's optJSONObject gets null for it.
        json.put("itemPrice", mItemPrice == null ? null : mItemPrice.toJsonObject());
        json.put("itemLocalizedPrice", mItemLocalizedPrice == null ? null : mItemLocalizedPrice.toJsonObject());
        json.put("receiptData", mReceiptData);
        json.put("receiptSignature", mReceiptSignature);
        json.put("developerPayload", mDeveloperPayload);
        json.put("notificationId", mNotificationId);
        json.put("receiptUser", mReceiptUser);
        json.put("xData", mXData);
        json.put("trackingId", mTrackingId);
        return json;
    }

    public static RealMoneyPurchase fromJsonObject(JSONObject json) throws JSONException {
        // Every field is optional here: missing strings become null, a missing quantity reads as 0
        // and a missing isRestore as false. The argument order follows the full constructor, with
        // itemSku tenth.
        return new RealMoneyPurchase(json.optString("itemCode", null), json.optString("itemVariantCode", null),
                json.optString("itemName", null), json.optString("itemDescription", null), json.optInt("quantity"),
                DateUtils.dateFromISO8601(json.optString("timestamp", null)), json.optString("transactionIdentifier", null),
                json.optJSONObject("itemXData"), json.optBoolean("isRestore"), json.optString("itemSku", null),
                Price.fromJsonObject(json.optJSONObject("itemPrice")), Price.fromJsonObject(json.optJSONObject("itemLocalizedPrice")),
                json.optString("receiptData", null), json.optString("receiptSignature", null),
                json.optString("developerPayload", null), json.optString("notificationId", null),
                json.optString("receiptUser", null), json.optJSONObject("xData"), json.optString("trackingId", null));
    }
}
