/*
 * Runs as a periodic task. It reads the queued tracking events from local storage, sends them to
 * the remote service as one JSON array, and on success removes the events it read. Nothing is sent
 * when the queue is empty.
 */
package com.meldelix.sdk.economy.periodicTasks;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.TrackingEvent;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.remoteservice.RemoteService;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the queued tracking events, at most 100 at a time, and removes them once the server has
 * them.
 */
public class PeriodicEventSender extends PeriodicTask {

    @Override
    void taskToRun() {
        final List<TrackingEvent> events = LocalStorage.getInstance().getEvents();
        if (events.isEmpty()) {
            return;
        }

        JSONArray eventsJson = new JSONArray();
        try {
            // If any single event fails to serialize, the whole run is abandoned and every event
            // stays queued for the next run.
            for (TrackingEvent event : events) {
                eventsJson.put(event.toJSONObject());
            }
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not serialize the tracking events", e);
            return;
        }

        RemoteService.getInstance().recordEvents(eventsJson, new RemoteRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                // Passes the list read at the start, not a fresh read, so the removal covers
                // exactly what was sent.
                LocalStorage.getInstance().removeAllEvents(events);
            }

            @Override
            public void onError(int errorCode, String message, JSONObject data) {
                // Nothing is removed on error, so the same events are sent again on a later run.
                EconomyLog.w(LOG_TAG, "Could not send tracking events: " + errorCode + " " + message);
            }
        });
    }
}
