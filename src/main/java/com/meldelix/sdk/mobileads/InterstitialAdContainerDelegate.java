package com.meldelix.sdk.mobileads;

/**
 * Hears a full-screen container's life.
 */
interface InterstitialAdContainerDelegate {
    /**
     * Called from the container's creation, before it shows anything.
     */
    void onAdContainerCreated(AdContainer adContainer);

    void onAdContainerVisible(AdContainer adContainer);

    void onAdContainerHidden(AdContainer adContainer);

    /**
     * Called once when the activity is destroyed, however it ended.
     */
    void onAdContainerDestroyed(AdContainer adContainer);

    /**
     * The close button or back was pressed.
     */
    void onUserRequestedClose(AdContainer adContainer);
}
