/*
 * Runs user-attribute syncing with a remote service on the given looper: set() and fetch() queue
 * messages that handleMessage hands to handleSetAttribute and handleFetchAttributes. While a set
 * is in flight, mSetAttributesPending is true and any fetch is put off by 20 seconds. Each fetch,
 * whether it succeeds or fails, queues the next one after mPeriodicSyncInterval seconds. Pause and
 * resume are messages too, so they take effect in queue order with sets and fetches. After
 * shutdown, every message is ignored.
 */
package com.meldelix.sdk.mobileads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Handler that sets and periodically fetches user attributes on the remote service.
 */
class UserAttributesSyncHandler extends Handler {
    private static final String LOG_TAG = UserAttributesSyncHandler.class.getSimpleName();

    /**
     * Message codes handled in handleMessage; pause and resume also go through the queue, so they
     * apply in order with earlier messages.
     */
    public static final int MSG_SET_ATTRIBUTE = 1;
    public static final int MSG_FETCH_ATTRIBUTES = 2;
    public static final int MSG_PAUSE = 3;
    public static final int MSG_RESUME = 4;

    public static final String BUNDLE_KEY_ATTRIBUTE_KEY = "bundleAttrKey";
    public static final String BUNDLE_KEY_ATTRIBUTE_STRING_VALUE = "bundleAttrStringValue";
    public static final String BUNDLE_KEY_ATTEMPTS = "bundleAttempts";

    private final UserAttributesManager mAttributesManager;
    private final AdRemoteService mRemoteService;
    private boolean mSetAttributesPending;
    /**
     * handleSetAttribute refuses only when attemptCount > 3, so counts 0, 1, 2 and 3 all reach the
     * server: the first call plus up to three retries, and attempt 4 is dropped.
     */
    private final int MAX_SET_ATTRIBUTE_RETRY_ATTEMPTS = 3;
    /**
     * Used both as the retry delay for a failed set and as the wait before retrying a fetch that
     * meets a pending set.
     */
    private final int RETRY_ON_FAILURE_DELAY_SECONDS = 20;
    /**
     * In seconds; the constructor default 60 * 60 * 8 is 28800 seconds, which is 8 hours.
     */
    private int mPeriodicSyncInterval;
    /**
     * Once true, handleMessage ignores every message, and nothing here sets it back to false.
     */
    private boolean mDead = false;
    private boolean mPaused;
    /**
     * Records a fetch dropped while paused; resume then asks the manager to fetch again instead of
     * replaying the dropped message.
     */
    private boolean mPendingFetch;

    UserAttributesSyncHandler(UserAttributesManager manager, AdRemoteService remoteService, Looper serviceLooper) {
        super(serviceLooper);
        mSetAttributesPending = false;
        mAttributesManager = manager;
        mRemoteService = remoteService;
        mPeriodicSyncInterval = 60 * 60 * 8;
    }

    void shutdown() {
        // With a null object, removeMessages clears every queued message of that code; queued
        // pause and resume messages stay but are ignored once mDead is set.
        this.removeMessages(MSG_SET_ATTRIBUTE, null);
        this.removeMessages(MSG_FETCH_ATTRIBUTES, null);
        mDead = true;
    }

    void setPeriodicSyncInterval(int interval) {
        // Only later reschedules use the new value; a fetch already queued keeps its old delay.
        mPeriodicSyncInterval = interval;
    }

    void pause() {
        this.sendMessage(this.obtainMessage(MSG_PAUSE));
    }

    void resume() {
        this.sendMessage(this.obtainMessage(MSG_RESUME));
    }

    @Override
    public void handleMessage(final Message msg) {
        if (!mDead) {
            switch (msg.what) {
                case MSG_SET_ATTRIBUTE:
                    final Bundle data = msg.getData();
                    if (data != null) {
                        final String key = data.getString(BUNDLE_KEY_ATTRIBUTE_KEY);
                        final String value = data.getString(BUNDLE_KEY_ATTRIBUTE_STRING_VALUE);
                        // Messages built by set() always carry a count; the default of 0 covers a
                        // bundle without one.
                        int attemptCount = data.getInt(BUNDLE_KEY_ATTEMPTS, 0);
                        handleSetAttribute(key, value, attemptCount);
                    }
                    break;

                case MSG_FETCH_ATTRIBUTES:
                    // The paused fetch message is used up here, and its key set is not kept.
                    if(mPaused) {
                        mPendingFetch = true;
                    } else if (msg.obj != null && msg.obj instanceof Set<?>) {
                        @SuppressWarnings("unchecked")
                        final Set<String> attributeKeys = (Set<String>) msg.obj;
                        handleFetchAttributes(attributeKeys);
                    }
                    break;

                case MSG_PAUSE:
                    mPaused = true;
                    break;

                case MSG_RESUME:
                    mPaused = false;
                    if(mPendingFetch) {
                        mPendingFetch = false;
                        mAttributesManager.fetch();
                    }
                    break;
            }
        }
    }

    void set(final String key, final String value) {
        set(key, value, 0, 0);
    }

    private void set(final String key, final String value, final int attemptCount, final int delaySeconds) {
        final Bundle data = new Bundle();
        data.putString(BUNDLE_KEY_ATTRIBUTE_KEY, key);
        data.putString(BUNDLE_KEY_ATTRIBUTE_STRING_VALUE, value);
        data.putInt(BUNDLE_KEY_ATTEMPTS, attemptCount);
        final Message msg = this.obtainMessage(MSG_SET_ATTRIBUTE);
        msg.setData(data);
        // A delay of 0 sends the message at once; the long multiply turns seconds into
        // milliseconds.
        this.sendMessageDelayed(msg, delaySeconds * 1000L);
    }

    private void handleSetAttribute(final String key, final String value, final int attemptCount) {
        // Bad input also clears the shared pending flag, so fetches stop being put off.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            if (AdLog.isEnabled()) {
                AdLog.w(LOG_TAG, "set attributes call is missing key or value");
            }
            mSetAttributesPending = false;
        } else if (attemptCount > MAX_SET_ATTRIBUTE_RETRY_ATTEMPTS) {
            if (AdLog.isEnabled()) {
                AdLog.w(LOG_TAG, "Reached maximum attempts while setting attribute");
            }
            mSetAttributesPending = false;
        } else {
            // This stays true across retries, because the retry path does not clear it, and it
            // keeps fetches waiting until the set ends.
            mSetAttributesPending = true;
            mRemoteService.setAttributes(Collections.singletonMap(key, (Object) value), new SetAttributesListener() {
                @Override
                public void onSetAttributes(Map<String, Object> attrs) {
                    mSetAttributesPending = false;
                }

                @Override
                public void onFailedToSetAttributes(Map<String, Object> attrs, boolean retry, String error) {
                    // Re-queues the same pair with the next attempt count after 20 seconds; the
                    // count check above ends the chain.
                    if (retry) {
                        set(key, value, attemptCount + 1, RETRY_ON_FAILURE_DELAY_SECONDS);
                    } else {
                        mSetAttributesPending = false;
                        if (AdLog.isEnabled()) {
                            AdLog.e(LOG_TAG, "could not set attributes on server: " + error.toString());
                        }
                    }
                }
            });
        }
    }

    /**
     * The long multiply keeps large intervals from overflowing an int of milliseconds.
     */
    void fetch(final Set<String> attributeKeys, final int delaySeconds) {
        final Message msg = this.obtainMessage(MSG_FETCH_ATTRIBUTES);
        msg.obj = attributeKeys;
        this.sendMessageDelayed(msg, delaySeconds * 1000L);
    }

    private void handleFetchAttributes(final Set<String> attributeKeys) {
        if (mSetAttributesPending) {
            if (AdLog.isEnabled()) {
                AdLog.i(LOG_TAG, "Due to pending set attribute, deferring fetch for " + RETRY_ON_FAILURE_DELAY_SECONDS);
            }
            // Queues the same keys again; this repeats every 20 seconds until the pending set
            // ends.
            fetch(attributeKeys, RETRY_ON_FAILURE_DELAY_SECONDS);
        } else {
            // Clears all other queued fetches, so the reschedule from the callback below is the
            // only one left.
            this.removeMessages(MSG_FETCH_ATTRIBUTES);

            mRemoteService.getAttributes(attributeKeys, new GetAttributesListener() {
                @Override
                public void onGetAttributes(final Map<String, String> attrs) {
                    // apply the result on this handler's thread
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (AdLog.isEnabled()) {
                                AdLog.v(LOG_TAG, "fetch attributes: " + attrs.toString());
                            }
                            mAttributesManager.setLocal(attrs);
                        }
                    });
                    // The next periodic fetch is queued at once, without waiting for the posted
                    // update to run.
                    fetch(attributeKeys, mPeriodicSyncInterval);
                }

                @Override
                public void onFailedToGetAttributes(Set<String> attributeKeys, String error) {
                    if (AdLog.isEnabled()) {
                        AdLog.e(LOG_TAG, "Failed to fetch attributes: " + error.toString());
                    }
                    // A failure also waits the full periodic interval, not the shorter retry
                    // delay.
                    fetch(attributeKeys, mPeriodicSyncInterval);
                }
            });
        }
    }

    interface FetchAttributesListener {
        void onSuccess(Map<String, Object> attrs);

        void onFailure(Set<String> attributeKeys, String error);
    }
}
