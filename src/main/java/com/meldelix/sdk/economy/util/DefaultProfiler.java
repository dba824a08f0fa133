package com.meldelix.sdk.economy.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Logs the time since a profile started at each checkpoint and at its end.
 */
public class DefaultProfiler implements Profiler {

    private static final String LOG_TAG = "Profiler";
    /**
     * There is one shared instance, and profiles are keyed only by name.
     */
    private static final DefaultProfiler mInstance = new DefaultProfiler();

    private final Map<String, Long> mStartTimes = new ConcurrentHashMap<String, Long>();

    public static DefaultProfiler getInstance() {
        return mInstance;
    }

    @Override
    public void startProfile(String name) {
        // Starting a name that is already running restarts its clock. Times are wall-clock, so a
        // clock change during a profile skews the figure.
        mStartTimes.put(name, System.currentTimeMillis());
    }

    @Override
    public void checkpoint(String name, String message) {
        // A checkpoint for a name that was never started is skipped without a log line.
        Long start = mStartTimes.get(name);
        if (start != null) {
            EconomyLog.d(LOG_TAG, name + ": " + message + " after " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    /**
     * Ends the profile; a profile that was never started is ignored.
     */
    @Override
    public void stopProfileAndPrint(String name, boolean success) {
        // This is a remove, not a get, so a second stop for the same name logs nothing.
        Long start = mStartTimes.remove(name);
        if (start != null) {
            EconomyLog.d(LOG_TAG, name + (success ? " succeeded" : " failed") + " in " + (System.currentTimeMillis() - start) + " ms");
        }
    }
}
