/*
 * Callbacks for an upload of ad events: it succeeded, or it failed with a flag saying whether a
 * retry may work.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdEvent;

import java.util.List;

interface ReportEventsListener {
    void onReportedEvents(List<AdEvent> events);

    void onFailedToReportEvents(List<AdEvent> events, boolean canRetry, String errorMessage);
}
