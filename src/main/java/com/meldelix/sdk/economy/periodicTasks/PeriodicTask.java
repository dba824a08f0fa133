package com.meldelix.sdk.economy.periodicTasks;

import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs taskToRun on its own Timer thread at mInterval milliseconds; start restarts from scratch
 * and disable/reenable try to keep the phase.
 */
public abstract class PeriodicTask {
    private Timer mTimer;

    final String LOG_TAG = EconomyManager.class.getSimpleName() + getClass().getSimpleName();
    private Task task;

    private boolean mDisabledTimer = false;

    // if this is missed, it will be one turn of tasks off
    private long mPreviousTimerFireDate; 

    final AtomicBoolean mIsRunning = new AtomicBoolean(false);

    // default value in milliseconds (1 minute for the moment)
    static long DEFAULT_INTERVAL = 1000 * 60;

    public long mInterval = DEFAULT_INTERVAL;

    public synchronized void start() {
        // Stopping first ensures at most one Timer per task.
        stop();
        
        if( mInterval <= 0 ) {
            EconomyLog.w(LOG_TAG, String.format("Interval less than 0, not starting"));
            return;
        }

        mTimer = new Timer();
        task = new Task();
        // First run comes after one full interval, not immediately.
        mTimer.schedule(task, mInterval, mInterval);
        mIsRunning.set(true);
        EconomyLog.i(LOG_TAG,String.format("Task initialized with interval of %d seconds", mInterval / 1000));
    }

    public synchronized void stop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            task.cancel();
            task = null;
            EconomyLog.i(LOG_TAG,"Task stopped");
        }
        
        // A stopped task is no longer disabled; reenableTimer must not give it a second timer.
        mDisabledTimer = false;
        mIsRunning.set(false);
    }

    public synchronized void resetInterval( long interval ) {

        mInterval = interval;

        if(mIsRunning.get() == true) {
            start();
        }
    }

    /**
     * Unlike stop, this leaves mIsRunning true, so the task still counts as running while paused.
     */
    public void disableTimer() {
        if (mTimer == null) {
            return;
        }

        // when we reenable we'll let the current task finish. we will calculate the time offset for the first fire date based on 
        // how long it has left to go.
        mPreviousTimerFireDate = task.scheduledExecutionTime();
      
        task.cancel();
        task = null;

        mTimer.cancel();
        mTimer = null;

        mDisabledTimer = true;
        EconomyLog.i(LOG_TAG,"Disabled task");
    }
    
    public void reenableTimer() {
        if (!mDisabledTimer) {
            return;
        }

        mTimer = new Timer();
        task = new Task();

        long now = System.currentTimeMillis();

        // Example: next fire was due at 10,000 and now is 7,000, so the task resumes after 3,000
        // ms.
        long timeTillNextFire = (mPreviousTimerFireDate <= now) 
                              ? 0                 // the previous scheduled one would have fired by now anyways.
                              : mPreviousTimerFireDate - now;

        mTimer.schedule(task, timeTillNextFire, mInterval);

        mDisabledTimer = false;
        EconomyLog.i(LOG_TAG,"Reenabled task");
    }

    abstract void taskToRun();

    private class Task extends TimerTask {
        @Override
        public void run() {
            taskToRun();
        }
    }
}
