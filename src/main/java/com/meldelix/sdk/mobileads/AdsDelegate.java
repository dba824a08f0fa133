package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

/**
 * The app's global ads delegate.
 */
public interface AdsDelegate {
    /**
     * A reward credit to redeem. It is offered again until the app calls
     * {@link MeldelixAdsManager#onProcessedCredit(IncentivizedCredit)} or the retry limit is
     * reached.
     */
    void processCredit(IncentivizedCredit credit);
}
