/*
 * Drives one cross-promotion ad slot through a single load cycle. loadAd sets LOADING_AD, tags the
 * request with an id and asks the remote service to select ads, passing itself as the listener.
 * onSelectAdsComplete drops replies whose id does not match. Otherwise it either marks the slot
 * AD_READY or goes through handleAdFailure to FAILED, reporting the outcome and calling the
 * subclass's abstract notify hooks. reportUnfulfilled later maps the load state at that moment to
 * a failure cause, and reset (also called by destroy) clears all state so the next loadAd draws a
 * new request id.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdEvent.DisplayState;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedAdCause;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedLoadAdCause;
import com.meldelix.sdk.mobileads.model.AdEvent.RestartState;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

abstract class BaseXPromoController extends BaseAdSlotController implements SelectAdsListener {
    private static final String LOG_TAG = BaseXPromoController.class.getSimpleName();

    /**
     * Load progress of the slot, with each state carrying a lowercase JSON string.
     */
    enum LoadState {
        IDLE("idle"),
        LOADING_AD("loading"),
        AD_READY("ready"),
        FAILED("failed");

        private final String mJsonValue;

        private LoadState(String jsonValue) {
            this.mJsonValue = jsonValue;
        }

        public String getJsonValue() {
            return this.mJsonValue;
        }

        /**
         * True only for the two terminal states, so IDLE and LOADING_AD both count as not yet
         * completed.
         */
        public boolean hasCompletedLoading() {
            return this == AD_READY || this == FAILED;
        }
    }
    private LoadState mLoadState = LoadState.IDLE;
    /**
     * Set by loadAd and compared in onSelectAdsComplete to discard stale replies; null again after
     * reset.
     */
    private String mRequestId = null;
    /**
     * Set only when a load fails, so reportUnfulfilled can tell a server unfulfilled response
     * apart from other load failures.
     */
    private FailedLoadAdCause mFailedLoadCause = null;
    private AdSlotResult mAdResult = null;

    public BaseXPromoController(final Activity activityContext, final BaseXPromoControllerParameters parameters) {
        super(activityContext, parameters);
    }

    public void reportUnfulfilled() {
        // IDLE means no load was attempted (NoAd), LOADING_AD means the load was still pending
        // (AdAbandoned), FAILED splits on the stored cause, and AD_READY means an ad loaded but
        // was not shown.
        FailedAdCause cause;
        if (mLoadState == LoadState.IDLE) {
            cause = FailedAdCause.NoAd;
        } else if (mLoadState == LoadState.LOADING_AD) {
            cause = FailedAdCause.AdAbandoned;
        } else if (mLoadState == LoadState.FAILED) {
            if (mFailedLoadCause == FailedLoadAdCause.Unfulfilled) {
                cause = FailedAdCause.Unfulfilled;
            } else {
                cause = FailedAdCause.LoadFailed;
            }
        } else {
            // Ad failed to display (LoadState.AD_READY)
            // Report this as FailedAdCause.DisplayFailed
            cause = FailedAdCause.DisplayFailed;
        }

        // Only the Unfulfilled cause goes to reportUnfulfilled with a bitmask taken from the
        // result; every other cause goes to reportUnavailable with the result and cause.
        if (cause == FailedAdCause.Unfulfilled) {
            String bitmask = getUnfulfilledMask(mAdResult);
            getReportService().reportUnfulfilled(getAdSlotName(), getImpressionId(getAdResult(), getRequestId()), bitmask);
        } else {
            getReportService().reportUnavailable(getAdSlotName(), getImpressionId(getAdResult(), getRequestId()), mAdResult, cause);
        }
    }

    // Accessor for mLoadState
    protected LoadState getLoadState() {
        return mLoadState;
    }

    // Accessor
    protected String getRequestId() {
        return mRequestId;
    }

    protected void loadAd() {
        mLoadState = LoadState.LOADING_AD;
        mLoadStartTime = System.currentTimeMillis();

        // The request id is kept until reset() clears it.
        if (mRequestId == null) {
            mRequestId = UUID.randomUUID().toString();
        }

        getReportService().reportLoadAd(getAdSlotName(), getAdSlotType(), mRequestId, false /* isPreload */);
        // Asks for exactly this one slot with a count of 1; the reply arrives in
        // onSelectAdsComplete.
        getRemoteService().selectAds(Collections.singletonList(getAdSlotName()), mRequestId, getLocalTargetingParameters(), 1, this);
    }

    protected void handleAdFailure(FailedLoadAdCause cause, String errorDetails) {
        // The guard makes each load fail at most once: a second call, or one arriving after the ad
        // is ready, is ignored, so nothing is reported or notified twice.
        if (mLoadState == LoadState.LOADING_AD) {
            // A null cause is recorded as AdAbandoned.
            mFailedLoadCause = cause == null ? FailedLoadAdCause.AdAbandoned : cause;
            mLoadState = LoadState.FAILED;
            getReportService().reportFailedLoadAd(
                    getAdSlotName(),
                    mAdResult,
                    getAdSlotType(),
                    false /* isPreload */,
                    System.currentTimeMillis() - mLoadStartTime,
                    mFailedLoadCause,
                    errorDetails,
                    1, // numSlots
                    DisplayState.Idle,
                    RestartState.Never);

            notifyDelegateFailedToLoadAd();
        }
    }

    // Accessor for mAdResult
    protected AdSlotResult getAdResult() {
        // Only logs when no result is held; callers still receive null.
        if (mAdResult == null) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "XPromo ad has not been retrieved");
            }
        }

        return mAdResult;
    }

    public void destroy() {
        reset();
    }

    // Prepares this slot to be restarted, but does not report any unfulfilled
    // and does not notify any delegate.
    protected void reset() {
        mLoadState = LoadState.IDLE;
        mAdResult = null;
        mRequestId = null;
        mFailedLoadCause = null;
    }


    // ------------
    // Subclass delegate notifications
    // ------------
    abstract void notifyDelegateLoadedAd();

    abstract void notifyDelegateFailedToLoadAd();


    // ------------
    // SelectAdsListener implementation
    // ------------
    @Override
    public void onSelectAdsComplete(String requestId, List<AdSlotResult> results) {

        if (mRequestId == null || !mRequestId.equals(requestId)) {
            // This result is for a request we no longer care about. Drop it.
            return;
        }

        // Cleared first so that an empty result list leaves null, which is then reported as
        // NoSelectAdsResult.
        mAdResult = null;
        if (results.size() > 0) {
            mAdResult = results.get(0);
        }

        // The checks run in order: no result, a non-empty server unfulfilled bitmask, an empty ad
        // list, then the ad model's own validation. The first match decides the cause, so a result
        // with both a bitmask and no ads counts as Unfulfilled.
        if (mAdResult == null) {
            handleAdFailure(FailedLoadAdCause.NoSelectAdsResult, "mAdResult was null");
        } else if (!TextUtils.isEmpty(mAdResult.serverUnfulfilledBitmask)) {
            handleAdFailure(FailedLoadAdCause.Unfulfilled, mAdResult.errorMessage);
        } else if (mAdResult.ads.size() == 0) {
            handleAdFailure(FailedLoadAdCause.InvalidSelectAdsResult, mAdResult.errorMessage);
        } else {
            AdValidation validation = validateAdModel(mAdResult.ad);
            if (!validation.isValid()) {
                handleAdFailure(FailedLoadAdCause.LoadLineItemFailed, validation.errorMessage);
            } else {
                // The load time reported below is measured from the start time stamped in loadAd.
                mLoadState = LoadState.AD_READY;

                getReportService().reportLoadedAd(
                        mAdResult.ad,
                        false    /* isPreload */,
                        false    /* isCached */,
                        System.currentTimeMillis() - mLoadStartTime,
                        0, // cacheDuration
                        1, // numSlots
                        DisplayState.Idle,
                        RestartState.Never);

                notifyDelegateLoadedAd();
            }
        }
    }

}
