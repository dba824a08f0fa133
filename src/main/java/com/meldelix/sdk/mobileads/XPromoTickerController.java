package com.meldelix.sdk.mobileads;

import android.app.Activity;

/**
 * Loads a cross-promotion ticker slot as soon as it is created and tells its delegate the outcome.
 */
class XPromoTickerController extends BaseXPromoController implements XPromoTicker {

    private XPromoTickerDelegate mDelegate;

    XPromoTickerController(Activity activityContext, XPromoControllerParameters parameters) {
        super(activityContext, parameters);
        // The load starts in the constructor; an outcome that arrives before a delegate is set is
        // not passed on.
        loadAd();
    }

    @Override
    public void setDelegate(XPromoTickerDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    void notifyDelegateLoadedAd() {
        // Without a delegate nothing is told and nothing is stored.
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
