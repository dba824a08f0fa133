/*
 * Installs the Helpshift bridge on an activity using the API key, domain and app id from
 * ConfigManager.appConfig, then logs the setup.
 */
package com.meldelix.game;

import android.app.Activity;
import android.util.Log;

import com.helpshift.HelpshiftBridge;

/**
 * Initialize the Helpshift Module
 */

public class HelpshiftManager {
	public static void initialize(Activity activity) {
		HelpshiftBridge.install(
				activity,
				ConfigManager.appConfig.HelpshiftApiKey,
				ConfigManager.appConfig.HelpshiftDomain,
				ConfigManager.appConfig.HelpshiftAppId);
		
		// The API key is left out of the log line.
		Log.d("Helpshift", "Initialized Helpshift with" +
				" Domain: " + ConfigManager.appConfig.HelpshiftDomain +
				", App Id: " + ConfigManager.appConfig.HelpshiftAppId);
	}
}
