package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.model.TrackingEvent;

/**
 * Queues tracking events in local storage; PeriodicEventSender sends them.
 */
public class EconomyEventManager {

    private static EconomyEventManager mInstance = null;

    private EconomyEventManager() {
    }

    /**
     * Synchronized so concurrent first calls make one instance.
     */
    public static synchronized EconomyEventManager getInstance() {
        if (mInstance == null) {
            mInstance = new EconomyEventManager();
        }
        return mInstance;
    }

    /**
     * Stores the event, merged with a queued one of the same purchase where it can be.
     */
    public boolean addToEventQueue(TrackingEvent trackingEvent) {
        // The event stores itself; the manager forwards and returns the event's result.
        return trackingEvent.addToEventQueue();
    }
}
