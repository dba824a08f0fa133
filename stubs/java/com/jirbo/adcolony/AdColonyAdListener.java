// Stand-in for the AdColony video ad SDK's ad listener (not rebuilt).
package com.jirbo.adcolony;

public interface AdColonyAdListener {
  void onAdColonyAdStarted(AdColonyAd ad);

  void onAdColonyAdAttemptFinished(AdColonyAd ad);
}
