package com.meldelix.sdk.mobileads;

import android.app.Activity;

import com.meldelix.sdk.mobileads.model.LineItem;

/**
 * Loads and shows one line item's creative, and tells its CreativeAdapterDelegate what happens.
 */
public interface CreativeAdapter {
    /**
     * Loads the creative for the given activity. The outcome goes to the delegate.
     */
    void loadAd(Activity activity);

    AdValidation validateAd();

    /**
     * After this, the adapter must not be shown again.
     */
    void destroyAd();

    void showAd(AdContainer container);

    /**
     * Shows an ad that brings its own screen (a direct ad) instead of using a container.
     */
    void showDirectAd();

    boolean isDirect();

    /**
     * Whether the game may show through the ad; such ads use the translucent dialog.
     */
    boolean isAdTranslucent();

    /**
     * Whether the adapter may show the same line item again without reloading.
     */
    boolean isSafeToReuse();

    /**
     * Whether another creative may replace this one now.
     */
    boolean isSafeToRotate();

    void onReusedAd(LineItem lineItem);

    void onAdVisible();

    void onAdHidden();

    /**
     * These calls follow the pause and resume of the host activity.
     */
    void onCallerActivityPause();

    void onCallerActivityResume();

    /**
     * Called when the delegate's permission to close changes. The adapter checks isCloseAllowed
     * again.
     */
    void onCloseAllowedChanged();

    /**
     * The user asked to close the ad.
     */
    void requestClose();

    void doExplicitClick();

    void showToast(String message, int duration);
}
