package com.meldelix.sdk.mobileads;

/**
 * A cross-promotion ticker; its slot loads when it is created.
 */
public interface XPromoTicker {
    /**
     * A delegate set after the load has finished does not hear its outcome.
     */
    void setDelegate(XPromoTickerDelegate delegate);
}
