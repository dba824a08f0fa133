/*
 * Gathers in one interface what the app-facing layer needs from the SDK. It has its own start,
 * destroy, pause and resume methods, factories for each kind of ad slot, and global context
 * parameters. It also exposes the incentivized credit queue, cache and opt-in, plus two methods
 * with the same signatures as AdRemoteService's.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

/**
 * Holds the SDK's services and builds the ads.
 */
interface AdFactory {
    /**
     * Same signature as AdService.start; AdFactory does not extend AdService, so the life methods
     * are declared here again.
     */
    void start(Context context, AdsDelegate adsDelegate);

    void destroy();

    void setAdsDelegate(AdsDelegate adsDelegate);

    AdConfiguration getConfiguration();

    /**
     * Same names and signatures as the global context parameter methods of AdRemoteService.
     */
    void addGlobalContextParameter(String parameterName, AdTargetingValue value);

    void removeGlobalContextParameter(String parameterName);

    void removeAllGlobalContextParameters();

    /**
     * Each create method takes the current activity and the slot's name and returns that kind of
     * ad.
     */
    BannerView createBannerView(Activity currentActivity, String slotName);

    PrestitialAd createPrestitialAd(Activity currentActivity, String slotName);

    InterstitialAd createInterstitialAd(Activity currentActivity, String slotName);

    RewardedAd createRewardedAd(Activity currentActivity, String slotName);

    IncentivizedAd createIncentivizedAd(Activity currentActivity, String slotName);

    XPromoNewsTab createXPromoNewsTab(Activity currentActivity, String slotName);

    XPromoTicker createXPromoTicker(Activity currentActivity, String slotName);

    XPromoChiclets createXPromoChiclets(Activity currentActivity, String slotName);

    IncentivizedCreditQueue getIncentivizedCreditQueue();

    IncentivizedAdCache getIncentivizedAdCache();

    MeldelixAdsManager.IncentivizedOptInValue getIncentivizedOptIn();

    void setIncentivizedOptIn(MeldelixAdsManager.IncentivizedOptInValue value);

    void pause();

    void resume();

    /**
     * Lets callers ask whether pause has been called without a later resume.
     */
    boolean isPaused();

    /**
     * Same signature as AdRemoteService.setAdEngineUrlOverride.
     */
    void setAdEngineUrlOverride(String url);

    void completeActivity(Context context, IncentivizedCredit credit, CompleteActivityListener listener);
}
