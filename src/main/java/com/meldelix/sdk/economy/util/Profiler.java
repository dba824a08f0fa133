/*
 * Each method names the profile it acts on, so several profiles can run at once.
 */
package com.meldelix.sdk.economy.util;

/**
 * Times named operations.
 */
public interface Profiler {

    void startProfile(String name);

    void checkpoint(String name, String message);

    void stopProfileAndPrint(String name, boolean success);
}
