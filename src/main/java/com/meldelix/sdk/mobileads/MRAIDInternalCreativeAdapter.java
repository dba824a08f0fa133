/*
 * An MRAID creative adapter that switches on internal features and gives the base class the
 * FacebookDelegate it was built with. Everything else is passed on to MRAIDCreativeAdapter
 * unchanged.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;

/**
 * MRAIDCreativeAdapter that supports internal features.
 */
public class MRAIDInternalCreativeAdapter extends MRAIDCreativeAdapter {
    private FacebookDelegate mFacebookDelegate = null;

    MRAIDInternalCreativeAdapter(LineItem lineItem, MRAIDWebView.PlacementType placementType,
            CreativeAdapterDelegate creativeAdapterDelegate,
            FacebookDelegate facebookDelegate,
            AdReportService adReportService) {
        super(lineItem, placementType, creativeAdapterDelegate, adReportService);
        // Stored as given and returned by getFacebookDelegate, so a null argument stays null.
        mFacebookDelegate = facebookDelegate;
    }

    @Override
    protected FacebookDelegate getFacebookDelegate() {
        return mFacebookDelegate;
    }

    @Override
    protected boolean supportsInternalFeatures() {
        return true;
    }
}
