package com.meldelix.sdk.mobileads;

public interface PrestitialAdDelegate {
    void onLoadedAd(String adSlotName);

    void onFailedToLoadAd(String adSlotName);

    void onDisplayedAd(String adSlotName);

    void onFailedToDisplayAd(String adSlotName);

    void onDismissedAd(String adSlotName, boolean rewardCreditGranted);

    /**
     * Sent by showIfAvailable when no ad was loading.
     */
    void onSkippedAd(String adSlotName);

    /**
     * The load was skipped because the slot's load interval has not passed.
     */
    void onSkippedAdLoad(String adSlotName);

    float getVolumeForAd(String adSlotName);
}
