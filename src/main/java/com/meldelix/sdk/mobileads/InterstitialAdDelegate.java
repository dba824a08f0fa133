package com.meldelix.sdk.mobileads;

/**
 * Hears what happens to an interstitial; each call names the ad slot.
 */
public interface InterstitialAdDelegate {
    /**
     * Each call names the slot, so one delegate can serve several slots.
     */
    void onLoadedAd(String adSlotName);

    void onDisplayedAd(String adSlotName);

    void onClickedAd(String adSlotName);

    /**
     * @param rewardCreditGranted whether the ad granted a reward credit.
     */
    void onDismissedAd(String adSlotName, boolean rewardCreditGranted);

    /**
     * The ad was skipped by the frequency setting.
     */
    void onSkippedAd(String adSlotName);

    /**
     * Load failures and display failures are reported separately.
     */
    void onFailedToLoadAd(String adSlotName);

    void onFailedToDisplayAd(String adSlotName);

    /**
     * The music volume for the ad, 0 to 1.
     */
    float getVolumeForAd(String adSlotName);
}
