/*
 * Gives creative adapters a base that fails direct display, forbids reuse, allows rotation, and
 * leaves the life-cycle callbacks empty. Subclasses load and show the creative. showAd stores the
 * container, and destroyAd marks the adapter destroyed, cancels every callback posted to
 * mMainHandler and drops the container. Clicks go through openClickThrough: the click is reported
 * and the delegate told before any URL is opened. Close requests are passed to the delegate, and
 * the close button is shown once the delegate allows closing.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * What the creative adapters share: the line item, the delegate and report service, the
 * container the creative is shown in, the close button and click-throughs.
 */
abstract class BaseCreativeAdapter implements CreativeAdapter {
    private static final String LOG_TAG = BaseCreativeAdapter.class.getSimpleName();

    protected final LineItem mLineItem;
    protected final CreativeAdapterDelegate mDelegate;
    protected final AdReportService mReportService;
    /**
     * destroyAd clears every callback and message on this handler, so work a subclass posts here
     * cannot run after destruction.
     */
    protected final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Nothing in this class sets it; while it is null, showToast shows nothing and
     * openClickThrough reports the click but opens no URL.
     */
    protected Activity mActivity;
    protected AdContainer mAdContainer;
    /**
     * Set by destroyAd and never cleared here, so an adapter is not reused after it is destroyed.
     */
    protected boolean mDestroyed;

    BaseCreativeAdapter(LineItem lineItem, CreativeAdapterDelegate delegate, AdReportService reportService) {
        mLineItem = lineItem;
        mDelegate = delegate;
        mReportService = reportService;
    }

    /**
     * Asks whether the user really wants to leave a rewarded ad before its reward.
     */
    static AlertDialog getConfirmDismissDialog(Context context, LineItem lineItem, DialogInterface.OnClickListener confirmListener,
            DialogInterface.OnClickListener cancelListener) {
        // Not cancelable, so back or an outside tap cannot dismiss it; the user must press stop or
        // resume.
        return new AlertDialog.Builder(context)
                .setMessage(AdResource.string.default_w2e_confirm_dismiss_message)
                .setPositiveButton(AdResource.string.default_w2e_confirm_dismiss_stop_button, confirmListener)
                .setNegativeButton(AdResource.string.default_w2e_confirm_dismiss_resume_button, cancelListener)
                .setCancelable(false)
                .create();
    }

    /**
     * The content the creative shows: the first of the line item's contents.
     */
    protected AdContent getContent() {
        // May be null when the line item has no content; every caller in this class checks for
        // that.
        return mLineItem.getFirstAdContent();
    }

    /**
     * Valid when the content has a payload.
     */
    @Override
    public AdValidation validateAd() {
        // A line item with content but an empty payload fails with "content has no payload";
        // without content, the earlier check wins.
        AdValidation validation = new AdValidation();
        AdContent content = getContent();
        if (content == null) {
            validation.errorMessage = "line item has no content";
        } else if (TextUtils.isEmpty(content.getPayload())) {
            validation.errorMessage = "content has no payload";
        }
        return validation;
    }

    @Override
    public void destroyAd() {
        mDestroyed = true;
        // A null token removes every pending callback and message, whoever posted it.
        mMainHandler.removeCallbacksAndMessages(null);
        mAdContainer = null;
    }

    @Override
    public void showAd(AdContainer container) {
        // Only remembers the container; nothing is added to it here, and onCloseAllowedChanged
        // uses it later.
        mAdContainer = container;
    }

    @Override
    public void showDirectAd() {
        // Base adapters are not direct (isDirect is false), so a direct showing fails at once
        // through the delegate.
        mDelegate.onFailedToDisplayDirectAd(this);
    }

    @Override
    public boolean isDirect() {
        return false;
    }

    /**
     * A creative whose background is not fully opaque lets the game show through.
     */
    @Override
    public boolean isAdTranslucent() {
        AdContent content = getContent();
        // An opacity of 0.8 gives true; a missing content counts as opaque and gives false.
        return content != null && content.getOpacity() < 1f;
    }

    @Override
    public boolean isSafeToReuse() {
        return false;
    }

    @Override
    public boolean isSafeToRotate() {
        return true;
    }

    @Override
    public void onReusedAd(LineItem lineItem) {
    }

    @Override
    public void onAdVisible() {
    }

    @Override
    public void onAdHidden() {
    }

    @Override
    public void onCallerActivityPause() {
    }

    @Override
    public void onCallerActivityResume() {
    }

    @Override
    public void onCloseAllowedChanged() {
        // Shows the button only once a container is set and the delegate allows closing; nothing
        // here hides it again.
        if (mAdContainer != null && mDelegate.isCloseAllowed()) {
            mAdContainer.showCloseButton();
        }
    }

    @Override
    public void requestClose() {
        // The adapter does not close itself; the delegate decides what closing means.
        mDelegate.onCreativeAdapterRequestClose(this);
    }

    @Override
    public void doExplicitClick() {
        // Uses the line item's click URL, so an explicit click behaves like a user tap on the
        // creative.
        openClickThrough(mLineItem.getClickUrl());
    }

    @Override
    public void showToast(String message, int duration) {
        if (!TextUtils.isEmpty(message) && mActivity != null) {
            Toast.makeText(mActivity, message, duration).show();
        }
    }

    /**
     * Reports the click and opens the URL outside the app.
     */
    protected void openClickThrough(String url) {
        // Reporting and the delegate call come before the checks below, so a click is counted even
        // when nothing can be opened.
        mReportService.reportClick(mLineItem, url);
        mDelegate.onClickedAd(this);
        if (TextUtils.isEmpty(url) || mActivity == null) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Needed to start the viewer in its own task, outside the ad's screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles the URL, the failure is logged and the click still stands as
            // reported.
            AdLog.e(LOG_TAG, "Nothing can open " + url, e);
        }
    }
}
