package com.meldelix.sdk.installtracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.AdjustReferrerReceiver;

/**
 * BroadcastReceiver to receive and handle INSTALL_REFERRER broadcast from PlayStore.
 *
 */
public class ReferralReceiver extends BroadcastReceiver {

	/** used for logging **/
	private static final String TAG = "InstallTrackerReferralReceiver";
	
	/** the key for storing whether the referral received has been received **/
	private static final String KEY_REFERRER_RECEIVED = "referrer_received";
	
	/** the key for SharedPreferences **/
	private static final String KEY_REFERRER_PREFS = "InstallReferrer";
	
	/** the key for the referrer passed by PlayStore **/
	private static final String KEY_REFERRER = "install_referrer";
	
	/**
	 * The flag is set before the referrer is read, so an empty or missing referrer still marks the
	 * broadcast as received.
	 */
	@Override
    public void onReceive(Context context, Intent intent) {

		// Forward the broadcast to Adjust SDK
    	new AdjustReferrerReceiver().onReceive(context, intent);

    	// irrespective of what we end up getting in the referrer, the referrer received flag should be true
		ReferralReceiver.setReferralReceived(context, true);
    	String referrer = intent.getStringExtra("referrer");
    	// Only a non-empty referrer is stored; an empty one keeps any earlier value in
    	// preferences.
    	if (referrer != null && !TextUtils.isEmpty(referrer)) {
    		Log.d(TAG, " Received " + referrer);
    		ReferralReceiver.storeReferralString(context, referrer);
    	} else {
    		Log.d(TAG, " No referer passed");
    	}
    }
	
	/**
	 * Store referral String locally
	 * @param context - The context from which the method was invoked.
	 * @param referrer The referrer String obtained from the play services.
	 */
	private static void storeReferralString(Context context, String referrer) {
		SharedPreferences prefs = context.getSharedPreferences(KEY_REFERRER_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		if (edit != null) {
			edit.putString(KEY_REFERRER, referrer);
			// commit() writes synchronously, so the value is on disk before onReceive returns.
			edit.commit();
		}
	}
	
	/**
	 * Set whether the referral was received or not
	 * @param context The context from which the method was invoked.
	 * @param received The value indicating whether the referrer was received or not.
	 */
	private static void setReferralReceived(Context context, boolean received) {
		SharedPreferences prefs = context.getSharedPreferences(KEY_REFERRER_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		if (edit != null) {
			edit.putBoolean(KEY_REFERRER_RECEIVED, received);
			edit.commit();
		}
	}
	
	/**
	 * @param context The context from which the method was invoked.
	 * @return returns the referral string.
	 */
	public static String getReferralString(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(KEY_REFERRER_PREFS, Context.MODE_PRIVATE);
        // Returns "" rather than null when no referrer has been stored.
        return prefs.getString(KEY_REFERRER, "");
    }
}
