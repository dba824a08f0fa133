/*
 * Parameters for a prestitial controller, adding nothing to the interstitial ones.
 */
package com.meldelix.sdk.mobileads;

class PrestitialControllerParameters extends InterstitialControllerParameters {
}
