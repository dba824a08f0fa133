package com.meldelix.sdk.mobileads;

import android.app.Activity;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A public facing API that controls loading, caching and display of a prestitial ad. Loads are throttled per ad
 * slot after an ad has been displayed.
 */
public class PrestitialController extends InterstitialController implements PrestitialAd, SelectAdsListener {


    // Logcat variables.
    private static final String LOG_TAG = PrestitialController.class.getSimpleName();

    /**
     * Static, so the throttle applies across controller instances for the same ad slot name, for
     * the life of the process. The synchronized map allows access from several threads.
     */
    private static Map<String, Date> mNextAllowedLoad = Collections.synchronizedMap(new HashMap<String, Date>());

    PrestitialAdDelegate mAdDelegate;

    /**
     * Responsible for loading, caching and displaying a prestitial ad.
     * @param context The Android activity.
     * @param controllerArgs The parameters for this controller.
     */
    public PrestitialController(Activity context, PrestitialControllerParameters controllerArgs) {
        super(context, controllerArgs);
    }

    /**
     * This kind of ad is shown automatically after prestitials are ready.
     * @return <code>true</code>
     */
    @Override
    protected boolean shouldShowAd() {
        return true;
    }


    /**
     * Loads the ad unless the load interval for this ad slot has not yet elapsed, in which case the delegate is
     * notified that the load was skipped.
     */
    @Override
    public void precache() {
        Date today = new Date();
        Date throttleNextLoadDate = mNextAllowedLoad.get(getAdSlotName());

        // No entry means the slot has never displayed an ad, so it loads at once. A load exactly
        // at the stored time is still skipped, because after() is strict.
        if (throttleNextLoadDate == null || today.after(throttleNextLoadDate)) {
            super.precache();
        } else {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Prestitial load skipped.");
            }

            notifyDelegateSkippedLoad();
        }
    }

    @Override
    public void showIfAvailable() {

        // Only an idle controller reports a skip. While loading, show(true) is called so the ad
        // can display once it is ready.
        if (mLoadState == BaseInterstitialController.Interstitial.LoadState.IDLE) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "An attempt to show an ad was made, but no ad was loading or loaded");
            }
            notifyDelegateSkippedAd();
        } else {
            show(true);
        }
    }

    /*
     * Drops a pending display request while an ad is still loading.
     */
    @Override
    void reset() {

        // A show request made while still loading is dropped, so a reset does not leave the
        // display waiting for an ad.
        if (mLoadState     == BaseInterstitialController.Interstitial.LoadState.LOADING_AD &&
            mDisplayState  == BaseInterstitialController.Interstitial.DisplayState.WAITING_FOR_AD) {

            mDisplayState = BaseInterstitialController.Interstitial.DisplayState.IDLE;
            mAdCompleted  = false;
        }

        super.reset();
    }

    /**
     * Updates the internal state of the controller and associated models. The delegate is released unless the
     * destroy was deferred.
     */
    @Override
    public void destroy() {

        super.destroy();

        // When the destroy is deferred, the delegate is kept so that callbacks still pending can
        // reach it.
        if (mDestroyDeferred == false) {
            mAdDelegate = null;
        }
    }

    /**
     * Looks up the volume to set in the video controller for this ad. If {@link #mAdDelegate} is null, return the default 1.
     * @return The float value that represents the current volume for the media player.
     */
    @Override
    public float getVolumeForAd() {

        return (mAdDelegate == null) ? 1.0F : mAdDelegate.getVolumeForAd(getAdSlotName());
    }

    @Override
    protected AdValidation validateAdModel(LineItem ad) {
        // Interstitial line items are relabeled as prestitial before the base validation runs;
        // other slot types pass through unchanged.
        if (ad != null && LineItem.AdSlotType.Interstitial.equals(ad.getAdSlotType())) {
            ad.setAdSlotType(LineItem.AdSlotType.Prestitial);
        }
        return super.validateAdModel(ad);
    }

    /**
     * Set a delegate for this controller to notify about events
     * @param delegate A {@link PrestitialAdDelegate}.
     */
    @Override
    public void setDelegate(PrestitialAdDelegate delegate) {
        mAdDelegate = delegate;
    }

    /// interstitial callback stubs...
    @Override
    void notifyDelegateLoadedAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onLoadedAd(getAdSlotName());
        }
    }

    @Override
    void notifyDelegateFailedToLoadAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onFailedToLoadAd(getAdSlotName());
        }
    }

    @Override
    void notifyDelegateDisplayedAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onDisplayedAd(getAdSlotName());
        }
        // The line item's own interval wins. Zero or a negative value falls back to the configured
        // default. For example, 30 gives a next load 30000 ms from now.
        int throttleSecs = mAdResult.ad.getPrestitialLoadInterval();
        if (throttleSecs <= 0) {
            throttleSecs = getConfiguration().getDefaultPrestitialLoadIntervalSeconds();
        }
        mNextAllowedLoad.put(
                getAdSlotName(),
                new Date(
                        System.currentTimeMillis() + (throttleSecs * 1000L)
                )
        );
    }

    @Override
    void notifyDelegateFailedToDisplayAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onFailedToDisplayAd(getAdSlotName());
        }
    }

    @Override
    void notifyDelegateDismissedAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onDismissedAd(getAdSlotName(), mRewardCreditGranted);
        }
    }

    @Override
    void notifyDelegateSkippedAd() {
        if (mAdDelegate != null) {
            mAdDelegate.onSkippedAd(getAdSlotName());
        }
    }

    void notifyDelegateSkippedLoad() {
        if (mAdDelegate != null) {
            mAdDelegate.onSkippedAdLoad(getAdSlotName());
        }
    }
}
