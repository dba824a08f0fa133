package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.localstorage.InMemoryCache;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.model.VirtualPurchase;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.Date;
import java.util.List;

/**
 * One virtual transaction being built: adjustments are added to its record, and committing it
 * checks the balance, stores the record, applies it to the account at once and hands it to the
 * transaction manager for sending. A failed balance check discards it and tells the listener.
 */
public class EconomyTransaction {

    private static final String LOG_TAG = EconomyTransaction.class.getSimpleName();

    /**
     * PENDING commits go to the send queue; INCURRED ones (checkpoint sync) wait for
     * commitIncurredTransactions.
     */
    private static volatile TransactionRecord.Status mInitialStatus = TransactionRecord.Status.PENDING;

    private final String mTransactionIdentifier;
    private TransactionRecord mTransactionRecord;
    /**
     * Read only in apply, along with the record's migration and sync flags.
     */
    private boolean mIsSet;

    EconomyTransaction(String transactionIdentifier) {
        mTransactionIdentifier = transactionIdentifier;
    }

    static void setInitialStatus(TransactionRecord.Status status) {
        mInitialStatus = status;
    }

    public String getTransactionIdentifier() {
        return mTransactionIdentifier;
    }

    TransactionRecord getTransactionRecord() {
        return mTransactionRecord;
    }

    /**
     * Starts the record under this transaction's own identifier (every caller passes null for
     * transactionIdentifier). Set makes the adjustments overwrite the account's values instead of
     * adding to them.
     */
    void beginTransaction(String transactionIdentifier, String reason, int checkpoint, int track,
                          Economy.Snid receiverSnid, String receiverZid, boolean transfer, boolean set) {
        mIsSet = set;
        // The record always takes this object's identifier and the current date, whatever
        // transactionIdentifier holds.
        mTransactionRecord = new TransactionRecord(mTransactionIdentifier, new Date(), mInitialStatus, null, reason,
                checkpoint, track, receiverSnid, receiverZid, transfer, null);
    }

    /**
     * Builds and commits the transaction of a catalog item.
     */
    void createVirtualTransaction(Item item, Price price, int quantity, int checkpoint, int track) {
        prepareVirtualTransaction(item, price, quantity, checkpoint, track);
        commitTransaction();
    }

    /**
     * Builds the record of a catalog item without committing it: the item's adjustments times the
     * quantity, less the price times the quantity. Purchasable items also carry the purchase.
     */
    void prepareVirtualTransaction(Item item, Price price, int quantity, int checkpoint, int track) {
        beginTransaction(null, item.getStereotype().toReasonString(), checkpoint, track, null, null, false, false);
        List<AccountAdjustmentRecord> adjustments = item.getAllAdjustments();
        if (adjustments != null) {
            // Amounts scale with the quantity but durations don't. An adjustment of 5 with
            // quantity 3 records 15.
            for (AccountAdjustmentRecord adjustment : adjustments) {
                mTransactionRecord.addAdjustment(new AccountAdjustmentRecord(adjustment.getType(), adjustment.getCode(),
                        adjustment.getAmount() * quantity, adjustment.getDuration()));
            }
        }
        // The price is added after the item's grants, as a reduce adjustment on the same record.
        addPrice(price, quantity);
        // Only these two stereotypes carry a purchase record.
        if (item.getStereotype() == Item.Stereotype.PURCHASABLE || item.getStereotype() == Item.Stereotype.SUBSCRIPTION) {
            mTransactionRecord.setPurchase(newPurchase(item, price, quantity));
        }
    }

    /**
     * Buys the item for another player: this player pays the price, the receiver gets the item.
     */
    void purchaseVirtualGift(Item item, Price price, int quantity, int checkpoint, int track,
                             Economy.Snid receiverSnid, String receiverZid) {
        // A gift adds no item adjustments here, only the price and the purchase with the
        // receiver's ids.
        beginTransaction(null, Item.Stereotype.PURCHASABLE.toReasonString(), checkpoint, track, receiverSnid, receiverZid, false, false);
        addPrice(price, quantity);
        mTransactionRecord.setPurchase(newPurchase(item, price, quantity));
        commitTransaction();
    }

    private void addPrice(Price price, int quantity) {
        // A null price adds no charge.
        if (price != null) {
            // The price is rounded to a whole amount before multiplying: 2.5 rounds to 3, times 4
            // is 12. Math.round gives a long, so the product is a long.
            mTransactionRecord.addAdjustment(new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.REDUCE_CURRENCY,
                    price.getCurrencyCode(), Math.round(price.getPriceAsDouble()) * quantity));
        }
    }

    private VirtualPurchase newPurchase(Item item, Price price, int quantity) {
        return new VirtualPurchase(item.getSku(), item.getCode(), item.getVariantCode(), item.getName(), item.getDescription(),
                quantity, mTransactionRecord.getDate(), mTransactionIdentifier, item.getXData(), false, price);
    }

    public void grantVirtualCurrency(String currencyCode, long amount) {
        mTransactionRecord.addAdjustment(new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_CURRENCY, currencyCode, amount));
    }

    public void reduceVirtualCurrency(String currencyCode, long amount) {
        mTransactionRecord.addAdjustment(new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.REDUCE_CURRENCY, currencyCode, amount));
    }

    /**
     * Gives the receiver of a transfer the amount; this player loses it.
     */
    public void transferCurrency(String currencyCode, long amount) {
        // Recorded as a grant. apply inverts it for this player when the record is a transfer.
        grantVirtualCurrency(currencyCode, amount);
    }

    public void grantGood(String goodCode, int quantity) {
        mTransactionRecord.addAdjustment(new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_GOOD, goodCode, quantity));
    }

    /**
     * Grants one of the good for the duration.
     */
    public void grantGoodForDuration(String goodCode, long duration) {
        // Always a quantity of 1; the duration goes unchanged into the adjustment.
        mTransactionRecord.addAdjustment(new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_GOOD, goodCode, 1, duration));
    }

    public void removeGood(String goodCode, int quantity) {
        mTransactionRecord.addAdjustment(new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.REMOVE_GOOD, goodCode, quantity));
    }

    public void transferGood(String goodCode, int quantity) {
        grantGood(goodCode, quantity);
    }

    public boolean checkBalance() {
        // Only checks: null from the manager means the balance covers the record, and nothing is
        // stored or changed.
        return EconomyTransactionManager.getInstance().checkBalance(mTransactionRecord) == null;
    }

    /**
     * Commits with the initial status: sent to the server, or incurred under checkpoint sync.
     */
    public void commitTransaction() {
        finish(mInitialStatus);
    }

    /**
     * Applies the transaction now and holds it back from the server until its checkpoint is
     * committed.
     */
    public void incurTransaction() {
        finish(TransactionRecord.Status.INCURRED);
    }

    private void finish(TransactionRecord.Status status) {
        EconomyTransactionManager manager = EconomyTransactionManager.getInstance();
        // Checked before anything is stored, so a failed check leaves storage, the cache and the
        // queue untouched.
        EconomyErrorCode error = manager.checkBalance(mTransactionRecord);
        if (error != null) {
            EconomyLog.w(LOG_TAG, "Transaction " + mTransactionIdentifier + " discarded: " + error);
            // The manager is told so it can drop the identifier.
            manager.transactionDiscarded(mTransactionIdentifier);
            EconomyListener listener = EconomyManager.getSharedManager().getPrimaryListener();
            if (listener != null) {
                listener.onTransactionFailed(mTransactionRecord, error, "Not enough to pay for the transaction");
            }
            return;
        }

        // The final status is set before the digest is taken and the record is stored.
        mTransactionRecord.setStatus(status);
        mTransactionRecord.setEconomyDigest(manager.getEconomyDigestForVirtualTransaction(mTransactionRecord));
        LocalStorage storage = LocalStorage.getInstance();
        // The record is stored before the account changes, then applied at once, before the server
        // sees it.
        storage.addTransactionRecord(mTransactionRecord);
        apply(storage);

        // An incurred record is never queued here; it waits for its checkpoint.
        if (status == TransactionRecord.Status.INCURRED) {
            manager.transactionIncurred(mTransactionIdentifier);
        } else {
            TransactionRecord record = mTransactionRecord;
            manager.transactionCommitted(mTransactionIdentifier);
            manager.addTransactionToQueue(record);
            // With batching the periodic sender sends the queue.
            if (!EconomyConfiguration.sharedConfiguration().getGameConfig().batchVirtualTransactions()) {
                // Without batching, every commit triggers a send.
                manager.sendTransactionsToServer();
            }
        }
    }

    /**
     * Applies the record to the stored account and the in-memory one. A transfer takes the
     * amounts from this player; a set transaction (set, "__migration" or "__sync") overwrites.
     */
    private void apply(LocalStorage storage) {
        InMemoryCache cache = storage.getInMemoryCache();
        // Migration and sync records always overwrite, even when begun without set.
        boolean isSet = mIsSet || mTransactionRecord.isMigration() || mTransactionRecord.isSync();
        if (mTransactionRecord.isTransfer()) {
            for (AccountAdjustmentRecord adjustment : mTransactionRecord.getAdjustmentRecords()) {
                // A transfer adds each adjustment's inverse to the stored account, so grants to
                // the receiver come off this player's account.
                storage.applyAccountAdjustmentRecord(adjustment.getInverse());
            }
        } else {
            storage.applyTransactionRecord(mTransactionRecord, isSet);
        }
        if (isSet) {
            // Overwritten values can't be replayed as deltas, so the cache takes the whole stored
            // state.
            cache.setBalances(storage.getBalances());
            cache.setInventory(storage.getInventory());
            cache.setInventoryExpiries(storage.getInventoryExpiries());
        } else {
            for (AccountAdjustmentRecord adjustment : mTransactionRecord.getAdjustmentRecords()) {
                // Adjustments are passed to the cache one at a time, with their record.
                cache.processAccountAdjustmentRecord(adjustment, mTransactionRecord);
            }
        }
    }
}
