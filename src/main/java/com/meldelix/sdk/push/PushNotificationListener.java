package com.meldelix.sdk.push;

/**
 * Hears the push messages the device receives.
 */
public interface PushNotificationListener {
    void onMessage(PushNotificationMessage message);
}
