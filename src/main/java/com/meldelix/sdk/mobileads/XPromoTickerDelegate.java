/*
 * Tells the app whether a ticker slot loaded.
 */
package com.meldelix.sdk.mobileads;

public interface XPromoTickerDelegate {
    void onLoadedAd(String adSlotName);

    void onFailedToLoadAd(String adSlotName);
}
