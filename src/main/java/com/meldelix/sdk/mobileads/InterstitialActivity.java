/*
 * Full-screen activity that lays a creative, its overlays and a close button on a black layout and
 * forwards its lifecycle to a controller looked up by id. onCreate sets up the window and the
 * close button, then finds the delegate. onResume and onPause become visible and hidden notices,
 * and onDestroy reports destruction once and clears the reference. Back and the close button only
 * ask the delegate, which decides; closeAd finishes the activity. The close button starts gone and
 * is raised above each creative that is shown.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen activity that hosts an opaque interstitial. It is started with the controller's
 * delegate id in the int extra DELEGATE_ID and reports its life to that controller.
 */
public class InterstitialActivity extends Activity implements AdContainer {
    /**
     * Intent extra holding the registered delegate id; a missing extra reads as 0, which the
     * provider never hands out because its ids start at 1.
     */
    static final String EXTRA_DELEGATE_ID = "DELEGATE_ID";

    /**
     * Null when no controller was found and after onDestroy, so each callback checks it first.
     */
    private InterstitialAdContainerDelegate mAdContainerDelegate;
    private RelativeLayout mContainerLayout;
    private ImageButton mCloseButton;
    /**
     * Shared layout params: wrap-content and centred for centred overlays, match-parent for the
     * creative.
     */
    private RelativeLayout.LayoutParams mWrapContentCenteredLayoutParams;
    private RelativeLayout.LayoutParams mMatchParentCenteredLayoutParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, so the window is configured first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mContainerLayout = new InterstitialContainerLayout(this);
        setContentView(mContainerLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        mWrapContentCenteredLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        mWrapContentCenteredLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mMatchParentCenteredLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        mMatchParentCenteredLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The close button is added before any creative, so showAd can keep it and raise it over
        // the new view.
        setupCloseButton();

        // Without a live controller there is nothing to show.
        mAdContainerDelegate = InterstitialAdContainerDelegateProvider.getDelegate(getIntent().getIntExtra(EXTRA_DELEGATE_ID, 0));
        if (mAdContainerDelegate != null) {
            mAdContainerDelegate.onAdContainerCreated(this);
        } else {
            // Finishing here still runs onDestroy, which then skips the delegate because it is
            // null.
            closeAd();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdContainerDelegate != null) {
            mAdContainerDelegate.onAdContainerVisible(this);
        }
    }

    @Override
    protected void onPause() {
        if (mAdContainerDelegate != null) {
            mAdContainerDelegate.onAdContainerHidden(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mContainerLayout.removeAllViews();
        // Whoever ends the activity, the ad ends with it.
        if (mAdContainerDelegate != null) {
            // The field is cleared before the call, so any close request or callback during
            // destruction sees no delegate and destruction is reported only once.
            InterstitialAdContainerDelegate delegate = mAdContainerDelegate;
            mAdContainerDelegate = null;
            delegate.onAdContainerDestroyed(this);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The controller decides whether the ad may close.
        if (mAdContainerDelegate != null) {
            // super is not called, so back never finishes the activity by itself; without a
            // delegate it does nothing.
            mAdContainerDelegate.onUserRequestedClose(this);
        }
    }

    @Override
    public void showAd(View adView) {
        // Replaces any earlier creative and overlays; the close button stays.
        List<View> viewsToRemove = new ArrayList<View>();
        // Children are collected first, because removing while indexing would shift positions and
        // skip views.
        for (int i = 0; i < mContainerLayout.getChildCount(); i++) {
            View child = mContainerLayout.getChildAt(i);
            if (child != mCloseButton) {
                viewsToRemove.add(child);
            }
        }
        for (View v : viewsToRemove) {
            mContainerLayout.removeView(v);
        }
        mContainerLayout.addView(adView, mMatchParentCenteredLayoutParams);
        // The creative fills the whole layout, so the close button must be raised over it again.
        mContainerLayout.bringChildToFront(mCloseButton);
    }

    @Override
    public void showAdOverlay(View overlayView) {
        // Added with the layout's default params, not centred, on top of the creative.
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
        // Removes only views this layout holds; null or foreign views are ignored.
        if (overlayView != null && overlayView.getParent() == mContainerLayout) {
            mContainerLayout.removeView(overlayView);
        }
    }

    @Override
    public void closeAd() {
        // Avoids calling finish again when a finish is already under way.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void showCloseButton() {
        mCloseButton.setVisibility(View.VISIBLE);
        mCloseButton.bringToFront();
    }

    @Override
    public void hideCloseButton() {
        // INVISIBLE keeps the button's space in the layout, unlike the initial GONE.
        mCloseButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public Context getContext() {
        return this;
    }

    private void setupCloseButton() {
        mCloseButton = new ImageButton(this);
        mCloseButton.setBackground(InterstitialTranslucentDialog.closeButton(this));
        // Hidden until the controller calls showCloseButton.
        mCloseButton.setVisibility(View.GONE);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdContainerDelegate != null) {
                    mAdContainerDelegate.onUserRequestedClose(InterstitialActivity.this);
                }
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pinned to the top-right corner.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mContainerLayout.addView(mCloseButton, params);
    }
}
