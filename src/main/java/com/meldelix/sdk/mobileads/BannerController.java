/*
 * Runs one rotating banner slot. It asks the remote service for line items, builds and loads a
 * creative adapter for the first one that is usable, and shows it in the ad container while a
 * display attempt is open. It then posts the next rotation on the handler. Two state fields drive
 * everything: the load state (idle, loading, failed, ready) and the display state (hidden, ready
 * to rotate, displayed, rotation failed). Beside them sit a current and a queued pair of result
 * and adapter, and a queued pair is promoted only in presentAd. Container visibility callbacks
 * start and stop the cycle, and nearly every transition is reported to the report service.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Serves as the banner's public API, the container's visibility delegate, each creative adapter's
 * delegate and the ad selection callback, so all of these entry points read and write the same
 * fields. The shown code takes no locks; only mDestroyed is volatile.
 */
class BannerController extends BaseAdSlotController implements BannerAd, BannerAdContainerDelegate, CreativeAdapterDelegate, SelectAdsListener {

    // ////////////////////////////////////////////////////////////////////
    // Constants / Locals
    // ////////////////////////////////////////////////////////////////////

    private static final String LOG_TAG = BannerController.class.getSimpleName();

    interface Banner {
        /**
         * Tracks the pending ad request; its JSON value is sent as the load state in
         * reportAttemptAd.
         */
        enum LoadState {
            IDLE("idle"),              // This is the starting state.
            LOADING_AD("loading"),
            FAILED_TO_LOAD_AD("failed"),
            AD_READY("ready");

            private final String mJsonValue;
            private LoadState (String jsonValue) { this.mJsonValue = jsonValue; }

            public String getJsonValue() { return this.mJsonValue; }
        }

        /**
         * Tracks what the slot is doing with the container; READY_TO_ROTATE marks an open display
         * attempt, and only in that state does presentAd show a ready ad.
         */
        enum DisplayState {
            READY_TO_ROTATE,
            ROTATION_FAILED,
            DISPLAYED_AD,
            HIDDEN // This is the starting state.
            ;

            /**
             * READY_TO_ROTATE maps to Waiting and DISPLAYED_AD to Displayed; ROTATION_FAILED and
             * HIDDEN both map to Idle. The loaded and failed load reports carry this value.
             */
            public AdEvent.DisplayState getEventState() {
                return (this == READY_TO_ROTATE) ? AdEvent.DisplayState.Waiting
                        : (this == DISPLAYED_AD) ? AdEvent.DisplayState.Displayed
                        : AdEvent.DisplayState.Idle;
            }
        }
    }

    // There are multiple reason for rotation to be stopped. Because of which,
    // rotation will not start back again.
    enum RotationStoppedCause {
        /**
         * Reported by startRotation when the interval resolves to zero or less and the last load
         * did not fail.
         */
        RotationIntervalZero("ROTATION_INTERVAL_ZERO"),
        /**
         * Reported by rotate when mRenderCount has reached the line item's nonzero rotation cap.
         */
        RotationCap("ROTATION_CAP"),
        /**
         * Reported by onAdContainerHidden when a rotation runnable was still referenced.
         */
        Disabled("DISABLED");

        private final String mJsonValue;
        private RotationStoppedCause (String jsonValue) { this.mJsonValue = jsonValue; }

        public String getJsonValue() { return this.mJsonValue; }
    }

    // ////////////////////////////////////////////////////////////////////
    // SDK Members
    // ////////////////////////////////////////////////////////////////////

    // Queued ad result
    protected AdSlotResult mQueuedAdResult;

    // Current ad result
    protected AdSlotResult mAdResult;

    // Current CreativeAdapter
    protected CreativeAdapter mCreativeAdapter;

    // Queued CreativeAdapter
    protected CreativeAdapter mQueuedCreativeAdapter;

    // Current Load State
    protected Banner.LoadState mLoadState = Banner.LoadState.IDLE;

    // Banner LineItem Display State
    protected Banner.DisplayState mDisplayState = Banner.DisplayState.HIDDEN;

    /**
     * Set by rotate each time it opens a display attempt; reportDisplayedAd and reportFailedAd
     * measure the attempt duration from it.
     */
    private long mAttemptStartTime;
    /**
     * Stamped just before the queued adapter starts loading; handleAdLoad reports the creative
     * load time from it.
     */
    private long mCreativeLoadStartTime;
    /**
     * Reset to Unfulfilled for each selection and overwritten with LoadLineItemFailed whenever a
     * line item is rejected; loadNextCreative passes it on when no candidates remain.
     */
    private AdEvent.FailedLoadAdCause mFailedLoadAdCause; // used to determine cause of load failure in the event of last attempted ad
    // Controller delegate.
    private BannerAdDelegate mAdDelegate;
    // Rotation
    private Runnable mRotationDelayRunnable = null;
    // used to talk to the Facebook creative adapter
    private FacebookDelegate mFBDelegate = null;
    // Track if an ad load is for precache
    private boolean mIsPrecache = false;
    /**
     * Incremented once per opened attempt; reports pass mAttemptCount - 1, so the first attempt is
     * reported as 0.
     */
    private int mAttemptCount = 0;
    // Report rotation disable at some point
    private long mLastHiddenTime = 0L;
    /**
     * Zero until the container has been visible once; while zero, the elapsed durations in the
     * stop reports are sent as 0.
     */
    private long mLastVisibleTime = 0L;
    /**
     * One-based count of visibility events, sent with reportEnableRotation.
     */
    private int mVisibleCount = 0;
    // Report rotation events
    private boolean mIsRotating = false;
    /**
     * Time the current rotation timer was posted; onLoadedAd uses it to keep the elapsed part of
     * an interval when it reschedules.
     */
    private long mRotationStartTime = 0L;
    /**
     * Interval in seconds last resolved by getBannerRotationInterval.
     */
    private int mRotationInterval = 0;
    // Rotation render cap
    private int mRenderCount = 0;
    /**
     * Reset to 0 whenever the container hides, whereas mRenderCount is reset only on the first
     * startRotation; the rotation cap is checked against mRenderCount.
     */
    private int mRenderCountSinceRotationEnabled = 0;
    // Request ID
    protected String mRequestId = null;
    // Destroy
    private volatile boolean mDestroyed = false;
    // Creative load timeout
    private Runnable mCreativeLoadTimeoutRunnable = null;
    // Container
    private final AdContainer mAdContainer;

    // ////////////////////////////////////////////////////////////////////
    // Constructors / initializers
    // ////////////////////////////////////////////////////////////////////

    public BannerController(Activity activity, BannerControllerParameters params) {
        super(activity, params);
        // The container that presentAd hands to each newly shown adapter.
        mAdContainer = params.mAdContainer;
        AdLog.m(LOG_TAG, "constructor called " + getAdSlotName() + " ", getActivityContext());
    }

    // ////////////////////////////////////////////////////////////////////
    // Private methods
    // ////////////////////////////////////////////////////////////////////

    CreativeAdapter createCreativeAdapter(LineItem adModel) {
        // Chooses an adapter by creative type and returns null for any combination it cannot
        // build. loadNextCreative treats that null as ContentUnsupported and moves on.
        CreativeAdapter creativeAdapter = null;
        switch (adModel.getAdCreativeType()) {
            case Image:
                creativeAdapter = new ImageCreativeAdapter(adModel, ImageCreativeAdapter.PlacementType.Banner, this, getReportService());
                break;

            case Rich:
                // Line items with internal features access get the internal MRAID adapter, which
                // also receives mFBDelegate. setFacebookDelegate therefore only affects adapters
                // created after it is called.
                creativeAdapter = adModel.hasInternalFeaturesAccess() ?
                        new MRAIDInternalCreativeAdapter(adModel, MRAIDWebView.PlacementType.Inline, this, mFBDelegate, getReportService()) :
                        new MRAIDCreativeAdapter(adModel, MRAIDWebView.PlacementType.Inline, this, getReportService());
                break;

            case ThirdParty:
                // Only one provider id is supported. Its factory class is resolved by name at run
                // time, and its instantiate method is invoked with a null receiver and a map of
                // named parameters. Any other provider id leaves the adapter null.
                String providerId = adModel.getProviderId();
                if (providerId != null && providerId.equals("mopub")) {
                    Class moPubCreativeAdapterFactoryClass = ReflectionClass.load("com.meldelix.sdk.mobileads.mopubintegration.MoPubCreativeAdapterFactory");
                    Map<String, Object> params = new HashMap<>();
                    params.put("CreativeAdapterFactoryAppID", mAppId);
                    params.put("CreativeAdapterFactoryAd", adModel);
                    params.put("CreativeAdapterFactoryDelegate", this);
                    params.put("CreativeAdapterFactoryReportService", getReportService());
                    params.put("CreativeAdapterFactoryAdConfiguration", getConfiguration());
                    params.put("CreativeAdapterFactoryAdImpressionDetails", getLocalTargetingParameters());
                    ReflectionMethod ref = new ReflectionMethod(moPubCreativeAdapterFactoryClass, "instantiate", CreativeAdapterType.class, Map.class);
                    Object creativeAdapterObject = ref.invokeObject(null, CreativeAdapterType.CreativeBannerAdapter, params);
                    // Anything that is not a CreativeAdapter, including null, is discarded, which
                    // leaves the result null.
                    if (creativeAdapterObject instanceof CreativeAdapter) {
                        creativeAdapter = (CreativeAdapter)creativeAdapterObject;
                    }
                }
                break;
        }

        if (creativeAdapter == null) {
            AdLog.e(LOG_TAG, "CreativeAdapter not implemented for [" + adModel.getAdCreativeType() + ", " + adModel.getProviderId() + "]");
        }

        return creativeAdapter;
    }

    @Override
    public void precache() {
        // A load starts only from IDLE or FAILED_TO_LOAD_AD; precaching while loading or while an
        // ad is ready does nothing.
        if (this.mLoadState != Banner.LoadState.LOADING_AD && this.mLoadState != Banner.LoadState.AD_READY) {
            loadAd();
        }
    }

    /**
     * Starts a fresh selection request for up to the configured maximum number of banner line
     * items. mIsPrecache is true unless a display attempt is open, that is unless the display
     * state is READY_TO_ROTATE.
     */
    private void loadAd() {
        AdLog.m(LOG_TAG, "loading " + getAdSlotName() + " ", getActivityContext());

        this.mLoadState = Banner.LoadState.LOADING_AD;
        // onSelectAdsComplete drops any response whose id differs, so each new load supersedes any
        // earlier request still in flight.
        this.mRequestId = UUID.randomUUID().toString();
        // Line item and load reports measure their durations from this inherited timestamp.
        this.mLoadStartTime = System.currentTimeMillis(); // set timestamp for current ad load time
        // Check if this was a precache call when the ad container is still hidden
        this.mIsPrecache = mDisplayState != Banner.DisplayState.READY_TO_ROTATE;

        // Report loadAd
        getReportService().reportLoadAd(getAdSlotName(), getAdSlotType(), this.mRequestId, this.mIsPrecache);

        // Load the ad
        getRemoteService().selectAds(Collections.singletonList(getAdSlotName()), this.mRequestId, getLocalTargetingParameters(), getConfiguration().getMaxBannerLineItems(), this);
    }

    /**
     * mCreativesAttempted was already counted for this creative in loadNextCreative.
     */
    private void loadAdCreative() {
        // Start timeout
        startCreativeLoadTimeout();
        // Relies on loadNextCreative having set mQueuedCreativeAdapter and mQueuedAdResult.ad. The
        // timeout is posted before loadAd, so a callback fired from inside loadAd finds it posted
        // and can cancel it.
        this.mCreativeLoadStartTime = System.currentTimeMillis();
        this.mQueuedCreativeAdapter.loadAd(this.getActivityContext());
    }

    /**
     * Outside an open attempt this does nothing, so a ready ad stays queued with load state
     * AD_READY until rotate opens an attempt and calls it again.
     */
    private void presentAd() {
        // Presentation of a new ad and enabling rotation is just
        // based on displayState.
        if (mDisplayState == Banner.DisplayState.READY_TO_ROTATE) {
            // The queued adapter is null when onSelectAdsComplete chose to reuse the adapter
            // already on screen for the same line item.
            boolean newCreativeAdapter = (this.mQueuedCreativeAdapter != null);

            // The attempt fails with DisplayFailed while the queued result and adapter stay in
            // place with AD_READY. Because handleAdFailure restarts rotation, the next rotate
            // tries to present them again.
            if (this.mCreativeAdapter != null && !this.mCreativeAdapter.isSafeToRotate()) {
                this.handleAdFailure(AdEvent.FailedAdCause.DisplayFailed, "creativeAdapter is not isSafeToRotate", false);
            } else {
                this.mDisplayState = Banner.DisplayState.DISPLAYED_AD;
                // Back to IDLE, so the next rotate starts a new loadAd rather than presenting
                // again.
                this.mLoadState = Banner.LoadState.IDLE;
                this.mAdResult = this.mQueuedAdResult;
                this.mQueuedAdResult = null;

                // Sends the attempt duration, the time since the load completed and the zero-based
                // attempt index.
                getReportService().reportDisplayedAd(this.mAdResult.ad, System.currentTimeMillis() - this.mAttemptStartTime, System.currentTimeMillis() - this.mLoadCompleteTime, this.mAttemptCount - 1);
                this.mRenderCount++;
                this.mRenderCountSinceRotationEnabled++;
                if (newCreativeAdapter) {
                    // The new adapter is shown in the container first, then the previous one is
                    // destroyed, and only then is the new one promoted to current.
                    this.mQueuedCreativeAdapter.showAd(mAdContainer);
                    if (this.mCreativeAdapter != null) {
                        this.mCreativeAdapter.destroyAd();
                    }

                    this.mCreativeAdapter = this.mQueuedCreativeAdapter;
                    this.mQueuedCreativeAdapter = null;
                } else {
                    // In the reuse path the current adapter is only told about the newly selected
                    // line item.
                    this.mCreativeAdapter.onReusedAd(this.mAdResult.ad);
                }

                // A reused third party creative reports its impression once it has loaded.
                if (newCreativeAdapter || this.mAdResult.ad.getAdCreativeType() != LineItem.AdCreativeType.ThirdParty) {
                    // The delegate's onDisplayedAd is deferred along with the impression; for a
                    // reused third-party creative, onLoadedAd sends both.
                    getReportService().reportImpression(this.mAdResult.ad);
                    if (this.mAdDelegate != null) {
                        mAdDelegate.onDisplayedAd(getAdSlotName());
                    }
                }
                AdLog.m(LOG_TAG, "displaying " + getAdSlotName() + " ", getActivityContext());
                // Schedules the next rotation using the interval of the ad just displayed.
                startRotation();
            }
        }
    }

    /**
     * Returns seconds, or 0 when nothing is displayed. The order of precedence is the adapter's
     * own rate (for line items that allow it), then the line item's interval, then the configured
     * default. For example, an adapter rate of 30000 ms gives 30, but 500 ms divides down to 0 and
     * falls through to the line item's value.
     */
    private int getBannerRotationInterval() {
        int rotationInterval = 0;
        if (mAdResult != null && mAdResult.ad != null) {
            // Used to check whether the creative is MoPubBannerCreativeAdapter
            Class moPubBannerCreativeAdapterClass = ReflectionClass.load("com.meldelix.sdk.mobileads.mopubintegration.MoPubBannerCreativeAdapter");
            if (mAdResult.ad.getUseThirdPartyRefreshRate()) {
                // Allow third party SDKs to define the refresh rate
                if (this.mCreativeAdapter != null) {
                    if (moPubBannerCreativeAdapterClass != null && this.mCreativeAdapter.getClass().isAssignableFrom(moPubBannerCreativeAdapterClass)) {
                        ReflectionMethod getRotationIntervalMethod = new ReflectionMethod(moPubBannerCreativeAdapterClass, "getRotationInterval");
                        // The reflective method returns milliseconds as an Integer, which is
                        // unboxed here.
                        int rotationIntervalMillis = (Integer)getRotationIntervalMethod.invokeObject(this.mCreativeAdapter);
                        // Convert milliseconds to seconds
                        rotationInterval = (int) (rotationIntervalMillis / 1000L);
                    }
                }
            }
            if (rotationInterval <= 0) {
                // Fall back to the ad's rotation interval
                rotationInterval = mAdResult.ad.getRotationInterval();
                if (rotationInterval <= 0) {
                    // Fall back to config
                    rotationInterval = getConfiguration().getDefaultBannerRotationInterval();
                }
            }
        }
        return rotationInterval;
    }

    /**
     * Does nothing after destroy. A positive interval cancels any pending runnable and posts
     * rotate after that many seconds. A nonpositive interval after a failed load retries after the
     * configured default. Any other nonpositive interval only reports RotationIntervalZero and
     * schedules nothing.
     */
    private void startRotation() {
        if (!this.mDestroyed) {
            if (!this.mIsRotating) {
                // First ad view, reset the render count
                this.mIsRotating = true;
                // mIsRotating is never cleared in this class, so the cap count restarts at 1 only
                // once per controller.
                this.mRenderCount = 1;
            }

            this.mRotationInterval = getBannerRotationInterval();
            // This branch also covers a failed first load, when no ad has been shown yet and
            // mAdResult is still null.
            if (mAdResult == null || mAdResult.ad == null || this.mRotationInterval <= 0) {
                if (this.mLoadState == Banner.LoadState.FAILED_TO_LOAD_AD) {
                    stopRotation();
                    this.mRotationDelayRunnable = new Runnable() {
                        @Override
                        public void run() {
                            rotate();
                        }
                    };

                    // The default interval is in seconds; multiplying by 1000L gives milliseconds
                    // computed as a long.
                    getHandler().postDelayed(this.mRotationDelayRunnable, getConfiguration().getDefaultBannerRotationInterval() * 1000L);
                } else {
                    long elapsedTimeOnStoppage = 0L;
                    // The elapsed time stays 0 if the container was never visible.
                    if (this.mLastVisibleTime != 0L) {
                        elapsedTimeOnStoppage = System.currentTimeMillis() - this.mLastVisibleTime;
                    }

                    getReportService().reportStoppedRotation(getAdSlotName(), this.mRequestId,
                            this.mAdResult,
                            RotationStoppedCause.RotationIntervalZero.getJsonValue(),
                            this.mRenderCountSinceRotationEnabled,
                            elapsedTimeOnStoppage);
                }
            } else {
                stopRotation();
                this.mRotationStartTime = System.currentTimeMillis();

                this.mRotationDelayRunnable = new Runnable() {
                    @Override
                    public void run() {
                        rotate();
                    }
                };

                // Schedule rotation.
                getHandler().postDelayed(this.mRotationDelayRunnable, this.mRotationInterval * 1000L);
            }
        }
    }

    /**
     * Runs from the rotation timer and on visibility. A nonzero cap stops rotation once reached;
     * for example, with a cap of 3 the fourth rotate reports and stops instead. Otherwise it opens
     * an attempt unless the slot is hidden. It then waits if a load is in flight (handleAdLoad
     * presents it), presents a ready ad, or starts a new load from IDLE or FAILED_TO_LOAD_AD.
     */
    private void rotate() {
        if (!this.mDestroyed) {
            // A cap of 0 means unlimited. mRenderCount is never lowered afterwards, so once the
            // cap is hit, every later rotate takes this branch again.
            if (this.mAdResult != null && this.mAdResult.ad.getRotationCap() != 0 && this.mRenderCount >= this.mAdResult.ad.getRotationCap()) {
                if (AdLog.isEnabled()) {
                    AdLog.d(LOG_TAG, "Not rotating anymore, reached rotation cap of " + this.mRenderCount);
                }

                long elapsedTimeOnStoppage = 0L;
                if (this.mLastVisibleTime != 0L) {
                    elapsedTimeOnStoppage = System.currentTimeMillis() - this.mLastVisibleTime;
                }

                getReportService().reportStoppedRotation(getAdSlotName(), this.mRequestId,
                        this.mAdResult,
                        RotationStoppedCause.RotationCap.getJsonValue(),
                        this.mRenderCountSinceRotationEnabled,
                        elapsedTimeOnStoppage);

                stopRotation();
            } else {
                if (this.mDisplayState != Banner.DisplayState.HIDDEN) {
                    this.mAttemptCount++;
                    this.mAttemptStartTime = System.currentTimeMillis();
                    this.mDisplayState = Banner.DisplayState.READY_TO_ROTATE;
                    // The load duration is 0 when no load is pending, otherwise the time since
                    // loadAd began.
                    long loadDuration = this.mLoadState == Banner.LoadState.IDLE ? 0L : System.currentTimeMillis() - this.mLoadStartTime;
                    getReportService().reportAttemptAd(getAdSlotName(), getAdSlotType(), this.mLoadState.getJsonValue(), loadDuration, this.mAttemptCount - 1, null);
                }

                if (this.mLoadState != Banner.LoadState.LOADING_AD) {
                    if (this.mLoadState == Banner.LoadState.AD_READY) {
                        presentAd();
                    } else {
                        loadAd();
                    }
                }
            }
        }
    }

    /**
     * Returns true whenever a runnable reference was held. The field is not cleared when the
     * runnable runs, so this also returns true after the last scheduled rotation has already
     * fired.
     */
    private boolean stopRotation() {
        boolean wasRotationStopped = false;

        if (this.mRotationDelayRunnable != null) {
            getHandler().removeCallbacks(this.mRotationDelayRunnable);
            this.mRotationDelayRunnable = null;
            wasRotationStopped = true;
        }

        return wasRotationStopped;
    }

    /**
     * Acts only while LOADING_AD; a completion after destroy or after a failure is ignored.
     * isReuse is true when selection kept the on-screen adapter. After reporting and notifying the
     * delegate, presentAd shows the ad only if an attempt is open.
     */
    void handleAdLoad(boolean isReuse) {
        if (this.mLoadState == Banner.LoadState.LOADING_AD) {
            this.mLoadState = Banner.LoadState.AD_READY;
            getReportService().reportLoadedAd(this.mQueuedAdResult.ad, this.mIsPrecache, isReuse, System.currentTimeMillis() - this.mLoadStartTime, System.currentTimeMillis() - this.mCreativeLoadStartTime, this.mCreativesAttempted, this.mDisplayState.getEventState(), AdEvent.RestartState.Never);

            if (this.mAdDelegate != null) {
                mAdDelegate.onLoadedAd(getAdSlotName());
            }

            presentAd();
        }
    }

    /**
     * The load failure report is gated on LOADING_AD. The attempt failure is gated separately on
     * an open attempt: Unfulfilled and AdAbandoned keep their names, and every other cause becomes
     * LoadFailed. Rotation then restarts.
     */
    void handleAdLoadFailure(AdEvent.FailedLoadAdCause cause, String errorMessage) {
        if (this.mLoadState == Banner.LoadState.LOADING_AD) {
            this.mLoadState = Banner.LoadState.FAILED_TO_LOAD_AD;
            getReportService().reportFailedLoadAd(getAdSlotName(), this.mQueuedAdResult, getAdSlotType(), this.mIsPrecache, System.currentTimeMillis() - this.mLoadStartTime, cause, errorMessage, this.mCreativesAttempted, this.mDisplayState.getEventState(), AdEvent.RestartState.Never);
        }

        if (this.mDisplayState == Banner.DisplayState.READY_TO_ROTATE) {
            AdEvent.FailedAdCause failedAdCause = AdEvent.FailedAdCause.LoadFailed;
            if (cause == AdEvent.FailedLoadAdCause.Unfulfilled) {
                failedAdCause = AdEvent.FailedAdCause.Unfulfilled;
            } else if (cause == AdEvent.FailedLoadAdCause.AdAbandoned) {
                failedAdCause = AdEvent.FailedAdCause.AdAbandoned;
            }

            handleAdFailure(failedAdCause, errorMessage, false);
        }
    }

    /**
     * Acts only on an open attempt and moves it to ROTATION_FAILED, so a second failure for the
     * same attempt is not reported twice. abortAdAttempt is true only from onAdContainerHidden,
     * where no new timer should start. Only Unfulfilled notifies the delegate; other causes are
     * reported as unavailable.
     */
    void handleAdFailure(AdEvent.FailedAdCause cause, String errorMessage, boolean abortAdAttempt) {
        if (this.mDisplayState == Banner.DisplayState.READY_TO_ROTATE) {
            this.mDisplayState = Banner.DisplayState.ROTATION_FAILED;
            getReportService().reportFailedAd(getAdSlotName(),
                    this.mQueuedAdResult,
                    getAdSlotType(),
                    System.currentTimeMillis() - this.mAttemptStartTime,
                    this.mAttemptCount - 1,
                    cause,
                    errorMessage,
                    0L);
            // Start rotation again. This makes sure that
            // even if ad container is visible, rotation timer is on.
            // Within startRotation, rotate would be scheduled again if
            // abortAdAttempt is false.
            if (!abortAdAttempt) {
                startRotation();
            }

            String impressionId = getImpressionId(this.mQueuedAdResult, this.mRequestId);
            if (cause == AdEvent.FailedAdCause.Unfulfilled) {
                getReportService().reportUnfulfilled(getAdSlotName(), impressionId, getUnfulfilledMask(this.mQueuedAdResult));

                if (this.mAdDelegate != null) {
                    mAdDelegate.onFailedAd(getAdSlotName());
                }

            } else {
                getReportService().reportUnavailable(getAdSlotName(), impressionId, this.mQueuedAdResult, cause);
            }
        }
    }

    @Override
    public void destroy() {
        // A loaded ad that was never shown is reported as discarded, with the time since its load
        // completed.
        if (this.mLoadState == Banner.LoadState.AD_READY && this.mQueuedAdResult != null) {
            getReportService().reportDiscardedAd(this.mQueuedAdResult.ad, System.currentTimeMillis() - this.mLoadCompleteTime, AdEvent.DiscardCause.Destroyed);
        }
        // Resetting the load state to IDLE makes any late handleAdLoad or handleAdLoadFailure a
        // no-op, and mDestroyed stops startRotation, rotate and onAdContainerVisible.
        this.mDestroyed = true;
        this.mLoadState = Banner.LoadState.IDLE;
        this.mDisplayState = Banner.DisplayState.HIDDEN;
        // Both handler timers are cancelled before the adapters are destroyed, so neither timeout
        // nor rotation runs afterwards.
        cancelCreativeLoadTimeout();
        stopRotation();

        if (this.mQueuedCreativeAdapter != null) {
            this.mQueuedCreativeAdapter.destroyAd();
            this.mQueuedCreativeAdapter = null;
        }
        if (this.mCreativeAdapter != null) {
            this.mCreativeAdapter.destroyAd();
            this.mCreativeAdapter = null;
        }

        this.mAdResult = null;
        this.mFBDelegate = null;
        this.mQueuedAdResult = null;
        // With the request id null, any selection response still in flight is ignored by
        // onSelectAdsComplete.
        this.mRequestId = null;
        this.mLoadCompleteTime = 0L;
    }

    // //////////////////////////////
    // AdView Methods
    // //////////////////////////////

    @Override
    public void onViewHidden() {
        // Empty implementation.
    }

    @Override
    public void onViewShown() {
        // Empty implementation.
    }

    // //////////////////////////////
    // BannerAd Methods
    // //////////////////////////////

    @Override
    public void setDelegate(BannerAdDelegate delegate) {
        // May be null; every delegate call in this class checks for null first.
        this.mAdDelegate = delegate;
    }

    @Override
    public void onIncentivizedAdCredit() {
        // Empty implementation.
    }

    @Override
    public void setFacebookDelegate(FacebookDelegate delegate) {
        mFBDelegate = delegate;
    }

    @Override
    public void disableWebViewInteraction() {
        // Empty implementation.
    }

    @Override
    public void doExplicitClick() {
        // Forwards only to the displayed adapter and does nothing when none is shown.
        if (this.mCreativeAdapter != null) {
            this.mCreativeAdapter.doExplicitClick();
        }
    }

    @Override
    public boolean isCloseAllowed() {
        return true;
    }

    @Override
    public void setCloseAllowed() {
        // Empty Implementation.
    }

    @Override
    public void restartCloseDelay() {
        // Empty Implementation.
    }
    @Override
    public void pauseCloseDelayTimer() {
        // Empty Implementation.
    }
    @Override
    public void resumeCloseDelayTimer() {
        // Empty Implementation.
    }
    // //////////////////////////////
    // CreativeAdapterDelegate Methods
    // //////////////////////////////

    @Override
    public void onLoadedAd(CreativeAdapter creativeAdapter) {
        // Serves two roles. A current third-party adapter that loads again while the slot is not
        // hidden has refreshed itself, so the impression is reported and rotation is retimed. The
        // queued adapter finishing means the creative load succeeded. Callbacks from any other
        // adapter are ignored.
        if (this.mCreativeAdapter == creativeAdapter &&
            this.mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty &&
            mDisplayState != Banner.DisplayState.HIDDEN
                ) {
            getReportService().reportImpression(this.mAdResult.ad);

            if (this.mAdDelegate != null) {
                mAdDelegate.onDisplayedAd(getAdSlotName());
            }

            // Re-schedule rotation when the third party creative changes its rotation interval
            int newRotationInterval = getBannerRotationInterval();
            // Keeps the elapsed part of the interval. For example, if the timer started 20 s ago,
            // a new interval of 30 s reposts it for the remaining 10 s, while 15 s has already
            // elapsed and fires at once.
            if (this.mIsRotating && newRotationInterval != this.mRotationInterval) {
                this.mRotationInterval = newRotationInterval;
                long timeSinceRotationLastStarted = System.currentTimeMillis() - this.mRotationStartTime;
                getHandler().removeCallbacks(this.mRotationDelayRunnable);
                if (timeSinceRotationLastStarted >= (1000L * newRotationInterval)) {
                    getHandler().post(this.mRotationDelayRunnable);
                } else {
                    getHandler().postDelayed(this.mRotationDelayRunnable, (1000L * this.mRotationInterval) - timeSinceRotationLastStarted);
                }
            }
        } else if (this.mQueuedCreativeAdapter == creativeAdapter) {
            cancelCreativeLoadTimeout();

            // presentAd and destroy measure display and discard times from this stamp.
            this.mLoadCompleteTime = System.currentTimeMillis();
            handleAdLoad(false);
        }
    }

    @Override
    public void onFailedToLoadAd(CreativeAdapter creativeAdapter, String errorMessage) {
        // For a shown third-party adapter failing to refresh, this only reports unfulfilled with
        // the provider failed cause and notifies the delegate; rotation is left unchanged. A
        // queued adapter failure falls back to the next line item.
        if (this.mCreativeAdapter == creativeAdapter &&
            this.mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty &&
            mDisplayState != Banner.DisplayState.HIDDEN
                ) {
            AdEvent.UnfulfilledBitmask bitmask = new AdEvent.UnfulfilledBitmask();
            bitmask.addCauseCode(AdEvent.UnfulfilledBitmask.PROVIDER_FAILED_C29);

            getReportService().reportUnfulfilled(getAdSlotName(), getImpressionId(this.mAdResult, this.mRequestId), bitmask.getBitmask());
            if (this.mAdDelegate != null) {
                mAdDelegate.onFailedAd(getAdSlotName());
            }
        } else if (this.mQueuedCreativeAdapter == creativeAdapter) {
            cancelCreativeLoadTimeout();

            // A third-party failure marks the provider as failed and leaves mFailedLoadAdCause as
            // it was. Any other failure sets it to LoadLineItemFailed.
            if (this.mQueuedAdResult != null && this.mQueuedAdResult.ad != null && this.mQueuedAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty) {
                this.mProviderFailed = true;
                getReportService().reportFailedLoadLineItem(this.mQueuedAdResult.ad, System.currentTimeMillis() - this.mLoadStartTime, AdEvent.FailedLoadLineItemCause.ProviderFailed, errorMessage);
            } else {
                this.mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                getReportService().reportFailedLoadLineItem(getAdSlotName(), this.mRequestId, null, (System.currentTimeMillis() - this.mLoadStartTime), AdEvent.FailedLoadLineItemCause.LoadContentFailed, errorMessage);
            }

            // Try the next creative; this fails the ad if none are left.
            this.loadNextCreative();
        }
    }

    @Override
    public void onDisplayedDirectAd(CreativeAdapter creativeAdapter) {
        // Empty Implementation.
    }

    @Override
    public void onFailedToDisplayDirectAd(CreativeAdapter creativeAdapter) {
        // Empty Implementation.
    }

    @Override
    public void onDirectAdClosed(CreativeAdapter creativeAdapter) {
        // Empty Implementation.
    }

    @Override
    public float getVolumeForAd() {
        // Full volume when there is no delegate; otherwise the delegate's expanded banner volume
        // for this slot.
        float overrideVolume = 1.0f;

        if(mAdDelegate != null) {
            overrideVolume = mAdDelegate.getVolumeForExpandedBannerAd(this.getAdSlotName());
        }
        return overrideVolume;
    }

    @Override
    public void onAdContainerVisible(AdContainer container) {
        // Ignored after destroy. The order is: stamp the time, cancel any pending timer, tell the
        // adapter, then open an attempt at once.
        if (!this.mDestroyed) {
            long timeBetweenVisibility = 0L;
            this.mLastVisibleTime = System.currentTimeMillis();
            // ensure current rotation is stopped
            stopRotation();

            // inform the creative adapter that it is visible
            if (this.mCreativeAdapter != null) {
                this.mCreativeAdapter.onAdVisible();
            }

            // Rotate immediately
            this.mDisplayState = Banner.DisplayState.READY_TO_ROTATE;
            // The display state is set first so rotate treats this as an open attempt. If the cap
            // is already reached, rotate only reports and stops, and nothing new is shown.
            rotate();

            // Send out enabling rotation event
            if (this.mLastHiddenTime != 0L) {
                // Stays 0 on the first showing, when the container has never been hidden.
                timeBetweenVisibility = this.mLastVisibleTime - this.mLastHiddenTime;
            }

            // Counted even when rotate stopped at the cap.
            this.mVisibleCount++;
            getReportService().reportEnableRotation(getAdSlotName(), this.mVisibleCount, timeBetweenVisibility);
        }
    }

    @Override
    public void onAdContainerHidden(AdContainer container) {
        // inform the creative adapter that it is no longer being displayed
        // prohibits safe rotation while adapter is not displayed
        if (this.mCreativeAdapter != null) {
            // Not gated on mDestroyed, unlike onAdContainerVisible.
            this.mCreativeAdapter.onAdHidden();
        }
        long rotationDuration = 0L;

        // Set the time
        this.mLastHiddenTime = System.currentTimeMillis();

        // If we're in the process of loading an ad in the background, we should abort
        if (this.mDisplayState == Banner.DisplayState.READY_TO_ROTATE) {
            // The open attempt is failed as AdAbandoned without restarting rotation. A selection
            // or creative load still in flight is not cancelled; it can finish as AD_READY and is
            // then shown on the next visible rotation.
            this.handleAdFailure(AdEvent.FailedAdCause.AdAbandoned, "adContainer hidden while loading the next ad", true);
        }
        // Ensure rotation is stopped
        boolean wasRotating = stopRotation();

        // Send out rotation stopped/paused
        if (this.mLastVisibleTime != 0L) {
            rotationDuration = this.mLastHiddenTime - this.mLastVisibleTime;
        }

        // Relies on stopRotation's return value, which is also true after the last scheduled
        // rotation has already fired.
        if (wasRotating) {
            getReportService().reportStoppedRotation(getAdSlotName(), this.mRequestId,
                    this.mAdResult,
                    RotationStoppedCause.Disabled.getJsonValue(),
                    this.mRenderCountSinceRotationEnabled,
                    rotationDuration);
        }

        // Report
        if (this.mDisplayState != Banner.DisplayState.HIDDEN) {
            // After the abort above the state is ROTATION_FAILED, so it is reported here; only an
            // already hidden slot skips this.
            getReportService().reportDisableRotation(getAdSlotName(), this.mRequestId, this.mAdResult, this.mRenderCountSinceRotationEnabled, rotationDuration);
        }

        // Update
        this.mRenderCountSinceRotationEnabled = 0;
        this.mDisplayState = Banner.DisplayState.HIDDEN;
    }

    /**
     * The timeout is in seconds. A negative line item value falls back to the configuration, and 0
     * posts nothing. It is also skipped when the queued line item is the same object as the
     * result's lastAd.
     */
    void startCreativeLoadTimeout() {
        int timeout = mQueuedAdResult.ad.getProviderTimeout();
        if (timeout < 0)
            timeout = getConfiguration().getProviderTimeout();
        if (timeout > 0 && mQueuedAdResult.ad != mQueuedAdResult.lastAd) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Starting Creative load time out.");
            }

            // The runnable captures the adapter, so a timeout that fires after that adapter was
            // replaced finds a mismatch and does nothing.
            final CreativeAdapter creativeAdapter = mQueuedCreativeAdapter;
            this.mCreativeLoadTimeoutRunnable = new Runnable() {
                public void run() {
                    onCreativeLoadTimeout(creativeAdapter);
                }
            };
            getHandler().postDelayed(this.mCreativeLoadTimeoutRunnable, timeout * 1000L);
        } else {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Not Starting Creative load time out");
            }
        }
    }

    private void onCreativeLoadTimeout(CreativeAdapter creativeAdapter) {
        // The timed-out adapter is destroyed later by loadNextCreative, and only if another line
        // item is accepted.
        if (creativeAdapter == mQueuedCreativeAdapter) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Creative load timed out.");
            }

            getReportService().reportFailedLoadLineItem(mQueuedAdResult.ad, System.currentTimeMillis() - this.mLoadStartTime, AdEvent.FailedLoadLineItemCause.LoadContentTimeout, "onCreativeLoadTimeout");
            this.loadNextCreative();
        }
    }

    void cancelCreativeLoadTimeout() {
        // Does nothing when no timeout is pending.
        if (mCreativeLoadTimeoutRunnable != null) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Cancelling Creative load time out.");
            }

            getHandler().removeCallbacks(mCreativeLoadTimeoutRunnable);
            mCreativeLoadTimeoutRunnable = null;
        }
    }

    // //////////////////////////////
    // SelectAdsListener Methods
    // //////////////////////////////

    @Override
    public void onSelectAdsComplete(String requestId, List<AdSlotResult> adSlotResults) {
        // Ensure that we are still working on this same banner ad load.
        if (this.mRequestId != null && this.mRequestId.equals(requestId)) {
            // Reset the various related counters
            this.mQueuedAdResult = null;
            // Reset for each matching response; mCreativesAttempted counts the line items tried
            // and goes into the load reports.
            this.mCreativesAttempted = 0;
            this.mProviderFailed = false;
            this.mClientTargetingFailed = false;

            // Get the queued ad result.
            if (adSlotResults.size() > 0) {
                // Only one slot name is requested, so only the first result is used.
                this.mQueuedAdResult = adSlotResults.get(0);
            }
            // No ad result? Fail with an appropriate reason.
            if (this.mQueuedAdResult == null) {
                this.handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult, "No select ads result.");
            // There's a bitmask from the server? Fail with unfulfilled.
            } else if (!TextUtils.isEmpty(this.mQueuedAdResult.serverUnfulfilledBitmask)) {
                // A non-empty bitmask from the server fails the load as unfulfilled, using the
                // server's error message.
                String errorMessage = this.mQueuedAdResult.errorMessage;
                this.handleAdLoadFailure(AdEvent.FailedLoadAdCause.Unfulfilled, errorMessage);
            // We have some ads / creatives to process.
            } else {
                // Default cause, replaced by the cause of any line item that fails to load
                this.mFailedLoadAdCause = AdEvent.FailedLoadAdCause.Unfulfilled;
                // When the selection picks the line item already shown and its adapter allows
                // reuse, no creative is loaded. Any queued adapter is dropped, and presentAd later
                // calls onReusedAd on the current adapter.
                if (this.mQueuedAdResult.ad != null && this.mAdResult != null && this.mAdResult.ad != null &&
                        this.mCreativeAdapter != null && this.mQueuedAdResult.ad.equals(this.mAdResult.ad) && this.mCreativeAdapter.isSafeToReuse()) {
                    if (this.mQueuedCreativeAdapter != null) {
                        this.mQueuedCreativeAdapter.destroyAd();
                        this.mQueuedCreativeAdapter = null;
                    }
                    this.handleAdLoad(true);
                } else {
                    this.loadNextCreative();
                }
            }
        }
    }

    /**
     * Walks the line items in order and skips those already flagged as attempted, so the timeout
     * and failure callbacks resume from where the walk stopped. Each line item is rejected for an
     * invalid model, a missing adapter or adapter validation. The first accepted one is loaded; if
     * none is accepted, the load fails with mFailedLoadAdCause.
     */
    private void loadNextCreative() {
        if (this.mQueuedAdResult == null) {
            this.handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult, "mQueuedAdResult was null");
        } else if (this.mQueuedAdResult.ads == null || this.mQueuedAdResult.ads.size() == 0) {
            this.handleAdLoadFailure(AdEvent.FailedLoadAdCause.InvalidSelectAdsResult, this.mQueuedAdResult.errorMessage);
        } else {
            boolean foundNextAd = false;

            for (LineItem ad : this.mQueuedAdResult.ads) {
                // If this is an already attempted ad, skip
                if (ad.hasAttemptedLoad()) {
                    continue;
                }

                // We'll be attempting this ad. Tell the model.
                ad.onAttemptedLoad();
                // Reports the count before incrementing it, so a result with three line items
                // reports 0, 1 and 2.
                getReportService().reportLoadLineItem(ad, System.currentTimeMillis() - mLoadStartTime, mCreativesAttempted);
                this.mCreativesAttempted++;

                AdValidation validation = validateAdModel(ad);
                if (!validation.isValid()) {
                    this.mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                    getReportService().reportFailedLoadLineItem(ad, System.currentTimeMillis() - this.mLoadStartTime, AdEvent.FailedLoadLineItemCause.InvalidLineItem, validation.errorMessage);
                    continue;
                }

                CreativeAdapter adapter = createCreativeAdapter(ad);
                if (adapter == null) {
                    this.mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                    getReportService().reportFailedLoadLineItem(ad, System.currentTimeMillis() - this.mLoadStartTime, AdEvent.FailedLoadLineItemCause.ContentUnsupported, "could not create adapter");
                    continue;
                }

                // Adapters that fail validation are destroyed before the walk moves on.
                validation = adapter.validateAd();
                if (!validation.isValid()) {
                    if (adapter != null) {
                        adapter.destroyAd();
                    }

                    this.mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                    getReportService().reportFailedLoadLineItem(ad, System.currentTimeMillis() - this.mLoadStartTime, AdEvent.FailedLoadLineItemCause.InvalidContent, validation.errorMessage);
                    continue;
                }

                // The previous queued adapter, one that failed or timed out, is destroyed only
                // once a replacement has been accepted.
                if (this.mQueuedCreativeAdapter != null) {
                    this.mQueuedCreativeAdapter.destroyAd();
                    this.mQueuedCreativeAdapter = null;
                }

                // Store the adapter and the model in the result to be used further
                this.mQueuedCreativeAdapter = adapter;
                // Overwrites the result's ad with the chosen line item; handleAdLoad reports this
                // line item and presentAd displays it.
                this.mQueuedAdResult.ad = ad;
                foundNextAd = true;
                break;
            }

            //  If there's a creative the creative adapter is the reference to that.
            if (foundNextAd) {
                this.loadAdCreative();
            } else {
                this.handleAdLoadFailure(this.mFailedLoadAdCause, "No more creatives to fallback to");
            }
        }
    }

    @Override
    public void handleSerialW2EProceed() {
        //Empty implementation
    }

    @Override
    public void onCreativeAdapterRequestClose(CreativeAdapter creativeAdapter) {
        // Empty Implementation
    }

    @Override
    public void onClickedAd(CreativeAdapter creativeAdapter) {
        // Forwards a click from any adapter that uses this controller as its delegate.
        if (mAdDelegate != null) {
            mAdDelegate.onClickedAd(getAdSlotName());
        }
    }

    @Override
    public void onAdResized() {
        // While the ad is resized no rotation fires; onAdCollapsed calls startRotation, which
        // posts a full new interval rather than the remaining time.
        stopRotation();
    }

    @Override
    public void onAdCollapsed() {
        startRotation();
    }
}
