package com.meldelix.sdk.mobileads;

/**
 * A cross-promotion chiclets strip; its slot loads when it is created.
 */
public interface XPromoChiclets {
    /**
     * A delegate set after the load has finished does not hear its outcome.
     */
    void setDelegate(XPromoChicletsDelegate delegate);
}
