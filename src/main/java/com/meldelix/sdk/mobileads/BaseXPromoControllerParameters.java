package com.meldelix.sdk.mobileads;

/**
 * Inputs for XPromo slot controllers; they add nothing to the shared set.
 */
class BaseXPromoControllerParameters extends BaseAdSlotControllerParameters {
}
