package com.meldelix.sdk.push;

/**
 * Hears a push notification the user selected, with the app data it carried.
 */
public interface PushSelectedListener {
    void onNotificationSelected(String appData);
}
