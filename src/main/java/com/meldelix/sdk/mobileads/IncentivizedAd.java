package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;

/**
 * A watch-to-earn ad of a registered incentivized slot; its ad comes from the slot cache.
 */
public interface IncentivizedAd {
    void show();

    /**
     * Availability can change; ask again after IncentivizedAdDelegate.onAdUpdated.
     */
    boolean isAvailable();

    IncentivizedReward getReward();

    /**
     * The app showed the offer.
     */
    void offerShown();

    /**
     * The app did not show the offer.
     */
    void offerNotShown();

    boolean isOfferWall();

    String getOfferText();

    String getOfferSubText();

    String getOfferImageURL();

    void setDelegate(IncentivizedAdDelegate delegate);

    void setFacebookDelegate(FacebookDelegate delegate);

    void destroy();
}
