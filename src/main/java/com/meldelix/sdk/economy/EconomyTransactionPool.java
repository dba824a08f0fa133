package com.meldelix.sdk.economy;

import java.util.UUID;

/**
 * Hands out the transactions the manager works with. Transactions are not reused: each one is
 * new, and recycle only lets it go.
 */
class EconomyTransactionPool {

    /**
     * Each call makes a new random UUID, so transactions made without an identifier never share
     * one.
     */
    static EconomyTransaction newEconomyTransaction() {
        return new EconomyTransaction(UUID.randomUUID().toString());
    }

    /**
     * The identifier is used as given.
     */
    static EconomyTransaction newEconomyTransaction(String transactionIdentifier) {
        return new EconomyTransaction(transactionIdentifier);
    }

    /**
     * Does nothing; callers may call it or not.
     */
    static void recycle(EconomyTransaction transaction) {
        // Nothing is kept for reuse.
    }
}
