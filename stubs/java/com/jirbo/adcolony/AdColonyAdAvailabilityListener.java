// Stand-in for the AdColony video ad SDK's zone availability listener (not rebuilt).
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {
  void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
