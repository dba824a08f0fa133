/*
 * Routes WebView page callbacks to MRAIDWebView: load errors become onFailedToStart, finished
 * pages go to onPageFinished, and each URL load is first offered to the view's bridge, which may
 * claim it as an MRAID command. Views of any other type get only the default behaviour.
 */
package com.meldelix.sdk.mobileads.mraid;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class MRAIDWebViewClient extends WebViewClient {

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (view instanceof MRAIDWebView) {
            ((MRAIDWebView) view).onFailedToStart();
        }
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (view instanceof MRAIDWebView) {
            ((MRAIDWebView) view).onPageFinished(url);
        }
        super.onPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean isMRAIDCommand = false;
        if (view instanceof MRAIDWebView) {
            isMRAIDCommand = ((MRAIDWebView) view).getBridge().overrideUrlLoading(url);
        }
        // A URL the bridge claims returns true, so WebView does not navigate to it; any other URL
        // falls back to the default handling.
        return isMRAIDCommand ?
                true :
                super.shouldOverrideUrlLoading(view, url);
    }

}
