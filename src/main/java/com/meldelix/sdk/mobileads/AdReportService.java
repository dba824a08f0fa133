/*
 * Each method records one kind of analytics event, named by what happened to a slot, line item,
 * rotation, incentivized activity, credit or config load. Identifiers come as slot names,
 * impression or request ids, or a LineItem. Failure events carry a cause enum from AdEvent and a
 * free-text message. Parameters ending in Ms are milliseconds; those ending in InSeconds, or named
 * durationInSeconds, are seconds.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.List;

import org.json.JSONObject;

/**
 * Records the SDK's analytics events; they are stored and uploaded in batches.
 */
interface AdReportService extends AdService {
    /**
     * The general form: an event name and JSON parameters for a line item, for events without
     * their own method.
     */
    void report(LineItem ad, String eventName, JSONObject params);
    void reportInitialized();
    void reportMobileSessionStart();
    void reportImpression(LineItem ad);
    /**
     * The bitmask is a String, such as the one BaseAdSlotController.getUnfulfilledMask builds from
     * the server's mask plus the client's causes.
     */
    void reportUnfulfilled(String adSlotName, String impressionId, String unfufilledCauseBitmask);
    void reportUnavailable(String adSlotName, String impressionId, AdSlotResult adResult, AdEvent.FailedAdCause cause);
    void reportClick(LineItem ad, String url);
    /**
     * Splits the total time into the select-ads call, authentication and request preparation, all
     * in milliseconds.
     */
    void reportSelectAdsCompleted(List<String> adSlotNames, String impressionId, long totalDurationMs, long selectAdsDurationMs, long authTimeMs, long prepareSelectAdsTimeMs);
    void reportSelectAdsFailed(List<String> adSlotNames, String impressionId, long totalDurationMs, long selectAdsDurationMs, long authTimeMs, long prepareSelectAdsTimeMs, AdEvent.FailedSelectAdsCause cause, String message);
    void reportLoadAd(String adSlotName, LineItem.AdSlotType adSlotType, String impressionId, boolean isPrecache);
    void reportRestartLoadAd(LineItem ad, String adSlotName, LineItem.AdSlotType adSlotType, String loadState, long precacheMs);
    /**
     * lineItemsAttempted counts the line items tried before the load gave up, as
     * mCreativesAttempted does in the slot controller.
     */
    void reportFailedLoadAd(String adSlotName, AdSlotResult adResult, LineItem.AdSlotType adSlotType, boolean isPrecache, long loadMs, AdEvent.FailedLoadAdCause cause, String message, long lineItemsAttempted, AdEvent.DisplayState displayState, AdEvent.RestartState restartState);
    void reportLoadLineItem(LineItem ad, long startMs, long lineItemsAttempted);
    /**
     * This form names the slot and impression id directly; the one below passes only the line
     * item.
     */
    void reportFailedLoadLineItem(String adSlotName, String impressionId, LineItem ad, long loadCreativeMs, AdEvent.FailedLoadLineItemCause cause, String message);
    void reportFailedLoadLineItem(LineItem ad, long loadCreativeMs, AdEvent.FailedLoadLineItemCause cause, String message);
    void reportLoadedAd(LineItem ad, boolean isPrecacheEnabled, boolean isReuse, long loadMs, long loadCreativeMs, long lineItemsAttempted, AdEvent.DisplayState displayState, AdEvent.RestartState restartState);
    void reportDiscardedAd(LineItem ad, long cachedMs, AdEvent.DiscardCause cause);
    /**
     * rotationCount tells which showing in a banner's rotation this attempt is.
     */
    void reportAttemptAd(String adSlotName, LineItem.AdSlotType adSlotType, String loadState, long precacheMs, int rotationCount, String impressionId);
    void reportSkippedAd(String adSlotName, LineItem.AdSlotType adSlotType);
    void reportFailedAd(String adSlotName, AdSlotResult adResult, LineItem.AdSlotType adSlotType, long attemptMs, int rotationCount, AdEvent.FailedAdCause cause, String message, long showCreativeMs);
    void reportDisplayedAd(LineItem ad, long attemptMs, long showCreativeMs, int rotationCount);
    void reportDismissedAd(LineItem ad, long displayMs);
    void reportBackgroundedAd(LineItem ad, AdEvent.DisplayState displayState, long loadMs, long displayMs, long backgroundMs);
    void reportResumedAd(LineItem ad, AdEvent.DisplayState displayState, long backgroundMs, boolean cancelled);
    void reportEnableRotation(String adSlotName, int startCount, long pauseMs);
    /**
     * Disable and stop both close a rotation with its impression count and length in milliseconds;
     * stop also takes a cause string.
     */
    void reportDisableRotation(String adSlotName, String impressionId, AdSlotResult adResult, int impressionCount, long rotationMs);
    void reportStoppedRotation(String adSlotName, String impressionId, AdSlotResult adResult, String cause, int impressionCount, long rotationMs);
    void reportShowLineItem(LineItem ad, long startMs);
    /**
     * Both positions and durations in these activity events are in seconds.
     */
    void reportActivityDropoffTime(String adSlotName, AdSlotResult adResult, long durationInSeconds);
    void reportActivityStopTime(LineItem ad, long positionInSeconds);
    void reportActivityCancelDialog(LineItem ad, long positionInSeconds, boolean confirmed);
    void reportActivityClientComplete(LineItem ad);
    void reportPrompted(LineItem ad);
    void reportActivityStarted(LineItem ad);
    /**
     * Records one offer of a credit to the delegate: how many times it has been offered, whether
     * the retry limit is now reached, and whether a delegate was set.
     */
    void reportIncentivizedCreditNotify(String adSlotId, int notifyCount, boolean retryLimitReached, boolean hasDelegate);
    void reportIncentivizedCreditProcessed(String adSlotId);
    void reportStop(LineItem ad, long playPositionInSeconds, long remainingDurationInSeconds);
    /**
     * The quartile arrives as an int event type rather than an enum.
     */
    void reportQuartile(LineItem ad, int quartileEventType);
    /**
     * The config and prompt events mirror the ad load events for a slot's configuration load and
     * its prompt.
     */
    void reportLoadConfig(String slotName, String requestId);
    void reportFailedLoadConfig(String slotName, AdSlotResult adResult, long loadMs, AdEvent.FailedLoadAdCause cause, String message);
    void reportLoadedConfig(LineItem ad, long loadMs);
    void reportFailedLoadPrompt(String slotName, String requestId, LineItem ad);
    void reportDiscardedPrompt(LineItem ad);
}
