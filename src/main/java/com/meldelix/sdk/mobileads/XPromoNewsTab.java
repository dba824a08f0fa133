package com.meldelix.sdk.mobileads;

/**
 * A cross-promotion news tab; its slot loads when it is created.
 */
public interface XPromoNewsTab {
    /**
     * A delegate set after the load has finished does not hear its outcome.
     */
    void setDelegate(XPromoNewsTabDelegate delegate);
}
