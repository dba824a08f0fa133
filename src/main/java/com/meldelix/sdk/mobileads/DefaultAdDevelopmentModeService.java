/*
 * Builds an interstitial MRAID ad from the development-mode payload held by the configuration and
 * loads it into an MRAIDWebView. start just calls loadAd. loadAd wraps the payload and its type in
 * a JSON object, turns that into AdContent and then MRAIDContent, and hands the result to a new
 * web view. The web view's delegate only logs load success or failure and returns false from every
 * boolean callback. destroy tears down the web view and drops the configuration. pause, resume and
 * setAdsDelegate do nothing here.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.View;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.mraid.MRAIDBridge;
import com.meldelix.sdk.mobileads.mraid.MRAIDContent;
import com.meldelix.sdk.mobileads.mraid.MRAIDDelegate;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultAdDevelopmentModeService implements AdDevelopmentModeService {
	
	private static final String LOG_TAG = DefaultAdDevelopmentModeService.class.getSimpleName();

	/**
	 * Set in the constructor and cleared in destroy; loadAd reads both development-mode values
	 * from it, so loadAd cannot run after destroy.
	 */
	private AdConfiguration mConfiguration;
	
	/**
	 * Holds the web view created by the most recent successful loadAd.
	 */
	private MRAIDWebView mMRAIDWebView;
	private MRAIDContent mMRAIDContent;

	public DefaultAdDevelopmentModeService(AdConfiguration config) {
		mConfiguration = config;
	}

	@Override
	public void start(Context context, AdsDelegate delegate) {
		loadAd(context);
	}

	@Override
	public void destroy() {
		// Requires an earlier loadAd to have got past the JSON step, because the web view is only
		// created there.
		mMRAIDWebView.destroy();
		mMRAIDWebView = null;
		mConfiguration = null;
	}

	@Override
	public void pause() {
		
	}

	@Override
	public void resume() {

	}

	@Override
	public void setAdsDelegate(AdsDelegate adsDelegate) {

	}

	@Override
	public void loadAd(Context context) {
		String payload = mConfiguration.getDevelopmentModePayload();
		String payloadType = mConfiguration.getDevelopmentModePayloadType();
		
		// AdContent is built from a JSON object with exactly two keys, "payload" and
		// "payloadType", taken as-is from the configuration.
		JSONObject developmentModeJSON = new JSONObject();
		
		AdContent adContent = null;
		
		try {
			developmentModeJSON.put("payload", payload);
			developmentModeJSON.put("payloadType", payloadType);
			
			adContent = new AdContent(developmentModeJSON);
		} catch (JSONException e) {
			AdLog.e(LOG_TAG, "Unable to create development mode ad content, " + e.getLocalizedMessage());
			return;
		}
		
		mMRAIDContent = MRAIDContent.createFromAdContent(adContent, context);
		// Each load gets its own delegate holding the same context, which it later uses to build
		// the supported-features object.
		mMRAIDWebView = new MRAIDWebView(context, new DevelopmentModeMRAIDDelegate(context));
		
		// The placement type is set before loadMRAIDContent is called.
		mMRAIDWebView.setPlacementType(MRAIDWebView.PlacementType.Interstitial);
		
		mMRAIDWebView.loadMRAIDContent(mMRAIDContent);
	}

	/**
	 * Callbacks for the development web view. Only onLoaded and onFailedToLoad act, by logging;
	 * getSupportedFeatures returns a new features object; every other boolean callback returns
	 * false and the void ones are empty.
	 */
	private class DevelopmentModeMRAIDDelegate implements MRAIDDelegate {
		
		private Context mContext;
		
		DevelopmentModeMRAIDDelegate(Context context) {
			this.mContext = context;
		}

		@Override
		public void onLoaded(MRAIDWebView mraidWebView) {
			AdLog.d(LOG_TAG, "Loaded MRAIDWebView succesfully.");
		}
		
		@Override
		public void onFailedToLoad(MRAIDWebView mraidWebView) {
			AdLog.e(LOG_TAG, "Failed to load MRAIDWebView.");
		}

		@Override
		public boolean expand(MRAIDWebView mraidWebView) {
			return false;
		}

		@Override
		public void close(MRAIDWebView mraidWebView) {
		
		}

		@Override
		public void openMRAID(MRAIDWebView mraidWebView, String url) {

		}

		@Override
		public void openURL(MRAIDWebView mraidWebView, String url) {

		}

		@Override
		public boolean playVideo(MRAIDWebView mraidWebview, String url, PlayVideoCallback callback) {
			return false;
		}

		@Override
		public void useCustomClose(MRAIDWebView mraidWebView, boolean useCustomClose) {

		}

		@Override
		public com.meldelix.sdk.mobileads.mraid.MRAIDSupportedFeatures getSupportedFeatures(MRAIDWebView mraidWebView) {
			// A fresh features object is built from the stored context on each call.
			return new com.meldelix.sdk.mobileads.mraid.MRAIDSupportedFeatures(mContext);
		}

		@Override
		public void collapse(MRAIDWebView mraidWebView) {
		}

		@Override
		public void credit(MRAIDWebView mraidWebView, String action, String custom) {
			
		}

		@Override
		public boolean showFacebookRequestDialog(Map<String, String> params, FacebookRequestDialogCallback responseCallback) {
			return false;
		}

		@Override
		public void report(MRAIDWebView mraidWebView, String eventType, JSONObject reportData) {

		}

		@Override
		public boolean showView(MRAIDWebView mraidWebView, View view) {

			return false;
		}

		@Override
		public void hideView(MRAIDWebView mraidWebView, View view) {

		}

		@Override
		public void proceed(MRAIDWebView webView) {
			
		}

		@Override
		public boolean resize(MRAIDWebView mraidWebView, JSONObject resizeProperties, MRAIDBridge mraidBridge) {
			return false;
		}

		@Override
		public void toast(MRAIDWebView webView, String string,
				int duration) {
			
		}
	}
}
