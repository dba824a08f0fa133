package com.meldelix.sdk.mobileads;

/**
 * The app's callbacks for a banner slot's load, display, failure and click, plus the volume of an
 * expanded banner.
 */
public interface BannerAdDelegate {
    void onLoadedAd(String adSlotName);

    void onDisplayedAd(String adSlotName);

    void onFailedAd(String adSlotName);

    void onClickedAd(String adSlotName);

    float getVolumeForExpandedBannerAd(String adSlotName);
}
