package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdSlotResult;

interface IncentivizedAdCacheListener {
    /**
     * Gets the slot's new result when its cached ad changes.
     */
    void onAdChanged(AdSlotResult adResult);
}
