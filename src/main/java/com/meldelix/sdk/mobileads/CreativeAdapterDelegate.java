package com.meldelix.sdk.mobileads;

/**
 * The slot controller a creative adapter reports to.
 */
public interface CreativeAdapterDelegate {
    /**
     * Each callback names the adapter, so one controller can tell which of its adapters is
     * reporting.
     */
    void onLoadedAd(CreativeAdapter creativeAdapter);

    /**
     * errorMessage is free text; the adapters here put the cause or the URL in it.
     */
    void onFailedToLoadAd(CreativeAdapter creativeAdapter, String errorMessage);

    void onDisplayedDirectAd(CreativeAdapter creativeAdapter);

    void onFailedToDisplayDirectAd(CreativeAdapter creativeAdapter);

    void onDirectAdClosed(CreativeAdapter creativeAdapter);

    void onClickedAd(CreativeAdapter creativeAdapter);

    /**
     * The creative asks to be closed (its own close control, or the end of a video).
     */
    void onCreativeAdapterRequestClose(CreativeAdapter creativeAdapter);

    /**
     * The creative earned its reward.
     */
    void onIncentivizedAdCredit();

    /**
     * The user chose to go on from a watch-to-earn prompt to the next ad.
     */
    void handleSerialW2EProceed();

    float getVolumeForAd();

    void onAdResized();

    void onAdCollapsed();

    boolean isCloseAllowed();

    void setCloseAllowed();

    void restartCloseDelay();

    void pauseCloseDelayTimer();

    void resumeCloseDelayTimer();
}
