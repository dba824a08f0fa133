/*
 * Parameters for a cross-promotion controller, adding nothing to the base ones.
 */
package com.meldelix.sdk.mobileads;

class XPromoControllerParameters extends BaseXPromoControllerParameters {
}
