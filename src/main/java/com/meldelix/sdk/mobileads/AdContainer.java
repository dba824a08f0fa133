package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.View;

/**
 * Where a creative is shown: a full-screen dialog or activity, or a banner view.
 */
public interface AdContainer {
    void showAd(View adView);

    void showAdOverlay(View overlayView);

    /**
     * Unlike showAdOverlay, the overlay keeps its own size and is centred.
     */
    void showAdOverlayCentred(View overlayView);

    void hideOverlay(View overlayView);

    void closeAd();

    /**
     * Containers without a close button, such as a banner, ignore this.
     */
    void showCloseButton();

    void hideCloseButton();

    Context getContext();
}
