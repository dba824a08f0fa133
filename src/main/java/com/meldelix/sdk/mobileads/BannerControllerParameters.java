package com.meldelix.sdk.mobileads;

/**
 * A banner controller's inputs: the shared ones plus the container it shows creatives in.
 */
class BannerControllerParameters extends BaseAdSlotControllerParameters {
    AdContainer mAdContainer;
}
