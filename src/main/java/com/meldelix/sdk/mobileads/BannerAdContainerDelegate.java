package com.meldelix.sdk.mobileads;

/**
 * Hears when a BannerView's container turns shown or hidden, right after its banner does.
 */
interface BannerAdContainerDelegate {
    void onAdContainerVisible(AdContainer container);

    void onAdContainerHidden(AdContainer container);
}
