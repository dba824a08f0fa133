package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

import java.util.List;

/**
 * Reward credits waiting for the app to redeem them.
 */
interface IncentivizedCreditQueue extends AdService {
    void addCredit(IncentivizedCredit credit);

    /**
     * Called once the app has redeemed the credit.
     */
    void onCreditProcessed(IncentivizedCredit credit);

    List<IncentivizedCredit> getCredits();
}
