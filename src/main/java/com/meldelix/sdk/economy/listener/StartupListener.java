package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;

/**
 * Result of an economy start-up or merge.
 */
public interface StartupListener {

    /**
     * Until a start-up succeeds, the data accessors throw AccountDataNotAvailableException.
     */
    void onSuccess();

    void onError(EconomyErrorCode errorCode, String message);
}
