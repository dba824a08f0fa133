package com.meldelix.sdk.mobileads;

/**
 * An interstitial shown at a fixed point, at most once per load interval of its slot.
 */
public interface PrestitialAd {
    /**
     * Loading follows the slot's load interval; a skipped load is reported through
     * onSkippedAdLoad.
     */
    void precache();

    /**
     * Shows the ad once it is loaded; reports a skip when nothing was loading.
     */
    void showIfAvailable();

    void destroy();

    void setDelegate(PrestitialAdDelegate delegate);
}
