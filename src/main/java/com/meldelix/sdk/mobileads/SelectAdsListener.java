package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdSlotResult;

import java.util.List;

/**
 * Receives the answer to one select-ads request, named by its request id.
 */
interface SelectAdsListener {
    /**
     * One result per slot answered; the list is empty when the call failed.
     */
    void onSelectAdsComplete(String requestId, List<AdSlotResult> adSlotResults);
}
