// Stand-in for Amazon IAP's fulfillment result (not rebuilt): what notifyFulfillment is told.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
  /**
   * Amazon also defines UNAVAILABLE.
   */
  FULFILLED
}
