package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.LineItem;

/**
 * What every slot controller is built with.
 */
class BaseAdSlotControllerParameters {
    /**
     * The builder of a controller fills these in before the constructor copies them.
     */
    AdRemoteService mRemoteService;
    AdReportService mReportService;
    AdConfiguration mConfiguration;
    String mSlotName;
    LineItem.AdSlotType mSlotType;
    String mAppId;
}
