package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.model.TransactionRecord;

/**
 * Result of applying a coupon: the finished transaction.
 */
public interface ApplyCouponListener {

    /**
     * Called once the transaction the coupon produced has finished.
     */
    void onSuccess(TransactionRecord transactionRecord);

    void onError(EconomyErrorCode errorCode, String message);
}
