package com.meldelix.sdk.mobileads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Responsible for uploading events to the backend.
 */
class AdEventUploader extends Handler {

    private static final String LOG_TAG = AdEventUploader.class.getSimpleName();

    /**
     * Bundle key for "forced upload".
     * Boolean value.  If true, this means pause handling can be ignored.
     */
    public static final String BUNDLE_KEY_FORCED = "bundleForcedKey";

    /**
     * Message type that shuts down the uploader/sender.
     */
    private static final int MSG_SHUTDOWN = 4;
    /**
     * Message type to jump-start uploading of events.
     */
    private static final int MSG_UPLOAD_EVENTS = 1;
    /**
     * Message type to pause the uploader.
     */
    private static final int MSG_PAUSE = 2;
    /**
     * Message type to resume the uploader.
     */
    private static final int MSG_RESUME = 3;

    enum State {
        /**
         * NOT currently uploading events
         */
        IDLE,
        /**
         * Currently uploading events (upload in progress)
         */
        UPLOADING,
        /**
         * Another upload was requested while an upload was in progress
         */
        PENDING,
    }

    /**
     * Set by shutdown() on the caller's thread before the shutdown message is queued, so uploads
     * already queued are dropped at once.
     */
    private boolean mDead;

    private AdEventUploader.State mState;
    /**
     * Remembers that an upload was requested while paused, so resume can replay it once.
     */
    private boolean mPendingUpload;
    private boolean mPaused;
    private AdRemoteService mRemoteService;
    private AdLocalStorage mStore;
    private AdConfiguration mConfig;

    AdEventUploader(AdRemoteService remoteService, AdLocalStorage store, AdConfiguration config, Looper looper) {
        super(looper);
        mRemoteService = remoteService;
        mStore = store;
        mDead = false;
        mConfig = config;
        setState(AdEventUploader.State.IDLE);
    }

    void pause() {
        sendMessage(obtainMessage(MSG_PAUSE));
    }

    void resume() {
        sendMessage(obtainMessage(MSG_RESUME));
    }

    void sendEventsImmediately() {
        Bundle b = new Bundle();
        b.putBoolean(BUNDLE_KEY_FORCED, true);
        Message msg = obtainMessage(MSG_UPLOAD_EVENTS);
        msg.setData(b);
        // Drops any queued or delayed upload so the forced one is the only one waiting.
        removeMessages(MSG_UPLOAD_EVENTS);
        sendMessage(msg);
    }

    void shutdown() {
        removeMessages(MSG_UPLOAD_EVENTS);
        mDead = true;
        sendMessage(obtainMessage(MSG_SHUTDOWN));
    }

    @Override
    public void handleMessage(Message msg) {
        // A queued shutdown also blocks handling, so messages already in the queue do nothing once
        // shutdown is requested.
        if (mDead || msg == null || hasMessages(MSG_SHUTDOWN)) {
            if(AdLog.isEnabled())AdLog.d(LOG_TAG, "Message not handled because it's null or shutting down");
            return;
        }

        boolean forced = false;
        Bundle b = msg.getData();
        if (b != null) {
            forced = b.getBoolean(BUNDLE_KEY_FORCED);
        }

        if(AdLog.isEnabled())AdLog.v(LOG_TAG, "Handling message " + getMessageWhatString(msg.what));

        // remove any other messages of this type
        removeMessages(msg.what);

        switch(msg.what) {
            case MSG_RESUME:
                mPaused = false;
                if (mPendingUpload) {
                    mPendingUpload = false;
                    removeMessages(MSG_UPLOAD_EVENTS);
                    sendMessage(obtainMessage(MSG_UPLOAD_EVENTS));
                    if (AdLog.isEnabled()) AdLog.i(LOG_TAG, "resuming uploading of events, service is resumed.");
                }
                break;

            case MSG_PAUSE:
                mPaused = true;
                break;

            case MSG_UPLOAD_EVENTS:
                // A forced upload bypasses the pause; an unforced one is only remembered and
                // resent on resume.
                if (mPaused && !forced) {
                    mPendingUpload = true;
                    if (AdLog.isEnabled()) AdLog.i(LOG_TAG, "Message not handled because the service is paused");
                } else {
                    // Only one request is ever in flight; a request made meanwhile becomes PENDING
                    // and is sent as soon as the current one finishes.
                    if (mState == State.UPLOADING) {
                        // we're currently uploading events and a request has been sent to the server, so set the state to Pending
                        setState(State.PENDING);
                    } else {
                        setState(State.UPLOADING);
                        uploadEvents();
                    }
                }
                break;
        }
    }

    /**
     * Perform the actual upload to the server. If the upload fail, queue it up and attempt
     * to upload during the next alotted transmission opportunity.
     */
    private void uploadEvents() {
        final List<AdEvent> events = mStore.getNonPendingEvents();
        if (events != null && events.size() > 0) {
            AdLog.d(LOG_TAG, String.format("Found %d events to send", events.size()));

            // mark the fetched non-pending events as pending
            mStore.setEventsPending(events);

            try {
                mRemoteService.reportEvents(events, new ReportEventsListener() {
                    @Override
                    public void onReportedEvents(List<AdEvent> reportedEvents) {
                        if (AdLog.isEnabled()) AdLog.d(LOG_TAG, String.format("Reported %d events successfully", reportedEvents.size()));
                        handleUploadEventsSuccess(reportedEvents);
                    }
                    @Override
                    public void onFailedToReportEvents(List<AdEvent> failedEvents, boolean canRetry, String errorMessage) {
                        AdLog.e(LOG_TAG, "report fail! " + errorMessage);
                        handleUploadEventsFailure(failedEvents, canRetry, errorMessage);
                    }
                });
            }
            catch(Exception ex) {
                AdLog.e(LOG_TAG, "Failed to report " + events.size() + " events to remote service", ex);
                // A thrown exception is treated as a retryable failure for the whole batch.
                handleUploadEventsFailure(events, true, ex.getLocalizedMessage());
            }

        } else {
            AdLog.d(LOG_TAG, "No events to send right now");
            // An empty or null list still goes through the success path so the state returns to
            // IDLE and the next periodic upload is scheduled.
            handleUploadEventsSuccess(events);
        }
    }

    /**
     * Deletes the uploaded events and schedules the next upload.
     * @param events the events that were uploaded, may be null or empty
     */
    private void handleUploadEventsSuccess(final List<AdEvent> events) {
        // Callbacks may come from another thread, so the bookkeeping is posted to this handler's
        // looper, where the state is read and written.
        post(new Runnable() {
            @Override
            public void run() {
                if (events != null && events.size() > 0) {
                    mStore.deleteEvents(events);
                }

                if (getState() == State.PENDING) {
                    // if there is a pending upload request, fire a event_upload event with no delay
                    sendEventsImmediately();
                } else {
                    // set the state of the object to Idle
                    setState(State.IDLE);
                    // if there is no pending upload request, just fire an upload event after a delay
                    boolean msgSent = sendMessageDelayed(obtainMessage(MSG_UPLOAD_EVENTS), mConfig.getEventRetryInterval() * 1000L);
                    if (!msgSent) {
                        AdLog.e(LOG_TAG, "Could not schedule next upload after a success");
                    }
                }
            }
        });
    }

    /**
     * Updates retry counts (or deletes the events) after a failed upload and schedules the next upload.
     * @param events the events that failed to upload
     * @param canRetry whether the events may be sent again
     * @param errorMessage the reported error
     */
    private void handleUploadEventsFailure(final List<AdEvent> events, boolean canRetry, final String errorMessage) {
        post(new Runnable() {
            @Override
            public void run() {

                List<AdEvent> expiredEvents = new ArrayList<AdEvent>();
                if (canRetry) {
                    // Walks backwards so that removing expired events through the iterator does
                    // not disturb the traversal.
                    ListIterator<AdEvent> iter = events.listIterator(events.size());
                    AdEvent event;
                    while(iter.hasPrevious()) {
                        event = iter.previous();
                        event.incrementAttemptCount();
                        // With a limit of 3, an event whose third attempt fails reaches count 3
                        // and is deleted instead of retried.
                        if (event.getAttemptCount() >= mConfig.getEventRetryLimit()) {
                            expiredEvents.add(event);
                            iter.remove();
                        }
                    }

                    // By this point the list holds only the events still under the limit; their
                    // counts are saved and they are made non-pending so a later upload picks them
                    // up again.
                    mStore.updateEventAttemptCount(events);
                    if (AdLog.isEnabled() && expiredEvents.size() > 0) AdLog.v(LOG_TAG, "Retry limit reached for " + expiredEvents.size() + " event(s), will delete");
                    mStore.deleteEvents(expiredEvents);
                    mStore.resetEvents(events);
                } else {
                    // A non-retryable failure deletes the whole batch without counting attempts.
                    mStore.deleteEvents(events);
                }

                if (getState() == State.PENDING) {
                    // if there is a pending upload request, fire a event_upload event with no delay
                    sendEventsImmediately();
                } else {
                    // set the state of the object to Idle
                    setState(State.IDLE);
                    // if there is no pending upload request, just fire an upload event after a delay
                    boolean msgSent = sendMessageDelayed(obtainMessage(MSG_UPLOAD_EVENTS), mConfig.getEventRetryInterval() * 1000L);
                    if (!msgSent) {
                        AdLog.e(LOG_TAG, "Could not schedule next upload after a failure");
                    }
                }
            }
        });
    }

    private String getMessageWhatString(int what) {
        String s;
        switch(what) {
            case MSG_SHUTDOWN:
                s = "SHUTDOWN";
                break;
            case MSG_UPLOAD_EVENTS:
                s = "UPLOAD_EVENTS";
                break;
            case MSG_PAUSE:
                s = "PAUSE";
                break;
            case MSG_RESUME:
                s = "RESUME";
                break;
            default:
                s = "UNKNOWN";
                break;
        }
        return s;
    }

    private State getState() {
        return mState;
    }
    private void setState(State mState) {
        this.mState = mState;
    }
}
