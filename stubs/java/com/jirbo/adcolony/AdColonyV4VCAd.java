// Stand-in for the AdColony video ad SDK's rewarded (V4VC) ad (not rebuilt): an ad for one zone,
// shown through AdColony.
package com.jirbo.adcolony;

public class AdColonyV4VCAd extends AdColonyAd {
  final String zoneId;
  AdColonyAdListener listener;

  public AdColonyV4VCAd(String zoneId) {
    this.zoneId = zoneId;
  }

  public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
    this.listener = listener;
    return this;
  }

  public void show() {
    AdColony.show(this);
  }
}
