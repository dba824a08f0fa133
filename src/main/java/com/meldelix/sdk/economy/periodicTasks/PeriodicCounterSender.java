/*
 * Periodically uploads counters held in LocalStorage's in-memory cache to the remote service. On
 * each timer run, while the task is started, it checks for newly recorded counters or counters
 * already in the pending collection. It moves newly ready counters into that collection, takes a
 * JSON snapshot of it and sends the snapshot. On success the stored counters are cleared; on error
 * the same snapshot is written to disk.
 */
package com.meldelix.sdk.economy.periodicTasks;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.Counter;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.remoteservice.RemoteService;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.List;

import org.json.JSONObject;

public class PeriodicCounterSender extends PeriodicTask {

	static {
		// Sets the static default inherited from PeriodicTask to 180000 ms, three minutes, before
		// any instance exists. The field is shared, so other tasks constructed afterwards without
		// their own interval also start with this value.
		DEFAULT_INTERVAL = 180000;
	}

    @Override
    public void taskToRun() {
        // Runs only while the task is started; stop() clears this flag, but disableTimer leaves it
        // set.
        if (mIsRunning.get() == true) {

            EconomyLog.i(LOG_TAG,"Sending task has started");

            boolean isNewCountersPresent = LocalStorage.getInstance().getInMemoryCache().shouldSyncCountersOnTimer();
            boolean isCountersfromDiskPresent = !LocalStorage.getInstance().getInMemoryCache().getCountersCollection().isEmpty();
            EconomyLog.i(LOG_TAG, String.format("Are new counters present? (%s) and are pending counters present? (%s)", isNewCountersPresent, isCountersfromDiskPresent));

            // Either source is enough: new counters waiting to sync, or a non-empty pending
            // collection left from an earlier run.
            boolean shouldSyncWithServer = isNewCountersPresent || isCountersfromDiskPresent;

            if (shouldSyncWithServer) {
                EconomyLog.i(LOG_TAG,"We should sync with server");
                //add these counters to the set
                List<Counter> readyToSyncCounters = LocalStorage.getInstance().getInMemoryCache().getCountersToSync();

                if (!readyToSyncCounters.isEmpty()) {
                    EconomyLog.i(LOG_TAG,"Ready to sync queue is not empty");
                    LocalStorage.getInstance().getInMemoryCache().getCountersCollection().addAll(readyToSyncCounters);
                    // The collection holds them now (and keeps them on disk if sending fails), so
                    // the next run must not add them again.
                    LocalStorage.getInstance().getInMemoryCache().clearReadyToSyncCounters();
                }
                
                // grab the json object and store it in local copy since this will written to disk if it fails
                final JSONObject jsonCounters = LocalStorage.getInstance().getInMemoryCache().getCountersCollection().toJson();
                
                // send to server
                RemoteService.getInstance().storeCounters(jsonCounters, new RemoteRequestListener() {
                    
                    @Override
                    public void onSuccess(JSONObject payload) {
                        EconomyLog.i(LOG_TAG, "Successfully sent counters to server, deleting old counters if present (on disk and in-memory");
                        LocalStorage.getInstance().clearCounters();
                    }
                    
                    @Override
                    public void onError(int errorCode, String message, JSONObject payload) {
                        EconomyLog.i(LOG_TAG, "Failed to send counters to disk, saving them to disk with error " + errorCode + ": " + message);
                        // write to disk
                        final boolean fileGotSaved = LocalStorage.getInstance().writeCountersToDisk(jsonCounters);
                        EconomyLog.i(LOG_TAG, "Did file get saved? " + fileGotSaved);
                    }
                    
                });
            }
        }
    }
}
