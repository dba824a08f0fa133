/*
 * Tells the app whether a news tab slot loaded.
 */
package com.meldelix.sdk.mobileads;

public interface XPromoNewsTabDelegate {
    void onLoadedAd(String adSlotName);

    void onFailedToLoadAd(String adSlotName);
}
