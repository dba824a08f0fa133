package com.meldelix.sdk.mobileads.reflection;

import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * Loads optional integrations by name, so the SDK runs without them.
 */
public class ReflectionClass {
    private static final String LOG_TAG = ReflectionClass.class.getSimpleName();

    /**
     * @return the class, or null when it is not in the app.
     */
    public static Class load(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            // The check avoids building the message when logging is off.
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Optional class not present: " + className);
            }
            return null;
        }
    }
}
