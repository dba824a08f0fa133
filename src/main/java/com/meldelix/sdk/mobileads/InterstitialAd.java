package com.meldelix.sdk.mobileads;

/**
 * A full-screen ad for one slot. Load it with precache, show it when the game reaches the slot.
 */
public interface InterstitialAd {
    void precache();

    void show();

    /**
     * @param precachedOnly show only an ad that was already precached; fail at once otherwise.
     */
    void show(boolean precachedOnly);

    boolean isLoaded();

    void destroy();

    /**
     * The delegate hears load, display, click, dismissal and skips for this ad's slot.
     */
    void setDelegate(InterstitialAdDelegate delegate);

    void setFacebookDelegate(FacebookDelegate delegate);

    void onResumeActivity();

    void onPauseActivity();

    /**
     * The id of the current ad request; null between ads.
     */
    String getRequestId();
}
