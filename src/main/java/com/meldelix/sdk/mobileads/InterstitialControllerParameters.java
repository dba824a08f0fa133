package com.meldelix.sdk.mobileads;

/**
 * A plain interstitial needs no parameters beyond the base ones.
 */
class InterstitialControllerParameters extends BaseInterstitialControllerParameters {
}
