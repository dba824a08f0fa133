package com.meldelix.sdk.mobileads;

public interface IncentivizedAdDelegate {
    float getVolumeForAd(String adSlotName);

    /**
     * The slot's offer changed; ask the ad again for availability, reward and offer.
     */
    void onAdUpdated(String adSlotName);

    void onDisplayedAd(String adSlotName);

    void onFailedToDisplayAd(String adSlotName);

    /**
     * rewardCreditGranted tells whether the ad granted a reward credit before closing.
     */
    void onDismissedAd(String adSlotName, boolean rewardCreditGranted);

    void onClickedAd(String adSlotName);
}
