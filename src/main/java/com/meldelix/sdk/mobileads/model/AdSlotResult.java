package com.meldelix.sdk.mobileads.model;

import java.util.List;

/**
 * One slot's answer from selectAds: its line items in waterfall order, or an unfulfilled bitmask.
 */
public class AdSlotResult
{
    /**
     * A plain mutable holder that SelectAdsResult.parseSlot fills in. It has no synchronization.
     */
    public String adSlotName;
    public String requestId;
    /**
     * Empty or null when the slot was filled.
     */
    public String serverUnfulfilledBitmask;
    public String errorMessage;
    /**
     * Epoch milliseconds before which an unfilled slot need not be asked again.
     */
    public long nextAvailabilityCheckTs;
    /**
     * After parseSlot, this is an empty list rather than null when no items came.
     */
    public List<LineItem> ads;
    /**
     * The line item in use; starts as the first one and moves down the waterfall.
     */
    public LineItem ad;
    /**
     * The last line item of the waterfall.
     */
    public LineItem lastAd;
}
