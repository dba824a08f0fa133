// Stand-in for the AdColony video ad SDK's reward result (not rebuilt).
package com.jirbo.adcolony;

/**
 * Only success; the SDK's reward also has name and amount.
 */
public class AdColonyV4VCReward {
  private final boolean success;

  AdColonyV4VCReward(boolean success) {
    this.success = success;
  }

  public boolean success() {
    return success;
  }
}
