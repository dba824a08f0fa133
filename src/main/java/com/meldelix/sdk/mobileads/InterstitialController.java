package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.BaseInterstitialController.Interstitial.DisplayState;
import com.meldelix.sdk.mobileads.BaseInterstitialController.Interstitial.LoadState;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdEvent.DiscardCause;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedLoadAdCause;
import com.meldelix.sdk.mobileads.model.AdEvent.FailedLoadLineItemCause;
import com.meldelix.sdk.mobileads.model.AdEvent.RestartState;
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
import java.util.Random;

/**
 * Interstitial ad controller: selects ads, loads their creatives and handles the close delay.
 */
class InterstitialController extends BaseInterstitialController implements InterstitialAd, SelectAdsListener {

	private static final String LOG_TAG = InterstitialController.class.getSimpleName();

	/**
	 * Our delegate implementation
	 */
	private InterstitialAdDelegate mAdDelegate;

	/**
	 * Runnable to kick off when ad close countdown is complete
	 */
	private Runnable mCloseDelayRunnable = null;

	/**
	 * Whether or not interstitial close is allowed
	 */
	private boolean mCloseAllowed = false;

	/**
	 * Interstitial close delay
	 */
	private int mCloseDelaySec = 0;

	/**
	 * Remaining close delay
	 */
	private long mRemainingCloseDelay = 0;

	/**
	 * Time of close delay start
	 */
	private long mCloseDelayStartTime = 0;

	/**
	 * Runnable to kick off on display time out
	 */
	private Runnable mDisplayTimeoutRunnable = null;

	/**
	 * Runnable to kick off when creative load times out.
	 */
	private Runnable mCreativeLoadTimeoutRunnable = null;

	private FacebookDelegate mFBDelegate = null;
	/**
	 * Random number generator
	 */
	private final Random mRandom = new Random();
	
	/**
	 * Indicates we want to pretend that we did not receive an ad. (Frequency capping / Probabilistic delivery)
	 */
	private boolean mPretendToShowAd;

	public InterstitialController(Activity activity, InterstitialControllerParameters params) {
		super(activity, params);

		// Determine whether we'll pretend to show an ad or not
		mPretendToShowAd = !shouldShowAd();
	}

	/**
	 * Decides one request at a time whether a real ad is shown, using the configured frequency as
	 * a percentage. With 30, randomInt runs from 1 to 100 and shows only for 1 to 30, so about 30
	 * of 100 draws show. Values of 0 or below never show, and 100 or more always show without
	 * drawing.
	 */
	protected boolean shouldShowAd() {
		boolean showAd = true;
		int defaultInterstitialFrequency = this.getConfiguration().getDefaultInterstitialAdFrequency();

		if (defaultInterstitialFrequency <= 0) {
			// Default value unreasonable. Do not show an ad.
			showAd = false;
		} else if (defaultInterstitialFrequency < 100) { // Otherwise, if defaultInterstitialFrequency >= 100, show an ad (reject case will automatically be false)
			// Determine whether ad frequency has been met (or exceeded)
			// ex: If ad frequency is set to 30%, we show the ad on around 3 of 10 requests.
			int randomInt = mRandom.nextInt(100) + 1; // Acceptable values are 1 to 100

			// Strictly greater, so a draw equal to the frequency still shows. With 30, a draw of
			// 30 shows and 31 does not.
			if (randomInt > defaultInterstitialFrequency) {
				// No ad.
				showAd = false;
			}
		}

		return showAd;
	}

	CreativeAdapter createCreativeAdapter(LineItem ad) {
		CreativeAdapter adapter = null;
		switch (ad.getAdCreativeType()) {
		case Image: {
			adapter = new ImageCreativeAdapter(ad, ImageCreativeAdapter.PlacementType.Interstitial, this, getReportService());
			break;
		}
		case Rich: {
			if (ad.hasInternalFeaturesAccess()) {
				adapter = new MRAIDInternalCreativeAdapter(ad, MRAIDWebView.PlacementType.Interstitial, this, mFBDelegate, getReportService());
			} else {
				adapter = new MRAIDCreativeAdapter(ad, MRAIDWebView.PlacementType.Interstitial, this, getReportService());
			}
			break;
		}
		case ThirdParty: {
			String providerId = ad.getProviderId();
			if (providerId != null && providerId.equals("mopub")) {
				// The third party integration is not part of the core build, so use reflection to instantiate the proper class
				final Class<?> mopubCreativeAdapterFactoryClass = ReflectionClass
						.load("com.meldelix.sdk.mobileads.mopubintegration.MoPubCreativeAdapterFactory");

				Map<String, Object> userInfo = new HashMap<String, Object>();
				userInfo.put("CreativeAdapterFactoryAppID", mAppId);
				userInfo.put("CreativeAdapterFactoryAd", ad);
				userInfo.put("CreativeAdapterFactoryDelegate", this);
				userInfo.put("CreativeAdapterFactoryReportService", this.getReportService());
				userInfo.put("CreativeAdapterFactoryAdConfiguration", this.getConfiguration());
				userInfo.put("CreativeAdapterFactoryAdImpressionDetails", this.getLocalTargetingParameters());

				@SuppressWarnings("unchecked")
				final ReflectionMethod method = new ReflectionMethod(mopubCreativeAdapterFactoryClass, "instantiate", CreativeAdapterType.class,
						Map.class);

				// A null first argument calls "instantiate" as a static method. Anything that is
				// not a CreativeAdapter, including null, is dropped by the instanceof check.
				Object creativeAdapterObject = method.<Object> invokeObject(null, CreativeAdapterType.CreativeInterstitialAdapter, userInfo);
				if (creativeAdapterObject instanceof CreativeAdapter) {
					adapter = (CreativeAdapter) creativeAdapterObject;
					break;
				}
			}
		}
		// Falls through: no third party adapter could be created
		default:
			AdLog.e(LOG_TAG, "CreativeAdapter not implemented for [" + ad.getAdCreativeType() + ", " + ad.getProviderId() + "]");
			break;
		case Video: {
			adapter = new VideoCreativeAdapter(ad, this, getReportService());
			break;
		}
		}
		return adapter;
	}

	/**
	 * @returns true if the loaded ad has been precached for longer than its TTL
	 */
	private boolean isPrecacheExpired() {
		boolean expired = false;
		
		if (mAdResult != null && mAdResult.ad != null) {
			int displayedAdTTL = mAdResult.ad.getPrecacheTTL(); // If ad has a TTL specified, use it
			if (displayedAdTTL <= 0) {
				displayedAdTTL = this.getConfiguration().getPrecacheTTL(); // Otherwise use default precache TTL
			}

			if (mLoadState == LoadState.AD_READY) {
				long cacheTTLms = System.currentTimeMillis() - mLoadCompleteTime;
				// Integer division drops the partial second. With a TTL of 90, 90999 ms gives 90 s
				// and is not expired; 91000 ms gives 91 s and is.
				long cacheTTLSec = cacheTTLms / 1000L;

				if (cacheTTLSec > displayedAdTTL) {
					expired = true;
				}
			}
		}
		
		return expired;
	}
	
	// ===== RequestId =====
	@Override
	public String getRequestId() {
		return mRequestId;
	}
	
	// ===== Interstitial =====

	@Override
	public void precache() {
		/**
		 * Reset if in Failed state.
		 */
		if (this.getLoadState() == LoadState.FAILED) {
			// reset recomputes mPretendToShowAd, so a failed slot gets a fresh frequency draw.
			this.reset(false); // This also updates mPretendToShowAd to correct value based on ad frequency
		}

		/**
		 * Reset if loaded ad already past TTL
		 */
		else if (isPrecacheExpired()) {
			this.getReportService().reportDiscardedAd(mAdResult.ad, System.currentTimeMillis() - mLoadCompleteTime, DiscardCause.PrecacheExpired);
			// The state is set to IDLE before reset so the IDLE check below lets a new load start.
			mLoadState = LoadState.IDLE;
			this.reset(true);
		}

		/**
		 * If we are not in IDLE state at this point, an ad is already loading or loaded, so return from here.
		 */
		else if (this.getLoadState() != LoadState.IDLE) {
			return;
		}

		// Pretending reports a load straight away and makes no network request.
		if (mPretendToShowAd) { // Frequency capping / probabilistic delivery
			this.notifyDelegateLoadedAd();
		} else {
			this.loadAd();
		}
	}

	@Override
	public void show() {
		show(false);
	}

	@Override
	public void show(boolean precachedOnly) {
		/**
		 * Make sure that we're in right state to be showing an ad.
		 */
		if (this.getDisplayState() != DisplayState.IDLE)
			return;
		
		// A pretended show reports a skip instead of displaying, then draws again so the next show
		// may be real.
		if (mPretendToShowAd) { // Frequency capping / probabilistic delivery
			
			// Pretend provide a skipped impression to game dev.
			this.getReportService().reportSkippedAd(this.getAdSlotName(), this.getAdSlotType());
			this.notifyDelegateSkippedAd();

			// Recalculate whether or not to show an ad next time.
			mPretendToShowAd = !shouldShowAd();
			
		} else {
			/**
			 * Reset if loaded ad already past TTL
			 */
			if (isPrecacheExpired()) {
				this.getReportService().reportDiscardedAd(mAdResult.ad, System.currentTimeMillis() - mLoadCompleteTime, DiscardCause.PrecacheExpired);
				mLoadState = LoadState.IDLE;
				this.reset(true);
			}

			// A client targeted creative found now replaces any precached one, so precachedOnly is
			// cleared to let the base class wait for it.
			if (tryLoadingClientTargetedCreative()) {
				precachedOnly = false;
			}

			super.show(precachedOnly);
		}
	}

	@Override
	public boolean isLoaded() {
		return (this.getLoadState() == LoadState.AD_READY);
	}

	@Override
	public void onResumeActivity() {
		if (mCreativeAdapter != null) {
			mCreativeAdapter.onCallerActivityResume();
		}
	}

	@Override
	public void onPauseActivity() {
		if (mCreativeAdapter != null) {
			mCreativeAdapter.onCallerActivityPause();
		}
	}

	@Override
	public void destroy() {
		super.destroy();

		// Unlink resources
		if (!mDestroyDeferred) {
			mAdDelegate = null;
			mFBDelegate = null;
		}
	}

	@Override
	public void setDelegate(InterstitialAdDelegate delegate) {
		mAdDelegate = delegate;
	}
	
	@Override
	public void setFacebookDelegate(FacebookDelegate delegate){
		mFBDelegate = delegate;
	}

	// ===== SelectAdsListener =====
	@Override
	public void onSelectAdsComplete(String requestId, List<AdSlotResult> slotResults) {
		// The do/while(false) lets each check break out to one exit without nesting.
		do {
			// Make sure we are loading this requestId
			if (mRequestId == null || !mRequestId.equals(requestId)) {
				break;
			}

			// Make sure we have a list of ads to work with
			mAdResult = null;
			// Only the first slot result is used, since a single slot name is requested in loadAd.
			if (slotResults.size() > 0) {
				mAdResult = slotResults.get(0);
			}
			if (mAdResult == null) {
				handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult, "mAdResult was null");
				break;
			}
			// A non-empty unfulfilled bitmask fails the whole load before any creative is tried.
			if (TextUtils.isEmpty(mAdResult.serverUnfulfilledBitmask) == false) { // If the serverUnfulfilledBitmask is not empty, fail
				handleAdLoadFailure(AdEvent.FailedLoadAdCause.Unfulfilled, mAdResult.errorMessage);
				break;
			}

			// Set up the cause for failing to load the ad so we know what to report if it does fail
			mFailedLoadAdCause = AdEvent.FailedLoadAdCause.Unfulfilled;

			// Attempt to load the next creative
			loadNextCreative();

		} while (false);
	}

	/**
	 * Walks the line items in order and starts the first one that passes every check. Items
	 * already tried are skipped, so repeated calls after failures or timeouts fall back one item
	 * at a time. When none is left, the load fails with the last recorded cause.
	 */
	private void loadNextCreative() {
		/**
		 * Make sure we have a list of ads to work with
		 */
		if (mAdResult == null) {
			handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult, "mAdResult was null");
			return;
		}
		if (mAdResult.ads == null || mAdResult.ads.size() == 0) {
			handleAdLoadFailure(AdEvent.FailedLoadAdCause.InvalidSelectAdsResult, mAdResult.errorMessage);
			return;
		}

		/**
		 * Create and start loading the next creative in the list.
		 */
		boolean loadNextCreative = false;
		for (LineItem ad : mAdResult.ads) {
			// Client targeted items wait while nothing is on screen;
			// tryLoadingClientTargetedCreative loads them when show is called.
			if (getDisplayState() == DisplayState.IDLE && ad.hasClientTargeting()) {
				continue; // Wait for prefetched ads to be loaded before loading cto ads
			}
			
			if (ad.hasAttemptedLoad()) {
				continue; // This creative was already attempted
			}
			// The item is marked before validation, so an item that fails any check below is never
			// tried again for this result.
			ad.onAttemptedLoad(); // By calling onAttemptedLoad() here we are making sure any creative we attempt to load doesn't get loaded again

			/*
			 * If this creative is previously known to have failed client targeting, do not attempt to load it.
			 */
			if (!isClientTargetingValid(ad)) {
				mClientTargetingFailed = true;
				continue;
			}

			// Send load line item event.
			this.getReportService().reportLoadLineItem(ad, System.currentTimeMillis() - mLoadStartTime, mCreativesAttempted);
			// The count is reported before it is incremented, so the first attempt is reported as
			// 0.
			mCreativesAttempted++;

			// Make sure we are valid
			AdValidation validation = validateAdModel(ad);
			if (validation.isValid() == false) {
				mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
				this.getReportService().reportFailedLoadLineItem(ad, System.currentTimeMillis() - mLoadStartTime, FailedLoadLineItemCause.InvalidLineItem,
						validation.errorMessage);
				continue;
			}

			// Get the AdCreative Type and set up CreativeAdapter to load the creative.
			CreativeAdapter adapter = createCreativeAdapter(ad);
			if (adapter == null) {
				mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
				this.getReportService().reportFailedLoadLineItem(ad, System.currentTimeMillis() - mLoadStartTime, FailedLoadLineItemCause.ContentUnsupported,
						"could not create adapter");
				continue;
			}

			// Make sure the creative is also valid
			validation = adapter.validateAd();
			if (validation.isValid() == false) {
				if (adapter != null) {
					adapter.destroyAd();
				}
				mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
				this.getReportService().reportFailedLoadLineItem(ad, System.currentTimeMillis() - mLoadStartTime, FailedLoadLineItemCause.InvalidContent,
						validation.errorMessage);
				continue;
			}

			// Set the close delay
			mCloseDelaySec = ad.getInterstitialCloseDelay();
			// A negative per-item delay means use the configured default; zero means the ad can be
			// closed right away.
			if (mCloseDelaySec < 0) {
				mCloseDelaySec = this.getConfiguration().getDefaultInterstitialCloseDelaySeconds();
			}

			// Destroy previous ad if necessary
			if (mCreativeAdapter != null) {
				mCreativeAdapter.destroyAd();
				mCreativeAdapter = null;
			}

			// Finally set the adapter, and break out of the loop
			mCreativeAdapter = adapter;
			loadNextCreative = true;
			mAdResult.ad = ad;
			break;
		}
		
		/*
		 * Load the Creative if needed
		 */
		if (loadNextCreative) {
			this.loadAdCreative();
		}

		/*
		 * If we still don't have ad, no ad available, fail.
		 */
		else {
			handleAdLoadFailure(mFailedLoadAdCause, "No more creatives to fallback to");
			return;
		}
	}

	/*
	 * Attempt to load a Client targeted Creative (returns true if a Creative was loaded)
	 * Any ClientTargeted creative attempted to be loaded will be attempted only once.
	 */
	private boolean tryLoadingClientTargetedCreative() {
		boolean loadedCTOCreative = false;

		/*
		 * Make sure we have a list of ads to work with
		 */
		if (mAdResult == null) {
			return false;
		}
		if (mAdResult.ads == null || mAdResult.ads.size() == 0) {
			return false;
		}

		/*
		 * Create and start loading the next ClientTargeted creative in the list.
		 * If a CTO creative loaded but didn't finish yet, don't load another.
		 * If a prefetched creative loaded but didn't finish yet, and there's no CTO
		 * creative to replace it, don't load another.
		 * Otherwise, load a CTO creative instead of any prefetched creative.
		 */
		for (LineItem ad : mAdResult.ads) {
			// A prefetched creative that is still loading is not replaced; the loop stops there
			// even if client targeted items come later in the list.
			if (getLoadState() == LoadState.LOADING_AD && ad == mAdResult.ad) {
				break; // Just let the prefetched creative finish loading without replacing it.
			}

			if (!ad.hasClientTargeting()) {
				continue; // We don't need to load prefetched creatives at this time.
			}

			if (ad.hasAttemptedLoad()) {
				continue; // This creative was already attempted
			}
			ad.onAttemptedLoad(); // By calling onAttemptedLoad() here we are making sure any creative we attempt to load doesn't get loaded again

			/*
			 * If this creative is previously known to have failed client targeting, do not attempt to load it.
			 */
			if (!isClientTargetingValid(ad)) {
				mClientTargetingFailed = true;
				continue;
			}

			// Send load line item event.
			this.getReportService().reportLoadLineItem(ad, System.currentTimeMillis() - mLoadStartTime, mCreativesAttempted);
			mCreativesAttempted++;

			// Make sure we are valid
			AdValidation validation = validateAdModel(ad);
			if (validation.isValid() == false) {
				this.getReportService().reportFailedLoadLineItem(ad, System.currentTimeMillis() - mLoadStartTime, FailedLoadLineItemCause.InvalidLineItem,
						validation.errorMessage);
				continue;
			}

			// Get the AdCreative Type and set up CreativeAdapter to load the creative.
			CreativeAdapter adapter = createCreativeAdapter(ad);
			if (adapter == null) {
				this.getReportService().reportFailedLoadLineItem(ad, System.currentTimeMillis() - mLoadStartTime, FailedLoadLineItemCause.ContentUnsupported,
						"could not create adapter");
				continue;
			}

			// Make sure the creative is also valid
			validation = adapter.validateAd();
			if (validation.isValid() == false) {
				if (adapter != null) {
					adapter.destroyAd();
				}
				this.getReportService().reportFailedLoadLineItem(ad, System.currentTimeMillis() - mLoadStartTime, FailedLoadLineItemCause.InvalidContent,
						validation.errorMessage);
				continue;
			}

			loadedCTOCreative = true;

			/*
			 * Abandon the previous prefetched creative if it is still loading
			 */
			if (getLoadState() == LoadState.LOADING_AD && ad != mAdResult.ad) {
				this.getReportService().reportFailedLoadLineItem(mAdResult.ad, System.currentTimeMillis() - mLoadStartTime, FailedLoadLineItemCause.AdAbandoned,
						"abandoned for client targeting");
			}

			// Mark the previous creative as unloaded, so it can be reloaded should we need to fallback to it at any time.
			mAdResult.ad.resetAttemptedLoad();

			/*
			 * Track the system time we started loading the newest Creative, so we report the LoadAd duration
			 * correctly to Ad Tracking. Make note of how long it took for the previous creative to finish loading.
			 */
			long currentCreativeLoadDuration = 0;
			// The duration is 0 when nothing was loading, so a restart from IDLE reports no prior
			// load time.
			if (this.getLoadState() != LoadState.IDLE) {
				currentCreativeLoadDuration = System.currentTimeMillis() - mLoadStartTime;
			}
			mLoadStartTime = System.currentTimeMillis();
			this.getReportService().reportRestartLoadAd(ad, this.getAdSlotName(), this.getAdSlotType(), mLoadState.getJsonValue(), currentCreativeLoadDuration);
			// The restart state records whether the replaced creative was mid-load or already
			// finished.
			mRestartState = (mLoadState == LoadState.LOADING_AD) ? RestartState.Loading : RestartState.Complete;

			// Set the close delay
			mCloseDelaySec = ad.getInterstitialCloseDelay();
			if (mCloseDelaySec < 0) {
				mCloseDelaySec = this.getConfiguration().getDefaultInterstitialCloseDelaySeconds();
			}

			// Destroy previous ad if necessary
			if (mCreativeAdapter != null) {
				mCreativeAdapter.destroyAd();
				mCreativeAdapter = null;
			}

			// Finally set the adapter, start loading it and break out of the loop
			mCreativeAdapter = adapter;
			mAdResult.ad = ad;
			// The state is forced to LOADING_AD so the load timeout and failure handlers treat
			// this creative as current.
			mLoadState = LoadState.LOADING_AD;
			this.loadAdCreative();
			break;
		}

		return loadedCTOCreative;
	}

	/*
	 * Checks state of close delay
	 */
	@Override
	public boolean isCloseAllowed() {
		return mCloseAllowed;
	}

	@Override
	protected void startCloseDelay() {
		/*
		 * Create new Runnable to set close allow bit to true.
		 */
		mCloseDelayRunnable = new Runnable() {
			@Override
			public void run() {
				setCloseAllowed();
			}
		};

		/**
		 * Start the close delay timer if configured, otherwise allow closing right away
		 */
		if (mCloseDelaySec > 0) {
			// The multiplication is done in long milliseconds; 5 seconds posts after 5000 ms. The
			// start time is kept so pause can work out the rest.
			this.getHandler().postDelayed(mCloseDelayRunnable, mCloseDelaySec * 1000L);
			mCloseDelayStartTime = System.currentTimeMillis();
		} else {
			this.setCloseAllowed();
		}
	}

	@Override
	void cancelCloseDelay() {
		if (mCloseDelayRunnable != null) {
			this.getHandler().removeCallbacks(mCloseDelayRunnable);
			mCloseDelayRunnable = null;
		}
	}

	@Override
	public void restartCloseDelay() {
		this.cancelCloseDelay();
		this.startCloseDelay();
	}

	@Override
	public void pauseCloseDelayTimer() {
		long currentTime = System.currentTimeMillis();
		long diffMillis = currentTime - mCloseDelayStartTime;
		// The remainder is the configured delay minus the time already shown. With a 5 s delay
		// paused after 2000 ms, 3000 ms are left.
		mRemainingCloseDelay = (mCloseDelaySec * 1000L) - diffMillis;
		cancelCloseDelay();
	}

	@Override
	public void resumeCloseDelayTimer() {
		// Nothing is posted when no time is left, and the remainder is cleared either way so a
		// second resume does not post again.
		if (mRemainingCloseDelay > 0) {
			mCloseDelayRunnable = new Runnable() {
				@Override
				public void run() {
					setCloseAllowed();
				}
			};
			this.getHandler().postDelayed(mCloseDelayRunnable, mRemainingCloseDelay);
			mCloseDelayStartTime = System.currentTimeMillis() - ((mCloseDelaySec * 1000L) - mRemainingCloseDelay);
		}
		mRemainingCloseDelay = 0;
	}

	@Override
	public void setCloseAllowed() {
		mCloseAllowed = true;
		if (mCreativeAdapter != null) {
			mCreativeAdapter.onCloseAllowedChanged();
		}
	}

	@Override
	void startCreativeLoadTimeout() {
		// A negative per-item timeout means use the configured provider timeout; zero disables it.
		int creativeLoadTimeoutSec = mAdResult.ad.getProviderTimeout();
		if (creativeLoadTimeoutSec < 0) {
			creativeLoadTimeoutSec = this.getConfiguration().getProviderTimeout();
		}

		// The last line item gets no timeout, since there is nothing left to fall back to.
		if (creativeLoadTimeoutSec > 0 && mAdResult.ad != mAdResult.lastAd) {
			if (AdLog.isEnabled()) {
				AdLog.i(LOG_TAG, "Starting Creative load time out.");
			}
			mCreativeLoadTimeoutRunnable = new Runnable() {
				@Override
				public void run() {
					onCreativeLoadTimeout();
				}
			};
			this.getHandler().postDelayed(mCreativeLoadTimeoutRunnable, creativeLoadTimeoutSec * 1000L);
		} else {
			if (AdLog.isEnabled()) {
				AdLog.i(LOG_TAG, "Not Starting Creative load time out");
			}
		}
	}

	private void onCreativeLoadTimeout() {
		// Only acts while still loading, so a timeout racing a finished load does nothing.
		if (this.getLoadState() == LoadState.LOADING_AD) {
			if (AdLog.isEnabled()) {
				AdLog.i(LOG_TAG, "Creative load timed out.");
			}

			// Attempt to load the next creative
			this.getReportService().reportFailedLoadLineItem(mAdResult.ad, System.currentTimeMillis() - mLoadStartTime, FailedLoadLineItemCause.LoadContentTimeout,
					"onCreativeLoadTimeout");
			loadNextCreative();
		}
	}

	@Override
	void cancelCreativeLoadTimeout() {
		if (mCreativeLoadTimeoutRunnable != null) {
			if (AdLog.isEnabled()) {
				AdLog.i(LOG_TAG, "Cancelling Creative load time out.");
			}
			this.getHandler().removeCallbacks(mCreativeLoadTimeoutRunnable);
			mCreativeLoadTimeoutRunnable = null;
		}
	}

	@Override
	void startDisplayTimeout() {
		mDisplayTimeoutRunnable = new Runnable() {
			@Override
			public void run() {
				onDisplayTimeout();
			}
		};
		this.getHandler().postDelayed(mDisplayTimeoutRunnable, this.getConfiguration().getDefaultInterstitialTimeoutSeconds() * 1000L);

	}

	private void onDisplayTimeout() {
		// The line item is reported as abandoned only when a creative was mid-load. The whole ad
		// load is failed in every case.
		if ((mLoadState == LoadState.LOADING_AD) && (mCreativeAdapter != null) && (mAdResult != null)) {
			this.getReportService().reportFailedLoadLineItem(mAdResult.ad, System.currentTimeMillis() - mLoadStartTime, FailedLoadLineItemCause.AdAbandoned,
					"displayTimeout");
		}
		handleAdLoadFailure(FailedLoadAdCause.AdAbandoned, "onDisplayTimeout");
	}

	@Override
	void cancelDisplayTimeout() {
		if (mDisplayTimeoutRunnable != null) {
			this.getHandler().removeCallbacks(mDisplayTimeoutRunnable);
			mDisplayTimeoutRunnable = null;
		}
	}

	@Override
	protected void loadAd() {
		/**
		 * Select Ad is only made when in IDLE state.
		 */
		if (this.getLoadState() == LoadState.IDLE) {
			super.loadAd();

			List<String> adSlotList = Collections.singletonList(this.getAdSlotName());
			this.getRemoteService().selectAds(adSlotList, mRequestId, this.getLocalTargetingParameters(), this.getConfiguration().getMaxInterstitialLineItems(),
					(SelectAdsListener) this);
		}
	}

	@Override
	protected void reset(boolean resetSelectAdResult) {
		super.reset(resetSelectAdResult);

		/*
		 * Reset our Interstitial specific variables
		 */
		mPretendToShowAd = !shouldShowAd();
		mCloseAllowed = false;
	}

	// ===== CreativeAdapterDelegate =====
	@Override
	public void onFailedToLoadAd(CreativeAdapter creativeAdapter, String brief) {
		// Callbacks from adapters that were already replaced are ignored, so a stale failure
		// cannot advance the fallback chain.
		if (mCreativeAdapter == creativeAdapter) {
			this.cancelCreativeLoadTimeout();
			/**
			 * If this was a line item that we tried to load, report a Failed Load Line Item notification event.
			 */
			if (mAdResult != null && mAdResult.ad != null && mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty) {
				// Third party failures are flagged separately and reported against the line item.
				// Other failures are reported against the slot without a line item.
				mProviderFailed = true;
				this.getReportService().reportFailedLoadLineItem(mAdResult.ad, System.currentTimeMillis() - mLoadStartTime, FailedLoadLineItemCause.ProviderFailed,
						brief);
			} else {
				mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
				this.getReportService().reportFailedLoadLineItem(this.getAdSlotName(), mRequestId, null, System.currentTimeMillis() - mLoadStartTime,
						FailedLoadLineItemCause.LoadContentFailed, brief);
			}

			// Attempt to load the next creative
			loadNextCreative();
		}
	}

	@Override
	public void onAdResized() {
		// We're not interested
	}

	@Override
	public void onAdCollapsed() {
		// We're not interested
	}

	@Override
	public float getVolumeForAd() {
		// Full volume is used when no delegate is set.
		return mAdDelegate == null ? 1.0f : mAdDelegate.getVolumeForAd(this.getAdSlotName());
	}

	@Override
	void notifyDelegateLoadedAd() {
		if (mAdDelegate != null) {
			mAdDelegate.onLoadedAd(this.getAdSlotName());
		}
	}

	@Override
	void notifyDelegateFailedToLoadAd() {
		if (mAdDelegate != null) {
			mAdDelegate.onFailedToLoadAd(this.getAdSlotName());
		}
	}

	@Override
	void notifyDelegateDisplayedAd() {
		if (mAdDelegate != null) {
			mAdDelegate.onDisplayedAd(this.getAdSlotName());
		}
	}

	@Override
	void notifyDelegateFailedToDisplayAd() {
		if (mAdDelegate != null) {
			mAdDelegate.onFailedToDisplayAd(this.getAdSlotName());
		}
	}

	@Override
	void notifyDelegateDismissedAd() {
		if (mAdDelegate != null) {
			mAdDelegate.onDismissedAd(this.getAdSlotName(), mRewardCreditGranted);
		}
	}

	@Override
	void notifyDelegateSkippedAd() {
		if (mAdDelegate != null) {
			mAdDelegate.onSkippedAd(this.getAdSlotName());
		}
	}

	@Override
	public void onClickedAd(CreativeAdapter creativeAdapter) {
		if (mAdDelegate != null) {
			mAdDelegate.onClickedAd(this.getAdSlotName());
		}

		super.onClickedAd(creativeAdapter);
	}
}
