package com.meldelix.sdk.mobileads;

import java.util.HashMap;

/**
 * Interstitial parameters plus the integrations' services for the rewarded controller.
 */
class RewardedControllerParameters extends InterstitialControllerParameters {
    /**
     * Optional integrations' services by name; null when there are none.
     */
    HashMap<String, AdService> mAdServiceMap;
}
