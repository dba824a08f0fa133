/*
 * Owns the SDK's shared services and passes lifecycle calls out to all of them: configuration,
 * local storage, remote and report services, incentivized credit queue and ad cache, user
 * attributes, an optional development-mode service and an optional map of named ad services. start
 * runs the handler thread, starts each service, then begins config updates and reports
 * initialization. destroy, setAdsDelegate, pause and resume reach the same set, skipping the
 * development service and ad-service map when they are absent. Each create method fills a
 * parameter object with the shared remote, report and configuration services, the slot name, a
 * fixed slot type and the app id, then constructs the matching controller. A paused flag turns
 * repeated pause or resume calls into no-ops.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.HandlerThread;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.HashMap;

class DefaultAdFactory implements AdFactory {

	private final AdConfiguration mConfiguration;
	private final AdLocalStorage mLocalStorage;
	private final AdRemoteService mRemoteService;
	private final AdReportService mReportService;
	private final IncentivizedCreditQueue mIncentivizedCreditQueue;
	private final IncentivizedAdCache mIncentivizedAdCache;
	private final AdDevelopmentModeService mDevelopmentModeService;
	private final UserAttributesManager mUserAttributesManager;
	/**
	 * Null when the parameters carried a null or empty map; otherwise a new map with the same
	 * entries, so later changes to the caller's map are not seen here.
	 */
	private final HashMap<String, AdService> mAdServiceMap;
	private final String mAppId;
	/**
	 * Set at the start of pause and cleared only at the end of resume.
	 */
	private boolean mPaused;

	/**
	 * Started in start, then quit and nulled in destroy, so start must not be called again after
	 * destroy.
	 */
	private HandlerThread mHandlerThread;
	
	/**
	 * An object that encapsulates the parameters necessary to initialize the 
	 * DefaultAdFactory object.
	 */
	static class DefaultAdFactoryParameters {
		AdConfiguration mConfiguration;
		AdLocalStorage mLocalStorage;
		AdRemoteService mRemoteService;
		AdReportService mReportService;
		HandlerThread mHandlerThread;
		IncentivizedCreditQueue mIncentivizedCreditQueue;
		IncentivizedAdCache mIncentivizedAdCache;
		UserAttributesManager mUserAttributesManager;
		AdDevelopmentModeService mDevelopmentModeService;
		HashMap<String, AdService> mAdServices;
	}
	
	DefaultAdFactory(DefaultAdFactoryParameters params, String appId) {
		mConfiguration = params.mConfiguration;
		mIncentivizedAdCache = params.mIncentivizedAdCache;
		mIncentivizedCreditQueue = params.mIncentivizedCreditQueue;
		mLocalStorage = params.mLocalStorage;
		mRemoteService = params.mRemoteService;
		mReportService = params.mReportService;
		mUserAttributesManager = params.mUserAttributesManager;
		mDevelopmentModeService = params.mDevelopmentModeService;
		
		// An empty map is stored as null, so every helper below checks for null first; the isEmpty
		// checks there never see an empty map.
		if (params.mAdServices == null || params.mAdServices.isEmpty()) {
			mAdServiceMap = null;
		} else {
			mAdServiceMap = new HashMap<String, AdService>();
			mAdServiceMap.putAll(params.mAdServices);
		}
		
		mAppId = appId;
		mHandlerThread = params.mHandlerThread;
	}

	@Override
	public void start(Context context, AdsDelegate adsDelegate) {

		// The handler thread runs before any service is started.
		mHandlerThread.start();
		
		mConfiguration.start(context, adsDelegate);
		mLocalStorage.start(context, adsDelegate);
		mIncentivizedCreditQueue.start(context, adsDelegate);
		mRemoteService.start(context, adsDelegate);
		mReportService.start(context, adsDelegate);
		mIncentivizedAdCache.start(context, adsDelegate);
		mUserAttributesManager.start(context, adsDelegate);
		
		// The development-mode service is optional; a null service is skipped here and in every
		// other lifecycle method.
		if (mDevelopmentModeService != null) {
			mDevelopmentModeService.start(context, adsDelegate);
		}

		// Named ad services are started only after all the core services.
		startAdServices(context, adsDelegate);
		
		// Config updating begins only once every service has started, and initialization is
		// reported last.
		mConfiguration.beginUpdatingConfig();

		mReportService.reportInitialized();
	}
	
	/**
	 * Starts the ad services maintained by this factory.
	 * @param context The context to be used by the ad services.
	 * @param adsDelegate The ads delegate to be used by the ad services.
	 */
	private void startAdServices(Context context, AdsDelegate adsDelegate) {
		// With no ad services this does nothing; the same guard appears in each ad-service helper.
		if (mAdServiceMap == null || mAdServiceMap.isEmpty()) {
			return;
		}

		for (AdService adService: mAdServiceMap.values()) {
			adService.start(context, adsDelegate);
		}
	}

	@Override
	public void destroy() {
		mConfiguration.destroy();
		mLocalStorage.destroy();
		mRemoteService.destroy();
		mReportService.destroy();
		mIncentivizedCreditQueue.destroy();
		mIncentivizedAdCache.destroy();
		mUserAttributesManager.destroy();
		
		if (mDevelopmentModeService != null) {
			mDevelopmentModeService.destroy();
		}
		
		destroyAdServices();
		
		// The thread is quit only after every service has been destroyed.
		mHandlerThread.quit();
		mHandlerThread = null;
	}
	
	/**
	 * Destroys the ad services.
	 */
	private void destroyAdServices() {
		if (mAdServiceMap == null || mAdServiceMap.isEmpty()) {
			return;
		}
		
		for (AdService adService: mAdServiceMap.values()) {
			adService.destroy();
		}
	}

	@Override
	public void setAdsDelegate(AdsDelegate adsDelegate) {
		mConfiguration.setAdsDelegate(adsDelegate);
		mLocalStorage.setAdsDelegate(adsDelegate);
		mRemoteService.setAdsDelegate(adsDelegate);
		mReportService.setAdsDelegate(adsDelegate);
		mIncentivizedCreditQueue.setAdsDelegate(adsDelegate);
		mIncentivizedAdCache.setAdsDelegate(adsDelegate);
		mUserAttributesManager.setAdsDelegate(adsDelegate);
		
		if (mDevelopmentModeService != null) {
			mDevelopmentModeService.setAdsDelegate(adsDelegate);
		}
		
		// Ad services get the new delegate after the core services.
		setAdServicesAdDelegates(adsDelegate);
	}
	
	/**
	 * Sets the provided ads delegate to the ad services.
	 * @param adsDelegate The ads delegate to use for the ad services.
	 */
	private void setAdServicesAdDelegates(AdsDelegate adsDelegate) {
		if (mAdServiceMap == null || mAdServiceMap.isEmpty()) {
			return;
		}
		
		for (AdService adService: mAdServiceMap.values()) {
			adService.setAdsDelegate(adsDelegate);
		}
	}

	@Override
	public AdConfiguration getConfiguration() {
		return mConfiguration;
	}

	@Override
	public void addGlobalContextParameter(String parameterName, AdTargetingValue value) {
		mRemoteService.addGlobalContextParameter(parameterName, value);
	}

	@Override
	public void removeGlobalContextParameter(String parameterName) {
		mRemoteService.removeGlobalContextParameter(parameterName);
	}

	@Override
	public void removeAllGlobalContextParameters() {
		mRemoteService.removeAllGlobalContextParameters();
	}

	@Override
	public BannerView createBannerView(Activity currentActivity, String currentPlayId) {
		// The view is created first because its ad container goes into the controller parameters.
		BannerView theBannerView = new BannerView(currentActivity);
		
		BannerControllerParameters bannerParams = new BannerControllerParameters();
		bannerParams.mRemoteService = mRemoteService;
		bannerParams.mReportService = mReportService;
		bannerParams.mConfiguration = mConfiguration;
		bannerParams.mSlotName = currentPlayId;
		bannerParams.mSlotType = LineItem.AdSlotType.Banner;
		bannerParams.mAppId = mAppId;
		
		bannerParams.mAdContainer = theBannerView.getAdContainer();

		BannerController theBannerController =  new BannerController(currentActivity, bannerParams);
		
		// The one controller is passed as both initialize arguments.
		theBannerView.initialize(theBannerController, theBannerController);
		
		return theBannerView;
	}

	@Override
	public PrestitialAd createPrestitialAd(Activity currentActivity, String currentPlayId) {
		
		PrestitialControllerParameters prestitialParams = new PrestitialControllerParameters();
		prestitialParams.mRemoteService = mRemoteService;
		prestitialParams.mReportService = mReportService;
		prestitialParams.mConfiguration = mConfiguration;
		prestitialParams.mSlotName = currentPlayId;
		prestitialParams.mSlotType = LineItem.AdSlotType.Prestitial;
		prestitialParams.mAppId = mAppId;
		// The queue comes through the getter, which returns the same shared instance as the field.
		prestitialParams.mIncentivizedCreditQueue = getIncentivizedCreditQueue();
		
		PrestitialController theController = new PrestitialController(currentActivity, prestitialParams);
		
		return theController;
	}

	@Override
	public InterstitialAd createInterstitialAd(Activity currentActivity, String currentPlayId) {
		InterstitialControllerParameters interstitialAdParams = new InterstitialControllerParameters();
		interstitialAdParams.mRemoteService = mRemoteService;
		interstitialAdParams.mReportService = mReportService;
		interstitialAdParams.mConfiguration = mConfiguration;
		interstitialAdParams.mSlotName = currentPlayId;
		interstitialAdParams.mSlotType = LineItem.AdSlotType.Interstitial;
		interstitialAdParams.mAppId = mAppId;
		interstitialAdParams.mIncentivizedCreditQueue = getIncentivizedCreditQueue();
		
		InterstitialController theController = new InterstitialController(currentActivity, interstitialAdParams);
		
		return theController;
	}
	
	@Override
	public RewardedAd createRewardedAd(Activity currentActivity, String currentPlayId) {
		RewardedControllerParameters rewardedAdParams = new RewardedControllerParameters();
		rewardedAdParams.mRemoteService = mRemoteService;
		rewardedAdParams.mReportService = mReportService;
		rewardedAdParams.mConfiguration = mConfiguration;
		rewardedAdParams.mSlotName = currentPlayId;
		rewardedAdParams.mSlotType = LineItem.AdSlotType.Rewarded;
		rewardedAdParams.mAppId = mAppId;
		// Only rewarded ads receive the ad-service map, and it may be null when no services were
		// supplied.
		rewardedAdParams.mAdServiceMap = mAdServiceMap;
		rewardedAdParams.mIncentivizedCreditQueue = getIncentivizedCreditQueue();
		
		RewardedAd theController = new RewardedController(currentActivity, rewardedAdParams);
		
		return theController;
	}
	
	@Override
	public IncentivizedAd createIncentivizedAd(Activity currentActivity, String currentPlayId) {
		IncentivizedControllerParameters incentivizedParams = new IncentivizedControllerParameters();
		incentivizedParams.mRemoteService = mRemoteService;
		incentivizedParams.mReportService = mReportService;
		incentivizedParams.mConfiguration = mConfiguration;
		incentivizedParams.mSlotName = currentPlayId;
		incentivizedParams.mSlotType = LineItem.AdSlotType.Incentivized;
		incentivizedParams.mAppId = mAppId;
		// Only incentivized ads receive the shared ad cache.
		incentivizedParams.mIncentivizedAdCache = mIncentivizedAdCache;
		incentivizedParams.mIncentivizedCreditQueue = getIncentivizedCreditQueue();
		
		IncentivizedController theController = new IncentivizedController(currentActivity, incentivizedParams);
		
		return theController;
	}

	@Override
	public XPromoNewsTab createXPromoNewsTab(Activity currentActivity, String currentPlayId) {
		// The three cross-promo creators share one parameter type and differ only in slot type and
		// controller class.
		XPromoControllerParameters xpromoParams = new XPromoControllerParameters();
		xpromoParams.mRemoteService = mRemoteService;
		xpromoParams.mReportService = mReportService;
		xpromoParams.mConfiguration = mConfiguration;
		xpromoParams.mSlotName = currentPlayId;
		xpromoParams.mSlotType = LineItem.AdSlotType.XPromoNewsTab;
		xpromoParams.mAppId = mAppId;
		
		XPromoNewsTab theController = new XPromoNewsTabController(currentActivity, xpromoParams);
		
		return theController;
	}
	
	@Override
	public XPromoTicker createXPromoTicker(Activity currentActivity, String currentPlayId) {
		XPromoControllerParameters xpromoParams = new XPromoControllerParameters();
		xpromoParams.mRemoteService = mRemoteService;
		xpromoParams.mReportService = mReportService;
		xpromoParams.mConfiguration = mConfiguration;
		xpromoParams.mSlotName = currentPlayId;
		xpromoParams.mSlotType = LineItem.AdSlotType.XPromoTicker;
		xpromoParams.mAppId = mAppId;
		
		XPromoTicker theController = new XPromoTickerController(currentActivity, xpromoParams);
		
		return theController;
	}
	
	@Override
	public XPromoChiclets createXPromoChiclets(Activity currentActivity, String currentPlayId) {
		XPromoControllerParameters xpromoParams = new XPromoControllerParameters();
		xpromoParams.mRemoteService = mRemoteService;
		xpromoParams.mReportService = mReportService;
		xpromoParams.mConfiguration = mConfiguration;
		xpromoParams.mSlotName = currentPlayId;
		xpromoParams.mSlotType = LineItem.AdSlotType.XPromoChiclet;
		xpromoParams.mAppId = mAppId;
		
		XPromoChiclets theController = new XPromoChicletsController(currentActivity, xpromoParams);
		
		return theController;
	}

	@Override
	public IncentivizedCreditQueue getIncentivizedCreditQueue() {
		return mIncentivizedCreditQueue;
	}

	@Override
	public IncentivizedAdCache getIncentivizedAdCache() {
		return mIncentivizedAdCache;
	}

	@Override
	public MeldelixAdsManager.IncentivizedOptInValue getIncentivizedOptIn() {
		// The user attribute "w2eOptIn" is read as a Boolean and mapped to the enum by
		// getByBoolValue.
		Boolean iosOptInValue = mUserAttributesManager.getBoolean("w2eOptIn");
		
		return MeldelixAdsManager.IncentivizedOptInValue.getByBoolValue(iosOptInValue);
	}

	@Override
	public void setIncentivizedOptIn(MeldelixAdsManager.IncentivizedOptInValue value) {
		// Unset is never written, so choosing it leaves any earlier stored choice in place.
		if (value == MeldelixAdsManager.IncentivizedOptInValue.IncentivizedOptInUnset) {
			return;
		}
		
		mUserAttributesManager.set("w2eOptIn", value.getBoolValue());
	}

	@Override
	public void pause() {
		// A second pause before resume returns at once, so no service is paused twice.
		if (mPaused) {
			return;
		}
		
		// The flag is raised before any service is paused.
		mPaused = true;

		mUserAttributesManager.pause();
		mConfiguration.pause();
		mLocalStorage.pause();
		mRemoteService.pause();
		mReportService.pause();
		mIncentivizedCreditQueue.pause();
		mIncentivizedAdCache.pause();
		
		if (mDevelopmentModeService != null) {
			mDevelopmentModeService.pause();
		}
		
		pauseAdServices();
	}
	
	/**
	 * Pauses the ad services.
	 */
	private void pauseAdServices() {
		if (mAdServiceMap == null || mAdServiceMap.isEmpty()) {
			return;
		}
		
		for (AdService adService: mAdServiceMap.values()) {
			adService.pause();
		}		
	}

	@Override
	public void resume() {
		// resume without a prior pause does nothing.
		if (!mPaused) {
			return;
		}
		
		mConfiguration.resume();
		mLocalStorage.resume();
		mRemoteService.resume();
		mReportService.resume();
		mIncentivizedCreditQueue.resume();
		mIncentivizedAdCache.resume();
		mUserAttributesManager.resume();
		
		if (mDevelopmentModeService != null) {
			mDevelopmentModeService.resume();
		}
		
		resumeAdServices();

		// The flag is cleared only after every service has resumed, so isPaused still reports true
		// while resume runs.
		mPaused = false;
	}
	
	/**
	 * Resumes the ad services.
	 */
	private void resumeAdServices() {
		if (mAdServiceMap == null || mAdServiceMap.isEmpty()) {
			return;
		}
		
		for (AdService adService: mAdServiceMap.values()) {
			adService.resume();
		}
	}
	
	@Override
	public boolean isPaused() {
		return mPaused;
	}

	/**
	 * The override only reaches the remote service; nothing else here reads it.
	 */
	@Override
	public void setAdEngineUrlOverride(String url) {
		mRemoteService.setAdEngineUrlOverride(url);
	}

    @Override
    public void completeActivity(Context context, IncentivizedCredit credit, CompleteActivityListener listener) {
        // Completion is handled entirely by the remote service, which reports back through the
        // listener.
        mRemoteService.completeActivity(context, credit, listener);
    }
}
