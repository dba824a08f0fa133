/*
 * Callback for a local transaction history request: onSuccess gets the transaction records,
 * onError an error code and message.
 */
package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.model.TransactionRecord;

import java.util.List;

/**
 * Result of a local transaction history request.
 */
public interface TransactionHistoryListener {

    void onSuccess(List<TransactionRecord> transactions);

    void onError(EconomyErrorCode errorCode, String message);
}
