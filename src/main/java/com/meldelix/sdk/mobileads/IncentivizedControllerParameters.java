package com.meldelix.sdk.mobileads;

class IncentivizedControllerParameters extends BaseInterstitialControllerParameters {
    /**
     * The cache that supplies this controller's incentivized ad.
     */
    IncentivizedAdCache mIncentivizedAdCache;
}
