package com.meldelix.sdk.mobileads;

import android.app.Activity;

/**
 * Loads a cross-promotion chiclets strip slot as soon as it is created and tells its delegate the outcome.
 */
class XPromoChicletsController extends BaseXPromoController implements XPromoChiclets {

    private XPromoChicletsDelegate mDelegate;

    XPromoChicletsController(Activity activityContext, XPromoControllerParameters parameters) {
        super(activityContext, parameters);
        // Loading starts here, before any delegate can be set; an outcome reported before
        // setDelegate is lost.
        loadAd();
    }

    @Override
    public void setDelegate(XPromoChicletsDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    void notifyDelegateLoadedAd() {
        // With no delegate the outcome is dropped, not kept for later.
        if (mDelegate != null) {
            mDelegate.onLoadedAd(getAdSlotName());
        }
    }

    @Override
    void notifyDelegateFailedToLoadAd() {
        if (mDelegate != null) {
            mDelegate.onFailedToLoadAd(getAdSlotName());
        }
    }
}
