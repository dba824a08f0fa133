/*
 * Parses a selectAds response into one AdSlotResult per answered slot, keyed by slot name in
 * answer order. Each slot's line items become LineItems in waterfall order, and the first and last
 * are marked as ad and lastAd. If any part of the required data is malformed, the whole map is
 * emptied and the result is flagged as invalid data.
 */
package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The slots' answers, from data {"adSlots": [{"adSlotName", "requestId",
 * "serverUnfulfilledBitmask", "errorMessage", "nextAvailabilityCheckTs", "lineItems": [...]}]}.
 */
public class SelectAdsResult extends AdEngineResult {
    private final Map<String, AdSlotResult> mAds = new LinkedHashMap<String, AdSlotResult>();

    SelectAdsResult(SimpleHttpResponse response, String requestId) {
        super(response);
        if (hasData()) {
            try {
                // A missing "adSlots" array throws here and makes the whole result an invalid-data
                // error.
                JSONArray slots = getData().getJSONArray("adSlots");
                for (int i = 0; i < slots.length(); i++) {
                    AdSlotResult slot = parseSlot(slots.getJSONObject(i), requestId);
                    // A repeated slot name replaces the earlier answer but keeps the earlier
                    // position in the map.
                    mAds.put(slot.adSlotName, slot);
                }
            } catch (JSONException e) {
                // Cleared so that no partly parsed answer is exposed beside the error.
                mAds.clear();
                setError(ERROR_INVALID_DATA, e.getMessage());
            }
        }
    }

    private static AdSlotResult parseSlot(JSONObject json, String requestId) throws JSONException {
        AdSlotResult slot = new AdSlotResult();
        // A slot without a name throws and fails the whole result.
        slot.adSlotName = json.getString("adSlotName");
        // The call's request id is the fallback when the slot names none.
        slot.requestId = json.optString("requestId", requestId);
        slot.serverUnfulfilledBitmask = json.optString("serverUnfulfilledBitmask", null);
        slot.errorMessage = json.optString("errorMessage", null);
        // 0 when absent.
        slot.nextAvailabilityCheckTs = json.optLong("nextAvailabilityCheckTs");

        List<LineItem> ads = new ArrayList<LineItem>();
        JSONArray items = json.optJSONArray("lineItems");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                // Each item inherits the slot's name and request id when it lacks its own; one
                // malformed item fails the whole result.
                ads.add(new LineItem(items.getJSONObject(i), slot.adSlotName, slot.requestId));
            }
        }
        slot.ads = ads;
        // With no line items, ad and lastAd stay null; with three, ad is the first and lastAd the
        // third.
        if (!ads.isEmpty()) {
            slot.ad = ads.get(0);
            slot.lastAd = ads.get(ads.size() - 1);
        }
        return slot;
    }

    /**
     * By slot name, in the order answered; empty when the call failed.
     */
    public Map<String, AdSlotResult> getAds() {
        return mAds;
    }
}
