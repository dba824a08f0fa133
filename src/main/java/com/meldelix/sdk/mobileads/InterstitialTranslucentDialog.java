/*
 * Hosts an interstitial ad in a full-screen translucent dialog. The constructor builds a
 * RelativeLayout container holding a hidden close button and a black waiting view. It then looks
 * up its delegate by id and reports itself created, or closes at once if no delegate is found. The
 * delegate drives the dialog through the AdContainer methods: it swaps the waiting view for the
 * ad, adds or removes overlays, and shows or hides the close button. Back presses and close-button
 * taps go to the delegate instead of dismissing directly, and closeAd sets mClosed before
 * onDestroy so that onDestroy sends the destroyed callback.
 */
package com.meldelix.sdk.mobileads;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;

import java.util.ArrayList;

public class InterstitialTranslucentDialog extends Dialog implements AdContainer {
    /**
     * Set when focus is lost, so that a later focus gain can be told apart from the first focus
     * the dialog gets when shown.
     */
    private boolean mReceivedWindowFocusChangedFalse = false;
    private InterstitialAdContainerDelegate mAdContainerDelegate;
    private boolean mPaused;
    private ImageButton mCloseButton;
    private RelativeLayout mContainerLayout;
    private boolean mClosed;
    /**
     * Reused for every centred overlay, which keeps its own size in the middle of the container.
     */
    private RelativeLayout.LayoutParams mWrapContentCenteredLayoutParams;
    /**
     * Shared by the waiting view and the ad view, so each fills the whole container.
     */
    private RelativeLayout.LayoutParams mMatchParentCenteredLayoutParams;
    private View mProgressBackgroundView;

    public InterstitialTranslucentDialog(Context context, int adContainerDelegateId) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        // While the dialog has focus, the hardware volume keys change the media stream, which is
        // the one ad audio plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mContainerLayout = new InterstitialContainerLayout(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        setContentView(mContainerLayout, layoutParams);

        mWrapContentCenteredLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        mWrapContentCenteredLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mMatchParentCenteredLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        mMatchParentCenteredLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // The close button is the container's first child and starts GONE, so it shows only once
        // the delegate calls showCloseButton.
        setupCloseButton();

        // The spinner stays up until showAd removes it.
        showWaitingView(mMatchParentCenteredLayoutParams);

        // The delegate is looked up by id and may be null, which every later delegate call except
        // the close-button click checks for.
        mAdContainerDelegate = InterstitialAdContainerDelegateProvider.getDelegate(adContainerDelegateId);

        if (mAdContainerDelegate != null) {
            // Called last, so the delegate receives a container whose layout is already complete.
            mAdContainerDelegate.onAdContainerCreated(this);
        } else {
            // The delegate is null, so no destroyed callback is sent.
            closeAd();
        }
    }

    @Override
    public void showAd(View adView) {
        if (mProgressBackgroundView != null) {
            ViewGroup oldParent = (ViewGroup) mProgressBackgroundView.getParent();
            if (oldParent != null) {
                oldParent.removeView(mProgressBackgroundView);
            }
            // Cleared so that a second showAd does not try to detach the waiting view again.
            mProgressBackgroundView = null;
        }

        // Clears every child except the close button, so a previous ad view or overlay does not
        // stay under the new ad.
        resetContainerContent();

        mContainerLayout.addView(adView, mMatchParentCenteredLayoutParams);
        // The ad view is added after the close button and fills the container, so without this it
        // would cover the button.
        mContainerLayout.bringChildToFront(mCloseButton);

        if (adView instanceof MRAIDWebView) {
            MRAIDWebView mraidWebView = (MRAIDWebView) adView;
            if (mraidWebView.isTransparent()) {
                // A transparent MRAID page would otherwise show the container's own background;
                // clearing it lets the translucent dialog show what lies behind it.
                mContainerLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    public void showAdOverlay(View overlayView) {
        mContainerLayout.addView(overlayView);
        overlayView.bringToFront();
    }

    @Override
    public void showAdOverlayCentred(View overlayView) {
        mContainerLayout.addView(overlayView, mWrapContentCenteredLayoutParams);
        overlayView.bringToFront();
    }

    @Override
    public void hideOverlay(View overlayView) {
        // Removes the view only when it is a direct child of the container, so a null view or one
        // held elsewhere is ignored.
        if (overlayView != null && overlayView.getParent() == mContainerLayout) {
            mContainerLayout.removeView(overlayView);
        }
    }

    @Override
    public void closeAd() {
        // Marked closed before onDestroy, so that the delegate hears of it. The delegate closes
        // its container again on that call, which then does nothing.
        if (mClosed) {
            return;
        }
        mClosed = true;
        // onDestroy empties the container and, because mClosed is already true, tells the delegate
        // before the dialog is dismissed.
        onDestroy();

        dismiss();
    }

    @Override
    public void showCloseButton() {
        mCloseButton.setVisibility(View.VISIBLE);
        mCloseButton.bringToFront();
    }

    @Override
    public void hideCloseButton() {
        // INVISIBLE keeps the button's place in the layout, unlike the GONE set at creation.
        mCloseButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        if (mAdContainerDelegate != null) {
            // Back does not dismiss the dialog itself; the delegate decides whether to close.
            mAdContainerDelegate.onUserRequestedClose(this);
        }
    }

    // Notifies the delegate when the window regains focus after having lost it.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (!hasFocus) {
            mReceivedWindowFocusChangedFalse = true;
        } else if (!mPaused && mReceivedWindowFocusChangedFalse) {
            if (mAdContainerDelegate != null) {
                mAdContainerDelegate.onAdContainerVisible(this);
            }
            mReceivedWindowFocusChangedFalse = false;
        }
    }

    /**
     * When called with mClosed still false, this only clears the views and sends no destroyed
     * callback.
     */
    public void onDestroy() {
        if (mContainerLayout != null) {
            mContainerLayout.removeAllViews();
        }

        if (mClosed) {
            if (mAdContainerDelegate != null) {
                mAdContainerDelegate.onAdContainerDestroyed(this);
            }
        }
    }

    @SuppressLint("NewApi")
    private void setupCloseButton() {
        mCloseButton = new ImageButton(getContext());
        // setBackground exists from API 16; older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16){
            mCloseButton.setBackground(closeButton(getContext()));
        } else {
            mCloseButton.setBackgroundDrawable(closeButton(getContext()));
        }
        mCloseButton.setVisibility(View.GONE);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdContainerDelegate.onUserRequestedClose(InterstitialTranslucentDialog.this);
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pins the button to the top-right corner of the container.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        mContainerLayout.addView(mCloseButton, params);
    }

    /** The close button's look, pressed and not; InterstitialActivity's close button has it too. */
    static Drawable closeButton(Context context) {
        Drawable closeOn = context.getResources().getDrawable(
                AdResource.drawable.btn_close_on.id(context));
        Drawable closeOff = context.getResources().getDrawable(
                AdResource.drawable.btn_close_off.id(context));

        // set 'on' state
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first state that matches, so pressed takes priority and the
        // wildcard added last covers every other state.
        states.addState(new int[]{ android.R.attr.state_pressed }, closeOn);
        states.addState(new int[]{ android.R.attr.state_focused }, closeOff);
        states.addState(StateSet.WILD_CARD, closeOff);

        return states;
    }

    /// progress layout
    private void showWaitingView(RelativeLayout.LayoutParams layoutParams) {
        mProgressBackgroundView = progressLayout();
        mProgressBackgroundView.setVisibility(View.VISIBLE);
        mContainerLayout.addView(mProgressBackgroundView, layoutParams);
    }

    /**
     * The params set inside are replaced by the ones showWaitingView passes to addView, so the
     * black layout fills the container.
     */
    private RelativeLayout progressLayout() {
        RelativeLayout layout = new RelativeLayout(getContext());
        layout.setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.setLayoutParams(rl);

        ProgressBar progressCircle = new ProgressBar(getContext());
        progressCircle.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams pcrl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        pcrl.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(progressCircle, pcrl);
        return layout;
    }

    private void resetContainerContent() {
        if (mContainerLayout == null || mContainerLayout.getChildCount() == 0) {
            return;
        }

        int childnum = mContainerLayout.getChildCount();
        // Children are collected first and removed afterwards, because removing while walking the
        // indices would shift later children down and skip some.
        ArrayList<View> viewsToRemove = new ArrayList<View>();
        for (int i = 0; i < childnum; i++) {
            View child = mContainerLayout.getChildAt(i);
            if (child != mCloseButton) {
                viewsToRemove.add(child);
            }
        }
        for (View v : viewsToRemove) {
            mContainerLayout.removeView(v);
        }
    }
}
