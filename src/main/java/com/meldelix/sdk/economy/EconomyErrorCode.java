/*
 * Failure causes that the economy hands to its listeners along with a message. EconomyTransaction
 * gets one from the balance check and passes it to onTransactionFailed when it discards a commit.
 */
package com.meldelix.sdk.economy;

/**
 * Error codes reported to the economy listeners.
 */
public enum EconomyErrorCode {
    AlreadyUsedCouponCodeError,
    ApplyIncentiveError,
    BillingNotSupported,
    DeveloperError,
    FailedToRestore,
    InsufficientCurrency,
    InsufficientGoods,
    InvalidCouponCodeError,
    InvalidItemSKU,
    InvalidRevertCheckpointError,
    LocalStorageAccessError,
    LocalStorageStartupError,
    ParseError,
    PrepareIncentiveError,
    PurchaseRejected,
    ServerCommunicationError,
    ServerRejectedRequest,
    UnknownError
}
