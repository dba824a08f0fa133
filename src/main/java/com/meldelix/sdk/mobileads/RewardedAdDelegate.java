/*
 * Callbacks for a rewarded ad's life, each naming its slot: load or load failure, display or
 * display failure, dismissal with the reward outcome, expiry and click.
 */
package com.meldelix.sdk.mobileads;

public interface RewardedAdDelegate {
    void onLoadedAd(String adSlotName);

    void onFailedToLoadAd(String adSlotName);

    void onDisplayedAd(String adSlotName);

    /**
     * @param rewardCreditGranted whether the user earned the reward.
     */
    void onDismissedAd(String adSlotName, boolean rewardCreditGranted);

    void onExpiredAd(String adSlotName);

    void onFailedToDisplayAd(String adSlotName);

    void onClickedAd(String adSlotName);
}
