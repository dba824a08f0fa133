package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;

/**
 * Result of screening a purchase with the server: whether to reject it.
 */
public interface ScreenPurchaseListener {

    /**
     * true means the purchase should be rejected. A screening that fails goes to onError instead.
     */
    void onSuccess(boolean reject);

    void onError(EconomyErrorCode errorCode, String message);
}
