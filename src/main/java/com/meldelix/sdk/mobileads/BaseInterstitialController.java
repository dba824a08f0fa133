package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.AdVolumeSettings;

import java.util.UUID;

/**
 * BaseInterstitialController encapsulates all fullscreen ad logic.
 */
abstract class BaseInterstitialController extends BaseAdSlotController implements InterstitialAdContainerDelegate, CreativeAdapterDelegate {
    interface Interstitial {
        static enum LoadState {
            IDLE("idle"),
            LOADING_AD("loading"),
            AD_READY("ready"),
            FAILED("failed");

            private final String mJsonValue;

            LoadState(final String jsonValue) {
                mJsonValue = jsonValue;
            }

            public String getJsonValue() {
                return mJsonValue;
            }

            /**
             * True only for the two final load states. IDLE and LOADING_AD are not complete.
             */
            public boolean hasCompletedLoading() {
                return (this == AD_READY || this == FAILED);
            }

        }

        static enum DisplayState {
            IDLE,
            WAITING_FOR_AD,
            OPENING_CONTAINER,
            DISPLAYED_AD;

            public AdEvent.DisplayState getEventState() {
                // Any state other than the first three maps to Displayed.
                return this == IDLE ? AdEvent.DisplayState.Idle :
                       this == WAITING_FOR_AD ? AdEvent.DisplayState.Waiting :
                       this == OPENING_CONTAINER ? AdEvent.DisplayState.Opening :
                       AdEvent.DisplayState.Displayed;
            }
        }
    }

    private static final String LOG_TAG = BaseInterstitialController.class.getSimpleName();

    private AlertDialog mConfirmDismissDialog = null;

    /**
     * When loading an ad, the state is set to {@link Interstitial.LoadState#LOADING_AD}.
     * It remains in this state until the ad creative has been successfully loaded
     * or the ad load operation has failed.
     */
    protected Interstitial.LoadState mLoadState = Interstitial.LoadState.IDLE;
    /**
     * The display state reflects the current ad's process in the display sequence; while the
     * {@link Interstitial.LoadState} will stay in a particular value, the display can progress.
     *
     * The display state machine looks like the following pseudocode:
     * case state = Interstitial.DisplayState.IDLE:
     *      -> WAITING_FOR_AD if requested
     *      -> IDLE
     * case state = WAITING_FOR_AD:
     *   ->
     *   Interstitial.LoadState.AD_READY = OPENING_CONTAINER
     *   Interstitial.LoadState.LOADING_AD = WAITING_FOR_AD
     *   Interstitial.LoadState.FAILED = IDLE
     *   *
     * case state = OPENING_CONTAINER;
     *      -> DISPLAYED_AD upon successful display
     *      -> IDLE if display fails to open
     *      -> IDLE upon abandon
     * case DISPLAYED_AD:
     *      -> IDLE upon dismiss or error
     */
    protected Interstitial.DisplayState mDisplayState = Interstitial.DisplayState.IDLE;

    /*
     * The restart state reported with load events; reset to Never on every reset.
     */
    protected AdEvent.RestartState mRestartState = AdEvent.RestartState.Never;

    /*
     * After the ad displays and is dismissed, we set it as complete.
     * Since some dismissals can require a delay before the ad will go away (e.g. video continuing
     * playback while waiting for user to choose to close the ad) this can lead to a
     * second request to hide the ad.
     */
    protected boolean mAdCompleted = false;

    /**
     * In the rare occurence that a load fails, this is set to the reason.
     */
    protected AdEvent.FailedLoadAdCause mFailedLoadAdCause = null;

    /**
     * The container that hosts the ad once it has been opened.
     */
    private AdContainer mAdContainer = null;
    /**
     * When an ad is receieved, we set it in this variable.
     */
    protected AdSlotResult mAdResult = null;
    /**
     * Identifier of the current request, generated on demand when loading or showing.
     */
    protected String mRequestId = null;

    /**
     * This is the creative adapter used ot handle the behaviors of the current ad, if any.
     * It is destroyed and cleared on reset.
     */
    protected CreativeAdapter mCreativeAdapter = null;

    /*
     * Set when destroy is requested while an ad is still being displayed.
     */
    protected boolean mDestroyDeferred = false;

    private long mLoadCreativeStartTime = 0L;
    private long mAttemptStartTime = 0L;
    private long mOpenContainerTime = 0L;
    private long mDisplayStartTime = 0L;
    private long mLastContainerVisibleTime = 0L;
    private long mLastContainerHiddenTime = 0L;
    private Runnable mReportBackgroundedAdRunnable = null;
    private boolean mIsPrecache = false;
    private boolean mReportedImpression = false;

    private ProgressDialog mProgressDialog;

    private final InterstitialAdContainerDelegateProvider.InterstitialAdContainerDelegateId mInterstitialContainerDelegateId =
            InterstitialAdContainerDelegateProvider.onDelegateCreated(this);
    /*
     * Whether an incentivized ad has already granted a credit reward.
     */
    protected boolean mRewardCreditGranted = false;

    protected IncentivizedCreditQueue mIncentivizedCreditQueue;

    private final AdVolumeSettings mVolumeSettings;

    public BaseInterstitialController(final Activity context, final BaseInterstitialControllerParameters params) {
        super(context, params);

        mIncentivizedCreditQueue = params.mIncentivizedCreditQueue;
        mVolumeSettings = new AdVolumeSettings(context);

        AdLog.m(LOG_TAG, "contructor called " + getAdSlotName() + " ", getActivityContext());
    }

    public AdContainer getAdContainer() {
        return mAdContainer;
    }

    Interstitial.DisplayState getDisplayState() {
            return mDisplayState;
    }

    Interstitial.LoadState getLoadState() {
        return mLoadState;
    }

    long getAttemptStartTime() {
        return mAttemptStartTime;
    }

    long getDisplayStartTime() {
        return mDisplayStartTime;
    }

    void loadAd() {
        AdLog.m(LOG_TAG, "loading " + getAdSlotName() + " ", getActivityContext());
        mLoadState = Interstitial.LoadState.LOADING_AD;
        mLoadStartTime = System.currentTimeMillis();
        // The load counts as a precache only when no show() is waiting for it.
        mIsPrecache = mDisplayState == Interstitial.DisplayState.IDLE;
        getAndUpdateRequestId();

        getReportService().reportLoadAd(getAdSlotName(),
                                        getAdSlotType(),
                                        mRequestId,
                                        mIsPrecache);
    }

    void loadAdCreative() {
        mLoadCreativeStartTime = System.currentTimeMillis();
        startCreativeLoadTimeout();
        mCreativeAdapter.loadAd(getActivityContext());
    }

    /**
     * Only acts when no display is in progress, so repeated calls while an ad is waiting, opening
     * or shown are ignored.
     */
    void show(final boolean precachedOnly) {
        if (mDisplayState == Interstitial.DisplayState.IDLE) {
            // A failed precache is discarded so that a fresh ad can be requested,
            // unless only precached ads may be shown.

            if (mLoadState == Interstitial.LoadState.FAILED && !precachedOnly) {
                // Forced because reset() only clears state when the display state is not IDLE, and
                // here it still is.
                reset(true);
            }

            mDisplayState = Interstitial.DisplayState.WAITING_FOR_AD;
            mAttemptStartTime = System.currentTimeMillis();
            getAndUpdateRequestId();

            final long precacheMs;
            // Time since the load started, or zero if nothing was ever loaded. A load started at
            // 1000 and shown at 4500 gives 3500 ms.
            if (mLoadState != Interstitial.LoadState.IDLE) {
                precacheMs = System.currentTimeMillis() - mLoadStartTime;
            } else {
                precacheMs = 0L;
            }
            
            //LineItem id, if loaded, otherwise requestId
            final String impressionId;
            // Uses the line item's impression id once an ad result is present, otherwise the
            // request id, so attempt and failure reports share one id.
            if (mAdResult != null && mAdResult.ad != null) {
                impressionId = mAdResult.ad.getImpressionId();
            } else {
                impressionId = mRequestId;
            }

            getReportService().reportAttemptAd(getAdSlotName(), getAdSlotType(), mLoadState.getJsonValue(), precacheMs, 0, impressionId);

            if (precachedOnly) {
                if (mLoadState == Interstitial.LoadState.LOADING_AD) {
                    // The display state goes back to IDLE before the delegate is told, so a later
                    // show() is accepted.
                    mDisplayState = Interstitial.DisplayState.IDLE;

                    //Need an impression recorded for this use case
                    getReportService().reportFailedAd(getAdSlotName(),
                                                      mAdResult,
                                                      getAdSlotType(),
                                                      System.currentTimeMillis() - mAttemptStartTime,
                                                      0,
                                                      AdEvent.FailedAdCause.AdAbandoned,
                                                      "game called i12.show with precachedOnly and we were still loading.",
                                                      0L
                                                      );
                    getReportService().reportUnavailable(getAdSlotName(),
                                                         impressionId,
                                                         mAdResult,
                                                         AdEvent.FailedAdCause.AdAbandoned
                                                         );

                    notifyDelegateFailedToDisplayAd();
                    return;
                } else if (mLoadState == Interstitial.LoadState.IDLE) {
                    // With no load ever started there is nothing to show, so this is reported as
                    // NoAd.
                    handleAdFailure(AdEvent.FailedAdCause.NoAd, "game called i12.show with precachedOnly flag without ever trying to precache");
                    return;
                } else if (mLoadState == Interstitial.LoadState.FAILED) {
                    // An unfulfilled load maps to an Unfulfilled display failure. Every other load
                    // failure is reported as LoadFailed.
                    handleAdFailure(mFailedLoadAdCause == AdEvent.FailedLoadAdCause.Unfulfilled ? AdEvent.FailedAdCause.Unfulfilled : AdEvent.FailedAdCause.LoadFailed, "game called i12.show with precachedOnly flag but precache failed");
                    return;
                }
            }

            loadAd();
            startDisplayTimeout();

            if (mLoadState == Interstitial.LoadState.AD_READY) {
                presentContainer();
            } else if (mLoadState == Interstitial.LoadState.LOADING_AD) {
                presentLoadingDialog();
            }
        }
    }

    /**
     * This needs to be called whenever an ad ends - not necessarily associated with a dismissal event.
     * This is to ensure that all Interstitial ad tracking is fired.
     */
    protected void adCompleted() {
        AdLog.m(LOG_TAG, "completed " + getAdSlotName() + " ", getActivityContext());

        // With nothing loading or displayed there is nothing to complete. Returning here avoids a
        // second reset.
        if (mDisplayState == Interstitial.DisplayState.IDLE &&
            mLoadState == Interstitial.LoadState.IDLE) {
            return;
        }

        // onAdCompleted runs at most once per ad. Later calls, such as the one from the container
        // being destroyed after closeAd, skip it.
        if (!mAdCompleted) {
            onAdCompleted();
        }
        mAdCompleted = true;
        // Closing the container leads to its destroy callback, which calls back in here.
        // mAdCompleted is already true by then, so the hook does not run again.
        if (mAdContainer != null) {
            mAdContainer.closeAd();
        }
        else if (mDisplayState == Interstitial.DisplayState.OPENING_CONTAINER && !isDirect()) {
            // The container is still opening; it is closed and reset once it has been created.
            return;
        }

        reset();
    }

    protected void handleAdLoadFailure(final AdEvent.FailedLoadAdCause cause, final String message) {
        // The load failure is reported only once, while still loading. A later call reaches only
        // the display-failure branch.
        if (mLoadState == Interstitial.LoadState.LOADING_AD) {
            mLoadState = Interstitial.LoadState.FAILED;

            mFailedLoadAdCause = cause;
            getReportService().reportFailedLoadAd(getAdSlotName(),
                                                  mAdResult,
                                                  getAdSlotType(),
                                                  mIsPrecache,
                                                  System.currentTimeMillis() - mLoadStartTime,
                                                  cause,
                                                  message,
                                                  mCreativesAttempted,
                                                  mDisplayState.getEventState(),
                                                  mRestartState);
            notifyDelegateFailedToLoadAd();
        }

        // A failure during a pending or opening display also counts as a failed display, with the
        // load cause mapped to a display cause.
        if (mDisplayState == Interstitial.DisplayState.WAITING_FOR_AD ||
            mDisplayState == Interstitial.DisplayState.OPENING_CONTAINER) {
            AdEvent.FailedAdCause adCause = AdEvent.FailedAdCause.LoadFailed;

            if (cause == AdEvent.FailedLoadAdCause.Unfulfilled) {
                adCause = AdEvent.FailedAdCause.Unfulfilled;
            } else if (cause == AdEvent.FailedLoadAdCause.AdAbandoned) {
                adCause = AdEvent.FailedAdCause.AdAbandoned;
            }

            handleAdFailure(adCause, message);
        }
    }

    /**
     * This should be called whenever the ad display fails - generally only when loading the ad.
     * It should not be used to indicate that the ad has been dismissed.
     */
    protected void handleAdFailure(final AdEvent.FailedAdCause cause, final String message) {
        long showCreativeMs = 0;

        // One impression outcome per ad. adDidAppear shares this flag, so an ad is never reported
        // as both displayed and failed.
        if (!mReportedImpression) {
            mReportedImpression = true;

            // The creative time stays zero if the container was never opened.
            if (mOpenContainerTime != 0) {
                showCreativeMs = System.currentTimeMillis() - mOpenContainerTime;
            }

            getReportService().reportFailedAd(getAdSlotName(),
                                              mAdResult,
                                              getAdSlotType(),
                                              System.currentTimeMillis() - mAttemptStartTime,
                                              0,
                                              cause,
                                              message,
                                              showCreativeMs);
            final String impressionId = getImpressionId(mAdResult, mRequestId);
            
            // Unfulfilled failures go to their own report. All other causes are reported as
            // unavailable.
            if (cause == AdEvent.FailedAdCause.Unfulfilled) {
                getReportService().reportUnfulfilled(getAdSlotName(), impressionId,getUnfulfilledMask(mAdResult));
            } else {
                getReportService().reportUnavailable(getAdSlotName(),
                                     impressionId,
                                     mAdResult,
                                     cause);
            }

            notifyDelegateFailedToDisplayAd();
        }
        // Runs even when the failure was already reported, so the ad always ends and state resets.
        adCompleted();
    }

    protected void onAdCompleted() {
    }

    /**
     * Flag that the ad appeared, and send all reporting.
     */
    void adDidAppear() {
        AdLog.m(LOG_TAG, "displayed " + getAdSlotName() + " ", getActivityContext());

        mDisplayState = Interstitial.DisplayState.DISPLAYED_AD;
        cancelDisplayTimeout();
        cancelCreativeLoadTimeout();

        // If closing is already allowed, the adapter is told now. Otherwise the close delay hook
        // starts.
        if (isCloseAllowed()) {
            mCreativeAdapter.onCloseAllowedChanged();
        } else {
            startCloseDelay();
        }

        mDisplayStartTime = System.currentTimeMillis();
        setAdImpressionDetails();

        // Display and impression are reported once per ad. Needs mAdResult and its ad to be set.
        if (!mReportedImpression) {
            mReportedImpression = true;

            getReportService().reportDisplayedAd(mAdResult.ad,
                                                 System.currentTimeMillis() - mAttemptStartTime,
                                                 System.currentTimeMillis() - mOpenContainerTime,
                                                 0);
            getReportService().reportImpression(mAdResult.ad);
        }

        notifyDelegateDisplayedAd();
    }

    void reset() {
        reset(false);
    }

    /**
     * Reset all state as a result of the current ad being dismissed and behave as if in IDLE state
     */
    void reset(final boolean forceReset) {
        // Restores the volume set in presentContainer before any other teardown.
        mVolumeSettings.restoreVolume();

        // A dismissal is reported only for an ad that was actually displayed. This happens before
        // the adapter is destroyed and needs mAdResult to be non-null.
        if (mDisplayState == Interstitial.DisplayState.DISPLAYED_AD) {
            getReportService().reportDismissedAd(mAdResult.ad, System.currentTimeMillis() - mDisplayStartTime);
            notifyDelegateDismissedAd();
        }

        if (mCreativeAdapter != null) {
            mCreativeAdapter.destroyAd();
            mCreativeAdapter = null;
        }

        // Without force, a reset while the display is IDLE keeps the load state, the ad result and
        // the request id. A precached ad survives that way.
        if (forceReset || mDisplayState != Interstitial.DisplayState.IDLE) {
            mDisplayState = Interstitial.DisplayState.IDLE;
            mLoadState = Interstitial.LoadState.IDLE;
            mRestartState = AdEvent.RestartState.Never;

            // A destroy requested during display runs now. The return skips the field clearing
            // below.
            if (mDestroyDeferred) {
                mDestroyDeferred = false;
                destroy();
                return;
            }

            mAdResult = null;
            mRequestId = null;
            mAdContainer = null;
            mReportedImpression = false;
            mAdCompleted = false;
            mFailedLoadAdCause = null;
            mCreativesAttempted = 0;
            mLoadCompleteTime = 0L;
            mLastContainerHiddenTime = 0L;
            mLastContainerVisibleTime = 0L;
            mOpenContainerTime = 0L;
            mProviderFailed = false;
            mClientTargetingFailed = false;

            dismissProgressDialog();
            cancelDisplayTimeout();
            cancelCreativeLoadTimeout();
            cancelCloseDelay();
            cancelPendingReportBackgrounded();
        }

        if (mConfirmDismissDialog != null) {
            mConfirmDismissDialog.dismiss();
            mConfirmDismissDialog = null;
        }

        // The reward flag is cleared on every reset, forced or not.
        mRewardCreditGranted = false;
    }

    /**
     * Permanently destroy the Interstitial Controller.
     * If an ad is still being displayed, destruction is deferred until it is reset.
     */
    public void destroy() {
        // The controller cannot be torn down while an ad is on screen. reset() finishes the job
        // later.
        if (getDisplayState() != Interstitial.DisplayState.IDLE) {
            mDestroyDeferred = true;
            return;
        }
        // Handle a discard
        if (mLoadState == Interstitial.LoadState.AD_READY) {
            getReportService().reportDiscardedAd(mAdResult.ad,
                                                 System.currentTimeMillis() - mLoadCompleteTime,
                                                 AdEvent.DiscardCause.Destroyed);
        }
        reset(true);

        // Unregister this controller as a container delegate
        InterstitialAdContainerDelegateProvider.onDelegateDestroyed(mInterstitialContainerDelegateId);
    }

    /**
     * Show the progress dialog if an ad is being downloaded.
     */
    private void presentLoadingDialog() {
        mProgressDialog = new ProgressDialog(getActivityContext());

        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage("Loading...");
        // The game stays visible behind the spinner.
        mProgressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The user cannot cancel the spinner. It goes away only through dismissProgressDialog.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            // If dismissing fails, the error is logged and the reference is still cleared, so
            // reset continues.
            try {
                mProgressDialog.dismiss();
            } catch (final Exception e) {
                AdLog.e(LOG_TAG, "Could not properly dismiss progress dialog", e);
            }
            mProgressDialog = null;
        }
    }

    private void presentContainer() {
        // Guards against opening the container twice, for example from show() and from onLoadedAd.
        if (mDisplayState != Interstitial.DisplayState.OPENING_CONTAINER) {
            mDisplayState = Interstitial.DisplayState.OPENING_CONTAINER;

            mOpenContainerTime = System.currentTimeMillis();

            mVolumeSettings.setDesiredVolume(getVolumeForAd());

            // Activity start is reported only for incentivized ads.
            if (mAdResult.ad.isIncentivized()) {
                getReportService().reportActivityStarted(mAdResult.ad);
            }

            final long startMs = System.currentTimeMillis() - mAttemptStartTime;
            getReportService().reportShowLineItem(getAd(mAdResult), startMs);

            // Direct ads are shown by the adapter itself. Translucent ads use a dialog, and the
            // rest use a new activity. The dialog and the activity find this controller through
            // the delegate id.
            if (isDirect()) {
                mCreativeAdapter.showDirectAd();
            } else if (mCreativeAdapter.isAdTranslucent()) {
                final Dialog dialog = new InterstitialTranslucentDialog(getActivityContext(), mInterstitialContainerDelegateId.getId());
                dialog.show();
            } else {
                final Intent intent = new Intent(getActivityContext(), InterstitialActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("DELEGATE_ID", mInterstitialContainerDelegateId.getId());

                getActivityContext().startActivity(intent);
            }
        }
    }

    private void setAdImpressionDetails() {
        String network = null;
        String networkCreativeId = null;
        // Loaded by name so this works when that adapter class is absent. Network and creative id
        // then stay null.
        final Class moPubInterstitialCreativeAdapterClass = ReflectionClass.load("com.meldelix.sdk.mobileads.mopubintegration.MoPubInterstitialCreativeAdapter");

        if (moPubInterstitialCreativeAdapterClass != null &&
            moPubInterstitialCreativeAdapterClass.isAssignableFrom(mCreativeAdapter.getClass())) {
            final ReflectionMethod getNetworkMethod = new ReflectionMethod(moPubInterstitialCreativeAdapterClass, "getNetwork");
            network = (String) getNetworkMethod.invokeObject(mCreativeAdapter);

            final ReflectionMethod getNetworkCreativeIdMethod = new ReflectionMethod(moPubInterstitialCreativeAdapterClass, "getNetworkCreativeId");
            networkCreativeId = (String) getNetworkCreativeIdMethod.invokeObject(mCreativeAdapter);
        }

        DefaultAdLocalStorage.setLastFullscreenAdImpressionDetails(getActivityContext(), new AdImpressionDetails(
                mAdResult.ad,
                network,
                networkCreativeId
        ));
    }

    // This method and #cancelCloseDelay are no-op hooks that subclasses may override.
    void startCloseDelay() {
    }

    void cancelCloseDelay() {

    }

    abstract void startDisplayTimeout();
    abstract void cancelDisplayTimeout();
    abstract void startCreativeLoadTimeout();
    abstract void cancelCreativeLoadTimeout();

    abstract void notifyDelegateFailedToLoadAd();
    abstract void notifyDelegateLoadedAd();
    abstract void notifyDelegateFailedToDisplayAd();
    abstract void notifyDelegateDisplayedAd();
    abstract void notifyDelegateDismissedAd();
    abstract void notifyDelegateSkippedAd();

    ////////////////////////////////////////////////////////
    // CreativeAdapterDelegate Section
    ///////////////////////////////////////////////////////

    protected String getAndUpdateRequestId() {
        // One id per ad cycle. It is reused until reset clears it.
        if (mRequestId == null) {
            mRequestId = UUID.randomUUID().toString();
        }
        return mRequestId;
    }

    @Override
    public void onLoadedAd(final CreativeAdapter creativeAdapter) {
        // Callbacks from an adapter that was replaced or destroyed are ignored. The same check is
        // used in the callbacks below.
        if (mCreativeAdapter == creativeAdapter) {
            mLoadState = Interstitial.LoadState.AD_READY;
            mLoadCompleteTime = System.currentTimeMillis();

            getReportService().reportLoadedAd(mAdResult.ad,
                                              mIsPrecache,
                                              false,
                                              System.currentTimeMillis() - mLoadStartTime,
                                              System.currentTimeMillis() - mLoadCreativeStartTime,
                                              mCreativesAttempted,
                                              mDisplayState.getEventState(),
                                              mRestartState);

            notifyDelegateLoadedAd();

            // A show() waiting for this load now removes the spinner and opens the container.
            if (getDisplayState() == Interstitial.DisplayState.WAITING_FOR_AD) {
                dismissProgressDialog();
                presentContainer();
            }
        }
    }

    @Override
    public void onFailedToLoadAd(final CreativeAdapter creativeAdapter, final String message) {
        if (mCreativeAdapter == creativeAdapter) {
            cancelCreativeLoadTimeout();

            // For a third-party line item only mProviderFailed is set. mFailedLoadAdCause keeps
            // its earlier value, which may be null.
            if (mAdResult != null &&
                mAdResult.ad != null &&
                mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty) {
                mProviderFailed = true;

                getReportService().reportFailedLoadLineItem(mAdResult.ad,
                                                            System.currentTimeMillis() - mLoadStartTime,
                                                            AdEvent.FailedLoadLineItemCause.ProviderFailed,
                                                            message);
            } else {
                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;

                getReportService().reportFailedLoadLineItem(getAdSlotName(),
                                                            mRequestId,
                                                            null,
                                                            System.currentTimeMillis() - mLoadStartTime,
                                                            AdEvent.FailedLoadLineItemCause.LoadContentFailed,
                                                            message);
            }
            handleAdLoadFailure(mFailedLoadAdCause, message);
        }
    }

    @Override
    public void onDisplayedDirectAd(final CreativeAdapter creativeAdapter) {
        if (mCreativeAdapter == creativeAdapter) {
            adDidAppear();
        }
    }

    @Override
    public void onFailedToDisplayDirectAd(final CreativeAdapter creativeAdapter) {
        if (mCreativeAdapter == creativeAdapter) {
            handleAdFailure(AdEvent.FailedAdCause.DisplayFailed, "onFailedToDisplayDirectAd");
        }
    }

    @Override
    public void onDirectAdClosed(final CreativeAdapter creativeAdapter) {
        if (mCreativeAdapter == creativeAdapter) {
            adCompleted();
        }
    }

    @Override
    public void onClickedAd(final CreativeAdapter creativeAdapter) {
        if (mAdResult.ad.shouldCloseOnClickthrough() && mAdContainer != null) {
            mAdContainer.closeAd();
        }
    }

    //////////////////////////////////////////////////////
    // InterstitialAdContainerDelegat Section
    /////////////////////////////////////////////////////

    @Override
    public void onAdContainerCreated(final AdContainer adContainer) {
        // Handle the case where precache fails and the ad dismisses itself before the container appears.
        // Just close the dialog or activity since it has no ad content in it.
        if (mLoadState != Interstitial.LoadState.AD_READY) {
            // Without a ready ad the container has no content and is closed at once.
            adContainer.closeAd();
        } else {
            mAdContainer = adContainer;

            // The ad completed while the container was opening, so the container is closed and
            // state is reset here.
            if (mAdCompleted) {
                // If the ad was completed (eg, app went into background during opening of full screen)
                // and we don't close the ad, there will be two views. The ad container will still be
                // blocking the screen even though the ad isn't being displayed.
                mAdContainer.closeAd();
                reset();
            } else {
                mCreativeAdapter.showAd(mAdContainer);
                adDidAppear();
            }
        }
    }

    @Override
    public void onAdContainerVisible(final AdContainer adContainer) {
        if (mAdContainer == adContainer) {
            if (mCreativeAdapter != null) {
                mCreativeAdapter.onAdVisible();
            }

            mLastContainerVisibleTime = System.currentTimeMillis();

            // The display time restarts on each return to the foreground, so each backgrounded
            // report covers only the latest visible stretch.
            if (mDisplayState == Interstitial.DisplayState.DISPLAYED_AD) {
                mDisplayStartTime = System.currentTimeMillis();
            }

            // A resume is reported only after an earlier hide. Hidden at 2000 and visible at 9000
            // reports a 7000 ms gap.
            if (mLastContainerHiddenTime != 0) {
                getReportService().reportResumedAd(mAdResult.ad,
                                                   mDisplayState.getEventState(),
                                                   mLastContainerVisibleTime - mLastContainerHiddenTime,
                                                   false /* reportedThrottled */);
            }
        }
    }

    @Override
    public void onAdContainerHidden(final AdContainer adContainer) {
        if (mAdContainer == adContainer) {
            if (mCreativeAdapter != null) {
                mCreativeAdapter.onAdHidden();
            }

            // When an ad goes into the background, track how long it's been displayed for as well as how much time the app has been displayed for.
            mLastContainerHiddenTime = System.currentTimeMillis();

            // Nothing is reported for a container that was never visible.
            if (mLastContainerVisibleTime != 0) {
                // We need to make a local reference to these variables so the runnable can track them properly.
                final long displayMs = mLastContainerHiddenTime - mDisplayStartTime;
                // Backgrounded time is only counted once the ad has been displayed.
                final long backgroundDurationMs = mDisplayState == Interstitial.DisplayState.DISPLAYED_AD ? displayMs : 0;
                final AdEvent.DisplayState displayState = mDisplayState.getEventState();

                // A new hide replaces any report still pending, so quick hide and show cycles
                // produce one report.
                cancelPendingReportBackgrounded();

                // Due to a number of factors, a user may quickly bring the ad container into the foreground and then back into the background.
                // So to prevent messy reports that pollute data, we delay the reporting of this by several seconds.
                mReportBackgroundedAdRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // A reset may have cleared the result before the runnable runs. reset also
                        // cancels the runnable.
                        if (mAdResult != null) {
                            getReportService().reportBackgroundedAd(mAdResult.ad,
                                                                    displayState,
                                                                    0,
                                                                    displayMs,
                                                                    backgroundDurationMs);
                        }
                    }
                };

                // 10000 ms delay before the backgrounded report is sent.
                getHandler().postDelayed(mReportBackgroundedAdRunnable, 10000);
            }
        }
    }

    private void cancelPendingReportBackgrounded() {
        if (mReportBackgroundedAdRunnable != null) {
            getHandler().removeCallbacks(mReportBackgroundedAdRunnable);
        }
        mReportBackgroundedAdRunnable = null;
    }

    @Override
    public void onAdContainerDestroyed(final AdContainer adContainer) {
        if (mAdContainer == adContainer) {
            adCompleted();
        }
    }

    @Override
    public void onUserRequestedClose(final AdContainer adContainer) {
        // Close requests are ignored for other containers and while closing is not yet allowed.
        if (mAdContainer == adContainer && isCloseAllowed()) {
            if (mCreativeAdapter != null) {
                mCreativeAdapter.requestClose();
            } else {
                // No creative adapter is present, so the ad can be completed directly.
                adCompleted();
            }
        }
     }

    @Override
    public void onIncentivizedAdCredit() {
        if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "onIncentivizedAdCredit");
        }
        // Credit is granted at most once per ad. The flag is cleared in reset.
        if (!mRewardCreditGranted) {
            mRewardCreditGranted = true;
            final LineItem ad;
            if (mAdResult != null) {
                ad = mAdResult.ad;
            } else {
                ad = null;
            }

            if (ad != null) {
                final IncentivizedReward reward = ad.getIncentivizedReward();

                // Only a reward that has worth is reported, queued and congratulated.
                if (reward != null && reward.hasWorth()) {
                    getReportService().reportActivityClientComplete(ad);

                    if (mIncentivizedCreditQueue != null) {
                        mIncentivizedCreditQueue.addCredit(ad.getIncentivizedCredit());
                    }

                    // Needs mCreativeAdapter to be non-null when credit arrives.
                    mCreativeAdapter.showToast(ad.getIncentivizedCongratsMsg(), ad.getToastDuration());
                }
            }
        }
    }

    @Override
    public void onCreativeAdapterRequestClose(final CreativeAdapter creativeAdapter) {
        // Closing an incentivized ad before credit was granted asks the user to confirm first.
        if (!mRewardCreditGranted &&
                mAdResult.ad.isIncentivized()) {
            handleIncentivizedCloseBeforeCredit();
        } else if (mAdContainer != null) {
            mAdContainer.closeAd();
        }
    }

    @Override
    public void handleSerialW2EProceed() {
    }

    protected final boolean isDirect() {
        // Without an adapter the ad is treated as not direct.
        return mCreativeAdapter != null ? mCreativeAdapter.isDirect() : false;
    }

    protected void handleIncentivizedCloseBeforeCredit() {
        if (getAdContainer() != null) {
            // Any earlier confirm dialog is dismissed, so only one is shown.
            if (mConfirmDismissDialog != null) {
                mConfirmDismissDialog.dismiss();
                mConfirmDismissDialog = null;
            }

            // Whole seconds in the ad. For example, 12500 ms becomes 12.
            final long mDurationInAd = (System.currentTimeMillis() - getDisplayStartTime()) / 1000;
            mConfirmDismissDialog =
                    BaseCreativeAdapter.getConfirmDismissDialog(
                        getAdContainer().getContext(),
                        mAdResult.ad,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                getReportService().reportActivityCancelDialog(mAdResult.ad, mDurationInAd, true);
                                dialog.dismiss();
                                // Confirming the close ends the ad without granting credit.
                                adCompleted();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                getReportService().reportActivityCancelDialog(mAdResult.ad, mDurationInAd, false);
                                // Declining resumes the ad that was paused while the dialog was
                                // shown.
                                mCreativeAdapter.onAdVisible();
                            }
                        }
                    );

            mConfirmDismissDialog.show();
            // The ad is treated as hidden while the dialog covers it.
            mCreativeAdapter.onAdHidden();
        }
    }
}
