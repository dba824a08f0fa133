package com.meldelix.sdk.mobileads;

/**
 * Inputs for interstitial-type controllers: the shared ones plus the incentivized credit queue.
 */
class BaseInterstitialControllerParameters extends BaseAdSlotControllerParameters {
    IncentivizedCreditQueue mIncentivizedCreditQueue;
}
