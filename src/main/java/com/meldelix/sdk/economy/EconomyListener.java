/*
 * Game callbacks for the results of virtual transactions, real-money purchases, restores and
 * syncs. Failures carry an EconomyErrorCode and a message.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;

import java.util.Map;

/**
 * The game's listener for transaction, purchase and sync results.
 */
public interface EconomyListener {

    /**
     * EconomyTransaction calls this on the primary listener after a failed balance check. By then
     * the transaction is already discarded, and it is neither stored nor applied to the account.
     */
    void onTransactionFailed(TransactionRecord transactionRecord, EconomyErrorCode errorCode, String message);

    void onTransactionWarning(TransactionRecord transactionRecord);

    void onTransactionFinished(TransactionRecord transactionRecord);

    void onRestoreNonConsumablePurchasesError(EconomyErrorCode errorCode, String message);

    void onRestoreNonConsumablePurchasesInitiated();

    void onPurchaseError(String itemSku, EconomyErrorCode errorCode, String message);

    void onPurchaseSuccessPendingGrant(String itemSku, Map<String, String> receiptMap);

    void onPurchaseCancel(String itemSku, Map<String, String> receiptMap);

    void onPurchaseWarning(String itemSku, Map<String, String> receiptMap);

    /**
     * @return true when the purchase was granted and can be finished
     */
    boolean handlePurchase(RealMoneyPurchase purchase, String digest, Map<String, String> receiptMap);

    void onPurchaseFinished(RealMoneyPurchase purchase);

    void onSyncFailed(EconomyErrorCode errorCode, String message);

    void onSync(boolean fullSync);
}
