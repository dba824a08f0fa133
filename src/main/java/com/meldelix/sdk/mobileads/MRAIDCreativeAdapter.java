/*
 * Adapts an MRAIDWebView to the creative-adapter lifecycle. loadAd builds the web view with the
 * placement, the line item and the internal-feature flag, then loads the content, which is the
 * prompt content when one was given. Web view callbacks come back through the MRAIDDelegate
 * methods and mostly forward to the CreativeAdapterDelegate: load results, close requests,
 * collapse, reward credit and the watch-to-earn proceed. Expand, resize and video requests are
 * refused with false. Subclasses turn on internal features and Facebook requests by overriding the
 * two protected hooks, both off here.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.view.View;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDBridge;
import com.meldelix.sdk.mobileads.mraid.MRAIDContent;
import com.meldelix.sdk.mobileads.mraid.MRAIDDelegate;
import com.meldelix.sdk.mobileads.mraid.MRAIDSupportedFeatures;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;

import java.util.Map;

import org.json.JSONObject;

/**
 * Shows a rich (HTML, MRAID) creative in an MRAIDWebView and does what the creative asks. The
 * creative closes itself, opens click-throughs and, with internal access, grants its reward,
 * reports events and shows toasts. It may not expand, resize or play video itself.
 */
public class MRAIDCreativeAdapter extends BaseCreativeAdapter implements MRAIDDelegate {

    private final MRAIDWebView.PlacementType mPlacementType;
    private final AdContent mPromptContent;
    /**
     * Created in loadAd and destroyed in destroyAd, so visibility calls outside that span find
     * null.
     */
    private MRAIDWebView mWebView;
    /**
     * Set by the creative; while true, the base close-button handling is skipped.
     */
    private boolean mUseCustomClose;

    MRAIDCreativeAdapter(LineItem lineItem, MRAIDWebView.PlacementType placementType, CreativeAdapterDelegate delegate,
            AdReportService reportService) {
        this(lineItem, placementType, delegate, reportService, null);
    }

    /**
     * @param promptContent shown instead of the line item's first content: a watch-to-earn prompt.
     */
    MRAIDCreativeAdapter(LineItem lineItem, MRAIDWebView.PlacementType placementType, CreativeAdapterDelegate delegate,
            AdReportService reportService, AdContent promptContent) {
        super(lineItem, delegate, reportService);
        mPlacementType = placementType;
        mPromptContent = promptContent;
    }

    /**
     * Null here, so Facebook requests fail and getSupportedFeatures reports no Facebook support
     * unless a subclass overrides this.
     */
    protected FacebookDelegate getFacebookDelegate() {
        return null;
    }

    /**
     * False here; handed to the web view as its internal-features switch in loadAd.
     */
    protected boolean supportsInternalFeatures() {
        return false;
    }

    @Override
    protected AdContent getContent() {
        // Every getContent call in this class, such as the opacity and the loaded content, uses
        // the prompt when present.
        return mPromptContent != null ? mPromptContent : super.getContent();
    }

    @Override
    public void loadAd(Activity activity) {
        mActivity = activity;
        mWebView = new MRAIDWebView(activity, this);
        mWebView.setPlacementType(mPlacementType);
        mWebView.setLineItem(mLineItem);
        mWebView.setMRAIDInternalEnabled(supportsInternalFeatures());
        // Only translucent ads get a transparent background, at the content's opacity.
        if (isAdTranslucent()) {
            mWebView.enableTransparentBackground(getContent().getOpacity());
        }
        mWebView.loadMRAIDContent(MRAIDContent.createFromAdContent(getContent(), activity));
    }

    @Override
    public void showAd(AdContainer container) {
        super.showAd(container);
        container.showAd(mWebView);
    }

    @Override
    public void onAdVisible() {
        // Guards visibility calls made before loadAd or after destroyAd.
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    @Override
    public void onAdHidden() {
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    @Override
    public void onCloseAllowedChanged() {
        // While the creative uses its own close control, close-allowed changes must not bring back
        // the standard button.
        if (!mUseCustomClose) {
            super.onCloseAllowedChanged();
        }
    }

    @Override
    public void destroyAd() {
        super.destroyAd();
        if (mWebView != null) {
            mWebView.destroy();
            // Cleared so later visibility calls skip the destroyed web view.
            mWebView = null;
        }
    }

    // MRAIDDelegate

    @Override
    public void onLoaded(MRAIDWebView mraidWebView) {
        mDelegate.onLoadedAd(this);
    }

    @Override
    public void onFailedToLoad(MRAIDWebView mraidWebView) {
        mDelegate.onFailedToLoadAd(this, "MRAID content failed to load");
    }

    @Override
    public boolean expand(MRAIDWebView mraidWebView) {
        return false;
    }

    @Override
    public void close(MRAIDWebView mraidWebView) {
        mDelegate.onCreativeAdapterRequestClose(this);
    }

    @Override
    public void openMRAID(MRAIDWebView mraidWebView, String url) {
        // Loaded into the same web view rather than opened as a click-through.
        mraidWebView.loadUrl(url);
    }

    @Override
    public void openURL(MRAIDWebView mraidWebView, String url) {
        // Plain URLs go through the base click-through handling.
        openClickThrough(url);
    }

    @Override
    public boolean playVideo(MRAIDWebView mraidWebview, String url, PlayVideoCallback callback) {
        return false;
    }

    @Override
    public void useCustomClose(MRAIDWebView mraidWebView, boolean useCustomClose) {
        mUseCustomClose = useCustomClose;
        // Without a container the flag is still stored, so a later onCloseAllowedChanged respects
        // it.
        if (mAdContainer != null) {
            if (useCustomClose) {
                mAdContainer.hideCloseButton();
            } else {
                // Turning custom close off runs the base close-allowed logic again, which can
                // restore the standard button.
                onCloseAllowedChanged();
            }
        }
    }

    @Override
    public MRAIDSupportedFeatures getSupportedFeatures(MRAIDWebView mraidWebView) {
        // Facebook support is advertised only when a FacebookDelegate exists.
        return new MRAIDSupportedFeatures(mraidWebView.getContext(), getFacebookDelegate() != null);
    }

    @Override
    public void collapse(MRAIDWebView mraidWebView) {
        mDelegate.onAdCollapsed();
    }

    @Override
    public void credit(MRAIDWebView mraidWebView, String action, String custom) {
        // The action and custom values are not passed on; the delegate only hears that a credit
        // was earned.
        mDelegate.onIncentivizedAdCredit();
    }

    @Override
    public boolean showFacebookRequestDialog(Map<String, String> params, FacebookRequestDialogCallback responseCallback) {
        FacebookDelegate facebookDelegate = getFacebookDelegate();
        // False when there is no delegate or the dialog can't be shown.
        return facebookDelegate != null && facebookDelegate.showRequestDialog(params, responseCallback);
    }

    @Override
    public void report(MRAIDWebView mraidWebView, String eventType, JSONObject reportData) {
        mReportService.report(mLineItem, eventType, reportData);
    }

    @Override
    public boolean showView(MRAIDWebView mraidWebView, View view) {
        // An overlay needs a container; false tells the creative the view was not shown.
        if (mAdContainer == null) {
            return false;
        }
        mAdContainer.showAdOverlay(view);
        return true;
    }

    @Override
    public void hideView(MRAIDWebView mraidWebView, View view) {
        if (mAdContainer != null) {
            mAdContainer.hideOverlay(view);
        }
    }

    @Override
    public void proceed(MRAIDWebView webView) {
        mDelegate.handleSerialW2EProceed();
    }

    @Override
    public boolean resize(MRAIDWebView mraidWebView, JSONObject resizeProperties, MRAIDBridge mraidBridge) {
        // Resizing is always refused, as is expanding.
        return false;
    }

    @Override
    public void toast(MRAIDWebView webView, String string, int duration) {
        showToast(string, duration);
    }
}
