/*
 * Bridges the game's native code to two ad systems: AdColony reward videos, set up by initW2E and
 * played by playW2E, and interstitial ads from MeldelixAdsManager keyed by slot name. initialize
 * must run first to store the Activity, the Context and the single listener object, and initAds
 * then builds the slot whitelist and starts the ad manager. An interstitial goes through create,
 * then availability check or show, then destroy, with each slot's ad kept in adSlots between
 * calls. SDK callbacks on the shared instance are logged and passed to native methods, and the
 * dismiss, skip and failure callbacks also destroy that slot's ad.
 */
package com.meldelix.game;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.InterstitialAdDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.adengine.AdEngineMethodCall;
import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdDelegate implements 
    AdColonyAdListener,
    AdColonyV4VCListener,
    AdColonyAdAvailabilityListener,
    InterstitialAdDelegate {
  
  /**
   * The one listener object registered with both SDKs; it is null until initialize runs and is
   * replaced by each later call.
   */
  private static AdDelegate instance = null;
  
  // Meldelix Ads.
  private Map<String, Object> adSlots;
  /**
   * Whitelist of accepted slot names; adSlots holds at most one ad per listed name. Both stay null
   * until initAds runs with an instance set.
   */
  private List<String> adSlotNames;
  
  // Constructor.
  protected AdDelegate() {
    // Nothing to do.
  }
  // Helpers.
  private static Activity mainActivity = null;
  private static Context mainContext = null;
  
  // Initialize.
  public static void initialize(Context context, Activity activity) {
    mainActivity = activity;
    mainContext = context;
    // A new instance has no slot collections, so initAds must run after every initialize.
    instance = new AdDelegate();
  }
  
  /**
   * Pushes the user's identity into the ad manager for targeting, and does nothing if the manager
   * has not started. The social-network id and token are sent only when native code reports a
   * connected account, while the anonymous login values are sent on every call after start.
   */
  private static void updateTargetingContext() {
    if (MeldelixAdsManager.wasStarted()) {
      if (nativeIsConnectedToFacebook()) {
        MeldelixAdsManager.setFacebookId(nativeGetFacebookID());
        MeldelixAdsManager.setFacebookToken(nativeGetSocialNetworkAccessToken());
      }
      
      // Login with sn ID, zid, and anon access token.
      String snId = String.valueOf(nativeGetSocialNetworkID());
      String authToken = nativeGetSocialNetworkAnonAccessToken();
      String zId = nativeGetZID();
      MeldelixAdsManager.setUserAuthInfo(snId, zId, authToken);
    }
  }

  // Ads visibility.
  public static void initAds() {
    
    // Setup the available ad slots.
    if (instance != null) {
      // Fresh collections on each call, so ads created before this call are no longer tracked.
      instance.adSlots = new HashMap<String, Object>();
      instance.adSlotNames = new ArrayList<String>();
      
      // Only these three configured names pass the checks in the create, query, show and destroy
      // methods; any other name is silently ignored.
      instance.adSlotNames.add(ConfigManager.appConfig.AdSlotMeldelixOOC);
      instance.adSlotNames.add(ConfigManager.appConfig.AdSlotMeldelixLobby);
      instance.adSlotNames.add(ConfigManager.appConfig.AdSlotMeldelixMoreGames);
    }
    
    // Initialize Meldelix Ads.
    boolean isProduction = ConfigManager.appConfig.Production;
    // Picks the production or staging ad-engine plugin from the config flag.
    AdEngineMethodCall.setPluginName(isProduction ? "adEngine" : "adEngine-staging");
    String meldelixAppId = ConfigManager.appConfig.MeldelixAppId;
    // Starts the manager with an anonymous authorization for the app id and the client id from
    // native code; the wasStarted checks in pause, resume and targeting depend on this call.
    MeldelixAdsManager.start(mainContext,
                          ZapAnonymousAuthorization.getSharedInstance(meldelixAppId),
                          meldelixAppId,
                          nativeGetClientID());
    updateTargetingContext();
  }
  
  /**
   * Creates an ad for a whitelisted slot, registers the shared instance for its callbacks and
   * starts precaching it. A second call for the same slot replaces the map entry. Needs initAds to
   * have run, because the whitelist is read through instance.
   */
  public static void createInterstitialAdForLocation(String adSlotName) {
    if (adSlotName != null && instance.adSlotNames.contains(adSlotName)) {
      InterstitialAd ad = MeldelixAdsManager.createInterstitialAd(mainActivity, adSlotName);
      ad.setDelegate(instance);
      ad.precache();
      instance.adSlots.put(adSlotName, ad);
    }
  }
  
  /**
   * True only when the slot is whitelisted, an ad was created for it and that ad reports loaded;
   * null, unknown or not-yet-created slots give false.
   */
  public static boolean isAdAvailableForLocation(String adSlotName) {
    if (adSlotName != null && instance.adSlotNames.contains(adSlotName)) {
      InterstitialAd ad = (InterstitialAd)instance.adSlots.get(adSlotName);
      if (ad != null) {
        return ad.isLoaded();
      }
    }
    return false;
  }
  
  /**
   * Shows the slot's ad if one exists, passing the precached flag straight to InterstitialAd.show.
   */
  public static void showInterstitialAdForLocation(String adSlotName, boolean precached) {
    if (adSlotName != null && instance.adSlotNames.contains(adSlotName)) {
      InterstitialAd ad = (InterstitialAd)instance.adSlots.get(adSlotName);
      if (ad != null) {
        ad.show(precached);
      }
    }
  }
  
  /**
   * Destroys the ad and drops its entry, so isAdAvailableForLocation returns false until the slot
   * is created again.
   */
  public static void destroyInterstitialAdForLocation(String adSlotName) {
    if (adSlotName != null && instance.adSlotNames.contains(adSlotName)) {
      InterstitialAd ad = (InterstitialAd)instance.adSlots.get(adSlotName);
      if (ad != null) {
        ad.destroy();
        instance.adSlots.remove(adSlotName);
      }
    }
  }
  
  // Zid.
  public static String getZid() {
    return nativeGetZID();
  }
  
  // Pause / resume.
  public static void onPause() {
    // Pauses both SDKs; the ad manager is paused only if initAds started it.
    AdColony.pause();
    if (MeldelixAdsManager.wasStarted()) MeldelixAdsManager.pause();
  }
  
  public static void onResume() {
    // AdColony is resumed with the Activity stored by initialize.
    AdColony.resume(mainActivity);
    if (MeldelixAdsManager.wasStarted()) MeldelixAdsManager.resume();
  }
  
  // W2E - AdColony.
  
  public static void initW2E() {
    // AdColony setup runs on the UI thread. Exceptions are logged and swallowed, so one thrown
    // before registration leaves both listeners unregistered.
    GameActivity.getInstance().runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            try {
              // Configure the app.
              
              String[] zoneIds = new String[] {ConfigManager.appConfig.AdColonyOOCZoneId,
                                               ConfigManager.appConfig.AdColonyLobbyZoneId,
                                               ConfigManager.appConfig.AdColonyDialogZoneId,
                                               ConfigManager.appConfig.AdColonyBuyPageZoneId};
              
              // For example, version 2.1 and store play give the options string
              // "version:2.1,store:play".
              String options = String.format("version:%s,store:%s", ConfigManager.appConfig.BundleVersion, ConfigManager.appConfig.AppStore);
              // Loads the AsyncTask class before configure; if loading fails, the catch skips all
              // AdColony setup.
              Class.forName("android.os.AsyncTask");
              AdColony.configure(AdDelegate.mainActivity, options, ConfigManager.appConfig.AdColonyAppId, zoneIds);
              
              // The shared instance receives availability changes and rewards for the four
              // configured zones.
              AdColony.addAdAvailabilityListener(AdDelegate.instance);
              AdColony.addV4VCListener(AdDelegate.instance);
              
              Log.d("AdDelegate", "Initialized AdColony with options: " + options);
            } catch (Exception e) {
              Log.e("AdDelegate", "Caught unexpected exception in initW2E(): "+e.toString());
            }
          }
        }
    );
  }
  
  // W2E - AdColony- Video ad.
  
  public static void playW2E(String zoneId) {
    Log.d("AdDelegate", "Attempting to play ad for zone: " + zoneId);
    // Each call builds a new video ad for the zone, with the shared instance as listener for the
    // start, finish and reward callbacks below.
    AdColonyV4VCAd ad = new AdColonyV4VCAd(zoneId).withListener(AdDelegate.instance);
    ad.show();
  }
  
  // Callbacks.
  
  // W2E - Reward.
  @Override
  public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
    Log.d("AdDelegate", "W2E ad reward has been granted with result: " + reward.success());
    // Native code grants the reward only on success; an unsuccessful result is only logged.
    if (reward.success()) {
      nativeW2EAdReward();
    }
  }
  
  // W2E - Started.
  @Override
  public void onAdColonyAdStarted(AdColonyAd ad) {
    Log.d("AdDelegate", "W2E ad has started playing.");
    nativeW2EAdStarted();
  }
  
  // W2E - Finished.
  @Override
  public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
    Log.d("AdDelegate", "W2E ad has finished playing.");
    nativeW2EAdFinished();
  }
  
  // W2E - Availability changed.
  @Override
  public void onAdColonyAdAvailabilityChange(boolean available, String zoneId) {
    Log.d("AdDelegate", "W2E ad availability for zone: " + zoneId + " has changed to: " + available);
    nativeW2EAdAvailabilityChanged(zoneId, available);
  }
  
  // Ads - Loaded.
  @Override
  public void onLoadedAd(String adSlotName) {
    Log.d("AdDelegate", "ZADE interstitial ad loaded for ad slot: " + adSlotName);
    nativeInterstitialAdLoaded(adSlotName);
  }
  
  // Ads - Displayed.
  @Override
  public void onDisplayedAd(String adSlotName) {
    Log.d("AdDelegate", "ZADE interstitial ad displayed for ad slot: " + adSlotName);
    nativeInterstitialAdDisplayed(adSlotName);
  }
  
  // Ads - Clicked.
  @Override
  public void onClickedAd(String adSlotName) {
    Log.d("AdDelegate", "ZADE interstitial ad clicked for ad slot: " + adSlotName);
    nativeInterstitialAdClicked(adSlotName);
  }
  
  // Ads - Dismissed.
  @Override
  public void onDismissedAd(String adSlotName, boolean didClick) {
    Log.d("AdDelegate", "ZADE interstitial ad dismissed for ad slot: " + adSlotName);
    // The ad is destroyed before native code is told, so a create issued from that notification
    // starts with a fresh ad.
    destroyInterstitialAdForLocation(adSlotName);
    nativeInterstitialAdDismissed(adSlotName);
  }
  
  // Ads - Skipped.
  @Override
  public void onSkippedAd(String adSlotName) {
    Log.d("AdDelegate", "ZADE interstitial ad skipped for ad slot: " + adSlotName);
    destroyInterstitialAdForLocation(adSlotName);
    nativeInterstitialAdSkipped(adSlotName);
  }
  
  // Ads - Failed to load.
  @Override
  public void onFailedToLoadAd(String adSlotName) {
    Log.d("AdDelegate", "ZADE interstitial ad failed to load for ad slot: " + adSlotName);
    // A failed load also clears the slot, so the next attempt must create it again.
    destroyInterstitialAdForLocation(adSlotName);
    nativeInterstitialAdFailedToLoad(adSlotName);
  }
  
  // Ads - Failed to display.
  @Override
  public void onFailedToDisplayAd(String adSlotName) {
    Log.d("AdDelegate", "ZADE interstitial ad failed to display for ad slot: " + adSlotName);
    destroyInterstitialAdForLocation(adSlotName);
    nativeInterstitialAdFailedToDisplay(adSlotName);
  }
  
  // Native methods.
  
  private static native int nativeGetClientID();
  private static native boolean nativeIsConnectedToFacebook();
  private static native String nativeGetFacebookID();
  private static native String nativeGetSocialNetworkAccessToken();
  private static native int nativeGetSocialNetworkID();
  private static native String nativeGetSocialNetworkUserID();
  private static native String nativeGetSocialNetworkAnonAccessToken();
  private static native String nativeGetZID();
  
  private static native void nativeW2EAdReward();
  private static native void nativeW2EAdStarted();
  private static native void nativeW2EAdFinished();
  private static native void nativeW2EAdAvailabilityChanged(String zoneID, boolean availability);
  
  private static native void nativeInterstitialAdLoaded(String adSlotName);
  private static native void nativeInterstitialAdDisplayed(String adSlotName);
  private static native void nativeInterstitialAdClicked(String adSlotName);
  private static native void nativeInterstitialAdDismissed(String adSlotName);
  private static native void nativeInterstitialAdSkipped(String adSlotName);
  private static native void nativeInterstitialAdFailedToLoad(String adSlotName);
  private static native void nativeInterstitialAdFailedToDisplay(String adSlotName);

	private static native void nativePauseEffects();
	private static native void nativePauseMusic();

  private static native void nativeShowEarnRewardDialog(int tier);
  
  @Override
  public float getVolumeForAd(String s) {
    // Returns zero for every slot name.
    return 0;
  }
}
