package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The view an app puts a banner in. It shows the banner's creative and tells the banner when it
 * becomes visible or hidden, which starts and stops the rotation.
 */
public class BannerView extends FrameLayout {

    /**
     * One container for each view. Every creative of the banner is shown through it.
     */
    private final AdContainer mAdContainer = new BannerAdContainer();
    private BannerAd mBannerAd;
    private BannerAdContainerDelegate mContainerDelegate;
    private boolean mShown = false;

    public BannerView(Activity activity) {
        super(activity);
    }

    AdContainer getAdContainer() {
        return mAdContainer;
    }

    void initialize(BannerAd bannerAd, BannerAdContainerDelegate containerDelegate) {
        mBannerAd = bannerAd;
        mContainerDelegate = containerDelegate;
        // The view may already be attached and visible, so its state is reported now rather than
        // at the next callback.
        updateShown();
    }

    /**
     * The banner shown in this view: set its delegate, precache and destroy it through this.
     */
    public BannerAd getBannerAd() {
        return mBannerAd;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateShown();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // isAttachedToWindow can still be true during this callback, so the view is passed as
        // hidden explicitly.
        updateShown(false);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateShown();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateShown();
    }

    /**
     * Reports a change between shown (attached, in a visible window, visible itself and all its
     * parents) and hidden.
     */
    private void updateShown() {
        // Every visibility callback funnels through here. Repeated callbacks without a real change
        // report nothing.
        updateShown(isAttachedToWindow());
    }

    private void updateShown(boolean attached) {
        // Nothing is reported before initialize. Once initialize runs, the current state is sent.
        if (mBannerAd == null || mContainerDelegate == null) {
            return;
        }
        // isShown covers this view and all of its ancestors. The window check catches a window
        // that is hidden as a whole.
        boolean shown = attached && getWindowVisibility() == View.VISIBLE && isShown();
        if (shown != mShown) {
            mShown = shown;
            if (shown) {
                // The banner ad is always told before the container delegate, in both directions.
                mBannerAd.onViewShown();
                mContainerDelegate.onAdContainerVisible(mAdContainer);
            } else {
                mBannerAd.onViewHidden();
                mContainerDelegate.onAdContainerHidden(mAdContainer);
            }
        }
    }

    /**
     * The banner's creative fills the view; overlays go on top of it.
     */
    private class BannerAdContainer implements AdContainer {
        private View mAdView;

        @Override
        public void showAd(View adView) {
            // Replaces the previous creative and leaves any overlays in place.
            if (mAdView != null) {
                removeView(mAdView);
            }
            // A view can have only one parent, and addView throws if the creative is still
            // attached elsewhere.
            ViewGroup oldParent = (ViewGroup) adView.getParent();
            if (oldParent != null) {
                oldParent.removeView(adView);
            }
            mAdView = adView;
            // Index 0 keeps the creative beneath any overlays that were added before it.
            addView(adView, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        @Override
        public void showAdOverlay(View overlayView) {
            // The default FrameLayout parameters make the overlay fill the banner.
            addView(overlayView);
        }

        @Override
        public void showAdOverlayCentred(View overlayView) {
            addView(overlayView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    android.view.Gravity.CENTER));
        }

        @Override
        public void hideOverlay(View overlayView) {
            // Only overlays that this view holds are removed. An overlay that is null or already
            // gone is ignored.
            if (overlayView != null && overlayView.getParent() == BannerView.this) {
                removeView(overlayView);
            }
        }

        @Override
        public void closeAd() {
            // Removes the overlays together with the creative.
            removeAllViews();
            mAdView = null;
        }

        @Override
        public void showCloseButton() {
            // Banners have no close button.
        }

        @Override
        public void hideCloseButton() {
            // Banners have no close button.
        }

        @Override
        public Context getContext() {
            return BannerView.this.getContext();
        }
    }
}
