/*
 * Callback for a real-money purchase history request: onSuccess gets the purchases, onError an
 * error code and message.
 */
package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;

import java.util.List;

/**
 * Result of a real-money purchase history request.
 */
public interface RealMoneyPurchaseHistoryListener {

    void onSuccess(List<RealMoneyPurchase> purchases);

    void onError(EconomyErrorCode errorCode, String message);
}
