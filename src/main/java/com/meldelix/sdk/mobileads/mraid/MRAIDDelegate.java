package com.meldelix.sdk.mobileads.mraid;

import android.view.View;

import java.util.Map;

import org.json.JSONObject;

/**
 * Does what an MRAID creative asks of its web view: the MRAID commands, the extension commands
 * and, for creatives with internal access, the internal ones.
 */
public interface MRAIDDelegate {

    /**
     * Told when a video a creative asked for has ended.
     */
    interface PlayVideoCallback {
        void onVideoFinished(boolean completed);
    }

    /**
     * Told how a Facebook request dialog ended; the values are Facebook's answer.
     */
    interface FacebookRequestDialogCallback {
        void onComplete(Map<String, String> values);

        void onError(String error);
    }

    void onLoaded(MRAIDWebView mraidWebView);

    void onFailedToLoad(MRAIDWebView mraidWebView);

    /**
     * @return false when the creative may not expand.
     */
    boolean expand(MRAIDWebView mraidWebView);

    void close(MRAIDWebView mraidWebView);

    /**
     * Opens an MRAID page in place of the current one.
     */
    void openMRAID(MRAIDWebView mraidWebView, String url);

    /**
     * Opens a page outside the ad (a click-through).
     */
    void openURL(MRAIDWebView mraidWebView, String url);

    /**
     * @return false when no video is played; the callback is then not called.
     */
    boolean playVideo(MRAIDWebView mraidWebview, String url, PlayVideoCallback callback);

    void useCustomClose(MRAIDWebView mraidWebView, boolean useCustomClose);

    MRAIDSupportedFeatures getSupportedFeatures(MRAIDWebView mraidWebView);

    void collapse(MRAIDWebView mraidWebView);

    /**
     * The creative granted its reward.
     */
    void credit(MRAIDWebView mraidWebView, String action, String custom);

    boolean showFacebookRequestDialog(Map<String, String> params, FacebookRequestDialogCallback responseCallback);

    /**
     * An analytics event the creative reports.
     */
    void report(MRAIDWebView mraidWebView, String eventType, JSONObject reportData);

    /**
     * Shows a view the web view hands over (a full-screen video).
     */
    boolean showView(MRAIDWebView mraidWebView, View view);

    void hideView(MRAIDWebView mraidWebView, View view);

    /**
     * The user went on from a watch-to-earn prompt.
     */
    void proceed(MRAIDWebView webView);

    /**
     * @return false when the creative may not resize.
     */
    boolean resize(MRAIDWebView mraidWebView, JSONObject resizeProperties, MRAIDBridge mraidBridge);

    /**
     * The duration is Toast.LENGTH_LONG or Toast.LENGTH_SHORT.
     */
    void toast(MRAIDWebView webView, String string, int duration);
}
