/*
 * Tells the app whether a chiclets strip slot loaded.
 */
package com.meldelix.sdk.mobileads;

public interface XPromoChicletsDelegate {
    void onLoadedAd(String adSlotName);

    void onFailedToLoadAd(String adSlotName);
}
