// Stand-in for Amazon IAP's product type (not rebuilt): the stand-in's products and receipts are consumables.
package com.amazon.device.iap.model;

public enum ProductType {
  /**
   * Amazon also has ENTITLED and SUBSCRIPTION.
   */
  CONSUMABLE
}
