/*
 * Turns SDK lifecycle calls into named ad events with key/value fields, and hands them to a
 * handler thread for local storage and upload. Each public report method builds one AdEvent,
 * copies identifying fields from a LineItem or AdSlotResult, and passes it to reportEvent. Before
 * start(), events wait in mStartupEvents. start() builds the uploader and handler on the given
 * HandlerThread's looper, replays the queued events, and asks the uploader to send immediately. On
 * the handler thread, an event is stored only when the configuration enables reporting, and
 * impression, unfulfilled and unavailable events also force an upload.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.TrackingUrlList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Default report service.
 * <p/>
 * Collects ad events through the AdReportService interface methods. Events received before
 * {@link #start(Context, AdsDelegate)} are queued and replayed once started. When event reporting
 * is enabled in the configuration, events are stored locally and uploaded by the event uploader.
 */
class DefaultAdReportService implements AdReportService {
    /**
     * Log tag.
     */
    private static final String LOG_TAG = DefaultAdReportService.class.getSimpleName();

    /**
     * ad remote service for sending events.
     */
    private final AdRemoteService mRemoteService;

    /**
     * Local ad storage service for storing events locally.
     */
    private final AdLocalStorage mLocalStorage;

    /**
     * Configuration object
     */
    private final AdConfiguration mConfig;

    /**
     * Thread whose looper backs both the handler and the event uploader, so stores, flushes and
     * uploads share one thread.
     */
    private final HandlerThread mHandlerThread;

    /**
     * Created in start() and set back to null by destroy(); pause(), resume() and flush() go
     * through it.
     */
    private AdEventUploader mEventUploader;

    /**
     * Null until start(); reportEvent uses its nullness to choose between queueing and posting.
     */
    private Handler mHandler;

    /**
     * A synchronized list whose own monitor is also the lock in reportEvent and start(). Each
     * queued event is stored without its flush flag, so an impression reported before start() is
     * replayed as a normal event.
     */
    private List<AdEvent> mStartupEvents;


    /**
     * Ad tracking event parameters.
     */
    private interface EventKeys {
        /**
         * Field keys written into events; changing a value changes the key name in stored and
         * uploaded events.
         */
        String IMPRESSION_ID = "impressionId";

        String AD_SLOT_NAME = "adSlotName";

        String REQUEST_ID = "requestId";

        String MESSAGE = "message";

        String CAUSE = "cause";

        String AD_SLOT_TYPE = "adSlotType";

        String URL = "url";

        String START_MS = "startMs";

        String DURATION = "duration";

        String DURATION_MS = "durationMs";

        String CONFIRMED = "confirmed";

        String REMAINING = "remaining";

        String CANCELLED = "cancelled";

        String UNFULFILLED_CAUSE = "unfulfilledCause";

        String IS_PRECACHE = "isPrecache";

        String START_COUNT = "startCount";

        String PAUSE_MS = "pauseMs";

        String IMPRESSION_COUNT = "impressionCount";

        String ROTATION_MS = "rotationMs";

        String NOTIFY_COUNT = "notifyCount";

        String RETRY_LIMIT = "retryLimit";

        String HAS_DELEGATE = "hasDelegate";

        String AUTH_MS = "authMs";

        String PREPARE_SELECT_ADS_MS = "prepareSelectAdsMs";

        String SELECT_ADS_MS = "selectAdsMs";

        String SLOT_COUNT = "slotCount";

        String AD_SLOT_NAMES = "adSlotNames";

        String LOAD_MS = "loadMs";

        String LOAD_CREATIVE_MS = "loadCreativeMs";

        String IS_REUSE = "isReuse";

        String CACHED_MS = "cachedMs";

        String BACKGROUND_MS = "backgroundMs";

        String DISPLAY_MS = "displayMs";

        String SHOW_CREATIVE_MS = "showCreativeMs";

        String ROTATION_COUNT = "rotationCount";

        String DISPLAY_STATE = "displayState";

        String RESTART_STATE = "restartState";

        String PRECACHE_MS = "precacheMs";

        String LOAD_STATE = "loadState";

        String ATTEMPT_MS = "attemptMs";

        String ACTIVITY_ID = "activityId";

        String CREATIVE_TYPE = "creativeType";

        String CREATIVE_ID = "creativeId";

        String PROVIDER_ID = "providerId";

        String LINE_ITEM_ID = "lineItemId";

        String LINE_ITEMS_ATTEMPTED = "lineItemsAttempted";
    }

    /**
     * Ad tracking event names.
     */
    private interface EventNames {
        /**
         * Event names passed to the AdEvent constructor; the activity_ names use an underscore
         * style, unlike the rest.
         */
        String INITIALIZED = "initialized";

        String MOBILE_SESSION_START = "mobileSessionStart";

        String IMPRESSION = "impression";

        String CLICK = "click";

        String UNFULFILLED = "unfulfilled";

        String UNAVAILABLE = "unavailable";

        String SELECT_ADS_COMPLETED = "selectAdsCompleted";

        String SELECT_ADS_FAILED = "selectAdsFailed";

        String LOAD_AD = "loadAd";

        String RESTART_LOAD_AD = "restartLoadAd";

        String FAILED_LOAD_AD = "failedLoadAd";

        String LOAD_LINE_ITEM = "loadLineItem";

        String FAILED_LOAD_LINE_ITEM = "failedLoadLineItem";

        String LOADED_AD = "loadedAd";

        String DISCARDED_AD = "discardedAd";

        String ATTEMPT_AD = "attemptAd";

        String SKIPPED_AD = "skippedAd";

        String FAILED_AD = "failedAd";

        String DISPLAYED_AD = "displayedAd";

        String DISMISSED_AD = "dismissedAd";

        String BACKGROUNDED_AD = "backgroundedAd";

        String RESUMED_AD = "resumedAd";

        String ENABLE_ROTATION = "enableRotation";

        String DISABLE_ROTATION = "disableRotation";

        String STOPPED_ROTATION = "stoppedRotation";

        String SHOW_LINE_ITEM = "showLineItem";

        String STOP = "stop";

        String START = "start";

        String COMPLETE = "complete";

        String FIRST_QUARTILE = "firstQuartile";

        String MIDPOINT = "midpoint";

        String THIRD_QUARTILE = "thirdQuartile";

        String INCENTIVIZED_CREDIT_NOTIFY = "incentivizedCreditNotify";

        String INCENTIVIZED_CREDIT_PROCESSED = "incentivizedCreditProcessed";

        String ACTIVITY_DROPOFF_TIME = "activity_dropoff_time";

        String ACTIVITY_STOP_TIME = "activity_stop_time";

        String ACTIVITY_CANCEL_DIALOG = "activity_cancel_dialog";

        String ACTIVITY_CLIENT_COMPLETE = "activity_client_complete";

        String PROMPTED = "prompted";

        String LOAD_CONFIG = "loadConfig";

        String ACTIVITY_STARTED = "activity_started";

        String FAILED_LOAD_CONFIG = "failedLoadConfig";

        String LOADED_CONFIG = "loadedConfig";

        String DISCARDED_PROMPT = "discardedPrompt";

        String FAILED_LOAD_PROMPT = "failedLoadPrompt";
    }

    /**
     * Default constructor
     *
     * @param remoteService a {@link AdRemoteService} instance to be associated with this
     *                      report service.
     * @param localStorage  a {@link AdLocalStorage} instance to be associated with this
     *                      report service.
     * @param config        a {@link AdConfiguration} instance to be associated with this
     *                      report service.
     * @param handlerThread the thread on which events are reported and uploaded.
     */
    /* package */ DefaultAdReportService(AdRemoteService remoteService, AdLocalStorage localStorage, AdConfiguration config, HandlerThread handlerThread) {
        // Only stores dependencies; nothing is posted, stored or uploaded until start() is called.
        mRemoteService = remoteService;
        mLocalStorage = localStorage;
        mConfig = config;
        mHandlerThread = handlerThread;
        // Collections.synchronizedList locks on the returned wrapper itself, so synchronized
        // (mStartupEvents) blocks share a monitor with its add and clear calls.
        mStartupEvents = Collections.synchronizedList(new ArrayList<AdEvent>());
    }

    /**
     * Must run on a HandlerThread that has already started, since getLooper() is used to build
     * both the uploader and the handler.
     */
    @Override
    public void start(Context context, AdsDelegate adsDelegate) {
        // Prepare dependencies

        mEventUploader = new AdEventUploader(mRemoteService, mLocalStorage, mConfig, mHandlerThread.getLooper());

        // mHandler is set before the replay loop, so each reportEvent call inside the loop takes
        // the posting branch instead of re-adding the event to the list being iterated.
        mHandler = new Handler(mHandlerThread.getLooper());

        // Runs before any replayed event is posted, so events stored later by the handler are not
        // affected by this call.
        mLocalStorage.resetAllEvents();

        // Replay events received before start
        mHandler = new Handler(mHandlerThread.getLooper());

        synchronized (mStartupEvents) {
            for (AdEvent event : mStartupEvents) {
                // The call re-enters the same list lock, which Java monitors allow. It uses the
                // one-argument form, so any queued event is posted with flush set to false.
                reportEvent(event);
            }

            // Cleared only after every queued event has been posted. The list lock is held across
            // the loop and this clear, so no event can be added in between.
            mStartupEvents.clear();
        }

        // Called from the thread that runs start(), right after the replayed events are posted;
        // whether those posted events are stored by then depends on the handler queue.
        mEventUploader.sendEventsImmediately();
    }

    @Override
    public void destroy() {
        // Guards a second destroy() call or a destroy() before start(); after this, flush() skips
        // uploading and pause() and resume() would dereference null.
        if (mEventUploader != null) {
            mEventUploader.shutdown();
            mEventUploader = null;
        }
    }

    @Override
    public void setAdsDelegate(AdsDelegate adsDelegate) {

    }

    /**
     * Dispatch an AdEvent on the Report thread.
     * <p/>
     * Note: Checks are not performed on the freshness of the provided params so be sure to supply a new
     * params object in case it may change it's key:values between the time you call this method and
     * when the event is actually reported.
     *
     * @param event
     */
    private void reportEvent(AdEvent event) {
        // Convenience form for events that wait for the uploader's own schedule rather than
        // forcing a send.
        reportEvent(event, false);
    }

    /**
     * Dispatch an AdEvent on the Report thread.
     * <p/>
     * Note: Checks are not performed on the freshness of the provided params so be sure to supply a new
     * params object in case it may change it's key:values between the time you call this method and
     * when the event is actually reported.
     *
     * @param event
     * @param flush whether the event should be flushed to the backend
     */
    private void reportEvent(final AdEvent event, final boolean flush) {
        // Until start() assigns mHandler, events are only queued, never stored or uploaded. The
        // null check and the list add are done as one step under the list lock.
        synchronized (mStartupEvents) {
            // Null only before start(); once set, it is never cleared by this class, so later
            // events always take the posting branch.
            if (mHandler == null) {
                mStartupEvents.add(event);
            } else {
                // Post to handler
                mHandler.post(new Runnable() {
                    // Runs on the handler thread in post order, so events are stored in the order
                    // reportEvent was called after start().
                    @Override
                    public void run() {

                        // Only store the event when event reporting is enabled
                        boolean isAdEventUploadEnabled = mConfig.shouldReportEvents();

                        // The configuration is read when the runnable runs, not when the event was
                        // reported, so a setting change applies to events still waiting in the
                        // queue.
                        if (isAdEventUploadEnabled) {
                            mLocalStorage.addEvent(event);

                            // A flush is requested only for stored events; with reporting
                            // disabled, an impression is neither stored nor flushed.
                            if (flush) {
                                flush();
                            }
                        }

                        // For debugging, log event even if we're not uploading
                        if (AdLog.isEnabled()) {
                            // Events that were not stored get a marker prefix in the verbose log
                            // so the two cases can be told apart.
                            String cancelled = isAdEventUploadEnabled ? "" : "(NOT UPLOADED) ";
                            AdLog.v(LOG_TAG, cancelled + event.toString());
                        }
                    }
                });
            }
        }
    }

    /**
     * Forces the uploader to send stored events now instead of waiting for its own schedule.
     */
    private void flush() {
        if (AdLog.isEnabled()) {
            AdLog.v(LOG_TAG, "Forcing flush of Report Events");
        }

        // Called only from runnables on the handler, which exist only after start(). A flush that
        // runs after destroy() has set mEventUploader to null does nothing.
        AdEventUploader uploader = mEventUploader;
        // The field is read once into a local, so the null check and the call use the same
        // reference even if destroy() clears the field in between.
        if (uploader != null) {
            uploader.sendEventsImmediately();
        }
    }

    /**
     * Populate the provided ad event with useful, descriptive data from a successful AdSlotResult.
     */
    private static void addSelectAdsResultFieldsToEvent(AdEvent event, AdSlotResult adResult) {
        // Includes creative-specific fields; callers reporting a restart or a failed load use the
        // three-argument form with false instead.
        addSelectAdsResultFieldsToEvent(event, adResult, true);
    }

    /**
     * Populate the provided ad event with useful, descriptive data from a successful AdSlotResult or
     * unsuccessful AdSlotResult.
     */
    private static void addSelectAdsResultFieldsToEvent(AdEvent event, AdSlotResult adResult, boolean includeCreativeSplecifics) {
        // Either argument may be null; the event is then left unchanged.
        if (event == null || adResult == null) {
            return;
        }

        // The line item is applied first, so its slot name and request id take precedence over the
        // same fields on the slot result.
        addAdModelFieldsToEvent(event, adResult.ad, includeCreativeSplecifics);

        // Each field is written only if no earlier step set it, so values the caller set before
        // this call are kept.
        if (!event.hasKey(EventKeys.AD_SLOT_NAME) && adResult.adSlotName != null) {
            event.set(EventKeys.AD_SLOT_NAME, adResult.adSlotName);
        }

        if (!event.hasKey(EventKeys.MESSAGE) && adResult.errorMessage != null) {
            event.set(EventKeys.MESSAGE, adResult.errorMessage);
        }

        if (!event.hasKey(EventKeys.REQUEST_ID) && adResult.requestId != null) {
            event.set(EventKeys.REQUEST_ID, adResult.requestId);
        }
    }

    /**
     * Copy the provided ad model object's fields into the provided AdEvent, unless the event
     * already has them.
     *
     * @param event
     * @param ad
     */
    private static void addAdModelFieldsToEvent(AdEvent event, LineItem ad) {
        // Includes creative-specific fields; only reportRestartLoadAd calls the three-argument
        // form directly with false.
        addAdModelFieldsToEvent(event, ad, true);
    }

    /**
     * Only fills keys the event lacks, so fields set by the caller before this call win, and
     * fields set after it overwrite whatever this method added.
     */
    private static void addAdModelFieldsToEvent(AdEvent event, LineItem ad, boolean includeCreativeSpecifics) {
        if (event == null || ad == null) {
            return;
        }

        if (!event.hasKey(EventKeys.AD_SLOT_NAME) && ad.getAdSlotName() != null) {
            event.set(EventKeys.AD_SLOT_NAME, ad.getAdSlotName());
        }

        if (!event.hasKey(EventKeys.IMPRESSION_ID) && ad.getImpressionId() != null) {
            event.set(EventKeys.IMPRESSION_ID, ad.getImpressionId());
        }

        if (!event.hasKey(EventKeys.REQUEST_ID) && ad.getRequestId() != null) {
            event.set(EventKeys.REQUEST_ID, ad.getRequestId());
        }

        // When false, the provider, activity, creative id, creative type and line item id are all
        // omitted; slot name, impression id, request id and slot type are still copied.
        if (includeCreativeSpecifics) {
            if (!event.hasKey(EventKeys.PROVIDER_ID) && ad.getProviderId() != null) {
                event.set(EventKeys.PROVIDER_ID, ad.getProviderId());
            }

            if (!event.hasKey(EventKeys.ACTIVITY_ID) && ad.getW2EActivityId() != null) {
                event.set(EventKeys.ACTIVITY_ID, ad.getW2EActivityId());
            }

            // Zero counts as absent for the creative id and line item id, so an item with id 0
            // carries no such key.
            if (!event.hasKey(EventKeys.CREATIVE_ID) && ad.getCreativeId() != 0) {
                event.set(EventKeys.CREATIVE_ID, ad.getCreativeId());
            }

            if (!event.hasKey(EventKeys.CREATIVE_TYPE) && ad.getAdCreativeType() != null) {
                event.set(EventKeys.CREATIVE_TYPE, ad.getAdCreativeType().getKey());
            }

            if (!event.hasKey(EventKeys.LINE_ITEM_ID) && ad.getLineItemId() != 0) {
                event.set(EventKeys.LINE_ITEM_ID, ad.getLineItemId());
            }
        }

        // Slot type and creative type are written as their getKey() strings, not as the enum
        // values.
        if (!event.hasKey(EventKeys.AD_SLOT_TYPE) && ad.getAdSlotType() != null) {
            event.set(EventKeys.AD_SLOT_TYPE, ad.getAdSlotType().getKey());
        }
    }

    /**
     * @see AdReportService
     */
    @Override
    public void report(LineItem ad, String eventName, JSONObject params) {
        // The caller's params object is handed to the event as is; per reportEvent's note, it
        // should not be changed until the event has been reported.
        AdEvent ev = new AdEvent(eventName, params);
        addAdModelFieldsToEvent(ev, ad);
        reportEvent(ev);
    }

    @Override
    public void reportInitialized() {
        AdEvent ev = new AdEvent(EventNames.INITIALIZED);
        reportEvent(ev);
    }

    @Override
    public void reportMobileSessionStart() {
        AdEvent ev = new AdEvent(EventNames.MOBILE_SESSION_START);
        reportEvent(ev);
    }

    @Override
    public void reportImpression(LineItem ad) {
        // The impression id and request id come only from the line item, so a null ad produces an
        // impression event with just its name.
        AdEvent ev = new AdEvent(EventNames.IMPRESSION);
        addAdModelFieldsToEvent(ev, ad);

        // Force flush impression events immediately
        reportEvent(ev, true);

        // Ping the additional tracking urls, if any
        pingTrackingUrls(ad);
    }

    @Override
    public void reportUnfulfilled(String adSlotName, String impressionId, String unfufilledCauseBitmask) {
        AdEvent ev = new AdEvent(EventNames.UNFULFILLED);
        ev.set(EventKeys.AD_SLOT_NAME, adSlotName);
        ev.set(EventKeys.IMPRESSION_ID, impressionId);
        // The cause is stored as the string the caller passed, without being parsed.
        ev.set(EventKeys.UNFULFILLED_CAUSE, unfufilledCauseBitmask);

        // Force flush immediately
        reportEvent(ev, true);
    }

    @Override
    public void reportUnavailable(String adSlotName, String impressionId, AdSlotResult adResult, AdEvent.FailedAdCause cause) {
        AdEvent ev = new AdEvent(EventNames.UNAVAILABLE);
        // Fields from the slot result are added first and then set again from the arguments, so
        // the explicit slot name and impression id take effect. cause must be non-null because its
        // causeString is read.
        addSelectAdsResultFieldsToEvent(ev, adResult);
        ev.set(EventKeys.AD_SLOT_NAME, adSlotName);
        ev.set(EventKeys.IMPRESSION_ID, impressionId);
        ev.set(EventKeys.CAUSE, cause.causeString);

        // Force flush immediately
        reportEvent(ev, true);
    }

    @Override
    public void reportClick(LineItem ad, String url) {
        // Don't report the click if the url goes through the redirector host
        String redirectHost = mConfig.getRedirectorHost();
        // The click is reported unless a redirector host is configured, the url is non-empty, and
        // the url contains "://" followed by that host. An empty host or an empty url always
        // reports.
        if (TextUtils.isEmpty(redirectHost) || TextUtils.isEmpty(url) || !url.contains("://" + redirectHost)) {
            AdEvent ev = new AdEvent(EventNames.CLICK);
            addAdModelFieldsToEvent(ev, ad);
            // The url is recorded as given, alongside the ad's fields.
            ev.set(EventKeys.URL, url);
            reportEvent(ev);
        }
    }

    @Override
    public void reportSelectAdsCompleted(List<String> adSlotNames, String impressionId, long totalDurationMs, long selectAdsDurationMs, long authTimeMs, long prepareSelectAdsTimeMs) {
        AdEvent ev = new AdEvent(EventNames.SELECT_ADS_COMPLETED);
        // Slot names are joined with single spaces; for example, a list of "a" and "b" gives "a
        // b", with slot count 2.
        ev.set(EventKeys.AD_SLOT_NAMES, buildSlotNameString(adSlotNames));
        ev.set(EventKeys.REQUEST_ID, impressionId);
        // adSlotNames must be non-null here: buildSlotNameString tolerates null, but size() does
        // not.
        ev.set(EventKeys.SLOT_COUNT, adSlotNames.size());
        ev.set(EventKeys.DURATION_MS, totalDurationMs);
        ev.set(EventKeys.SELECT_ADS_MS, selectAdsDurationMs);
        ev.set(EventKeys.AUTH_MS, authTimeMs);
        ev.set(EventKeys.PREPARE_SELECT_ADS_MS, prepareSelectAdsTimeMs);
        reportEvent(ev);
    }

    @Override
    public void reportSelectAdsFailed(List<String> adSlotNames, String impressionId, long totalDurationMs, long selectAdsDurationMs, long authTimeMs, long prepareSelectAdsTimeMs, AdEvent.FailedSelectAdsCause cause, String message) {
        AdEvent ev = new AdEvent(EventNames.SELECT_ADS_FAILED);
        // Same field layout as the completed event, plus cause and message; adSlotNames and cause
        // must both be non-null.
        ev.set(EventKeys.AD_SLOT_NAMES, buildSlotNameString(adSlotNames));
        ev.set(EventKeys.REQUEST_ID, impressionId);
        ev.set(EventKeys.SLOT_COUNT, adSlotNames.size());
        ev.set(EventKeys.DURATION_MS, totalDurationMs);
        ev.set(EventKeys.SELECT_ADS_MS, selectAdsDurationMs);
        ev.set(EventKeys.AUTH_MS, authTimeMs);
        ev.set(EventKeys.PREPARE_SELECT_ADS_MS, prepareSelectAdsTimeMs);
        ev.set(EventKeys.CAUSE, cause.causeString);
        ev.set(EventKeys.MESSAGE, message);
        reportEvent(ev);
    }

    @Override
    public void reportLoadAd(String adSlotName, LineItem.AdSlotType adSlotType, String impressionId, boolean isPrecache) {
        AdEvent ev = new AdEvent(EventNames.LOAD_AD);
        ev.set(EventKeys.AD_SLOT_NAME, adSlotName);
        // adSlotType must be non-null, since getKey() is called without a check; compare
        // reportFailedLoadAd, which allows a null type.
        ev.set(EventKeys.AD_SLOT_TYPE, adSlotType.getKey());
        ev.set(EventKeys.REQUEST_ID, impressionId);
        ev.set(EventKeys.IS_PRECACHE, isPrecache);
        reportEvent(ev);
    }

    @Override
    public void reportRestartLoadAd(LineItem ad, String adSlotName, LineItem.AdSlotType adSlotType, String loadState, long precacheMs) {
        AdEvent ev = new AdEvent(EventNames.RESTART_LOAD_AD);
        ev.set(EventKeys.AD_SLOT_NAME, adSlotName);
        ev.set(EventKeys.AD_SLOT_TYPE, adSlotType.getKey());
        ev.set(EventKeys.LOAD_STATE, loadState);
        ev.set(EventKeys.PRECACHE_MS, precacheMs);
        // Explicit slot name and type are set first, so the line item cannot replace them, and its
        // creative-specific fields are left out.
        addAdModelFieldsToEvent(ev, ad, false);
        reportEvent(ev);
    }

    @Override
    public void reportFailedLoadAd(String adSlotName, AdSlotResult adResult, LineItem.AdSlotType adSlotType, boolean isPrecache, long loadMs, AdEvent.FailedLoadAdCause cause, String message, long lineItemsAttempted, AdEvent.DisplayState displayState, AdEvent.RestartState restartState) {
        AdEvent ev = new AdEvent(EventNames.FAILED_LOAD_AD);
        ev.set(EventKeys.AD_SLOT_NAME, adSlotName);
        // A null slot type just leaves the key out, but cause, displayState and restartState must
        // all be non-null.
        if (adSlotType != null) {
            ev.set(EventKeys.AD_SLOT_TYPE, adSlotType.getKey());
        }
        ev.set(EventKeys.IS_PRECACHE, isPrecache);
        ev.set(EventKeys.LOAD_MS, loadMs);
        ev.set(EventKeys.CAUSE, cause.causeString);
        ev.set(EventKeys.MESSAGE, message);
        ev.set(EventKeys.LINE_ITEMS_ATTEMPTED, lineItemsAttempted);
        ev.set(EventKeys.DISPLAY_STATE, displayState.stateString);
        ev.set(EventKeys.RESTART_STATE, restartState.stateString);
        // Creative-specific fields from the result's line item are skipped; its slot name fills in
        // only if the adSlotName argument was not already set.
        addSelectAdsResultFieldsToEvent(ev, adResult, false);
        reportEvent(ev);
    }

    @Override
    public void reportLoadLineItem(LineItem ad, long startMs, long lineItemsAttempted) {
        AdEvent ev = new AdEvent(EventNames.LOAD_LINE_ITEM);
        ev.set(EventKeys.START_MS, startMs);
        ev.set(EventKeys.LINE_ITEMS_ATTEMPTED, lineItemsAttempted);
        // The line item's fields are added after START_MS and LINE_ITEMS_ATTEMPTED, which it does
        // not touch, so the order has no effect here.
        addAdModelFieldsToEvent(ev, ad);
        reportEvent(ev);
    }

    @Override
    public void reportFailedLoadLineItem(String adSlotName, String impressionId, LineItem ad, long loadCreativeMs, AdEvent.FailedLoadLineItemCause cause, String message) {
        AdEvent ev = new AdEvent(EventNames.FAILED_LOAD_LINE_ITEM);
        // The explicit slot name and request id go in before the line item fields, so the ad's
        // values fill these keys only if the event does not already have them.
        ev.set(EventKeys.AD_SLOT_NAME, adSlotName);
        ev.set(EventKeys.REQUEST_ID, impressionId);
        ev.set(EventKeys.LOAD_CREATIVE_MS, loadCreativeMs);
        ev.set(EventKeys.CAUSE, cause.causeString);
        ev.set(EventKeys.MESSAGE, message);
        addAdModelFieldsToEvent(ev, ad);
        reportEvent(ev);
    }

    @Override
    public void reportFailedLoadLineItem(LineItem ad, long loadCreativeMs, AdEvent.FailedLoadLineItemCause cause, String message) {
        // Delegates with null slot name and impression id, leaving those fields to the line item
        // via the shared path.
        reportFailedLoadLineItem(null, null, ad, loadCreativeMs, cause, message);
    }

    @Override
    public void reportLoadedAd(LineItem ad, boolean isPrecacheEnabled, boolean isReuse, long loadMs, long loadCreativeMs, long lineItemsAttempted, AdEvent.DisplayState displayState, AdEvent.RestartState restartState) {
        AdEvent ev = new AdEvent(EventNames.LOADED_AD);
        // The parameter isPrecacheEnabled is stored under the same IS_PRECACHE key that
        // reportLoadAd uses.
        ev.set(EventKeys.IS_PRECACHE, isPrecacheEnabled);
        ev.set(EventKeys.IS_REUSE, isReuse);
        ev.set(EventKeys.LOAD_MS, loadMs);
        ev.set(EventKeys.LOAD_CREATIVE_MS, loadCreativeMs);
        ev.set(EventKeys.LINE_ITEMS_ATTEMPTED, lineItemsAttempted);
        ev.set(EventKeys.DISPLAY_STATE, displayState.stateString);
        ev.set(EventKeys.RESTART_STATE, restartState.stateString);
        addAdModelFieldsToEvent(ev, ad);
        reportEvent(ev);
    }

    @Override
    public void reportDiscardedAd(LineItem ad, long cachedMs, AdEvent.DiscardCause cause) {
        // Fields are added before CACHED_MS and CAUSE, which the line item never sets, so the
        // order does not matter; cause must be non-null.
        AdEvent ev = new AdEvent(EventNames.DISCARDED_AD);
        addAdModelFieldsToEvent(ev, ad);
        ev.set(EventKeys.CACHED_MS, cachedMs);
        ev.set(EventKeys.CAUSE, cause.causeString);
        reportEvent(ev);
    }

    @Override
    public void reportAttemptAd(String adSlotName, LineItem.AdSlotType adSlotType, String loadState, long precacheMs, int rotationCount, String impressionId) {
        AdEvent ev = new AdEvent(EventNames.ATTEMPT_AD);
        ev.set(EventKeys.AD_SLOT_NAME, adSlotName);
        ev.set(EventKeys.AD_SLOT_TYPE, adSlotType.getKey());
        ev.set(EventKeys.LOAD_STATE, loadState);
        ev.set(EventKeys.PRECACHE_MS, precacheMs);
        ev.set(EventKeys.ROTATION_COUNT, rotationCount);
        ev.set(EventKeys.IMPRESSION_ID, impressionId);
        reportEvent(ev);
    }

    @Override
    public void reportSkippedAd(String adSlotName, LineItem.AdSlotType adSlotType) {
        // adSlotType must be non-null; the event carries only the slot name and type.
        AdEvent ev = new AdEvent(EventNames.SKIPPED_AD);
        ev.set(EventKeys.AD_SLOT_NAME, adSlotName);
        ev.set(EventKeys.AD_SLOT_TYPE, adSlotType.getKey());
        reportEvent(ev);
    }

    @Override
    public void reportFailedAd(String adSlotName, AdSlotResult adResult, LineItem.AdSlotType adSlotType, long attemptMs, int rotationCount, AdEvent.FailedAdCause cause, String message, long showCreativeMs) {
        AdEvent ev = new AdEvent(EventNames.FAILED_AD);
        ev.set(EventKeys.AD_SLOT_NAME, adSlotName);
        // As in reportFailedLoadAd, only the slot type may be null; cause must be non-null.
        if (adSlotType != null) {
            ev.set(EventKeys.AD_SLOT_TYPE, adSlotType.getKey());
        }
        ev.set(EventKeys.ATTEMPT_MS, attemptMs);
        ev.set(EventKeys.ROTATION_COUNT, rotationCount);
        ev.set(EventKeys.CAUSE, cause.causeString);
        ev.set(EventKeys.MESSAGE, message);
        ev.set(EventKeys.SHOW_CREATIVE_MS, showCreativeMs);
        // Uses the full form, so creative-specific fields from the result's line item are
        // included, unlike reportFailedLoadAd.
        addSelectAdsResultFieldsToEvent(ev, adResult);
        reportEvent(ev);
    }

    @Override
    public void reportDisplayedAd(LineItem ad, long attemptMs, long showCreativeMs, int rotationCount) {
        // Timing fields come from the caller; identity fields come from the line item.
        AdEvent ev = new AdEvent(EventNames.DISPLAYED_AD);
        ev.set(EventKeys.ATTEMPT_MS, attemptMs);
        ev.set(EventKeys.SHOW_CREATIVE_MS, showCreativeMs);
        ev.set(EventKeys.ROTATION_COUNT, rotationCount);
        addAdModelFieldsToEvent(ev, ad);
        reportEvent(ev);
    }

    @Override
    public void reportDismissedAd(LineItem ad, long displayMs) {
        AdEvent ev = new AdEvent(EventNames.DISMISSED_AD);
        // The displayMs value is recorded as given.
        ev.set(EventKeys.DISPLAY_MS, displayMs);
        addAdModelFieldsToEvent(ev, ad);
        reportEvent(ev);
    }

    @Override
    public void reportBackgroundedAd(LineItem ad, AdEvent.DisplayState displayState, long loadMs, long displayMs, long backgroundMs) {
        AdEvent ev = new AdEvent(EventNames.BACKGROUNDED_AD);
        // displayState must be non-null because its stateString is read.
        ev.set(EventKeys.DISPLAY_STATE, displayState.stateString);
        ev.set(EventKeys.LOAD_MS, loadMs);
        ev.set(EventKeys.DISPLAY_MS, displayMs);
        ev.set(EventKeys.BACKGROUND_MS, backgroundMs);
        addAdModelFieldsToEvent(ev, ad);
        reportEvent(ev);
    }

    @Override
    public void reportResumedAd(LineItem ad, AdEvent.DisplayState displayState, long backgroundMs, boolean cancelled) {
        AdEvent ev = new AdEvent(EventNames.RESUMED_AD);
        ev.set(EventKeys.DISPLAY_STATE, displayState.stateString);
        ev.set(EventKeys.BACKGROUND_MS, backgroundMs);
        // The cancelled flag is stored as a boolean, unlike CONFIRMED in
        // reportActivityCancelDialog.
        ev.set(EventKeys.CANCELLED, cancelled);
        addAdModelFieldsToEvent(ev, ad);
        reportEvent(ev);
    }

    @Override
    public void reportEnableRotation(String adSlotName, int startCount, long pauseMs) {
        // Only the slot name and counters are recorded; no line item is attached.
        AdEvent ev = new AdEvent(EventNames.ENABLE_ROTATION);
        ev.set(EventKeys.AD_SLOT_NAME, adSlotName);
        ev.set(EventKeys.START_COUNT, startCount);
        ev.set(EventKeys.PAUSE_MS, pauseMs);
        reportEvent(ev);
    }

    @Override
    public void reportDisableRotation(String adSlotName, String impressionId, AdSlotResult adResult, int impressionCount, long rotationMs) {
        AdEvent ev = new AdEvent(EventNames.DISABLE_ROTATION);
        ev.set(EventKeys.AD_SLOT_NAME, adSlotName);
        // The explicit request id is set before the result's fields, so the result's request id is
        // used only if the impressionId argument was not set.
        ev.set(EventKeys.REQUEST_ID, impressionId);
        ev.set(EventKeys.IMPRESSION_COUNT, impressionCount);
        ev.set(EventKeys.ROTATION_MS, rotationMs);
        addSelectAdsResultFieldsToEvent(ev, adResult);
        reportEvent(ev);
    }

    @Override
    public void reportStoppedRotation(String adSlotName, String impressionId, AdSlotResult adResult, String cause, int impressionCount, long rotationMs) {
        AdEvent ev = new AdEvent(EventNames.STOPPED_ROTATION);
        ev.set(EventKeys.AD_SLOT_NAME, adSlotName);
        ev.set(EventKeys.REQUEST_ID, impressionId);
        // Here the cause is a plain string, not an enum's causeString as in the other failure
        // events.
        ev.set(EventKeys.CAUSE, cause);
        ev.set(EventKeys.IMPRESSION_COUNT, impressionCount);
        ev.set(EventKeys.ROTATION_MS, rotationMs);
        addSelectAdsResultFieldsToEvent(ev, adResult);
        reportEvent(ev);
    }

    @Override
    public void reportShowLineItem(LineItem ad, long startMs) {
        // START_MS holds the caller's start time; identity fields come from the line item.
        AdEvent ev = new AdEvent(EventNames.SHOW_LINE_ITEM);
        ev.set(EventKeys.START_MS, startMs);
        addAdModelFieldsToEvent(ev, ad);
        reportEvent(ev);
    }

    @Override
    public void reportActivityDropoffTime(String adSlotName, AdSlotResult adResult, long durationInSeconds) {
        AdEvent ev = new AdEvent(EventNames.ACTIVITY_DROPOFF_TIME);
        ev.set(EventKeys.AD_SLOT_NAME, adSlotName);
        // The DURATION key holds seconds here, while the *_MS keys elsewhere hold milliseconds.
        ev.set(EventKeys.DURATION, durationInSeconds);
        addSelectAdsResultFieldsToEvent(ev, adResult);
        reportEvent(ev);
    }

    @Override
    public void reportActivityStopTime(LineItem ad, long positionInSeconds) {
        AdEvent ev = new AdEvent(EventNames.ACTIVITY_STOP_TIME);
        // The play position in seconds reuses the DURATION key.
        ev.set(EventKeys.DURATION, positionInSeconds);
        addAdModelFieldsToEvent(ev, ad);
        reportEvent(ev);
    }

    @Override
    public void reportActivityCancelDialog(LineItem ad, long positionInSeconds, boolean confirmed) {
        AdEvent ev = new AdEvent(EventNames.ACTIVITY_CANCEL_DIALOG);
        ev.set(EventKeys.DURATION, positionInSeconds);
        // The boolean is encoded as 1 or 0 rather than stored directly, as other flags in this
        // class are.
        ev.set(EventKeys.CONFIRMED, confirmed ? 1L : 0L);
        addAdModelFieldsToEvent(ev, ad);
        reportEvent(ev);
    }

    @Override
    public void reportActivityClientComplete(LineItem ad) {
        AdEvent ev = new AdEvent(EventNames.ACTIVITY_CLIENT_COMPLETE);
        // Carries only the line item's identifying fields.
        addAdModelFieldsToEvent(ev, ad);
        reportEvent(ev);
    }

    @Override
    public void reportPrompted(LineItem ad) {
        // Carries only the line item's identifying fields.
        AdEvent ev = new AdEvent(EventNames.PROMPTED);
        addAdModelFieldsToEvent(ev, ad);
        reportEvent(ev);
    }

    @Override
    public void reportActivityStarted(LineItem ad) {
        // Carries only the line item's identifying fields.
        AdEvent ev = new AdEvent(EventNames.ACTIVITY_STARTED);
        addAdModelFieldsToEvent(ev, ad);
        reportEvent(ev);
    }

    @Override
    public void reportIncentivizedCreditNotify(String adSlotId, int notifyCount, boolean retryLimitReached, boolean hasDelegate) {
        AdEvent ev = new AdEvent(EventNames.INCENTIVIZED_CREDIT_NOTIFY);
        // The slot id argument is stored under the AD_SLOT_NAME key.
        ev.set(EventKeys.AD_SLOT_NAME, adSlotId);
        ev.set(EventKeys.NOTIFY_COUNT, notifyCount);
        // The retry-limit flag is stored as a boolean under RETRY_LIMIT.
        ev.set(EventKeys.RETRY_LIMIT, retryLimitReached);
        ev.set(EventKeys.HAS_DELEGATE, hasDelegate);
        reportEvent(ev);
    }

    @Override
    public void reportIncentivizedCreditProcessed(String adSlotId) {
        AdEvent ev = new AdEvent(EventNames.INCENTIVIZED_CREDIT_PROCESSED);
        // The slot id is stored under AD_SLOT_NAME, the same key used by the notify event.
        ev.set(EventKeys.AD_SLOT_NAME, adSlotId);
        reportEvent(ev);
    }

    @Override
    public void reportStop(LineItem ad, long playPositionInSeconds, long remainingDurationInSeconds) {
        AdEvent ev = new AdEvent(EventNames.STOP);
        // The play position goes under DURATION and the time left under REMAINING, both in
        // seconds.
        ev.set(EventKeys.DURATION, playPositionInSeconds);
        ev.set(EventKeys.REMAINING, remainingDurationInSeconds);
        addAdModelFieldsToEvent(ev, ad);
        reportEvent(ev);
    }

    @Override
    public void reportQuartile(LineItem ad, int quartileEventType) {

        String eventName = "";

        // 0 = start, 1..3 = quartiles, 4 = complete
        switch (quartileEventType) {
            case 0:
                eventName = EventNames.START;
                break;

            case 1:
                eventName = EventNames.FIRST_QUARTILE;
                break;

            case 2:
                eventName = EventNames.MIDPOINT;
                break;

            case 3:
                eventName = EventNames.THIRD_QUARTILE;
                break;

            case 4:
                eventName = EventNames.COMPLETE;
                break;

            default:
                break;
        }

        AdEvent ev = new AdEvent(eventName);
        addAdModelFieldsToEvent(ev, ad);
        reportEvent(ev);
    }

    @Override
    public void reportLoadConfig(String slotName, String requestId) {
        AdEvent ev = new AdEvent(EventNames.LOAD_CONFIG);
        // Only the slot name and request id are recorded; no timing is attached.
        ev.set(EventKeys.AD_SLOT_NAME, slotName);
        ev.set(EventKeys.REQUEST_ID, requestId);
        reportEvent(ev);
    }

    @Override
    public void reportFailedLoadConfig(String slotName, AdSlotResult adResult, long loadMs, AdEvent.FailedLoadAdCause cause, String message) {
        AdEvent ev = new AdEvent(EventNames.FAILED_LOAD_CONFIG);
        ev.set(EventKeys.AD_SLOT_NAME, slotName);
        ev.set(EventKeys.LOAD_MS, loadMs);
        ev.set(EventKeys.CAUSE, cause.causeString);
        ev.set(EventKeys.MESSAGE, message);
        // The result's fields are added last, so they fill in only keys not already set from the
        // arguments.
        addSelectAdsResultFieldsToEvent(ev, adResult);
        reportEvent(ev);
    }

    @Override
    public void reportLoadedConfig(LineItem ad, long loadMs) {
        AdEvent ev = new AdEvent(EventNames.LOADED_CONFIG);
        // loadMs is recorded next to the line item's identifying fields.
        ev.set(EventKeys.LOAD_MS, loadMs);
        addAdModelFieldsToEvent(ev, ad);
        reportEvent(ev);
    }

    /**
     * Private helper method to fire all of the passed ad's trackingUrls
     *
     * @param ad
     */
    private void pingTrackingUrls(LineItem ad) {
        // Builds the list from the ad's tracking urls and starts the requests from the calling
        // thread; nothing here waits for them or records the outcome.
        TrackingUrlList trackingUrlList = new TrackingUrlList(ad.getTrackingUrls(), LOG_TAG);
        trackingUrlList.requestUrls();
    }

    private static String buildSlotNameString(List<String> adSlotNames) {
        // A null list gives the same value as an empty list, because TextUtils.join of no elements
        // produces an empty string.
        return adSlotNames == null ? "" : TextUtils.join(" ", adSlotNames.toArray());
    }

    @Override
    public void pause() {
        // Dereferences the uploader without a check, so it must be called after start() and before
        // destroy().
        mEventUploader.pause();
    }

    @Override
    public void resume() {
        // Same precondition as pause(): valid only while the uploader exists.
        mEventUploader.resume();
    }

    @Override
    public void reportFailedLoadPrompt(String slotName, String requestId, LineItem ad) {
        AdEvent ev = new AdEvent(EventNames.FAILED_LOAD_PROMPT);
        // The request id and slot name are set before the line item fields, so the ad fills them
        // only if the arguments did not set them.
        ev.set(EventKeys.REQUEST_ID, requestId);
        ev.set(EventKeys.AD_SLOT_NAME, slotName);
        addAdModelFieldsToEvent(ev, ad);
        reportEvent(ev);
    }

    @Override
    public void reportDiscardedPrompt(LineItem ad) {
        AdEvent ev = new AdEvent(EventNames.DISCARDED_PROMPT);
        // Carries only the line item's identifying fields, as the other prompt and activity events
        // do.
        addAdModelFieldsToEvent(ev, ad);
        reportEvent(ev);
    }
}
