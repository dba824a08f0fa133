package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Collections;
import java.util.List;

class IncentivizedController extends BaseInterstitialController implements IncentivizedAd, IncentivizedAdCacheListener, SelectAdsListener{


	private static final String LOG_TAG = IncentivizedController.class.getSimpleName();
	
	/*
	 * Serial w2e states
	 */
	
	
	// Should reset() also clear the serial w2e state?
	private boolean mResetSerialState;
	
	// The result returned from selectAds
	private AdSlotResult mSerialAdResult;
	
	// We generate one requestId at the start and increment a counter as we generate each additional
	// one. For select ads, we will pop the counter onto the raw requestId after serial creative loads
	private String mSerialRequestIdRaw;
	private int mSerialCounter;

	// The creative adapter from selectAds to use after the prompt is shown
	private CreativeAdapter mSerialCreativeAdapter;
	private AdValidation mSerialValidation;
	
	// The creative adapter to use for the prompt
	private CreativeAdapter mPromptCreativeAdapter;
	
	// Are we currently showing the prompt?
	private boolean mIsDisplayingPrompt;
	
	// Should we show a prompt if valid?
	private boolean mShouldDisplayPrompt;
	
	// Is the prompt loaded and ready to display?
	private boolean mIsPromptLoaded;

	// Are we currently in the middle of the serialized w2e flow?
	private boolean mIsSerialized;

	
	private AdValidation mQueuedValidation = new AdValidation();
	
	private AdSlotResult mQueuedAdResult;
	private CreativeAdapter mQueuedCreativeAdapter;
	
	private final IncentivizedAdCache mIncentivizedAdCache;
	
	private IncentivizedAdDelegate mAdDelegate;
	
	private AdContent mBrandedContent;
	
	private Runnable mDisplayTimeoutRunnable = null;

	private FacebookDelegate mFBDelegate = null;

	private LineItem.AdCreativeType mCreativeType;

	public IncentivizedController(Activity activity, IncentivizedControllerParameters parameters) {
		super(activity, parameters);
		mIncentivizedAdCache = parameters.mIncentivizedAdCache;
		mIncentivizedAdCache.registerListener(getAdSlotName(), this);
		mQueuedValidation = new AdValidation();
		mSerialValidation = new AdValidation();
		resetSerialW2E();
	} 
	
	/**
	 * Reset all variables necessary to restore us to proper initial state for generic w2e flow
	 */
	private void resetSerialW2E() {
		mIsSerialized = false;
		mResetSerialState = false;
		mSerialRequestIdRaw = null;
		
		mIsDisplayingPrompt = false;
		mShouldDisplayPrompt = false;
		mIsPromptLoaded = false;
		
		mSerialAdResult = null;
		mSerialCreativeAdapter = null;
		mPromptCreativeAdapter = null;
	}
	
	CreativeAdapter createCreativeAdapter(final LineItem ad) {
		final BaseCreativeAdapter adapter;
		switch (ad.getAdCreativeType()) {
		case Rich:
			adapter = ad.hasInternalFeaturesAccess()
					? new MRAIDInternalCreativeAdapter(ad, MRAIDWebView.PlacementType.Interstitial, this, mFBDelegate, getReportService())
					: new MRAIDCreativeAdapter(ad, MRAIDWebView.PlacementType.Interstitial, this, getReportService());
			break;
		case Video:
			adapter = new VideoCreativeAdapter(ad, this, getReportService());
			break;
		default:
			AdLog.e(LOG_TAG, "CreativeAdapter not implemented yet for " + ad.getAdCreativeType());
			adapter = null;
			break;
		}
		return adapter;
	}

	boolean isRichContentSupported(final int apiLevel) {
		// API levels 11 through 13 are excluded along with levels 8 and below. For example, 10 is
		// supported, 12 is not, and 14 is.
		final boolean hasResizeIssue = apiLevel >= 11 && apiLevel < 14;
		return apiLevel > 8 && !hasResizeIssue;
	}

	@Override
	protected void onAdCompleted() {
		long activityTime = 0;

		// Time on a fully displayed ad is reported as a stop. Time in any other non-idle state is
		// measured from the attempt start and reported as a drop-off.
		if (getDisplayState() == Interstitial.DisplayState.DISPLAYED_AD) {
			// User completed full ad experience. 
			// We want to count this as a stop event
			activityTime = (System.currentTimeMillis() - getDisplayStartTime()) / 1000;
			getReportService().reportActivityStopTime(mAdResult.ad, activityTime);

		} else if (getDisplayState() != Interstitial.DisplayState.IDLE) {
			// Other times taken as the user viewed the prompt and didn't watch the full ad
			// We want to count this as a drop off
			activityTime = (System.currentTimeMillis() - getAttemptStartTime()) / 1000;
			getReportService().reportActivityDropoffTime(getAdSlotName(), mAdResult, activityTime);
		}
	}

	@Override
	public float getVolumeForAd() {
		if (mAdDelegate == null) return 1.0f;
		return mAdDelegate.getVolumeForAd(getAdSlotName());
	}

	@Override
	public void destroy() {
		mIncentivizedAdCache.removeListener(this);
		
		// Eliminate references to the delegate (android view) 
		// to prevent memory leaks.
		mAdDelegate = null;
		mFBDelegate = null;
		
		// Clean up Queued Ad if not null
		if (mQueuedCreativeAdapter != null) {
			mQueuedCreativeAdapter.destroyAd();
			mQueuedCreativeAdapter = null;
		}
		
		super.destroy();
	}

	@Override
	public void reset() {
		super.reset();
		
		// We have to check the credit state to make sure
		// the user got properly credited.
		mRewardCreditGranted = false;
		
		// Clean up serial w2e stuff if necessary
		if (mResetSerialState) {
			resetSerialW2E();
		}
	}
	
	@Override
	public void offerShown() {
		if (mQueuedAdResult != null) {
			getReportService().reportPrompted(mQueuedAdResult.ad);
		}
	}

	@Override
	public void offerNotShown() {
		// The impression id is computed before the null check, so it is built even when nothing is
		// queued.
		final String impressionId = getImpressionId(mQueuedAdResult, null);
		if (mQueuedAdResult == null) {
			getReportService().reportUnavailable(getAdSlotName(), null, null, AdEvent.FailedAdCause.NoAd);
			
		} else if (!TextUtils.isEmpty(mQueuedAdResult.serverUnfulfilledBitmask)) {
			// This checks the queued result's bitmask but reports the mask of mAdResult, the
			// current ad.
			getReportService().reportUnfulfilled(getAdSlotName(), impressionId, getUnfulfilledMask(mAdResult));
			
		} else {
			getReportService().reportUnavailable(getAdSlotName(), impressionId, mAdResult, AdEvent.FailedAdCause.LoadFailed);
		}
	}
	
	@Override
	public boolean isAvailable() {
		return (mQueuedAdResult != null) && 
		 (mQueuedAdResult.ad != null) &&
		 (mQueuedCreativeAdapter != null) &&
		 (mQueuedValidation.isValid());
	}

	@Override
	public IncentivizedReward getReward() {
		if (!isAvailable())
			return null;
		
		return mQueuedAdResult.ad.getIncentivizedReward();
	}

	@Override
	public void show() {
		if (getDisplayState() != Interstitial.DisplayState.IDLE)
			return;

		// Set the cooldown immediately
		mIncentivizedAdCache.onDisplayedIncentivizedAd(getAdSlotName());
		
		// - Copy Queue Ad
		// - Continue server call
		// - notify delegate
		if (isAvailable()) {
			// Passing false is taken as-is. The ad is then loaded through loadAd, which hands over
			// the queued ad.
			super.show(false);
		} else {
			getReportService().reportAttemptAd(getAdSlotName(), getAdSlotType(), mLoadState.getJsonValue(), 0, 0, getImpressionId(mAdResult, null));
			
			// The queued ad is moved into mAdResult before handleAdFailure so the failure is
			// reported against it. The queue is emptied either way.
			mAdResult = mQueuedAdResult;
			mQueuedAdResult = null;
			mQueuedCreativeAdapter = null;
			if (mAdResult == null) {
				handleAdFailure(AdEvent.FailedAdCause.NoAd, "call show with no ad");
			} else if (!TextUtils.isEmpty(mAdResult.serverUnfulfilledBitmask)) {
				handleAdFailure(AdEvent.FailedAdCause.Unfulfilled, "call show when unfulfilled");
			} else {
				handleAdFailure(AdEvent.FailedAdCause.LoadFailed, "call show with invalid ad");
			}
		}
	}

	@Override
	public void setDelegate(IncentivizedAdDelegate delegate) {
		mAdDelegate = delegate;
	}

	@Override
	public boolean isOfferWall() {
		return isAvailable() && mCreativeType == LineItem.AdCreativeType.OfferWall;
	}

	@Override
	public void setFacebookDelegate(final FacebookDelegate delegate) {
		mFBDelegate = delegate;
	}

	@Override
	public String getOfferText() {
		if (mBrandedContent == null) return null;
		if (isAvailable() && !TextUtils.isEmpty(mBrandedContent.getOfferText()))
			return mBrandedContent.getOfferText();
		return null;
	}

	@Override
	public String getOfferSubText() {
		if (mBrandedContent == null) return null;
		if (isAvailable() && !TextUtils.isEmpty(mBrandedContent.getOfferSubText()))
			return mBrandedContent.getOfferSubText();
		return null;
	}

	@Override
	public String getOfferImageURL() {
		if (mBrandedContent == null) return null;
		if (isAvailable() && !TextUtils.isEmpty(mBrandedContent.getPayload()))
			return mBrandedContent.getPayload();
		return null;
	}

	/**
	 * If we are serial w2e, we need to generate a new request id for all adslot requests after serial creative
	 * loads. This is probably not best design but there's a lot of the sdk that's already using getAndUpdateRequestId
	 * from the super class. Could certainly be made cleaner if needed.
	 */
	@Override
	protected String getAndUpdateRequestId() {
		if (!mIsSerialized) {
			return super.getAndUpdateRequestId();
		} else {
			// Serial request ids are the raw id plus a dash and the counter, e.g. raw "abc" with
			// counter 3 gives "abc-3". The result is also stored in mRequestId, so
			// onSelectAdsComplete only accepts the response to the most recent serial request.
			final String returnRequestId = mSerialRequestIdRaw + "-" + mSerialCounter;
			mRequestId = returnRequestId;
			return returnRequestId;
		}
	}

	private AdContent selectBrandedContent(LineItem ad) {
		if (ad != null) {
			for (AdContent content : ad.getAdContents()) {
				if (content.getContentClass() == AdContent.ContentClass.BRANDED_ASSET) {
					return content;
				}
			}
		}
		return null;
	}

	@Override
	void startDisplayTimeout() {
		mDisplayTimeoutRunnable = new Runnable() {
			@Override
			public void run() {
				onDisplayTimeout();
			}
		};
		int timeoutInSeconds = getConfiguration().getDefaultIncentivizedTimeoutSeconds();
		// Seconds are multiplied as a long to avoid int overflow for large configured values.
		getHandler().postDelayed(mDisplayTimeoutRunnable, timeoutInSeconds * 1000L);
	}

	private void onDisplayTimeout() {
		if (mLoadState == Interstitial.LoadState.LOADING_AD && mCreativeAdapter != null && mAdResult != null) {
			long timeoutInMs = System.currentTimeMillis() - mLoadStartTime;
			getReportService().reportFailedLoadLineItem(mAdResult.ad, timeoutInMs, AdEvent.FailedLoadLineItemCause.AdAbandoned, "displayTimeout");
		}
		// The failure is always handled, while the line item failure is reported only if the ad
		// was still loading.
		handleAdLoadFailure(AdEvent.FailedLoadAdCause.AdAbandoned, "onDisplayTimeout");
	}

	@Override
	void cancelDisplayTimeout() {
		if (mDisplayTimeoutRunnable != null) {
			getHandler().removeCallbacks(mDisplayTimeoutRunnable);
			mDisplayTimeoutRunnable = null;
		}
	}

	@Override
	void startCreativeLoadTimeout() {
		// Turn off internal timeout
		// intentional no-op
	}

	@Override
	void cancelCreativeLoadTimeout() {
		// Turn off internal timeout
		// intentional no-op
	}

	@Override
	public boolean isCloseAllowed() {
		return true;
	}

	@Override
	public void setCloseAllowed() {
		// noop
	}

	@Override
	public void restartCloseDelay() {
		// noop
	}

	@Override
	public void pauseCloseDelayTimer() {
		// noop
	}

	@Override
	public void resumeCloseDelayTimer() {
		// noop
		
	}

	/**
	 * The cache calls this when it has a new ad. The previous queued adapter is destroyed before
	 * it is replaced so it does not leak.
	 */
	@Override
	public void onAdChanged(AdSlotResult adResult) {
		// set for lookup on show() call
		mQueuedAdResult = adResult;
		// Clean up previous queued adapter if possible.
		if (mQueuedCreativeAdapter != null) {
			mQueuedCreativeAdapter.destroyAd();
			mQueuedCreativeAdapter = null;
		}

		// Validate and set the queued ad
		mQueuedValidation = validateAdModel(mQueuedAdResult.ad);
		if (mQueuedValidation.isValid()) {
			mQueuedCreativeAdapter = createCreativeAdapter(mQueuedAdResult.ad);
			if (mQueuedCreativeAdapter != null) {
				mQueuedValidation = mQueuedCreativeAdapter.validateAd();
			}
			
			if (mQueuedValidation.isValid()) {
				mBrandedContent = selectBrandedContent(mQueuedAdResult.ad);
				mCreativeType = adResult.ad.getAdCreativeType();
			}
		}
		
		if (mAdDelegate != null) {
			mAdDelegate.onAdUpdated(getAdSlotName());
		}
	}
	
	@Override
	protected void loadAd() {
		// A serialized flow calls loadAd again while the load state is not idle, so that case is
		// let through. Outside the serial flow, only an idle controller may load.
		if (getLoadState() != Interstitial.LoadState.IDLE && !mIsSerialized) {
			return;
		}
		super.loadAd();
		
		/*
		 * If we are serialized, this method has been called from the serial w2e flow,
		 * so we use the serial ad unless the prompt is to be loaded
		 */
		boolean loadSuccess = false;
		if (mIsSerialized) {
			if (!mShouldDisplayPrompt) {
				// The serial ad replaces the current ad only when no prompt is pending. While the
				// prompt loads, the ad that just finished stays current.
				mAdResult = mSerialAdResult;
				mCreativeAdapter = mSerialCreativeAdapter;
			}
			// This validation is for the serial ad and prompt. It is checked even when the prompt
			// adapter, not mCreativeAdapter, will be loaded.
			loadSuccess = mCreativeAdapter != null && mAdResult != null && mSerialValidation.isValid();
			
			if (loadSuccess && !mShouldDisplayPrompt) {
				// No prompt this time, so immediately load ad 
				getReportService().reportLoadLineItem(mAdResult.ad, 0L,  0L);
			}
		} else {
			// - Copy Queue Ad into current
			// - Load current
			mAdResult = mQueuedAdResult;
			// The queued slots are emptied after the hand-off so the cache can queue the next ad,
			// and so destroy() does not tear down the adapter now in use.
			mCreativeAdapter = mQueuedCreativeAdapter;
			mQueuedAdResult = null;
			mQueuedCreativeAdapter = null;
			
			loadSuccess = mAdResult != null && mCreativeAdapter != null;
			if (loadSuccess) {
				getReportService().reportLoadLineItem(mAdResult.ad, 0,  0);
				
				/*
				 * If we are opting in to serialized, set it up
				 */
				mIsSerialized = mAdResult.ad.isSerializable();
				if (mIsSerialized) {
					mSerialRequestIdRaw = mAdResult.requestId;
					// A trailing "-1" is stripped so later serial ids continue the same sequence.
					// For example, "abc-1" becomes "abc", and the next id built is "abc-2".
					if (mSerialRequestIdRaw != null && mSerialRequestIdRaw.endsWith("-1")) {
						mSerialRequestIdRaw = mSerialRequestIdRaw.substring(0, mSerialRequestIdRaw.length() - 2);
					}
					// The counter starts at 2 because the first ad of the sequence already used
					// the "-1" suffix.
					mSerialCounter = 2;
				}
			}
		}
		
		// This targeting value is sent with later requests, including the serial selectAds request
		// made from onLoadedAd.
		addTargetingParameter("serialized", new AdTargetingValue(mIsSerialized ? "true" : "false"));
		if (loadSuccess) {
			loadAdCreative();
		} else {
			handleAdFailure(AdEvent.FailedAdCause.LoadFailed, "tried to load an incentivzied ad when we didn't have one");
		}
	}
	
	@Override
	void loadAdCreative() {
		if (mShouldDisplayPrompt) {
			mPromptCreativeAdapter.loadAd(getActivityContext());
			
		} else {
			super.loadAdCreative();
		}
	}

	@Override
	void notifyDelegateLoadedAd() {
		// Nothing to do
	}
	
	@Override
	void notifyDelegateFailedToLoadAd() {
		// Allow controller immediate availability for another ad
		// to be shown. Queueing conditions are still respected.
		mIncentivizedAdCache.onDismissedIncentivizedAd(getAdSlotName());
	}
	
	@Override
	void notifyDelegateDisplayedAd() {
		if (mAdDelegate != null) {
			mAdDelegate.onDisplayedAd(getAdSlotName());
		}
	}
	
	@Override
	void notifyDelegateFailedToDisplayAd() {
		if (mAdDelegate != null) {
			mAdDelegate.onFailedToDisplayAd(getAdSlotName());
		}
		
		// Allow controller immediate availability for another ad
		// to be shown. Queueing conditions are still respected.
		mIncentivizedAdCache.onDismissedIncentivizedAd(getAdSlotName());
	}
	
	@Override
	void notifyDelegateDismissedAd() {
		if (mAdDelegate != null) {
			mAdDelegate.onDismissedAd(getAdSlotName(), mRewardCreditGranted);
		}
		
		mIncentivizedAdCache.onDismissedIncentivizedAd(getAdSlotName());
	}
	
	@Override
	void notifyDelegateSkippedAd() {
		// Intentionally left blank
	}

	
	/**
	 * Callback for select ads, should only be called if we are in an appropriate state (Serial w2e mode) so ignore it
	 * if we are not otherwise.
	 * When we get this callback, we validate the serial ad and its creative adapter, then set up the prompt creative
	 * from the prompt content and start loading it. Any failed step is reported as a failed prompt.
	 */
	@Override
	public void onSelectAdsComplete(String requestId, List<AdSlotResult> results) {
		if (AdLog.isEnabled()) {
			AdLog.d(LOG_TAG, "Serial w2e select ads response received");
		}
		
		if (!mIsSerialized) {
			if (AdLog.isEnabled()) {
				AdLog.e(LOG_TAG, "Ignoring select ads response because we aren't in serial w2e mode.");
			}
			return;
			
		} else if (mRequestId == null || !mRequestId.equals(requestId)) {
			if (AdLog.isEnabled()) {
				AdLog.e(LOG_TAG, "Ignoring select ads response because it is too late.");
			}
			return;
		} else if (results == null || results.size() == 0) {
			/*
			 * If results are null, then normal flow is to trigger this but report on failed prompt. Don't even bother
			 * to validate.
			 */
			getReportService().reportFailedLoadPrompt(getAdSlotName(), mRequestId, mAdResult.ad);
			
		} else {
			// Only the first result is used, because the request asks for one ad for this slot.
			mSerialAdResult = results.get(0);
			if (mSerialAdResult == null) {
				// mSerialAdResult is null in this branch, so the failure report below dereferences
				// a null result.
				mSerialValidation.errorMessage = "mSerialAdResult is null";
			} else {
				mSerialValidation = validateAdModel(mSerialAdResult.ad);
			}
			
			if (!mSerialValidation.isValid()) {
				getReportService().reportFailedLoadPrompt(getAdSlotName(), mRequestId, mSerialAdResult.ad);
				if (AdLog.isEnabled()) {
					AdLog.d(LOG_TAG, "Serial serial line item validation.");
				}
				
			} else {
				mSerialCreativeAdapter = createCreativeAdapter(mSerialAdResult.ad);
				if (mSerialCreativeAdapter == null) {
					mSerialValidation.errorMessage = "serialCreativeAdapter is null";
				} else {
					mSerialValidation = mSerialCreativeAdapter.validateAd();
				}
				if (!mSerialValidation.isValid()) {
					getReportService().reportFailedLoadPrompt(getAdSlotName(), mRequestId, mSerialAdResult.ad);
					if (AdLog.isEnabled()) {
						AdLog.d(LOG_TAG, "Serial w2e ad model failed creative adapter validation.");
					}
				
				} else {
					/*
					 * Find prompt content. If there isn't any, validation fails and the prompt is reported as failed.
					 */
					AdContent promptContent = null;
					// If more than one content item is a prompt, the last one in the list wins.
					for (AdContent content : mSerialAdResult.ad.getAdContents()) {
						AdContent.ContentClass contentClass = content.getContentClass();
						if (AdContent.ContentClass.PROMPT.equals(contentClass)) {
							promptContent = content;
						}
					}
					
					if (promptContent != null) {
						mPromptCreativeAdapter = new MRAIDCreativeAdapter(mSerialAdResult.ad, MRAIDWebView.PlacementType.Interstitial, this, getReportService(), promptContent);
						
						if (mPromptCreativeAdapter == null) {
							mSerialValidation.errorMessage = "serialAdResult is null";
						} else {
							mSerialValidation = mPromptCreativeAdapter.validateAd();
						}
					} else {
						mSerialValidation.errorMessage = "Could not find prompt content";
					}
					
					if (!mSerialValidation.isValid()) {
						getReportService().reportFailedLoadPrompt(getAdSlotName(), mRequestId, mSerialAdResult.ad);
						if (AdLog.isEnabled()) {
							AdLog.d(LOG_TAG, "Prompt creative adapter failed validation");
						}
						
					} else {
						// Setting mShouldDisplayPrompt makes loadAd keep the current ad and
						// adapter and makes loadAdCreative load the prompt adapter, not the serial
						// one.
						mShouldDisplayPrompt = true;
						mIsPromptLoaded = false;
						loadAd();
					}
				}
			}
		}
	}
	
	/**
	 * For serial w2e, check if the ad we are loading is really the prompt ad or the serial ad, as we have special
	 * logic we run based on which it is.
	 * For the prompt, we just mark it as loaded.
	 * For the serial ad, we display it immediately.
	 * For any non-prompt ad, we request the next serial ad if the rotation cap allows it, then call super
	 */
	@Override
	public void onLoadedAd(CreativeAdapter creativeAdapter) {
		// The prompt adapter is checked first. A loaded prompt is only marked as ready and is
		// never passed to super, so it does not trigger load-complete handling or another select
		// ads request.
		if (creativeAdapter == mPromptCreativeAdapter) {
			if (AdLog.isEnabled()) {
				AdLog.d(LOG_TAG, "Serial w2e prompt loaded");
			}
			mIsPromptLoaded = true;
			
		} else {
			if (creativeAdapter == mSerialCreativeAdapter) {
				if (AdLog.isEnabled()) {
					AdLog.d(LOG_TAG, "Serial w2e ad loaded. displaying immediately.");
				}
				// The serial ad is shown as soon as it loads, without waiting for a show() call.
				// The display timeout started in handleSerialW2EProceed is cancelled first, so it
				// cannot abandon an ad that is already on screen.
				cancelDisplayTimeout(); // Load complete, cancel
				mIsDisplayingPrompt = false;
				mDisplayState = Interstitial.DisplayState.DISPLAYED_AD;
				mCreativeAdapter.showAd(getAdContainer());		
			}
	
			// The counter is compared with the rotation cap before it is incremented. With a cap
			// of 3, the counter starts at 2, so requests go out with suffixes "-3" and "-4", and
			// then stop once the counter passes 3.
			if (mIsSerialized && mSerialCounter <= mAdResult.ad.getRotationCap()) {
				if (AdLog.isEnabled()) {
					AdLog.d(LOG_TAG, "A non-prompt ad just loaded. Making serial w2e select ads request.");
				}
				
				// The increment must come before getAndUpdateRequestId so the new request carries
				// the next suffix rather than reusing the last one.
				mSerialCounter++;
				getRemoteService().selectAds(Collections.singletonList(getAdSlotName()), getAndUpdateRequestId(), 
						getLocalTargetingParameters(), 1, this);

			}
			
			super.onLoadedAd(creativeAdapter);
		}
	}

	/**
	 * For serial w2e purposes, if the prompt fails to load then we just don't show it
	 */
	@Override
	public void onFailedToLoadAd(CreativeAdapter creativeAdapter, String errorMessage) {
		if (creativeAdapter == mPromptCreativeAdapter) {
			mShouldDisplayPrompt = false;
			// Clearing mShouldDisplayPrompt means a close will not try to show the prompt. The
			// serial ad is then reported through serialOfferNotShown.
			getReportService().reportFailedLoadPrompt(getAdSlotName(), mRequestId, mSerialAdResult.ad);
			
		} else {
			super.onFailedToLoadAd(creativeAdapter, errorMessage);
		}
	}

	/**
	 * Public interface for the prompt to inform us that the user wants to proceed with watching (also select ads has already returned)
	 * This is where we set up the fields we've reset again
	 */
	@Override
	public void handleSerialW2EProceed() {
		if (AdLog.isEnabled()) {
			AdLog.d(LOG_TAG, "Serial w2e Handling proceed, and loading serial ad creative adapter");
		}
		// Clearing the prompt flag makes loadAd and loadAdCreative switch to the serial ad
		// adapter. The credit flag is cleared so the next ad must grant its own reward.
		mShouldDisplayPrompt = false;
		mRewardCreditGranted = false;
		
		getReportService().reportAttemptAd(getAdSlotName(), 
				getAdSlotType(), 
				Interstitial.LoadState.IDLE.getJsonValue(), 
				0L, 
				0, 
				getImpressionId(mSerialAdResult, null));
		startDisplayTimeout();
		loadAd();
	}
	
	/**
	 * Override controller's closeRequested method so we can do special operations for various serial w2e stuff
	 * If active: If we are showing the prompt, then the prompt is discarded. If we are showing an ad and a prompt
	 * is loaded, we display the prompt instead of closing.
	 */
	@Override
	public void onCreativeAdapterRequestClose(CreativeAdapter creativeAdapter) {
		// When a serial ad is closed and a prompt is loaded and valid, the close is turned into
		// showing the prompt. The controller then stays displayed instead of dismissing.
		if (!mIsSerialized) {
			/*
			 * nothing to see here
			 */
			super.onCreativeAdapterRequestClose(creativeAdapter);
			
		} else if (mIsDisplayingPrompt) {
			/*
			 * The prompt was closed without proceeding
			 */
			getReportService().reportDiscardedPrompt(mSerialAdResult.ad);
			// The flag makes the next reset() clear all serial state, so the following load starts
			// a normal, non-serial flow.
			mResetSerialState = true;
			super.onCreativeAdapterRequestClose(creativeAdapter);
			
		} else if (!mShouldDisplayPrompt) { 
			// We never showed a prompt, so its not a new offer not shown
			serialOfferNotShown();
			super.onCreativeAdapterRequestClose(creativeAdapter);
			
		} else if (!mIsPromptLoaded) {
			// The prompt hasn't loaded yet, so report the serial ad as abandoned
			final String impressionId = getImpressionId(mSerialAdResult, null);
			getReportService().reportUnavailable(getAdSlotName(), impressionId, mAdResult, AdEvent.FailedAdCause.AdAbandoned);
			mResetSerialState = true;
			super.onCreativeAdapterRequestClose(creativeAdapter);
			
		} else { 
			// Prompt select ads call complete, and we have a prompt we can display. If everthing else is valid, show it
			mShouldDisplayPrompt = false; 
			
			if (getDisplayState() == Interstitial.DisplayState.DISPLAYED_AD) {
				// User completed full ad experience. 
				// We want to count this as a stop event
				long activityTime = (System.currentTimeMillis() - getDisplayStartTime()) / 1000;
				getReportService().reportActivityStopTime(mAdResult.ad, activityTime);

			} else if (getDisplayState() != Interstitial.DisplayState.IDLE) {
				// Other times taken as the user viewed the prompt and didn't watch the full ad
				// We want to count this as a drop off
				long activityTime = (System.currentTimeMillis() - getAttemptStartTime()) / 1000;
				getReportService().reportActivityDropoffTime(getAdSlotName(), mAdResult, activityTime);
			}
				
			if (mPromptCreativeAdapter != null && mSerialValidation.isValid()) {
				if (AdLog.isEnabled()) {
					AdLog.d(LOG_TAG, "serial w2e displaying prompt immediately.");
				}
				// The prompt is recorded as DISPLAYED_AD, so closing the prompt itself is timed as
				// a completed view by onAdCompleted.
				mDisplayState = Interstitial.DisplayState.DISPLAYED_AD;
				mIsDisplayingPrompt = true;
				mPromptCreativeAdapter.showAd(getAdContainer());
				
				if (mSerialAdResult != null) {
					getReportService().reportPrompted(mSerialAdResult.ad);
				}
				
			} else {
				offerNotShown();
				super.onCreativeAdapterRequestClose(creativeAdapter);
			}
		}
	}
	
	/**
	 * The same as the controller version except we need to check if currently granted credit and if not, then fire
	 * failed to prove event
	 */
	@Override
	public void onUserRequestedClose(final AdContainer adContainer) {
		if (getAdContainer() == adContainer) {
			// Closing before the reward is credited goes to the incentivized early-close handling
			// instead of the normal close.
			if (!mRewardCreditGranted) {
				handleIncentivizedCloseBeforeCredit();
			} else {
				super.onUserRequestedClose(adContainer);
			}
		}
	}

	@Override
	public void onClickedAd(CreativeAdapter creativeAdapter) {
		if (mAdDelegate != null) {
			mAdDelegate.onClickedAd(getAdSlotName());
		}
		super.onClickedAd(creativeAdapter);
	}

	@Override
	public void onAdResized() {
		// NoOp - we don't care
	}

	@Override
	public void onAdCollapsed() {
		// NoOp - we don't care
	}
	
	protected void serialOfferNotShown() {
		final String impressionId = getImpressionId(mSerialAdResult, null);
		// The impression id is computed before the null check here as well.
		if (mSerialAdResult == null) {
			getReportService().reportUnavailable(getAdSlotName(), impressionId, mAdResult, AdEvent.FailedAdCause.NoAd);
			
		} else if (!TextUtils.isEmpty(mSerialAdResult.serverUnfulfilledBitmask)) {
			getReportService().reportUnfulfilled(getAdSlotName(), impressionId, getUnfulfilledMask(mAdResult));
			
		} else {
			getReportService().reportUnavailable(getAdSlotName(), impressionId, mAdResult, AdEvent.FailedAdCause.LoadFailed);
		}
	}
	
	/*
	 * States for serial w2e flow
	 */
	interface SerialW2E {
		public enum LoadState {
			IDLE,
			WAITING_FOR_SELECTADS,
			WAITING_FOR_PROMPT,
			WAITING_FOR_SERIALAD,
		}
	}
}
