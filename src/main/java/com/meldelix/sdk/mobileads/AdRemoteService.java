/*
 * Declares the SDK's calls to the ad engine: choosing ads for slots, uploading stored events,
 * writing and reading user attributes, and completing an incentivized credit. Global context
 * parameters are added and removed here, and asynchronous results come back through the listener
 * passed to each call.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The calls to the ad engine. Listeners are called on the main thread.
 */
interface AdRemoteService extends AdService {
    void setAdEngineUrlOverride(String url);

    void setReportService(AdReportService reportService);

    void completeActivity(Context context, IncentivizedCredit credit, CompleteActivityListener listener);

    void addGlobalContextParameter(String key, AdTargetingValue value);

    void removeGlobalContextParameter(String key);

    void removeAllGlobalContextParameters();

    /**
     * Asks for line items for several slots at once under a single request id, with maxLineItems
     * as the limit passed by the caller.
     */
    void selectAds(List<String> slotNames, String requestId, AdTargetingParameters targetingParamOverrides, int maxLineItems, SelectAdsListener listener);

    /**
     * The listener receives the outcome of uploading this batch.
     */
    void reportEvents(List<AdEvent> events, ReportEventsListener listener);

    void setAttributes(Map<String, Object> attributes, SetAttributesListener listener);

    void getAttributes(Set<String> attributeKeys, GetAttributesListener listener);
}
