package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.AdEvent;

import java.util.List;

/**
 * The device's store of events waiting for upload. An event is pending while an upload of it is
 * in flight.
 */
interface AdLocalStorage extends AdService {
    /**
     * Stored events wait for upload and are not pending until an upload takes them.
     */
    void addEvent(AdEvent event);

    void deleteEvents(List<AdEvent> events);

    /**
     * Pending events are left out, so an event already in flight is not picked a second time.
     */
    List<AdEvent> getNonPendingEvents();

    void setEventsPending(List<AdEvent> events);

    /**
     * Clears the pending mark, so getNonPendingEvents returns these events again.
     */
    void resetEvents(List<AdEvent> events);

    void resetAllEvents();

    void updateEventAttemptCount(List<AdEvent> events);
}
