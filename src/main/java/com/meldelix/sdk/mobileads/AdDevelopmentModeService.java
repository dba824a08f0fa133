package com.meldelix.sdk.mobileads;

import android.content.Context;

/**
 * Previews the configured development-mode payload instead of fetching ads.
 */
interface AdDevelopmentModeService extends AdService {
    /**
     * Shows the payload and type from AdConfiguration instead of an ad from the engine.
     */
    void loadAd(Context context);
}
