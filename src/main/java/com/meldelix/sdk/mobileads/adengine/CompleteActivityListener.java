package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.model.IncentivizedReward;

/**
 * Hears whether the server completed a rewarded activity.
 */
public interface CompleteActivityListener {
    /**
     * reward is the server's grant for the completed activity, as parsed from its answer.
     */
    void onCompleteActivitySuccess(IncentivizedReward reward);

    void onCompleteActivityFailure(String error);
}
