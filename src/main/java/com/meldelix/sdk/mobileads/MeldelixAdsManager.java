package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionConstructor;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Ads Manager is the main entry point to the SDK which should be used to control
 * the flow. It allows applications to start and configure the SDK. It also allows
 * to create individual ads.
 * 
 */

public final class MeldelixAdsManager {

    private static final String LOG_TAG = MeldelixAdsManager.class.getSimpleName();

    /**
     * Single shared instance. All public methods are static and act on it.
     */
    static final MeldelixAdsManager INSTANCE = new MeldelixAdsManager();

    private AdFactory mFactory;
    private boolean mStarted = false;
    private boolean mDevelopmentMode = false;
    private String mAdEngineUrlOverride = "";

    private MeldelixAdsManager() {
    }

    /**
     * Starts the Ads SDK with the specified parameters.
     * <p/>
     * <p>
     * This should be the <b>first</b> Ads SDK call.
     * </p>
     * 
     * @param context               the context.
     * @param authorizationProvider the authorization provider.
     * @param appId                 the application ID.
     * @param appClientId           the application client ID.
     */
    public static void start(Context context, AnonymousAuthorizationProvider authorizationProvider, String appId, int appClientId) {
        start(context, authorizationProvider, appId, appClientId, null);
    }

    /**
     * Pauses running Ads activity.
     * <p/>
     * <p>Throws an <code>IllegalStateException</code> if the SDK was not started before.</p>
     */
    public static void pause() {
        INSTANCE.assertStarted();
        // The started check comes first, so mFactory is non-null here. stop clears both together.
        INSTANCE.mFactory.pause();
        if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "Meldelix Ads Manager is paused.");
        }
    }

    /**
     * Resumes paused Ads activity.
     * <p/>
     * <p>Throws an <code>IllegalStateException</code> if the SDK was not started before.</p>
     */
    public static void resume() {
        INSTANCE.assertStarted();
        INSTANCE.mFactory.resume();
        if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "Meldelix Ads Manager has resumed.");
        }
    }

    /**
     * Throws IllegalStateException before start, unlike wasStarted.
     */
    public static boolean isPaused() {
        INSTANCE.assertStarted();
        return INSTANCE.mFactory.isPaused();
    }

    /**
     * Returns a flag indicating whether the Ads SDK was already started or not.
     *
     * @return <code>true</code> if the Ads SDK was started; <code>false</code> otherwise.
     */
    public static boolean wasStarted() {
        // Reads the flag without asserting. This is the one status query that is safe to call
        // before start.
        return INSTANCE.mStarted;
    }

    /**
     * Starts the Ads SDK with the specified parameters.
     * <p/>
     * <p>
     * This should be the <b>first</b> Ads SDK call.
     * </p>
     * 
     * @param context               the context.
     * @param authorizationProvider the authorization provider.
     * @param appId                 the application ID.
     * @param appClientId           the application client ID.
     * @param adsDelegate           the global ad delegate.
     */
    public static void start(Context context, AnonymousAuthorizationProvider authorizationProvider, String appId, int appClientId, AdsDelegate adsDelegate) {
        start(context, authorizationProvider, appId, appClientId, adsDelegate, false);
    }

    /**
     * Starts the Ads SDK with the specified parameters.
     * <p/>
     * <p>
     * This should be the <b>first</b> Ads SDK call.
     * </p>
     * 
     * @param context               the context.
     * @param authorizationProvider the authorization provider.
     * @param appId                 the application ID.
     * @param clientId              the application client ID.
     * @param adsDelegate           the global ad delegate.
     * @param developmentMode       flag indicating whether the Ads SDK should be started in development mode.
     *                              In development mode ads cannot be created but other SDK functionality
     *                              is still operational.
     */
    public static void start(Context context, AnonymousAuthorizationProvider authorizationProvider, String appId, int clientId, AdsDelegate adsDelegate, boolean developmentMode) {

        if (context == null)
            throw new NullPointerException("context == null");

        // Only the first successful start takes effect. Later calls are silently ignored,
        // including their authorization provider, ids, delegate and development-mode flag. The
        // null-context check above runs before this test, so a null context throws even after the
        // SDK has started.
        if (!INSTANCE.mStarted) {

            // Remember the main thread for later thread checks
            ThreadChecker.MAIN_THREAD = Looper.getMainLooper().getThread();

            // The factory is built from the current mAdEngineUrlOverride. An override set before
            // start therefore reaches the remote service from the beginning.
            AdFactory factory = createDefaultAdFactory(appId, clientId, authorizationProvider, developmentMode);

            // The instance-level start sets the started flag and then applies the default
            // targeting values.
            INSTANCE.start(context, factory, adsDelegate, developmentMode);
        }
    }

    /**
     * Sets the global ads delegate.
     * <p/>
     * <p>Throws an <code>IllegalStateException</code> if the SDK was not started before.</p>
     * 
     * @param adsDelegate the global ads delegate.
     */
    public static void setAdsDelegate(AdsDelegate adsDelegate) {
        INSTANCE.assertStarted();
        INSTANCE.mFactory.setAdsDelegate(adsDelegate);
    }

    /**
     * Creates the banner view with the specified Ad Slot name.
     *
     * @param activityContext    the activity context.
     * @param slotName the slot ID name used for making requests to the backend.
     * @return instance of <b>BannerView</b>.
     * @throws java.lang.NullPointerException if <b>activityContext</b> or <b>slotName</b> is null.
     */
    public static BannerView createBannerView(Activity activityContext, String slotName) {

        INSTANCE.assertStarted();
        INSTANCE.assertNotDevelopmentMode();

        // Only banner creation rejects a null activity here. The other create methods pass the
        // activity through unchecked.
        if (activityContext == null)
            throw new NullPointerException("activityContext == null");

        if (slotName == null)
            throw new NullPointerException("slotName == null");

        return INSTANCE.mFactory.createBannerView(activityContext, slotName);
    }

    /**
     * Creates the prestitial ad with the specified Ad Slot name.
     *
     * @param activityContext    the activity context.
     * @param slotName the slot ID name used for making requests to the backend.
     * @return instance of <b>PrestitialAd</b>.
     * @throws java.lang.NullPointerException if slotName is null.
     */
    public static PrestitialAd createPrestitialAd(Activity activityContext, String slotName) {

        INSTANCE.assertStarted();
        INSTANCE.assertNotDevelopmentMode();

        if (slotName == null)
            throw new NullPointerException("slotName == null");

        return INSTANCE.mFactory.createPrestitialAd(activityContext, slotName);
    }

    /**
     * Creates the standalone interstitial ad controller with the specified Ad Slot name.
     *
     * @param activityContext    the activity context.
     * @param slotName the slot ID name used for making requests to the backend.
     * @return instance of <b>InterstitialAd</b>.
     * @throws java.lang.NullPointerException if slotName is null.
     */
    public static InterstitialAd createInterstitialAd(Activity activityContext, String slotName) {

        INSTANCE.assertStarted();
        INSTANCE.assertNotDevelopmentMode();

        if (slotName == null)
            throw new NullPointerException("slotName == null");

        return INSTANCE.mFactory.createInterstitialAd(activityContext, slotName);
    }

    /**
     * Creates the standalone incentivized ad controller with the specified Ad Slot name.
     *
     * @param activityContext    the activity context.
     * @param slotName the slot ID name used for making requests to the backend.
     * @return instance of <b>IncentivizedAd</b>.
     * @throws java.lang.NullPointerException if slotName is null.
     */
    public static IncentivizedAd createIncentivizedAd(Activity activityContext, String slotName) {

        INSTANCE.assertStarted();
        INSTANCE.assertNotDevelopmentMode();

        if (slotName == null)
            throw new NullPointerException("slotName == null");

        return INSTANCE.mFactory.createIncentivizedAd(activityContext, slotName);
    }

    /**
     * Creates a rewarded ad instance with the specified Ad Slot name.
     *
     * @param activityContext    the activity context.
     * @param slotName the slot ID name used for making requests to the backend.
     * @return instance of <b>RewardedAd</b>.
     * @throws java.lang.NullPointerException if slotName is null.
     */
    public static RewardedAd createRewardedAd(Activity activityContext, String slotName) {

        INSTANCE.assertStarted();
        INSTANCE.assertNotDevelopmentMode();

        if (slotName == null)
            throw new NullPointerException("slotName == null");

        return INSTANCE.mFactory.createRewardedAd(activityContext, slotName);
    }

    /**
     * Notifies the Ads infrastructure that a rewarded ad has been completed.
     *
     * @param activityContext    the activity context.
     * @param credit   the credit to mark complete.
     * @param listener the listener for the activity completion.
     * @throws java.lang.NullPointerException if credit is null.
     */
    public static void completeActivity(Activity activityContext, IncentivizedCredit credit, final CompleteActivityListener listener) {

        INSTANCE.assertStarted();

        if (credit == null)
            throw new NullPointerException("credit == null");

        INSTANCE.mFactory.completeActivity(activityContext, credit, listener);
    }

    /**
     * Creates the news tab with the specified Ad Slot name.
     *
     * @param activityContext the activity context.
     * @param slotName        the slot ID name used for making requests to the backend.
     * @param delegate        the xpromo news tab delegate
     * @return instance of <b>XPromoNewsTab</b>
     * @throws java.lang.NullPointerException if slotName or delegate is null.
     */
    public static XPromoNewsTab createXPromoNewsTab(Activity activityContext, String slotName, XPromoNewsTabDelegate delegate) {

        INSTANCE.assertStarted();

        if (slotName == null)
            throw new NullPointerException("slotName == null");

        if (delegate == null)
            throw new NullPointerException("XPromoNewsTabDelegate == null");

        // The delegate is attached after creation, so the controller is built without one. The
        // null check above guarantees it is never left without a delegate.
        XPromoNewsTab controller = INSTANCE.mFactory.createXPromoNewsTab(activityContext, slotName);

        controller.setDelegate(delegate);

        return controller;
    }

    /**
     * Creates the ticker with the specified Ad Slot name.
     *
     * @param activityContext the activity context.
     * @param slotName        the slot ID name used for making requests to the backend.
     * @param delegate        the xpromo ticker delegate
     * @return instance of <b>XPromoTicker</b>
     * @throws java.lang.NullPointerException if slotName or delegate is null.
     */
    public static XPromoTicker createXPromoTicker(Activity activityContext, String slotName, XPromoTickerDelegate delegate) {

        INSTANCE.assertStarted();

        if (slotName == null)
            throw new NullPointerException("slotName == null");

        if (delegate == null)
            throw new NullPointerException("XPromoTickerDelegate == null");

        XPromoTicker controller = INSTANCE.mFactory.createXPromoTicker(activityContext, slotName);

        controller.setDelegate(delegate);

        return controller;
    }

    /**
     * Creates the xpromo chiclets with the specified Ad Slot name.
     *
     * @param activityContext the activity context.
     * @param slotName        the slot ID name used for making requests to the backend.
     * @param delegate        the xpromo chiclets delegate
     * @return instance of <b>XPromoChiclets</b>
     * @throws java.lang.NullPointerException if slotName or delegate is null.
     */
    public static XPromoChiclets createXPromoChiclets(Activity activityContext, String slotName, XPromoChicletsDelegate delegate) {

        INSTANCE.assertStarted();

        if (slotName == null)
            throw new NullPointerException("slotName == null");

        if (delegate == null)
            throw new NullPointerException("XPromoChicletsDelegate == null");

        XPromoChiclets controller = INSTANCE.mFactory.createXPromoChiclets(activityContext, slotName);

        controller.setDelegate(delegate);

        return controller;
    }

    /**
     * Notifies the Ads SDK that the specified incentivized credit was processed.
     *
     * @param credit  an incentivized credit object containing the claim payload as well
     *                as the provider payload.
     */
    public static void onProcessedCredit(IncentivizedCredit credit) {
        INSTANCE.assertStarted();

        if (credit == null)
            throw new NullPointerException("credit == null");

        // The credit is handed to the shared credit queue held by the factory.
        INSTANCE.mFactory.getIncentivizedCreditQueue().onCreditProcessed(credit);
    }

    /**
     * Notifies the Ads SDK that the specified incentivized credit was redeemed.
     *
     * @param adSlotName       the ad slot that was redeemed.
     * @param claimPayload     encoded version of the claim payload.
     * @param claimSignature   the signature associated with the claim payload.
     * @param callbackPayload  encoded version of the provider payload.
     * @param callbackSignature the signature associated with the provider payload.
     */
    public static void onProcessedCredit(String adSlotName, String claimPayload, String claimSignature, String callbackPayload, String callbackSignature) {
        // This wraps the values in a credit object, which is never null. Only the started check
        // and the credit queue handle any null strings passed here.
        onProcessedCredit(new IncentivizedCredit(adSlotName, claimPayload, claimSignature, callbackPayload, callbackSignature));
    }

    /**
     * Sets the application's specific user ID globally for all ad requests.
     *
     * @param appNetworkUserId the user's unique application-specific ID, or <code>null</code> to remove it.
     */
    public static void setAppNetworkUserId(String appNetworkUserId) {

        // A null id removes the parameter instead of storing null. Like every setter here, this
        // throws IllegalStateException if the SDK was not started, because the add and remove
        // calls check it.
        if (appNetworkUserId != null) {
            addGlobalTargetingParameter(TargetingParameters.AppNetworkUserId, new AdTargetingValue(appNetworkUserId));
        } else {
            removeGlobalTargetingParameter(TargetingParameters.AppNetworkUserId);
        }
    }

    /**
     * Sets the User's Z Live Id globally for all ad requests.
     *
     * @param zLiveId the user's unique Z Live ID.
     */
    public static void setZLiveId(String zLiveId) {

        if (zLiveId != null) {
            addGlobalTargetingParameter(TargetingParameters.ZLiveId, new AdTargetingValue(zLiveId));
        } else {
            removeGlobalTargetingParameter(TargetingParameters.ZLiveId);
        }
    }

    /**
     * Sets the User's Facebook Id globally for all ad requests.
     *
     * @param facebookId the user's unique Facebook ID.
     */
    public static void setFacebookId(String facebookId) {

        if (facebookId != null) {
            addGlobalTargetingParameter(TargetingParameters.FacebookId, new AdTargetingValue(facebookId));
        } else {
            removeGlobalTargetingParameter(TargetingParameters.FacebookId);
        }
    }

    /**
     * Sets the User's GWF Id globally for all ad requests.
     *
     * @param gwfId the user's unique Gwf ID.
     */
    public static void setGwfId(String gwfId) {

        if (gwfId != null) {
            addGlobalTargetingParameter(TargetingParameters.GwfId, new AdTargetingValue(gwfId));
        } else {
            removeGlobalTargetingParameter(TargetingParameters.GwfId);
        }
    }

    /**
     * Sets the User's Player Id globally for all ad requests.
     *
     * @param playerId the user's unique Player ID.
     */
    public static void setPlayerId(String playerId) {

        if (playerId != null) {
            addGlobalTargetingParameter(TargetingParameters.PlayerId, new AdTargetingValue(playerId));
        } else {
            removeGlobalTargetingParameter(TargetingParameters.PlayerId);
        }
    }

    /**
     * Sets the Gwf security token globally for all ad requests.
     *
     * @param gwfToken the Gwf security token.
     */
    public static void setGwfToken(String gwfToken) {

        if (gwfToken != null) {
            addGlobalTargetingParameter(TargetingParameters.GwfToken, new AdTargetingValue(gwfToken));
        } else {
            removeGlobalTargetingParameter(TargetingParameters.GwfToken);
        }
    }

    /**
     * Sets the Facebook security token globally for all ad requests.
     *
     * @param facebookToken the Facebook security token.
     */
    public static void setFacebookToken(String facebookToken) {

        if (facebookToken != null) {
            addGlobalTargetingParameter(TargetingParameters.FacebookToken, new AdTargetingValue(facebookToken));
        } else {
            removeGlobalTargetingParameter(TargetingParameters.FacebookToken);
        }
    }

    /**
     * Sets the Z Live security token globally for all ad requests.
     *
     * @param zliveToken the Z Live security token.
     */
    public static void setZLiveToken(String zliveToken) {

        if (zliveToken != null) {
            addGlobalTargetingParameter(TargetingParameters.ZLiveToken, new AdTargetingValue(zliveToken));
        } else {
            removeGlobalTargetingParameter(TargetingParameters.ZLiveToken);
        }
    }

    /**
     * Sets the User's social network information, joined as <code>snId:snZid:snAuthToken</code>.
     * The parameter is removed if any of the values is <code>null</code>.
     *
     * @param snId        the social network id
     * @param snZid       the user's id on the social network
     * @param snAuthToken the user's authentication token
     */
    public static void setUserAuthInfo(String snId, String snZid, String snAuthToken) {

        // All three values are needed. For example, "a", "b", "c" is stored as "a:b:c", while a
        // null in any position removes the parameter.
        if (snId != null && snZid != null && snAuthToken != null) {
            String userAuthInfo = snId + ":" + snZid + ":" + snAuthToken;
            addGlobalTargetingParameter(TargetingParameters.UserAuthInfo, new AdTargetingValue(userAuthInfo));
        } else {
            removeGlobalTargetingParameter(TargetingParameters.UserAuthInfo);
        }
    }

    /**
     * Adds a global targeting parameter.
     * <p/>
     * <p>Throws an <code>IllegalStateException</code> if the SDK was not started before.</p>
     *
     * @param name  the targeting parameter name.
     * @param value the targeting parameter value.
     */
    public static void addGlobalTargetingParameter(String name, AdTargetingValue value) {
        INSTANCE.assertStarted();
        INSTANCE.mFactory.addGlobalContextParameter(name, value);
    }

    /**
     * Removes the global targeting parameter with the specified name.
     * <p/>
     * <p>Throws an <code>IllegalStateException</code> if the SDK was not started before.</p>
     *
     * @param name the targeting parameter name to remove.
     */
    public static void removeGlobalTargetingParameter(String name) {
        INSTANCE.assertStarted();
        INSTANCE.mFactory.removeGlobalContextParameter(name);
    }

    /**
     * Removes all the global targeting parameters.
     * <p/>
     * <p>Throws an <code>IllegalStateException</code> if the SDK was not started before.</p>
     */
    public static void removeAllGlobalTargetingParameters() {
        INSTANCE.assertStarted();
        INSTANCE.mFactory.removeAllGlobalContextParameters();
    }

    /**
     * Registers list of "incentivized" ad slot identifiers.
     * <p/>
     * <p>Throws an <code>IllegalStateException</code> if the SDK was not started before
     * or if development mode is enabled.</p>
     *
     * @param adSlots an array of ad slot names used for fetching ads and reporting
     *                back to the backend.
     * @param refresh a flag indicating whether cached ads should auto-refresh.
     */
    public static void registerIncentivizedAdSlotNames(List<String> adSlots, boolean refresh) {

        INSTANCE.assertStarted();
        INSTANCE.assertNotDevelopmentMode();

        INSTANCE.mFactory.getIncentivizedAdCache().registerAdSlots(adSlots, refresh);
    }

    /**
     * Refreshes the incentivized ad slots cache.
     * <p/>
     * <p>Throws an <code>IllegalStateException</code> if the SDK was not started before
     * or if development mode is enabled.</p>
     */
    public static void refreshIncentivizedAdSlots() {

        INSTANCE.assertStarted();
        INSTANCE.assertNotDevelopmentMode();

        INSTANCE.mFactory.getIncentivizedAdCache().refreshIncentivizedAdSlots();
    }

    /**
     * Gets the incentivized opt in value.
     * The value can be <b>IncentivizedOptInUnset</b>,  when
     * the opt in value has not been set.
     *
     * @return an incentivized opt-in value.
     */
    public static IncentivizedOptInValue getIncentivizedOptIn() {
        INSTANCE.assertStarted();
        return INSTANCE.mFactory.getIncentivizedOptIn();
    }

    /**
     * Sets the incentivized opt in value.
     * <p/>
     * <p>Throws an <code>IllegalStateException</code> if the SDK was not started before.</p>
     *
     * @param incentivizedOptIn overriding incentivized opt-in value.
     */
    public static void setIncentivizedOptIn(IncentivizedOptInValue incentivizedOptIn) {
        INSTANCE.assertStarted();

        INSTANCE.mFactory.setIncentivizedOptIn(incentivizedOptIn);
    }

    /**
     * Sets the reward-enabled feature.
     * <p/>
     * <p>This flag is enabled when the SDK starts.</p>
     * <p/>
     * <p>Throws an <code>IllegalStateException</code> if the SDK was not started before.</p>
     *
     * @param rewardEnabled the reward enabled flag.
     */
    public static void setRewardEnabled(boolean rewardEnabled) {
        INSTANCE.assertStarted();

        // Disabling removes the parameter rather than sending "false". The server-side default
        // then applies.
        if (rewardEnabled) {
            addGlobalTargetingParameter(TargetingParameters.TargetingRewardEnabled, new AdTargetingValue("true"));
        } else {
            removeGlobalTargetingParameter(TargetingParameters.TargetingRewardEnabled);
        }
    }

    /**
     * Sets the optional features for this application.
     * <p/>
     * <p><b>Note:</b>Optional features defaults to <code>[sendRequest]</code> until set by applications.</p>
     * <p/>
     * <p>Throws an <code>IllegalStateException</code> if the SDK was not started before.</p>
     *
     * @param optionalFeatures the list of optional features supported by the application.
     */
    public static void setOptionalFeatures(List<String> optionalFeatures) {
        // The list is wrapped as a list value, not joined into one string. Passing null removes
        // the parameter, including the default set at start.
        if (optionalFeatures != null) {
            addGlobalTargetingParameter(TargetingParameters.TargetingOptionalFeatures, new AdTargetingValue(optionalFeatures));
        } else {
            removeGlobalTargetingParameter(TargetingParameters.TargetingOptionalFeatures);
        }
    }

    /**
     * Callable before or after start, with no started check. Before start the value is kept for
     * createDefaultAdFactory. After start it is passed to the live factory as well.
     */
    public static void setAdEngineUrlOverride(String url) {
        INSTANCE.mAdEngineUrlOverride = url;
        if (INSTANCE.mFactory != null) {
            INSTANCE.mFactory.setAdEngineUrlOverride(url);
        }
    }

    /**
     * Gets the stored information regarding the last received fullscreen ad.
     *
     * @param context - The app context.
     *
     * @return the details of the last fullscreen ad impression saved on the device.
     */
    public static AdImpressionDetails getLastFullscreenImpressionDetails(Context context) {
        // Reads device storage directly and does not require the SDK to be started.
        return DefaultAdLocalStorage.getLastFullscreenAdImpressionDetails(context);
    }

    /*
     * Internal
     */

    private static AdFactory createDefaultAdFactory(String appId, int clientId, AnonymousAuthorizationProvider authorizationProvider, boolean developmentMode) {

        // Guards the factory build itself. The public start already skips this path when started,
        // so this only fires if the method is reached another way.
        if (INSTANCE.mStarted) {
            throw new IllegalStateException("MeldelixAdsManager has already been started - cannot created default factory");
        }

        /*
         * Configure the periodic tasks handler thread.
         */

        HandlerThread periodicTaskHandlerThread = new HandlerThread("AdsPeriodicTasks");

        /*
         * Local Storage
         */

        AdLocalStorage localStorage = new DefaultAdLocalStorage();

        /*
         * Network Services
         */

        AdConfiguration configuration = new DefaultAdConfiguration(periodicTaskHandlerThread);

        AdRemoteService remoteService = new DefaultAdRemoteService(
                authorizationProvider,
                configuration,
                clientId,
                INSTANCE.mAdEngineUrlOverride);

        /*
         * Reports
         */

        AdReportService reportService = new DefaultAdReportService(remoteService, localStorage, configuration, periodicTaskHandlerThread);

        /*
         * User Attributes Manager
         */

        UserAttributesManager userAttributesManager = new DefaultUserAttributesManager(remoteService, periodicTaskHandlerThread, configuration);

        /*
         * Incentivized Credit Manager
         */

        IncentivizedCreditQueue incentivizedCreditQueue = new DefaultIncentivizedCreditQueue(reportService, configuration);

        /*
         * Development Mode
         */

        AdDevelopmentModeService developmentModeService = null;
        // Without development mode the service stays null, and the factory receives null for
        // mDevelopmentModeService.
        if (developmentMode) {
            developmentModeService = new DefaultAdDevelopmentModeService(configuration);
        }

        /*
         * Finish configuration of services
         */

        remoteService.setReportService(reportService);

        // The remote service, configuration and report service reference each other. The setters
        // here close the cycle after all three exist, which is why they cannot be passed in
        // through the constructors.
        configuration.setRemoteService(remoteService);
        configuration.setReportService(reportService);

        /*
         * Ad factory parameters
         */

        DefaultAdFactory.DefaultAdFactoryParameters params = new DefaultAdFactory.DefaultAdFactoryParameters();

        params.mConfiguration = configuration;
        params.mLocalStorage = localStorage;
        params.mRemoteService = remoteService;
        params.mIncentivizedAdCache = new DefaultIncentivizedAdCache(remoteService, incentivizedCreditQueue, configuration);
        params.mIncentivizedCreditQueue = incentivizedCreditQueue;
        params.mReportService = reportService;
        params.mAdServices = setupAdServices();
        params.mUserAttributesManager = userAttributesManager;
        params.mHandlerThread = periodicTaskHandlerThread;
        params.mDevelopmentModeService = developmentModeService;

        /*
         * Default Ad Factory
         */

        AdFactory factory = new DefaultAdFactory(params, appId);

        return factory;
    }

    /*
     * Ad Services
     */

    private static HashMap<String, AdService> setupAdServices() {

        // The map may be empty. An entry is added only when the reflected factory returns a
        // non-null service.
        HashMap<String, AdService> adServices = new HashMap<String, AdService>();

        // load the fuse service factory by reflection
        Class clazz = ReflectionClass.load("com.meldelix.fuseintegration.FuseServiceFactory");

        // The factory class is found by name at run time rather than linked at compile time.
        // Renaming or moving that class breaks this lookup without a compile error.
        ReflectionConstructor ctor = new ReflectionConstructor(clazz);
        AdServiceFactory factory = (AdServiceFactory) ctor.invoke();

        // try to construct the fuse service
        ReflectionMethod method = new ReflectionMethod(clazz, "instantiate", Object.class);
        // instantiate is called with a new plain Object as its single argument, matching the
        // Object.class parameter type given above.
        Object object = method.invokeObject(factory, new Object());

        if (object != null) {

            // store fuse service
            adServices.put("fuse", (AdService) object);
        }

        return adServices;
    }

    AdFactory getAdFactory() {
        return mFactory;
    }

    /**
     * Package-level entry that takes a ready factory. The public start methods reach it only
     * through createDefaultAdFactory. It does nothing if already started, so the first factory
     * stays in place until stop.
     */
    void start(Context context, AdFactory factory, AdsDelegate adsDelegate, boolean developmentMode) {
        if (!mStarted) {
            mFactory = factory;
            mFactory.start(context, adsDelegate);
            // mStarted must be true before the default targeting calls below. setRewardEnabled and
            // setOptionalFeatures go through assertStarted, and moving this line after them would
            // make start throw IllegalStateException.
            mStarted = true;
            // This is recorded only after mFactory.start returns. If that call throws, the manager
            // stays unstarted and the flag is unchanged.
            mDevelopmentMode = developmentMode;

            // default targeting values

            setRewardEnabled(true);

            // The default optional features are ["sendRequest"]. A later setOptionalFeatures call
            // replaces this list, and passing null removes it.
            List<String> optionalFeatures = new ArrayList<String>();
            optionalFeatures.add("sendRequest");

            setOptionalFeatures(optionalFeatures);
        }
    }

    /**
     * Clears the started flag and destroys the factory, after which start may run again with new
     * parameters. mDevelopmentMode is not cleared here, but the next start overwrites it.
     */
    void stop(Context context) {
        // Cleared first, so the public methods reject calls with IllegalStateException while the
        // factory is torn down.
        mStarted = false;
        if (mFactory != null) {
            mFactory.destroy();
        }
        mFactory = null;
    }

    /**
     * Checks INSTANCE rather than this. Both are the same singleton, since the constructor is
     * private.
     */
    private void assertStarted() {
        if (!INSTANCE.mStarted) {
            throw new IllegalStateException("MeldelixAdsManager has not been started");
        }
    }

    /**
     * Blocks ad creation and incentivized slot handling in development mode. The xpromo and
     * targeting calls are still allowed.
     */
    private void assertNotDevelopmentMode() {
        if (INSTANCE.mDevelopmentMode) {
            throw new IllegalStateException("MeldelixAdsManager can not create ads in development mode. Disable development mode to use this functionality.");
        }
    }

    /**
     * The incentivized opt in value.
     * <p/>
     * <p>Incentivized opt-in value can have one of the following values:</p>
     * <ul>
     * <li>Incentivized opt in</li>
     * <li>Incentivized opt out</li>
     * <li>Incentivized opt in unset</li>
     * </ul>
     */
    public enum IncentivizedOptInValue {
        IncentivizedOptIn(Boolean.TRUE),
        IncentivizedOptOut(Boolean.FALSE),
        /**
         * The unset value carries null, so callers of getBoolValue must handle a null Boolean.
         */
        IncentivizedOptInUnset(null);

        private Boolean mBoolValue;

        private IncentivizedOptInValue(Boolean b) {
            mBoolValue = b;
        }

        public Boolean getBoolValue() {
            return mBoolValue;
        }

        /**
         * Maps null to IncentivizedOptInUnset, TRUE to IncentivizedOptIn and FALSE to
         * IncentivizedOptOut. This is the inverse of getBoolValue.
         */
        static IncentivizedOptInValue getByBoolValue(Boolean boolValue) {
            return boolValue == null ? IncentivizedOptInUnset : (boolValue.equals(Boolean.TRUE) ? IncentivizedOptIn : IncentivizedOptOut);
        }
    }

    /**
     * Targeting parameter constants.
     */

    interface TargetingParameters {
        String Serialized = "serialized";

        String TargetingRewardEnabled = "appClient.rewardEnabled";
        String TargetingOptionalFeatures = "appClient.optionalFeatures";

        /**
         * Keys are dotted paths grouped by prefix. The user ids share alternateUserId and the
         * tokens share alternateUserToken.
         */
        String AppNetworkUserId = "alternateUserId.appNetworkUserId";
        String ZLiveId = "alternateUserId.zLiveId";
        String FacebookId = "alternateUserId.facebookId";
        String GwfId = "alternateUserId.gwfId";
        String PlayerId = "alternateUserId.playerId";

        String GwfToken = "alternateUserToken.gwfToken";
        String FacebookToken = "alternateUserToken.facebookToken";
        String ZLiveToken = "alternateUserToken.zliveToken";

        String UserAuthInfo = "user.authInfo";

    }
}
