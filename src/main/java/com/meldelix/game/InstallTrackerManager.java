package com.meldelix.game;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustInstance;
import com.adjust.sdk.LogLevel;
import com.facebook.appevents.AppEventsLogger;
import com.meldelix.lh.AppEcosystemManager;
import com.meldelix.sdk.installtracker.InstallTracker;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.Currency;

import org.json.JSONObject;

/**
 * Tracks app events with the install tracker, Adjust and Facebook.
*/
public class InstallTrackerManager {
    /**
     * All trackers stay null until initialize runs. Each call checks its tracker first and skips
     * that tracker while it is null.
     */
    private static Context context = null;
    private static AdjustInstance adjustTracker = null;
    private static InstallTracker installTracker = null;
    private static AppEventsLogger fbAppEventsLogger = null;

    /**
     * Initializes the SDKs.
     */
    public static void initialize(Context _context, Activity activity) {
        context = _context;

        // Install Tracker
        installTracker = InstallTracker.getInstance(context);

	    // Adjust
        String adjEnvironment = ConfigManager.appConfig.Production ? AdjustConfig.ENVIRONMENT_PRODUCTION : AdjustConfig.ENVIRONMENT_SANDBOX;
        AdjustConfig config = new AdjustConfig(context, ConfigManager.appConfig.AdjustSDKAppId, adjEnvironment);
        // With buffering on, Adjust batches events before sending them.
        config.setEventBufferingEnabled(true);

        //Set verbose logging mode if were on sandbox
        if(!ConfigManager.appConfig.Production) {
            config.setLogLevel(LogLevel.VERBOSE);
        }

        // The default instance is taken before onCreate is given the config. Events are tracked
        // through this reference.
        adjustTracker = Adjust.getDefaultInstance();
        Adjust.onCreate(config);

        // FBAppEventsLogger
        fbAppEventsLogger = AppEventsLogger.newLogger(context);

        Log.d("InstallTrackerManager", "Initialized with app id: " + ConfigManager.appConfig.MeldelixAppId + ", advertiser id: " + ConfigManager.appConfig.MatAdvertiserId);
    }

    /**
     * Tells install tracker that the app launched.
     */
    public static void appLaunch(boolean isFirstLaunch) {
        // Only the first launch is reported. The log line below is written on every call anyway.
        if (installTracker != null && isFirstLaunch) {
           installTracker.appLaunch(ConfigManager.appConfig.MeldelixAppId);
        }

        Log.d("InstallTrackerManager", "App launch has been tracked.");
    }

    /**
     * Tells install tracker that the app opened.
     */
    public static void appOpen() {
        if (installTracker != null) {
           installTracker.appOpen(ConfigManager.appConfig.MeldelixAppId);
        }
        
        if (adjustTracker != null) {
        	AdjustEvent adjEvent = createAdjustEvent("AppOpen", ConfigManager.appConfig.AdjustEventOpen);
            adjEvent.addCallbackParameter("UASDKVersion", "na");
        	adjustTracker.trackEvent(adjEvent);
        }
        
        // Log 'Activate App' event
        AppEventsLogger.activateApp(context);


        Log.d("InstallTrackerManager", "App open has been tracked.");
    }

    /**
     * Tells install tracker that the app closed.
     */
    public static void appClose() {
        if (installTracker != null) {
           installTracker.appClose(ConfigManager.appConfig.MeldelixAppId);
        }

        Log.d("InstallTrackerManager", "App close has been tracked.");
    }

    /**
     * Holds the last payment amount and currency. It is overwritten on each call.
     */
    private static float s_amount = 0.0f;
    private static String s_currencyCode = "NULL";

    /**
     * Tells install tracker that payment received.
     *
     * @param amount value as a decimal
     */
    public static void paymentReceived(String transactionIdentifier, String receiptData, String receiptSignature, float amount, String currencyCode) {
        s_amount = amount;
        s_currencyCode = currencyCode;

        // If we haven't yet been initialized, then there's nothing to do.
        if (installTracker != null) {
            // The install tracker is given only the amount, without the currency.
            installTracker.paymentReceived(ConfigManager.appConfig.MeldelixAppId, amount);
        }

        if (adjustTracker != null) {

            AdjustEvent adjEvent = createAdjustEvent("Purchase", ConfigManager.appConfig.AdjustEventIAP);
            adjEvent.setRevenue(amount, currencyCode);
            adjEvent.addCallbackParameter("transaction_id", transactionIdentifier);
            adjEvent.addCallbackParameter("receipt_data", receiptData);
            adjEvent.addCallbackParameter("receipt_signature", receiptSignature);

        	adjustTracker.trackEvent(adjEvent);
        }

        // Log payment info
        if (fbAppEventsLogger != null) {
            // Passing the float through String.valueOf keeps its shortest decimal form. For
            // example, 0.99f becomes 0.99 and not 0.9900000095. Currency.getInstance throws on a
            // code that is not ISO 4217 or on null.
            fbAppEventsLogger.logPurchase(new BigDecimal(String.valueOf(amount)),Currency.getInstance(currencyCode));
        }

        Log.d("InstallTrackerManager", "Payment has been tracked with amount: " + amount);
    }

    /**
     * Tells install tracker that network mapped received.
     *
     * @param snid social network id
     * @param snuid uique social network id
     */
    public static void mapNetwork(String snid, String snuid) {
        // If we haven't yet been initialized, then there's nothing to do.
        if (installTracker != null) {
           installTracker.networkMap(ConfigManager.appConfig.MeldelixAppId, snid, snuid);
        }


        Log.d("InstallTrackerManager", "Network map has been tracked with snid: " + snid + " and snuid: " + snuid);
    }

    /**
     * Tells install tracker that ftue completion received.
     *
     * @param snid social network id
     * @param snuid uique social network id
     */
    public static void ftueComplete(String snid, String snuid) {
        // If we haven't yet been initialized, then there's nothing to do.
        if (installTracker != null) {
           installTracker.ftueComplete(ConfigManager.appConfig.MeldelixAppId, snid, snuid);
        }


        if (adjustTracker != null) {
            AdjustEvent adjEvent = createAdjustEvent("TutorialComplete", ConfigManager.appConfig.AdjustEventFTUE);
            adjEvent.addCallbackParameter("tutorialIdentifier", "FTUE");
        	adjustTracker.trackEvent(adjEvent);
        }

        if (fbAppEventsLogger != null) {
            fbAppEventsLogger.logEvent("fb_mobile_tutorial_completion");
        }

        Log.d("InstallTrackerManager", "FTUE completion has been tracked with snid: " + snid + " and snuid: " + snuid);
    }

    /**
     * Tells sdk that the user has completed registration.
     *
     *
     * @param registrationMethod registration method
     */
    public static void registrationComplete(String registrationMethod) {
        if (adjustTracker != null) {
            AdjustEvent adjEvent = createAdjustEvent("Registration", ConfigManager.appConfig.AdjustEventReg);
            // The registrar parameter is always "Facebook", whatever registrationMethod holds.
            // That argument goes only to the Facebook event.
            adjEvent.addCallbackParameter("registrar", "Facebook");
        	adjustTracker.trackEvent(adjEvent);
        }

        if (fbAppEventsLogger != null) {
            Bundle params = new Bundle();
            params.putString("fb_registration_method", registrationMethod);
            fbAppEventsLogger.logEvent("fb_mobile_complete_registration", params);

        }
        Log.d("InstallTrackerManager", "Registration completion has been tracked");
    }

    /**
     * Checks a list of applications, and fires events based on the existicense of those applications.
     *
     *
     * @param appJSONList a string in JSON format that contains the applications to check for exictance.
     * @return            returns whether the JSON parsing was successful.
     */
    public static boolean checkApplications(String appJSONList) {
        // Returns true once parsing succeeds and the task is started. A malformed string, or an
        // exception thrown while starting the task, gives false.
        boolean parsedJSON = false;
        
        try {
            JSONObject jsonAppContainer = new JSONObject(appJSONList);
            
            GameActivity gameActivity = GameActivity.getInstance();
            AppEcosystemManager asyncManager = new AppEcosystemManager(gameActivity, jsonAppContainer);
            // The task is registered with the activity before it runs.
            gameActivity.addAsyncTask(asyncManager);
            asyncManager.execute();
            
            parsedJSON = true;
        } catch (Exception e) {
            Log.d("InstallTrackerManager", "JSON Parse error in checkApplications");
        }

        return parsedJSON;
    }

    /**
     * Creates an Adjust event carrying the common callback parameters.
     */
    private static AdjustEvent createAdjustEvent(String eventName, String Token) {
    	// The timestamp is in whole seconds since the epoch. For example, 1700000000123 ms becomes
    	// "1700000000".
    	Long tsLong = (System.currentTimeMillis()/1000);
		String ts = tsLong.toString();

		// Pass an arbitrary token to track an arbitrary event
		AdjustEvent adjEvent = new AdjustEvent( Token );
		adjEvent.addCallbackParameter("event_name",eventName );
		// Every event carries the event name, ZID, game id and device timestamp.
		adjEvent.addCallbackParameter("ZID", AdDelegate.getZid());
		adjEvent.addCallbackParameter("gameID", ConfigManager.appConfig.MeldelixAppId);
		adjEvent.addCallbackParameter("client_device_ts", ts );
    	return adjEvent;
    }

    public static void fireAdjustNewDeviceIdEvent(String deviceId, String deviceType, String osName, String osVersion, String appVersion)
    {
    	// Pass an arbitrary token to track an arbitrary event
    	AdjustEvent adjEvent = createAdjustEvent("adjust_device_tracking", ConfigManager.appConfig.AdjustEventNewDeviceId);
		adjEvent.addCallbackParameter("device_id", deviceId);
		adjEvent.addCallbackParameter("device_type", deviceType);
		adjEvent.addCallbackParameter("os", osName);
		adjEvent.addCallbackParameter("os_version", osVersion);
		adjEvent.addCallbackParameter("app_version", appVersion);
    	
    	// The event is built even when Adjust is not initialized, but it is sent only when the
    	// tracker exists.
    	if (adjustTracker != null) {
    		adjustTracker.trackEvent(adjEvent);
    	}
    }

	/**
	 * Compares the argument with the Base64 SHA digest of each signing certificate of this
	 * package. It returns true on the first match, and false on no match or on any exception,
	 * including being called before initialize.
	 */
	public static boolean isValidSignature(String signature)
	{
		boolean matched = false;

		try
		{
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
	
			//look through signatures if we find one let's stop and return.
			//otherwise signature didn't match and we return false.
			//each package can have multiple signatures but that's rare.
			for(Signature sig : pi.signatures)
			{
				String currentSignature = null;
	
				byte[] sigBytes = sig.toByteArray();
	
			    // create SHA hash
			    MessageDigest digest = MessageDigest.getInstance("SHA");
			    digest.update(sig.toByteArray());
			    currentSignature = Base64.encodeToString(digest.digest(), Base64.DEFAULT);
	
			    // Base64.DEFAULT ends the output with a newline, so the string is trimmed before
			    // comparing.
			    currentSignature = currentSignature.trim();
			    if (signature.equals(currentSignature))
			    {
				    matched = true;
				    break;
			    }
			}
		}
		catch(Exception e){}
	
		return matched;
	}
}
