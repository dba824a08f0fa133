package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one result per registered incentivized slot and refreshes them with selectAds on a
 * background HandlerThread. A slot holds SENTINEL_VALUE from registration until its first result
 * arrives, and again from display until its replacement arrives.
 */
class DefaultIncentivizedAdCache implements IncentivizedAdCache, SelectAdsListener {

    private static final String LOG_TAG = DefaultIncentivizedAdCache.class.getSimpleName();

    private AdRemoteService mRemoteService;
    private final AdConfiguration mAdConfiguration;
    private boolean mAutoRefresh;
    private boolean mAdSlotsRegistered;

    /**
     * Map of currently loaded incentivized ads, keyed by ad slot name. Uses ConcurrentHashMap since it
     * may be accessed from multiple threads.
     */
    private ConcurrentHashMap<String,AdSlotResult> mIncentivizedAdResults;

    /**
     * Map of client registered listeners
     */
    private Map<String, Set<IncentivizedAdCacheListener>> mIncentivizedCacheListeners;

    /**
     * HandlerThread which the internal CacheHandler will be attached to.
     */
    private HandlerThread mCacheHandlerThread;
    
    /**
     * Handler which internally manages polling. 
     */
    private CacheHandler mCacheHandler;

    /**
     * Sentinel object used to identify an AdSlotResult whose ad has just been consumed and is currently without a creative for display
     */
    private static final AdSlotResult SENTINEL_VALUE = new AdSlotResult();
    
    /**
     * Slots which are impressed/displayed are added to this list so that we
     * do not make further selectAds calls for them. A slot is removed from
     * this list when its ad is dismissed.
     */
    private List<String> mDisplayedSlots;

    /**
     * Maps a slot name to the impression id of its in-flight selectAds request. A result is only
     * stored if its requestId matches this entry, so stale or duplicate responses are dropped, and
     * a slot with an entry here is not polled again until its request completes.
     */
    private final Map<String, String> mRequestIds;

    DefaultIncentivizedAdCache(AdRemoteService adRemoteService, IncentivizedCreditQueue creditQueue, AdConfiguration adConfiguration) {
        mRemoteService = adRemoteService;
        mAdConfiguration = adConfiguration;
        mAdSlotsRegistered = false;
        // The synchronized wrappers are needed because these collections are written from caller
        // threads and read on the cache handler thread.
        mDisplayedSlots = Collections.synchronizedList(new ArrayList<String>());
        mRequestIds = Collections.synchronizedMap(new HashMap<String, String>());
    }

    @Override
    public void start(Context context, AdsDelegate adsDelegate) {
        // Listeners and results are created here rather than in the constructor, so start must run
        // before registerAdSlots or registerListener.
        mIncentivizedAdResults = new ConcurrentHashMap<String,AdSlotResult>();
        mIncentivizedCacheListeners = new HashMap<String, Set<IncentivizedAdCacheListener>>();

        // create and start handler thread
        mCacheHandlerThread = new HandlerThread("AdsIncentivizedCacheHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        mCacheHandlerThread.start();
        // The polling interval goes in as seconds and CacheHandler turns it into milliseconds, so
        // a config value of 30 gives a 30000 ms refresh period.
        mCacheHandler = new CacheHandler(mCacheHandlerThread.getLooper(), this, mAdConfiguration.getDefaultIncentivizedPollingInterval());
    }

    @Override
    public void destroy() {
        mRemoteService = null;

        // Any later call that touches these fields after destroy throws NullPointerException,
        // because the fields are set to null here.
        mIncentivizedAdResults.clear();
        mIncentivizedAdResults = null;

        mIncentivizedCacheListeners.clear();
        mIncentivizedCacheListeners = null;

        // end poll handler
        mCacheHandlerThread.quit();
        mCacheHandlerThread = null;
        // Queued poll messages are removed after quit, so no handleMessage call runs against the
        // nulled fields afterwards.
        mCacheHandler.removeCallbacksAndMessages(null);
        mCacheHandler = null;

        mDisplayedSlots.clear();
        mDisplayedSlots = null;
    }

    @Override
    public void setAdsDelegate(AdsDelegate adsDelegate) {
    }

    @Override
    public void registerAdSlots(List<String> adSlotNames, boolean autoRefresh) {
        // Only the first call counts. Slot lists and autoRefresh values from later calls are
        // ignored.
        if (mAdSlotsRegistered) {
            if (AdLog.isEnabled())
                AdLog.i(LOG_TAG, String.format("Skipping subsequent call to registerAdSlots, autoRefresh parameter is %s", String.valueOf(autoRefresh)));
            return;
        }
        mAdSlotsRegistered = true;

        for (String slotName : adSlotNames) {
            if (!mIncentivizedAdResults.containsKey(slotName)) {
                // Registered slots start as sentinels, so the first poll requests every one of
                // them. containsKey keeps a result that arrived earlier from being overwritten.
                mIncentivizedAdResults.put(slotName, SENTINEL_VALUE);
            }
        }

        mAutoRefresh = autoRefresh;
        if (mAutoRefresh)
            mCacheHandler.sendEmptyMessage(CacheHandler.MessageType.POLL_ALL);
        else
            mCacheHandler.sendEmptyMessage(CacheHandler.MessageType.POLL_ALL_MANUAL);
    }

    @Override
    public void registerListener(String adSlotName, IncentivizedAdCacheListener incentivizedAdCacheListener) {
        // This listener map is a plain HashMap with no locking. Registration and notification must
        // therefore happen on threads the caller keeps from running at the same time.
        Set<IncentivizedAdCacheListener> listeners = mIncentivizedCacheListeners.get(adSlotName);
        if (listeners == null) {
            listeners = new HashSet<IncentivizedAdCacheListener>();
            mIncentivizedCacheListeners.put(adSlotName, listeners);
        }

        listeners.add(incentivizedAdCacheListener);

        // if we have an ad in the cache already, call onAdChanged immediately
        if (hasIncentivizedAdResult(adSlotName)) {
            incentivizedAdCacheListener.onAdChanged(mIncentivizedAdResults.get(adSlotName));
        }
    }

    @Override
    public void removeListener(IncentivizedAdCacheListener incentivizedAdCacheListener) {
        Set<IncentivizedAdCacheListener> listeners;
        for (Map.Entry<String, Set<IncentivizedAdCacheListener>> e : mIncentivizedCacheListeners.entrySet()) {
            listeners = e.getValue();
            listeners.remove(incentivizedAdCacheListener);
        }
    }

    /**
     * Notify listeners that the ad has changed
     */
    private void notifyListenersOfAdChange(String adSlotName, AdSlotResult adSlotResult) {
        Set<IncentivizedAdCacheListener> listeners = mIncentivizedCacheListeners.get(adSlotName);

        if (listeners != null) {
            for (IncentivizedAdCacheListener listener : listeners) {
                listener.onAdChanged(adSlotResult);
            }
        }
    }

    /**
     * @return true only if we have an actual AdSlotResult in the cache and not
     *         the SENTINEL_VALUE designated to indicate that the ad was previously
     *         displayed and should not be returned.
     */
    private boolean hasIncentivizedAdResult(String adSlotName) {
        // Returns false both for slots that were never registered (null) and for sentinel entries.
        return mIncentivizedAdResults.get(adSlotName) != null && mIncentivizedAdResults.get(adSlotName) != SENTINEL_VALUE;
    }

    @Override
    public void onDisplayedIncentivizedAd(String adSlotName) {
        // replace the AdSlotResult in the cache with the sentinel value to indicate that
        // this ad has been displayed and can no longer be returned to clients
        mIncentivizedAdResults.put(adSlotName, SENTINEL_VALUE);
        // While the slot is listed here, polling skips it until onDismissedIncentivizedAd runs.
        // This keeps a new ad from replacing the one on screen.
        mDisplayedSlots.add(adSlotName);
        // Clearing the pending id also drops any response still in flight for this slot, because
        // its requestId no longer matches.
        mRequestIds.remove(adSlotName);
    }

    /**
     * Allow a new selectAd call to be retrieved for the give AdSlot.
     */
    @Override
    public void onDismissedIncentivizedAd(String adSlotName) {
        mDisplayedSlots.remove(adSlotName);
        // Dismissal fetches one replacement right away rather than waiting for the next poll, and
        // that fetch runs even if polling is paused.
        Message createdMessage = mCacheHandler.obtainMessage(CacheHandler.MessageType.SELECT_ONE, adSlotName);
        createdMessage.sendToTarget();
    }

    @Override
    public void onSelectAdsComplete(String requestId, List<AdSlotResult> adSlotResults) {
        List<AdSlotResult> acceptedResults = new ArrayList<AdSlotResult>();
        for (AdSlotResult adSlotResult : adSlotResults){
            String adSlotName = adSlotResult.adSlotName;
            if (adSlotName != null) {
                // A result is only cached when it answers the request currently recorded for its
                // slot. Unmatched results are not stored, and listeners do not receive them in the
                // loop below.
                if (adSlotResult.requestId != null && adSlotResult.requestId.equals(mRequestIds.get(adSlotName))) {
                    mRequestIds.remove(adSlotName);
                    mIncentivizedAdResults.put(adSlotResult.adSlotName, adSlotResult);
                    acceptedResults.add(adSlotResult);
                }
            }
        }
        // The request is over: a slot it left unanswered, as after a failed call, is polled again.
        mRequestIds.values().removeAll(Collections.singleton(requestId));
        // Execute listeners only after processing all of the adSlotResults, so the cache is up to date when they run
        for (AdSlotResult adSlotResult : acceptedResults){
            notifyListenersOfAdChange(adSlotResult.adSlotName, adSlotResult);
        }
    }

    @Override
    public void refreshIncentivizedAdSlots() {
        // With autoRefresh on, the handler already reschedules itself, so manual refresh requests
        // are ignored.
        if (!mAutoRefresh) {
            mCacheHandler.sendEmptyMessage(CacheHandler.MessageType.POLL_ALL_MANUAL);
        }
    }

    @Override
    public void pause() {
        mCacheHandler.pause();
    }

    @Override
    public void resume() {
        mCacheHandler.resume();
    }

    /**
     * Runs on the cache thread, so the pause flags and timestamps below are only touched there.
     * The weak reference lets polling stop once the cache has been collected.
     */
    private static class CacheHandler extends Handler {

        interface MessageType {
            static final int POLL_ALL = 1;
            static final int SELECT_ONE = 2;
            static final int POLL_ALL_MANUAL = 3;
            static final int PAUSE = 4;
            static final int RESUME = 5;
        }

        private final WeakReference<DefaultIncentivizedAdCache> mCache;
        private boolean mPaused;
        private boolean mPendingPollAll;
        private final long mRefreshInterval;
        private long mNextRefreshAvailable;
        
        private CacheHandler(Looper looper, DefaultIncentivizedAdCache incentizedAdCache, int refreshInterval) {
            super(looper);
            mCache = new WeakReference<DefaultIncentivizedAdCache>(incentizedAdCache);
            // The interval is given in seconds. A value of 0 or less turns off the periodic
            // POLL_ALL reschedule and removes the gap between manual refreshes.
            mRefreshInterval = refreshInterval * 1000L;
            mNextRefreshAvailable = 0;
        }

        public void pause() {
            sendEmptyMessage(MessageType.PAUSE);
        }

        public void resume() {
            sendEmptyMessage(MessageType.RESUME);
        }

        private void pollAdSlots(DefaultIncentivizedAdCache cache, long now) {
            List<String> requestSlots = new ArrayList<String>();
            // One impression id is shared by every slot in a single batch request.
            // onSelectAdsComplete checks each returned result against it.
            String incentiviziedImpressionId = createIncentivizedImpressionId();
            for (HashMap.Entry<String, AdSlotResult> entry : cache.mIncentivizedAdResults.entrySet()) {
                String currentAdSlotName = entry.getKey();
                if (cache.mDisplayedSlots.contains(currentAdSlotName) || cache.mRequestIds.containsKey(currentAdSlotName)) {
                    if (AdLog.isEnabled())
                        AdLog.w(LOG_TAG, "Already displaying or loading incentivized ad; blocking attempt to select a new one for slot " + currentAdSlotName);
                } else {
                    AdSlotResult currentAdSlotResult = entry.getValue();
                    // A slot is requested when it has no creative (sentinel), when it already
                    // holds a filled ad so that it is refreshed, or when an empty result's
                    // next-check time has passed.
                    if (SENTINEL_VALUE == currentAdSlotResult || currentAdSlotResult.ad != null || now >= currentAdSlotResult.nextAvailabilityCheckTs){
                        // The id is recorded before selectAds so that a response arriving on
                        // another thread is matched, and so that the next poll skips this slot.
                        cache.mRequestIds.put(currentAdSlotName, incentiviziedImpressionId);
                        requestSlots.add(currentAdSlotName);
                    }
                }
            }
            if (requestSlots.size() > 0)
                cache.mRemoteService.selectAds(requestSlots, incentiviziedImpressionId, null, 1, cache);
        }

        @Override
        public void handleMessage(Message msg) {
            DefaultIncentivizedAdCache cache = mCache.get();
            long now = System.currentTimeMillis();
            if (cache == null) {
                if (AdLog.isEnabled())
                    AdLog.e(LOG_TAG, "CacheHandler's weak reference to DefaultIncentivizedAdCache was nulled out. Ceasing to call selectAds for incentivized ads on interval.");
            } else {
                switch (msg.what) {
                    case (MessageType.POLL_ALL):
                        if (mPaused) {
                            if (AdLog.isEnabled())
                                AdLog.i(LOG_TAG, "Not handling automatic refresh of incentivized ad slots, service is paused");
                            // The poll is deferred rather than dropped. RESUME replays it once,
                            // and the periodic chain restarts from there.
                            mPendingPollAll = true;
                        } else {
                            if (AdLog.isEnabled())
                                AdLog.i(LOG_TAG, "Automatically starting refresh of incentivized ad slots.");

                            pollAdSlots(cache, now);

                            if (mRefreshInterval > 0)
                                sendEmptyMessageDelayed(MessageType.POLL_ALL, mRefreshInterval);
                        }
                        break;
                    case (MessageType.SELECT_ONE):
                        String adSlotName = (String) msg.obj;

                        if (!TextUtils.isEmpty(adSlotName)) {
                            String incentiviziedImpressionId = createIncentivizedImpressionId();
                            cache.mRequestIds.put(adSlotName, incentiviziedImpressionId);

                            cache.mRemoteService.selectAds(Arrays.asList(adSlotName),
                                    incentiviziedImpressionId,
                                    null,
                                    1,
                                    cache);
                        }
                        break;
                    case (MessageType.POLL_ALL_MANUAL):
                        if (AdLog.isEnabled())
                            AdLog.i(LOG_TAG, "Manually starting refresh of incentivized ad slots.");
                        // Manual refreshes are throttled to one per interval. For example, with a
                        // 30 s interval, a refresh at t=0 blocks further ones until t=30000 ms.
                        if (now >= mNextRefreshAvailable) {
                            mNextRefreshAvailable = mRefreshInterval + now;

                            pollAdSlots(cache, now);
                        } else {
                            if (AdLog.isEnabled())
                                AdLog.d(LOG_TAG, "Skipping Manual refresh, next refresh is not available yet");
                        }
                        break;
                    case (MessageType.PAUSE):
                        mPaused = true;
                        break;
                    case (MessageType.RESUME):
                        mPaused = false;
                        if (mPendingPollAll) {
                            mPendingPollAll = false;
                            // Only a poll that was deferred while paused is replayed. If nothing
                            // was pending, the periodic chain resumes as messages already queued
                            // arrive.
                            sendEmptyMessage(MessageType.POLL_ALL);
                            if (AdLog.isEnabled())
                                AdLog.i(LOG_TAG, "Resuming automatic refresh of incentivized ad slots, service is resumed");
                        }
                        break;
                    default:
                        if (AdLog.isEnabled())
                            AdLog.w(LOG_TAG, "CacheHandler does not know how to handle message " + msg.what);
                        break;

                }
            }
        }
    }

    /**
     * Create an incentivized impression id. This is a unique identifier that is passed
     * to selectAds and is used to match the returned results to the request made for a slot.
     */
    private static String createIncentivizedImpressionId() {
        // The random UUID makes each request id unique, so a response can only match the request
        // that produced it.
        return UUID.randomUUID().toString() + "-1";
    }
}
