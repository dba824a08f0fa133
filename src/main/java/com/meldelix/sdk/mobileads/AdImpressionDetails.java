/*
 * Captures one ad impression's identifying details and writes them out as JSON. The details come
 * either from a LineItem plus the serving network's names, or from a JSON string parsed back in.
 * Both directions use the same key constants, so the text from toString can be fed to the String
 * constructor to rebuild the object, with the attempt date carried as epoch milliseconds.
 */
package com.meldelix.sdk.mobileads;

import android.util.Log;

import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.Date;

import org.json.JSONObject;

public class AdImpressionDetails {

    public static final String LOG_TAG = AdImpressionDetails.class.getSimpleName();

    private static final String KEY_IMPRESSION_ID = "impressionId";
    private static final String KEY_SLOT_NAME = "slotName";
    private static final String KEY_SLOT_TYPE = "slotType";
    private static final String KEY_CREATIVE_TYPE = "creativeType";
    private static final String KEY_LINE_ITEM_ID = "lineItemId";
    private static final String KEY_CREATIVE_ID = "creativeId";
    private static final String KEY_PROVIDER_ID = "providerId";
    private static final String KEY_NETWORK = "network";
    private static final String KEY_NETWORK_CREATIVE_ID = "networkCreativeId";
    private static final String KEY_ATTEMPT_DATE = "attemptDate";

    private String mImpressionId;
    private String mSlotName;
    private LineItem.AdSlotType mSlotType;
    private String mCreativeType;
    private long mLineItemId;
    private long mCreativeId;
    private String mProviderId;
    private String mNetwork;
    private String mNetworkCreativeId;
    /**
     * Set to the time of construction when built from a LineItem, and restored from stored
     * milliseconds when parsed.
     */
    private Date mAttemptDate;

    public AdImpressionDetails(LineItem lineItem, String network, String networkCreativeId) {
        // With a null LineItem every field stays null or zero, including the slot type and attempt
        // date that toJSONObject dereferences.
        if (lineItem == null) {
            return;
        }
        mImpressionId = lineItem.getImpressionId();
        mSlotName = lineItem.getAdSlotName();
        mSlotType = lineItem.getAdSlotType();
        LineItem.AdCreativeType creativeType = lineItem.getAdCreativeType();
        if (creativeType != null) {
            // The creative type enum is kept in its string form so it can be written to and read
            // back from JSON unchanged.
            mCreativeType = creativeType.toString();
        }
        mLineItemId = lineItem.getLineItemId();
        mCreativeId = lineItem.getCreativeId();
        mProviderId = lineItem.getProviderId();
        mNetwork = network;
        mNetworkCreativeId = networkCreativeId;
        mAttemptDate = new Date();
    }

    public AdImpressionDetails(String impressionDetailsStr) {
        try {
            JSONObject obj = new JSONObject(impressionDetailsStr);
            // Missing string keys come back as null and missing numeric keys as 0.
            mImpressionId = obj.optString(KEY_IMPRESSION_ID, null);
            mSlotName = obj.optString(KEY_SLOT_NAME, null);
            // A missing slot type falls back to Interstitial. A name that matches no AdSlotType
            // makes valueOf throw; the catch below logs it, and this field and every later one
            // stay unset.
            mSlotType = LineItem.AdSlotType.valueOf(obj.optString(KEY_SLOT_TYPE, LineItem.AdSlotType.Interstitial.toString()));
            mCreativeType = obj.optString(KEY_CREATIVE_TYPE, null);
            mLineItemId = obj.optLong(KEY_LINE_ITEM_ID);
            mCreativeId = obj.optLong(KEY_CREATIVE_ID);
            mProviderId = obj.optString(KEY_PROVIDER_ID, null);
            mNetwork = obj.optString(KEY_NETWORK, null);
            mNetworkCreativeId = obj.optString(KEY_NETWORK_CREATIVE_ID, null);
            // A missing attempt date reads as 0, giving a Date at time zero of the epoch.
            mAttemptDate = new Date(obj.optLong(KEY_ATTEMPT_DATE));
        } catch (Exception e) {
            // Invalid JSON or a bad enum name is only logged, and the object keeps whatever fields
            // were set before the failure.
            Log.e(LOG_TAG, "Could not construct AdImpressionDetails from JSON string: " + e.getLocalizedMessage());
        }
    }

    @Override
    public String toString() {
        JSONObject obj = toJSONObject();
        return String.valueOf(obj);
    }

    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put(KEY_IMPRESSION_ID, mImpressionId);
            obj.put(KEY_SLOT_NAME, mSlotName);
            obj.put(KEY_SLOT_TYPE, mSlotType.toString());
            obj.put(KEY_CREATIVE_TYPE, mCreativeType);
            obj.put(KEY_CREATIVE_ID, mCreativeId);
            obj.put(KEY_LINE_ITEM_ID, mLineItemId);
            obj.put(KEY_PROVIDER_ID, mProviderId);
            obj.put(KEY_NETWORK, mNetwork);
            obj.put(KEY_NETWORK_CREATIVE_ID, mNetworkCreativeId);
            // Stored as milliseconds so the String constructor can rebuild it with new Date(long).
            obj.put(KEY_ATTEMPT_DATE, mAttemptDate.getTime());
        } catch (Exception e) {
            // If any put throws, for example on a null slot type or attempt date, the error is
            // logged and the returned object holds only the keys put before it.
            Log.e(LOG_TAG, "Error creating JSON from AdImpressionDetails: " + e.getLocalizedMessage());
        }
        return obj;
    }

    public String getImpressionId() {
        return mImpressionId;
    }

    public String getSlotName() {
        return mSlotName;
    }

    public LineItem.AdSlotType getSlotType() {
        return mSlotType;
    }

    public String getCreativeType() {
        return mCreativeType;
    }

    public long getLineItemId() {
        return mLineItemId;
    }

    public long getCreativeId() {
        return mCreativeId;
    }

    public String getProviderId() {
        return mProviderId;
    }

    public String getNetwork() {
        return mNetwork;
    }

    public String getNetworkCreativeId() {
        return mNetworkCreativeId;
    }

    public Date getAttemptDate() {
        return mAttemptDate;
    }
}
