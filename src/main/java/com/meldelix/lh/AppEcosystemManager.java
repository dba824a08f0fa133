package com.meldelix.lh;

import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.meldelix.game.ConfigManager;
import com.meldelix.game.GameActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task that reports which listed apps are installed; the result goes to the activity
 * only if the task was not cancelled.
 */
public class AppEcosystemManager extends AsyncTask<Void, Void, Void> {

	private JSONArray appsJSON;
	private ArrayList<String> ecosystem;
	private GameActivity parentActivity;
	private boolean isRunning = true;
	
	public AppEcosystemManager(GameActivity parent, JSONObject appList){
		parentActivity = parent;
		// Determine whether we're supposed to check Amazon or Google Play apps
		try{
			// Assumes appConfig and AppStore are set; a null here throws before the JSON fallback
			// runs.
			if( ConfigManager.appConfig.AppStore.equalsIgnoreCase("amazon") ) {
				appsJSON = appList.getJSONArray("kindle_app_check_list");
			} else {
				appsJSON = appList.getJSONArray("google_app_check_list");
			}
		} catch( JSONException e ){
			Log.d("AppEcosystemManager", "JSON error in constructor");
			// An empty list lets doInBackground run zero checks and still report an empty
			// ecosystem.
			appsJSON = new JSONArray();
		}
		// Build a list with enough space for all potential apps
		ecosystem = new ArrayList<String>(appsJSON.length());
	}
	
	// Stops the checks once the task is cancelled
	@Override
	protected void onCancelled() {
		isRunning = false;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// Loop over all checks and enable any valid
		int currentCheckScheme;
		JSONArray schemeArray;
		JSONObject currentApp;
		PackageManager pm = parentActivity.getPackageManager();
		try{
			// isRunning is re-read on every pass so a cancel stops the scan between package
			// lookups.
			for( int check = 0; check < appsJSON.length() && isRunning; check++ ){
				currentApp = appsJSON.getJSONObject(check);
				schemeArray = currentApp.getJSONArray("check_scheme");
				// Each scheme is a package name; the first one found counts the app once, so an
				// app never appears twice.
				for( currentCheckScheme = 0; currentCheckScheme < schemeArray.length() && isRunning; currentCheckScheme++ ){
					try {
						pm.getPackageInfo(schemeArray.getString(currentCheckScheme), PackageManager.GET_ACTIVITIES);
						// If we've made it here, the app was found: add it to the list
						ecosystem.add(currentApp.getString("stat_name"));
						// Skip the remaining schemes for this app
						break;
					} catch (PackageManager.NameNotFoundException e) {
						// Not installed: try the next scheme
					}
				}
			}
		} catch( JSONException e ) {
			// A malformed entry aborts the remaining checks, but apps found before it stay in the
			// list.
			Log.d("AppEcosystemManager", "JSON error in doInBackground");
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void unused){
		// Cancelled tasks skip reporting, so a partial list is never delivered.
		if( isRunning ) {
			parentActivity.reportEcosystem(ecosystem);
		}
	}
}
