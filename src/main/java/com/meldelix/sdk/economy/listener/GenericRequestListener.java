package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;

/**
 * Result of an economy request that returns nothing.
 */
public interface GenericRequestListener {

    /**
     * Carries no data; it only signals that the request finished.
     */
    void onSuccess();

    void onError(EconomyErrorCode errorCode, String message);
}
