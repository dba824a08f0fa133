// Stand-in for the AdColony video ad SDK's ad (not rebuilt): what the ad listeners are told about.
package com.jirbo.adcolony;

public class AdColonyAd {
}
