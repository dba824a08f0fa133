package com.meldelix.sdk.mobileads;

import java.util.List;

/**
 * Keeps one ready ad per registered incentivized slot.
 */
interface IncentivizedAdCache extends AdService {
    void registerAdSlots(List<String> adSlotNames, boolean autoRefresh);

    /**
     * A listener is registered per slot name; removeListener is given only the listener.
     */
    void registerListener(String adSlotName, IncentivizedAdCacheListener listener);

    void removeListener(IncentivizedAdCacheListener listener);

    void onDisplayedIncentivizedAd(String adSlotName);

    void onDismissedIncentivizedAd(String adSlotName);

    void refreshIncentivizedAdSlots();
}
