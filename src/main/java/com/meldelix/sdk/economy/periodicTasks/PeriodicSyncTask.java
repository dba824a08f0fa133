package com.meldelix.sdk.economy.periodicTasks;

import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.Date;

public class PeriodicSyncTask extends PeriodicTask {
    /**
     * Ten minutes; the full sync default is thirty minutes.
     */
    private static long DEFAULT_PLAYER_INTERVAL = 1000L * 60L * 10L;
    private static long DEFAULT_FULL_SYNC_INTERVAL = 1000L * 60L * 30L;

    public long mFullSyncInterval;

    // Start the full sync interval in the past
    // so our first averted sync will contain all
    // player data.
    private Date mFullSyncLastRun;
    //last time a sync ran regardless of the mode
    private Date mSyncLastRun;

    public PeriodicSyncTask() {
        this( DEFAULT_PLAYER_INTERVAL, DEFAULT_FULL_SYNC_INTERVAL ); 
    }

    public PeriodicSyncTask(long playerSyncInterval, long fullSyncInterval) { 
       
        mInterval = playerSyncInterval;

        // Outside developer mode, positive intervals below the defaults are raised; zero or
        // negative keeps the task from starting at all.
        if( !EconomyConfiguration.sharedConfiguration().isDeveloperMode() ) {
            if( (mInterval < DEFAULT_PLAYER_INTERVAL) && (mInterval > 0) ) {
                EconomyLog.w(LOG_TAG, "Player Data Sync Interval can't be less than 5 minutes. Adjusting to 5 minutes.");
                mInterval = DEFAULT_PLAYER_INTERVAL;
            }

            // This tests mInterval rather than fullSyncInterval, so a disabled player sync also
            // leaves a short full-sync interval unchanged.
            if( (fullSyncInterval < DEFAULT_FULL_SYNC_INTERVAL) && (mInterval > 0) ) {
                EconomyLog.w(LOG_TAG, "Full Sync Interval can't be less than 30 minutes. Adjusting to 30 minutes.");
                fullSyncInterval = DEFAULT_FULL_SYNC_INTERVAL;
            }
        }

        mFullSyncInterval = fullSyncInterval;

        // Initialize the full sync to run now.
        mFullSyncLastRun = new Date(0);
        // Epoch start makes the first run look overdue, so the first sync is a full one.
        mSyncLastRun = new Date(0);
    }

    /**
     * Skips the minimum checks done in the constructor.
     */
    synchronized public void resetInterval( long playerSyncInterval, long fullSyncInterval ) {
        mInterval = playerSyncInterval;
        mFullSyncInterval = fullSyncInterval;

        if(mIsRunning.get() == true) {
            start();
        }
    }

    /**
     * Called back by the sync so the next run sees the new last-run times.
     */
    public void updateLastRun( boolean isFullSync, Date currentTime ) {
        if( isFullSync ) {
            mFullSyncLastRun = currentTime;
        }
        mSyncLastRun = currentTime;
    }

    @Override
    public void taskToRun() {
        // Start the data sync, passing the last run times to the economy manager.
        EconomyManager.getSharedManager().syncData( this, mSyncLastRun, mFullSyncLastRun );
    }
}
