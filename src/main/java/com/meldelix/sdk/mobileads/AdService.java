package com.meldelix.sdk.mobileads;

import android.content.Context;

/**
 * The life of an SDK service: started once with the SDK, paused and resumed with the app,
 * destroyed when the SDK stops.
 */
public interface AdService {
    /**
     * Called once when the SDK starts. The delegate can be replaced later through setAdsDelegate.
     */
    void start(Context context, AdsDelegate adsDelegate);

    void destroy();

    void setAdsDelegate(AdsDelegate adsDelegate);

    void pause();

    void resume();
}
