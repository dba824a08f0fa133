package com.meldelix.sdk.mobileads;

/**
 * The ad of a banner view; it rotates while the view is visible.
 */
public interface BannerAd {
    void precache();

    void destroy();

    /**
     * BannerView calls these when it stops or starts being shown, and the rotation follows them.
     */
    void onViewHidden();

    void onViewShown();

    void setDelegate(BannerAdDelegate delegate);

    void setFacebookDelegate(FacebookDelegate delegate);

    void disableWebViewInteraction();

    /**
     * Clicks the shown creative as if the user had tapped it.
     */
    void doExplicitClick();
}
