package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;

/**
 * A full-screen ad that pays a reward, offered to the user before it is shown.
 */
public interface RewardedAd {
    void precache();

    void show();

    /**
     * True while an ad is loaded and can be shown.
     */
    boolean isAvailable();

    /**
     * The offer's image, while an ad is available.
     */
    String offerImageUrl();

    /**
     * The reward the user earns by watching the available ad.
     */
    IncentivizedReward reward();

    /**
     * The app showed the offer.
     */
    void didOfferAd();

    /**
     * The app did not show the offer.
     */
    void didNotOfferAd();

    void destroy();

    void setDelegate(RewardedAdDelegate delegate);
}
