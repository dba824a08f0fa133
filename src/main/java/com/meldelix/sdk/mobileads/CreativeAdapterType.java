package com.meldelix.sdk.mobileads;

/**
 * The kind of adapter an optional integration's factory is asked for.
 */
public enum CreativeAdapterType {
    /**
     * The value tells the factory which of the two adapter roles to build.
     */
    CreativeBannerAdapter,
    CreativeInterstitialAdapter
}
