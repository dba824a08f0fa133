/*
 * Tracks virtual economy transactions from creation until the server acknowledges them. The begin,
 * purchase, reward, spend, exchange and gift methods take an EconomyTransaction from
 * EconomyTransactionPool and register it in an ongoing map, and the per-id methods forward
 * adjustments to it. The package-private transactionIncurred, transactionDiscarded and
 * transactionCommitted callbacks move it out of that map, keeping only its record when it is
 * incurred. start and commitIncurredTransactions put TransactionRecords on a send queue, and
 * sendTransactionsToServer posts them singly or in batches through RemoteService, checks the
 * signed responses, reconciles adjustments and stores the server player data. One lock guards the
 * two maps and another guards the queue and the sending flags.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.localstorage.PlayerData;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.model.VirtualPurchase;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.remoteservice.RemoteService;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.SignatureGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EconomyTransactionManager {
	private static final String LOG_TAG = "EconomyTransactionManager";
    /**
     * Created lazily by getInstance, which is synchronized on the class so two first callers
     * cannot build two managers.
     */
    private static EconomyTransactionManager mInstance = null;

	/**
	 * Guards mOngoingTransactions and mIncurredTransactionRecords; where this class holds both
	 * locks at once (hasTransactions, commitIncurredTransactions), this one is taken first and
	 * mTransactionQueueLock is nested inside it.
	 */
	private final Object mOngoingAndIncurredTransactionsLock = new Object();
	/**
	 * Guards mTransactionQueue and both sending flags; every read and write of
	 * mIsSendingTransaction and mPauseSendingTransactions in this class happens while holding it.
	 */
	private final Object mTransactionQueueLock = new Object();
	/**
	 * Set under the lock only when it was false, so while one create request is in flight, a
	 * second sendTransactionsToServer call returns at once; finishedSendingTransaction,
	 * finishedSendingTransactions and clear reset it.
	 */
	private boolean mIsSendingTransaction = false;
	private boolean mPauseSendingTransactions = false;
	/**
	 * Largest number of queued records copied into one send; with the default 20, a queue of 23
	 * sends records 0 to 19 and leaves 3 for the next round.
	 */
	private int mTransactionMaxBatchSize = 20;
	/**
	 * Queue length at which commitIncurredTransactions sends at once when batching is on; with the
	 * default 5, a commit that leaves 3 records queued sends nothing until a later trigger.
	 */
	private int mTransactionQueueSendTrigger = 5;

	// Guarded by mOngoingAndIncurredTransactionsLock
	private final Map<String, EconomyTransaction> mOngoingTransactions = new HashMap<String, EconomyTransaction>();

	// Guarded by mOngoingAndIncurredTransactionsLock
	private final Map<String, TransactionRecord> mIncurredTransactionRecords = new HashMap<String, TransactionRecord>();

	// Guarded by mTransactionQueueLock
	private List<TransactionRecord> mTransactionQueue = new ArrayList<TransactionRecord>();

    private EconomyTransactionManager() {}

    public static synchronized EconomyTransactionManager getInstance() {
        if (mInstance == null) {
            mInstance = new EconomyTransactionManager();
        }
        return mInstance;
    }

    /**
     * Drops in-memory state only, without touching LocalStorage, so a later start finds the
     * incurred map empty and reloads the stored records.
     */
    public void clear() {
        EconomyLog.w(LOG_TAG, "Transaction Manager clear");
        synchronized (mOngoingAndIncurredTransactionsLock) {
            mOngoingTransactions.clear();
            mIncurredTransactionRecords.clear();
        }
        synchronized (mTransactionQueueLock) {
            mTransactionQueue.clear();
            // A send under way is never answered once the service is stopped, so the cleared
            // queue's next transactions must not wait for it.
            mIsSendingTransaction = false;
        }
    }

    public void start() {
		// Load all local TransactionRecords into memory
		synchronized (mOngoingAndIncurredTransactionsLock) {
			// A non-empty incurred map means records were already loaded, so a repeated start
			// returns before any storage is read.
			if (mIncurredTransactionRecords.size() != 0) {
				return;
			}

			// Finished virtual records are deleted from storage before the INCURRED ones are read
			// back into the map.
			LocalStorage.getInstance().removeAllFinishedVirtualTransactions();
			List<TransactionRecord> records = LocalStorage.getInstance()
                    .getAllTransactionRecords(TransactionRecord.Status.INCURRED);
			for (TransactionRecord record : records) {
				mIncurredTransactionRecords.put(record.getTransactionIdentifier(), record);
			}
		}

		// Stored PENDING records go back onto the send queue; real-money ones are skipped here and
		// left to periodicSender, which hands them to the store front.
		List<TransactionRecord> pendingTransactions = LocalStorage.getInstance()
                .getAllTransactionRecords(TransactionRecord.Status.PENDING);

		for (TransactionRecord record : pendingTransactions) {
            // Ignore real money purchases
            if (!record.isRealPurchase()) {
                // Add to mTransactionQueue
                addTransactionToQueue(record);
            }
		}
    }

    /**
     * Counts incurred and queued records only; a transaction that is still ongoing and neither
     * incurred nor committed does not make this true.
     */
    public boolean hasTransactions() {
        synchronized (mOngoingAndIncurredTransactionsLock) {
            synchronized (mTransactionQueueLock) {
                return mIncurredTransactionRecords.size() > 0 || mTransactionQueue.size() > 0;
            }
        }
    }

    /**
     * All checks run before anything is registered, so a rejected call leaves no ongoing entry; a
     * free PURCHASABLE or SUBSCRIPTION item skips code validation and its currency code, null
     * included, goes straight to getVirtualPrice.
     */
    public String purchaseVirtual(Item item, String currencyCode, int quantity, int checkpoint, int track) {
        if (quantity <= 0) {
            throw new IllegalArgumentException("quantity must be greater than zero");
        }
        if (item.getStereotype() != Item.Stereotype.PURCHASABLE
            && item.getStereotype() != Item.Stereotype.SUBSCRIPTION) {
            throw new IllegalArgumentException("item's stereotype must be purchasable or subscription");
        }

        if (!item.isFree()) {
            validateCurrencyCode(currencyCode);
        }

        // The transaction is registered before createVirtualTransaction runs, so
        // hasActiveTransaction and the package callbacks already see its id during that call; the
        // id is read before the object goes back to the pool and is what the caller gets.
        EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction();
        synchronized (mOngoingAndIncurredTransactionsLock) {
            mOngoingTransactions.put(transaction.getTransactionIdentifier(), transaction);
        }

        Price price = item.getVirtualPrice(currencyCode);
        transaction.createVirtualTransaction(item, price, quantity, checkpoint, track);
        String transactionIdentifier = transaction.getTransactionIdentifier();
        EconomyTransactionPool.recycle(transaction);
        return transactionIdentifier;
    }

    /**
     * Same flow as purchaseVirtual, limited to REWARD items, and with null passed instead of a
     * Price since no currency code is taken.
     */
    public String rewardVirtual(Item item, int quantity, int checkpoint, int track) {
        if (quantity <= 0) {
            throw new IllegalArgumentException("quantity must be greater than zero");
        }
        if (item.getStereotype() != Item.Stereotype.REWARD) {
            throw new IllegalArgumentException("item's stereotype must be reward");
        }

        EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction();
        synchronized (mOngoingAndIncurredTransactionsLock) {
            mOngoingTransactions.put(transaction.getTransactionIdentifier(), transaction);
        }

        transaction.createVirtualTransaction(item, null, quantity, checkpoint, track);
        String transactionIdentifier = transaction.getTransactionIdentifier();
        EconomyTransactionPool.recycle(transaction);
        return transactionIdentifier;
    }

    /**
     * Same flow as rewardVirtual but accepts only SPEND items.
     */
    public String spendVirtual(Item item, int quantity, int checkpoint, int track) {
        if (quantity <= 0) {
            throw new IllegalArgumentException("quantity must be greater than zero");
        }
        if (item.getStereotype() != Item.Stereotype.SPEND) {
            throw new IllegalArgumentException("item's stereotype must be spend");
        }

        EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction();
        synchronized (mOngoingAndIncurredTransactionsLock) {
            mOngoingTransactions.put(transaction.getTransactionIdentifier(), transaction);
        }

        transaction.createVirtualTransaction(item, null, quantity, checkpoint, track);
        String transactionIdentifier = transaction.getTransactionIdentifier();
        EconomyTransactionPool.recycle(transaction);
        return transactionIdentifier;
    }

    /**
     * Same flow as rewardVirtual but accepts only EXCHANGE items.
     */
    public String exchangeVirtual(Item item, int quantity, int checkpoint, int track) {
        if (quantity <= 0) {
            throw new IllegalArgumentException("quantity must be greater than zero");
        }
        if (item.getStereotype() != Item.Stereotype.EXCHANGE) {
            throw new IllegalArgumentException("item's stereotype must be exchange");
        }

        EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction();
        synchronized (mOngoingAndIncurredTransactionsLock) {
            mOngoingTransactions.put(transaction.getTransactionIdentifier(), transaction);
        }

        transaction.createVirtualTransaction(item, null, quantity, checkpoint, track);
        String transactionIdentifier = transaction.getTransactionIdentifier();
        EconomyTransactionPool.recycle(transaction);
        return transactionIdentifier;
    }

    /**
     * Unlike purchaseVirtual there is no stereotype check, and a currency code is required even
     * for a free item, because validateCurrencyCode rejects null.
     */
    public String purchaseVirtualGift(Item item, String currencyCode, int quantity,
                                			    int checkpoint, int track, Economy.Snid receiverSnid, String receiverZid) {
        if (quantity <= 0) {
            throw new IllegalArgumentException("quantity must be greater than zero");
        }
        validateCurrencyCode(currencyCode);

        EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction();
        // The price is looked up before registration, so if that lookup throws, nothing has been
        // put into the ongoing map yet.
        Price price = item.getVirtualPrice(currencyCode);

        synchronized (mOngoingAndIncurredTransactionsLock) {
            mOngoingTransactions.put(transaction.getTransactionIdentifier(), transaction);
        }

        transaction.purchaseVirtualGift(item, price, quantity, checkpoint, track, receiverSnid, receiverZid);
        String transactionIdentifier = transaction.getTransactionIdentifier();
        EconomyTransactionPool.recycle(transaction);
        return transactionIdentifier;
    }

    /**
     * A null code is accepted only for REWARD items, which are always affordable, for free
     * PURCHASABLE or SUBSCRIPTION items, also answered true, and for SPEND or EXCHANGE items,
     * which go on to a check with no price; any other stereotype with a null code throws.
     */
    public boolean checkBalance(Item item, String currencyCode, int quantity) {
        if (quantity <= 0) {
            throw new IllegalArgumentException("quantity must be greater than zero");
        }
        if (currencyCode == null) {
            // If the currencyCode is null, then the item is of stereotype REWARD or free item
            if (item.getStereotype() == Item.Stereotype.REWARD) {
                return true;
            } else if ((item.getStereotype() == Item.Stereotype.PURCHASABLE
                         || item.getStereotype() == Item.Stereotype.SUBSCRIPTION)
                         && item.isFree()) {
                return true;
            } else if (item.getStereotype() == Item.Stereotype.SPEND || item.getStereotype() == Item.Stereotype.EXCHANGE) {
                // Do nothing. check balance against item.getPrice();
            } else {
                throw new IllegalArgumentException("Check balance expected an item with stereotype Spend or Exchange");
            }
        } else {
            validateCurrencyCode(currencyCode);
        }
        // A code given for an item that is not PURCHASABLE or SUBSCRIPTION is validated first and
        // then dropped; for example, a SPEND item checked with a valid code reaches
        // prepareVirtualTransaction with a null price.
        if (currencyCode != null
            && item.getStereotype() != Item.Stereotype.PURCHASABLE
            && item.getStereotype() != Item.Stereotype.SUBSCRIPTION) {
            // Ignore currencyCode for checking balance if the item is of
            // stereo type SPEND, EXCHANGE or free_item.
            currencyCode = null;
        }

        EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction();
        Price price = null;
        if (currencyCode != null) {
            price = item.getVirtualPrice(currencyCode);
        }
        // The transaction is only prepared with -1 for checkpoint and track, never put into the
        // ongoing map, and goes back to the pool once the answer is read.
        transaction.prepareVirtualTransaction(item, price, quantity, -1, -1);

        boolean ret = transaction.checkBalance();
        EconomyTransactionPool.recycle(transaction);
        return ret;
    }

    /**
     * Returns the pooled object itself rather than its id; it is registered after beginTransaction
     * has set it up, carrying the receiver fields and true as the seventh argument.
     */
    public EconomyTransaction beginTransferTransaction(String reason, int checkpoint, int track, Economy.Snid receiverSnid, String receiverZid) {
        EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction();

        transaction.beginTransaction(null, reason, checkpoint, track, receiverSnid, receiverZid, true, false);
        synchronized (mOngoingAndIncurredTransactionsLock) {
            mOngoingTransactions.put(transaction.getTransactionIdentifier(), transaction);
        }

        return transaction;
    }
    /**
     * Plain variant: no receiver and both trailing flags false.
     */
    public EconomyTransaction beginTransaction(String reason, int checkpoint, int track) {
        EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction();

        transaction.beginTransaction(null, reason, checkpoint, track, null, null, false, false);
        synchronized (mOngoingAndIncurredTransactionsLock) {
            mOngoingTransactions.put(transaction.getTransactionIdentifier(), transaction);
        }

        return transaction;
    }

	/**
	 * Identical to beginTransaction except that the last flag passed is true.
	 */
	public EconomyTransaction beginSetTransaction(String reason, int checkpoint, int track) {
		EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction();

		transaction.beginTransaction(null, reason, checkpoint, track, null, null, false, true);
		synchronized (mOngoingAndIncurredTransactionsLock) {
			mOngoingTransactions.put(transaction.getTransactionIdentifier(), transaction);
		}

		return transaction;
	}

    /**
     * A caller-supplied id is refused with false when LocalStorage reports it is not distinct;
     * otherwise it is registered and then stored as used, so a second call with the same id
     * returns false.
     */
    public boolean beginTransaction(String transactionId, String reason, int checkpoint, int track) {
        if (!LocalStorage.getInstance().isTransactionIdentifierDistinct(transactionId)) {
            EconomyLog.i(LOG_TAG, "Duplicate Transaction Identifier for Virtual Transaction detected");
            return false;
        }
        EconomyTransaction transaction = EconomyTransactionPool.newEconomyTransaction(transactionId);

        transaction.beginTransaction(null, reason, checkpoint, track, null, null, false, false);
        synchronized (mOngoingAndIncurredTransactionsLock) {
            mOngoingTransactions.put(transaction.getTransactionIdentifier(), transaction);
        }

        LocalStorage.getInstance().insertDistinctTransactionIdentifier(transactionId);
        return true;
    }

    /**
     * Each per-id method checks membership under the lock, fetches the transaction in a separate
     * locked block and calls it outside any lock; an id that was committed, incurred or discarded
     * fails in throwIfInvalidId with IllegalArgumentException.
     */
    public void grantVirtualCurrency(String transactionId, String currencyCode, long amount) {
        throwIfInvalidId(transactionId);
        EconomyTransaction t;
        synchronized(mOngoingAndIncurredTransactionsLock) {
            t = mOngoingTransactions.get(transactionId);
        }
        t.grantVirtualCurrency(currencyCode, amount);
    }

    public void reduceVirtualCurrency(String transactionId, String currencyCode, long amount) {
        throwIfInvalidId(transactionId);
        EconomyTransaction t;
        synchronized(mOngoingAndIncurredTransactionsLock) {
            t = mOngoingTransactions.get(transactionId);
        }
        t.reduceVirtualCurrency(currencyCode, amount);
    }

    public void transferVirtualCurrency(String transactionId, String currencyCode, long amount) {
        throwIfInvalidId(transactionId);
        EconomyTransaction t;
        synchronized(mOngoingAndIncurredTransactionsLock) {
            t = mOngoingTransactions.get(transactionId);
        }
        t.transferCurrency(currencyCode, amount);
    }

    public void grantGood(String transactionId, String goodCode, int quantity) {
        throwIfInvalidId(transactionId);
        EconomyTransaction t;
        synchronized(mOngoingAndIncurredTransactionsLock) {
            t = mOngoingTransactions.get(transactionId);
        }
        t.grantGood(goodCode, quantity);
    }

    public void grantGoodForDuration(String transactionId, String goodCode, long duration) {
        throwIfInvalidId(transactionId);
        EconomyTransaction t;
        synchronized(mOngoingAndIncurredTransactionsLock) {
            t = mOngoingTransactions.get(transactionId);
        }
        t.grantGoodForDuration(goodCode, duration);
    }

    public void removeGood(String transactionId, String goodCode, int quantity) {
        throwIfInvalidId(transactionId);
        EconomyTransaction t;
        synchronized(mOngoingAndIncurredTransactionsLock) {
            t = mOngoingTransactions.get(transactionId);
        }
        t.removeGood(goodCode, quantity);
    }

    public void transferGood(String transactionId, String goodCode, int quantity) {
        throwIfInvalidId(transactionId);
        EconomyTransaction t;
        synchronized(mOngoingAndIncurredTransactionsLock) {
            t = mOngoingTransactions.get(transactionId);
        }
        t.transferGood(goodCode, quantity);
    }

    /**
     * Balance check for a transaction still being built, unlike the Item overload, which uses a
     * throwaway pooled transaction that is never registered.
     */
    public boolean checkBalance(String transactionId) {
        throwIfInvalidId(transactionId);
        EconomyTransaction t;
        synchronized(mOngoingAndIncurredTransactionsLock) {
            t = mOngoingTransactions.get(transactionId);
        }
        return t.checkBalance();
    }

    public void commitTransaction(String transactionId) {
        throwIfInvalidId(transactionId);
        EconomyTransaction t;
        synchronized(mOngoingAndIncurredTransactionsLock) {
            t = mOngoingTransactions.get(transactionId);
        }
        t.commitTransaction();
    }

    /**
     * Calls incurTransaction on the live object; transactionIncurred, whenever it is called for
     * this id, keeps only the record for a later commitIncurredTransactions.
     */
    public void incurTransaction(String transactionId) {
        throwIfInvalidId(transactionId);
        EconomyTransaction t;
        synchronized(mOngoingAndIncurredTransactionsLock) {
            t = mOngoingTransactions.get(transactionId);
        }
        t.incurTransaction();
    }

    /**
     * The initiation is logged on the calling thread and the rest runs on a new thread, so this
     * returns before any record is queued or sent.
     */
    public void commitIncurredTransactions(final int checkpoint, boolean log) {
        if (log) {
            EconomyTrackHelper.logVirtualTransactionInitiated(EconomyTrackHelper.VirtualTransactionType.GENERAL);
        }
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Only records at or below the given checkpoint are committed; with checkpoint 3,
                // records at 1 and 3 go and one at 4 stays incurred.
                List<TransactionRecord> incurredTransactions = new ArrayList<TransactionRecord>();
                synchronized (mOngoingAndIncurredTransactionsLock) {
                    for (TransactionRecord record : mIncurredTransactionRecords.values()) {
                        if (record.getCheckpoint() <= checkpoint) {
                            incurredTransactions.add(record);
                        }
                    }
                    // Sort in ascending order by checkpoint, and then by date
                    Collections.sort(incurredTransactions, new Comparator<Object>() {
				         @Override
				         public int compare(Object s1, Object s2) {
				         	TransactionRecord t1 = (TransactionRecord) s1;
                            TransactionRecord t2 = (TransactionRecord) s2;
                            // Starts at -1 and changes only when t1 sorts later or ties:
                            // checkpoints 2 against 3 give -1, 3 against 2 give 1, and equal
                            // checkpoints compare dates, with equal dates giving 0.
                            int comp = -1;
                            if (t1.getCheckpoint() == t2.getCheckpoint()) {
                                if (!t1.getDate().before(t2.getDate())) {
                                    comp = t1.getDate().after(t2.getDate()) ? 1 : 0;
                                }
                            } else if (t1.getCheckpoint() >= t2.getCheckpoint()) {
                                comp = 1;
                            }

				            return (comp);
				         }
				    });

                    // Records are queued in that sorted order, so the queue and each slice sent
                    // from it follow checkpoint and then date; addTransactionToQueue takes the
                    // queue lock while the map lock is still held.
                    for (TransactionRecord record : incurredTransactions) {
                        record.setStatus(TransactionRecord.Status.PENDING);
                        addTransactionToQueue(record);
                        // Remove it from mIncurredTransactionRecords, remove it from
                        //   memory, and recycle
                        transactionCommitted(record.getTransactionIdentifier());
                    }
                }

                // Storage is updated after the map lock is released, using the same checkpoint
                // bound as the filter above.
                LocalStorage.getInstance().updateIncurredTransactionsStatus(checkpoint);

                // Without batching, every commit sends at once; with batching, sending waits until
                // the queue has at least mTransactionQueueSendTrigger records.
                if (!EconomyConfiguration.sharedConfiguration().getGameConfig().batchVirtualTransactions()
                    || mTransactionQueue.size() >= mTransactionQueueSendTrigger) {
                    sendTransactionsToServer();
                }
            }
        }))
		.start();
    }

	/**
	 * True only between registration and the incurred, discarded or committed callback that
	 * removes the id.
	 */
	public boolean hasActiveTransaction(String transactionIdentifier) {
        synchronized (mOngoingAndIncurredTransactionsLock) {
            return mOngoingTransactions.containsKey(transactionIdentifier);
        }
	}

	// These methods are for overriding default values used by the queue during transaction sending.
	public void OverrideTransactionMaxBatchSize(int maxBatchSize) {
		// Read by the next sendTransactionsToServer; a value of 1 sends every record through the
		// single-record path, because the copied slice then always has size 1.
		mTransactionMaxBatchSize = maxBatchSize;
	}

	public void OverrideTransactionQueueSendTrigger(int sendTrigger) {
		// Read only by commitIncurredTransactions and only when batching is on; a value of 1 sends
		// after every commit.
		mTransactionQueueSendTrigger = sendTrigger;
	}

    private void throwIfInvalidId(String transactionId) {
        synchronized (mOngoingAndIncurredTransactionsLock) {
            // Any id missing from the ongoing map, including an incurred or discarded one, raises
            // this exception, not only a committed one.
            if (!mOngoingTransactions.containsKey(transactionId)) {
                throw new IllegalArgumentException("No ongoing transaction found with id " + transactionId + ". Did you already commit it?");
            }
        }
    }

    void transactionIncurred(String transactionId) {
        // Do not commit the transaction; remove it from mOngoingTransactions and store it in
        //   mIncurredTransactionRecords for later committing.
        synchronized (mOngoingAndIncurredTransactionsLock) {
            // Move it to the map of incurred transactions, holding on to just the record
            EconomyTransaction t = mOngoingTransactions.remove(transactionId);
            if (t != null) {
                // Only the record is kept, which lets the pooled object be recycled at once while
                // commitIncurredTransactions can still queue the record later.
                mIncurredTransactionRecords.put(transactionId, t.getTransactionRecord());
                EconomyTransactionPool.recycle(t);
            }
        }
    }

    /**
     * Nothing is kept: a discarded transaction never reaches the incurred map or the queue.
     */
    void transactionDiscarded(String transactionId) {
        synchronized ( mOngoingAndIncurredTransactionsLock) {
            EconomyTransaction t = mOngoingTransactions.remove(transactionId);
            if (t != null) {
                EconomyTransactionPool.recycle(t);
            }
        }
    }

    /**
     * commitIncurredTransactions also calls this for records that were incurred or loaded by
     * start; their id is no longer in the ongoing map, so t is null and only the incurred entry is
     * removed.
     */
    void transactionCommitted(String transactionId) {
        synchronized (mOngoingAndIncurredTransactionsLock) {
            EconomyTransaction t = mOngoingTransactions.remove(transactionId);
            mIncurredTransactionRecords.remove(transactionId);
            if (t != null) {
                EconomyTransactionPool.recycle(t);
            }
        }
    }

    /**
     * Retags incurred records only; with checkpoint 5, records at 2 and 5 get newTrack, one at 6
     * keeps its track, and queued records are not changed.
     */
    void updateIncurredTransactionsTrack(int newTrack, int checkpoint) {
        synchronized (mOngoingAndIncurredTransactionsLock) {
            for (TransactionRecord record : mIncurredTransactionRecords.values()) {
                if(record.getCheckpoint() <= checkpoint) {
                    record.setTrack(newTrack);
                }
            }
        }
    }

    /**
     * Duplicates are found with List.contains, which compares with TransactionRecord.equals, so
     * offering a record that is already queued leaves the queue unchanged.
     */
    void addTransactionToQueue(TransactionRecord transaction) {
        synchronized (mTransactionQueueLock) {
            if (!mTransactionQueue.contains(transaction)) {
                mTransactionQueue.add(transaction);
            }
        }
    }

	void sendTransactionsToServer() {
		// With suppression configured, nothing is sent and the queue is left as it is.
		if (EconomyConfiguration.sharedConfiguration().getGameConfig().getSuppressVirtualTransactions()) {
            return;
        }

		final TransactionRecord t;
        final JSONObject jsonParameters;
        final Map<String, TransactionRecord> ts;
        final TransactionRecord firstRecord;
        List<TransactionRecord> clonedRecords;
		List<TransactionRecord> recordsToSend;

        synchronized (mTransactionQueueLock) {
            // The request in flight calls this method again when it succeeds, so returning here
            // does not strand the queue on the success paths.
            if (mIsSendingTransaction) {
                return;
            }

            if (mPauseSendingTransactions) {
                EconomyLog.i(LOG_TAG, "transaction sending is paused (" + mTransactionQueue.size() + ")");
                return;
            }
            EconomyLog.i(LOG_TAG, "Sending transactions to server (" + mTransactionQueue.size() + ")");

            // Without a server zid the manager has not started; retryStartup is asked to
            // initialise and the queue is left for a later send.
            if (EconomyManager.getSharedManager().getServerZid() == null) {
                EconomyLog.i(LOG_TAG, "Have not started yet.  Try to start up again");
                // Try to make initialization.  This will get picked up again once we start up
                EconomyManager.getSharedManager().retryStartup(null);
                return;
            }

            if (mTransactionQueue.size() == 0) {
				return;
            }
            // The flag is raised before the lock is released, so concurrent callers back off; each
            // listener path below clears it again through finishedSendingTransaction or
            // finishedSendingTransactions.
            mIsSendingTransaction = true;

			// Send only up to mTransactionMaxBatchSize transactions to server
			recordsToSend = new ArrayList<TransactionRecord>(mTransactionQueue.subList(0, mTransactionQueue.size() > mTransactionMaxBatchSize ? mTransactionMaxBatchSize : mTransactionQueue.size()));
        }

        // The slice is a copy, so records queued while the request is in flight are not in it;
        // with one record, or with batching off, only recordsToSend.get(0) is sent even if more
        // were copied, and the rest follow through the next call when it succeeds.
        if (recordsToSend.size() == 1
            || !EconomyConfiguration.sharedConfiguration().getGameConfig().batchVirtualTransactions()) {
			// Send only first record, remove from queue upon success
			t = recordsToSend.get(0);
			jsonParameters = getTransactionRecordAsJSONObject(t);

            RemoteService.getInstance().createVirtualTransaction(jsonParameters, new RemoteRequestListener() {
                @Override
                public void onSuccess(JSONObject data) {
                    // Server player data is taken only when its signatures check; on a bad
                    // signature the record stays queued and the listener gets a warning.
                    JSONObject playerJson = data.optJSONObject("player");
                    PlayerData playerData = LocalStorage.getInstance().parsePlayerData(playerJson);

                    if (!LocalStorage.getInstance().checkPlayerDataSignatures(playerData)) {
                        EconomyTrackHelper.logSignatureError("playerData");
                        finishedSendingTransaction(t, false);
                        processTemporaryTransactionFailure(t, "Invalid signature on player data");
                    } else {
                        JSONObject transactionJson = data.optJSONObject("virtual_transaction");
                        // On a verified response, the incurred and queued records other than this
                        // one are replayed onto the server state before it is stored, so changes
                        // the server has not yet acknowledged still show locally; success then
                        // removes the record and starts the next send.
                        if (processTransactionResponse(data, transactionJson, t)) {
                            applyLocalTransactions(playerData, t.getTransactionIdentifier());
                            LocalStorage.getInstance().setPlayerData(playerData);
                            finishedSendingTransaction(t, true);
                            processSuccessfulTransaction(t);
                        } else {
                            finishedSendingTransaction(t, false);
                            processTemporaryTransactionFailure(t, "Invalid signature on transaction");
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage, JSONObject data) {
                    // A JSONException while reading the error body is handled as a temporary
                    // failure, so the record stays queued.
                    try {
                        finishedSendingTransaction(t, false);
                        processTransactionErrorResponse(errorCode, errorMessage,
                                                    getDataFromError(data), t);
                    } catch (JSONException e) {
                        EconomyLog.e(LOG_TAG, "Could not parse transaction error response" + e);
                        finishedSendingTransaction(t, false);
                        processTemporaryTransactionFailure(t, errorMessage);
                    }
                }
            });
		} else {
			// Send the batch, remove each individual transaction upon success.
            ts = new HashMap<String, TransactionRecord>();
            // firstRecord stands for the whole batch whenever the batch fails as a whole; ts maps
            // the identifiers the server echoes back to the records that were sent.
            firstRecord = recordsToSend.get(0);
            for (TransactionRecord r : recordsToSend) {
                // Add to our map of transaction ids -> TransactionRecords for post-processing
                // of the response
                ts.put(r.getTransactionIdentifier(), r);
            }
            clonedRecords  = new ArrayList<TransactionRecord>(recordsToSend);
            JSONArray transactionRecordsJson = new JSONArray();
            for(TransactionRecord r : clonedRecords) {
                transactionRecordsJson.put(getTransactionRecordAsJSONObject(r));
            }

            RemoteService.getInstance().createVirtualTransactions(transactionRecordsJson, new RemoteRequestListener() {
                @Override
                public void onSuccess(JSONObject data) {
                    processMultipleTransactionResponse(data, firstRecord, ts);
                }

                @Override
                public void onError(int errorCode, String errorMessage, JSONObject data) {
                    // An error that still carries a data payload is handled like a normal batch
                    // response, so records the server accepted before failing are still removed.
                    try {
                        JSONObject errorData = getDataFromError(data);
                        if (errorData != null) {
                            processMultipleTransactionResponse(errorData, firstRecord, ts);
                        } else {
                            finishedSendingTransaction(firstRecord, false);
                            processTemporaryTransactionFailure(firstRecord, errorMessage);
                        }
                    } catch (JSONException e) {
                        EconomyLog.e(LOG_TAG, "Could not parse multiple transaction error response" + e);
                        finishedSendingTransaction(firstRecord, false);
                        processTemporaryTransactionFailure(firstRecord, errorMessage);
                    }
                }
            });
		}
	}

    /**
     * Only success removes the record and starts the next send; on failure the flag is cleared but
     * nothing is resent, and the record waits for a later trigger such as
     * commitIncurredTransactions or periodicSender.
     */
    public void finishedSendingTransaction(TransactionRecord record, boolean success) {
        if (success) {
            synchronized (mTransactionQueueLock) {
                mTransactionQueue.remove(record);
            }
        }

        synchronized (mTransactionQueueLock) {
            mIsSendingTransaction = false;
        }

        if (success) {
            sendTransactionsToServer();
        }
    }

    /**
     * Removes the accepted records, clears the in-flight flag and notifies the listener; unlike
     * the single variant it starts no further send, which processMultipleTransactionResponse does
     * itself after a fully accepted batch. An empty list only clears the flag.
     */
    public void finishedSendingTransactions(List<TransactionRecord> successfulTransactions) {
        synchronized (mTransactionQueueLock) {
            for (TransactionRecord transaction : successfulTransactions) {
                mTransactionQueue.remove(transaction);
            }
        }

        synchronized (mTransactionQueueLock) {
            mIsSendingTransaction = false;
        }
        processSuccessfulTransactions(successfulTransactions);
    }

    /* ---------------------------------------------------------------------------
     * Helper methods
     * ---------------------------------------------------------------------------
     */

    void validateCurrencyCode(String currencyCode) throws IllegalArgumentException {
        // Rejects null and any code missing from the in-memory currency cache with
        // IllegalArgumentException.
        if (currencyCode == null
            || LocalStorage.getInstance().getInMemoryCache().getCurrency(currencyCode) == null) {
            throw new IllegalArgumentException("Invalid currency code: " + currencyCode);
        }
    }

    private JSONObject getTransactionRecordAsJSONObject(TransactionRecord t) {
		JSONObject transactionRecordJson = new JSONObject();
		try {
            String transactionId = t.getTransactionIdentifier();
            String occurredAt = DateUtils.dateToISO8601(t.getDate());
			transactionRecordJson.put("transaction_identifier", transactionId);
			transactionRecordJson.put("occurred_at", occurredAt);
            // Gifts and purchases are written as an item purchase; every other record is written
            // as currency and goods adjustments plus a reason.
            if (t.isGift() || t.isPurchase()) {
                addPurchaseToJSONObject(t, transactionRecordJson);
            } else {
                addAdjustmentsToJSONObject(t, transactionRecordJson);
                transactionRecordJson.put("reason", t.getReason());
            }

            // The stored client digest is sent as the receipt; the signature in the response is
            // checked separately by checkTransactionSignature.
            transactionRecordJson.put("virtual_transaction_receipt", t.getEconomyDigest());
            if (t.getReceiverSnid() != null) {
                transactionRecordJson.put("receiver_snid", t.getReceiverSnid().toString());
            }
            if (t.getReceiverZid() != null) {
                transactionRecordJson.put("receiver_zid", t.getReceiverZid());
            }
            // Negative checkpoint and track values are left out of the request instead of being
            // sent.
            if (t.getCheckpoint() >= 0) {
                transactionRecordJson.put("checkpoint", t.getCheckpoint());
            }
            if (t.getTrack() >= 0) {
                transactionRecordJson.put("track", t.getTrack());
            }
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Unable to serialize transaction create request for " + t.getTransactionIdentifier(), e);
			// Serialisation errors become an unchecked exception, so callers need no JSONException
			// handling.
			throw new IllegalStateException("Could not create JSON object", e);
        }
        return transactionRecordJson;
    }

    private void addPurchaseToJSONObject(TransactionRecord t, JSONObject transactionRecordJson) throws JSONException {
        // Gift and purchase records reach here, and their purchase is read as a VirtualPurchase;
        // any other purchase type raises ClassCastException.
        VirtualPurchase purchase = (VirtualPurchase) t.getPurchase();
        transactionRecordJson.put("processor_sku", purchase.getItemSku());
        transactionRecordJson.put("variant_code", purchase.getItemVariantCode());
        transactionRecordJson.put("quantity", purchase.getQuantity());
        if (purchase.getItemPrice() != null) {
            // The price is sent as the currency's ordinal in the in-memory cache, not as its code.
            transactionRecordJson.put("virtual_currency_price_ordinal",
            LocalStorage.getInstance().getInMemoryCache().getCurrencyOrdinal(purchase.getItemPrice().getCurrencyCode()));
        } else {
            // Without a price, mark purchasable items as free
            Item item = EconomyManager.getSharedManager().getCatalog().getItemBySkuAndVariantCode(purchase.getItemSku(), purchase.getItemVariantCode());
            // Only a catalog item of stereotype PURCHASABLE gets the flag, sent as the string
            // "true"; a SUBSCRIPTION item or one missing from the catalog gets none.
            if (item != null && item.getStereotype().equals(Item.Stereotype.PURCHASABLE)) {
                transactionRecordJson.put("free", "true");
            }
        }
    }

	/**
	 * Adds adjustments for current transaction to transactionRecordJson. If no json object is passed, only the
	 * adjustment string is built and returned.
	 * @param t
	 * @param transactionRecordJson
	 * @return string containing adjustments for currencies and goods. Example string -100,-100,0---item1_sku,2,item2_sku,1
	 * @throws JSONException
	 */
	private String addAdjustmentsToJSONObject(TransactionRecord t, JSONObject transactionRecordJson) throws JSONException {
		// Add all currency adjustments
		JSONArray currencyAdjustmentsJson = new JSONArray();

		// Get the accumulated currency adjustments
		for (AccountAdjustmentRecord adjustmentRecord : t.getAdjustmentRecords()) {
			// Several records for one currency are summed at that currency's ordinal; two coin
			// debits of 50 at ordinal 0 leave -100 there.
			if (adjustmentRecord.isCurrencyAdjustment()) {
				int currencyOrdinal = LocalStorage.getInstance().getInMemoryCache().getCurrencyOrdinal(adjustmentRecord.getCode());
				long currentAmount = currencyAdjustmentsJson.optLong(currencyOrdinal, 0);
				currencyAdjustmentsJson.put(currencyOrdinal, adjustmentRecord.getAmountPlusOrMinus() + currentAmount);
			}
		}

		// Insert '0''s for all non-affected currencies
		int numberOfCurrencies = LocalStorage.getInstance().getInMemoryCache().getCurrencies().size();
		// put at a high ordinal pads the gap with nulls, so this loop replaces nulls and appends
		// missing trailing entries as 0; with three currencies and only ordinal 0 set to -100, the
		// array becomes [-100,0,0].
		for (int i = 0; i < numberOfCurrencies; i++) {
			if (i >= currencyAdjustmentsJson.length() || currencyAdjustmentsJson.isNull(i)) {
				currencyAdjustmentsJson.put(i, 0);
			}
		}

        StringBuilder adjustments = new StringBuilder();
        // Dropping the brackets turns [-100,0,0] into -100,0,0, and --- separates the goods part
        // that follows, the same layout checkTransactionSignature rebuilds.
        adjustments.append(currencyAdjustmentsJson.toString().replaceAll("[\\[\\]]","")).append("---");

		// Create good adjustments
        JSONArray goodAdjustmentsJson = new JSONArray();
		// Keyed by good code, so when several records touch one good, only the last one in the
		// list is kept.
		Map<String, AccountAdjustmentRecord> goodAdjustmentsMap = new HashMap<String, AccountAdjustmentRecord>();

		for (AccountAdjustmentRecord adjustmentRecord : t.getAdjustmentRecords()) {
			if (adjustmentRecord.isGoodAdjustment()) {
				goodAdjustmentsMap.put(adjustmentRecord.getCode(), adjustmentRecord);
			}
		}

        boolean first = true;
        for (String goodId : goodAdjustmentsMap.keySet()) {
            JSONObject adjustment = new JSONObject();
            long quantity = goodAdjustmentsMap.get(goodId).getAmountPlusOrMinus();
            long duration = goodAdjustmentsMap.get(goodId).getDuration();

            adjustment.put("qty", quantity);
            adjustment.put("expiry_seconds", duration);

           // Each good is sent as its own one-key object, for example
           // {"sword":{"qty":2,"expiry_seconds":0}}.
           goodAdjustmentsJson.put(new JSONObject().put(goodId,adjustment));
            // A good with a positive duration adds its duration to the digest string and any other
            // adds its signed quantity; a sword with quantity 2 gives sword,2 and a pass with
            // duration 3600 gives pass,3600.
            long l = duration > 0 ? duration : quantity;

            if (!first) {
                adjustments.append(",");
            }
            adjustments.append(goodId).append(",").append(l);
            first = false;
        }
        // A null object means only the digest string is wanted, as in
        // getEconomyDigestForVirtualTransaction.
        if (transactionRecordJson != null) {
		    transactionRecordJson.put("virtual_currency_adjustments", currencyAdjustmentsJson);
		    transactionRecordJson.put("good_adjustments", goodAdjustmentsJson);
        }

        return adjustments.toString();
    }

    /**
     * Builds and signs the client receipt for a record: id---occurredAt---sku for gifts and
     * purchases, otherwise id---occurredAt---adjustments, with the adjustments string built by
     * addAdjustmentsToJSONObject.
     */
    public String getEconomyDigestForVirtualTransaction(TransactionRecord t) {
        String economyDigest;
        if (t.isGift() || t.isPurchase()) {
            economyDigest = getEconomyDigestForVirtualTransactionWithItem(t);
        } else {
            try {
                String adjustments = addAdjustmentsToJSONObject(t, null);
                economyDigest = getEconomyDigestForVirtualTransactionWithoutItem(t, adjustments);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return economyDigest;
    }

	private String getEconomyDigestForVirtualTransactionWithItem(TransactionRecord t) {
        String transactionId = t.getTransactionIdentifier();
        String occurredAt = DateUtils.dateToISO8601(t.getDate());
        String itemSku = t.getPurchase().getItemSku();
        String receipt = transactionId + "---" + occurredAt + "---" + itemSku;
        return encodeReceipt(receipt);
    }

    private String getEconomyDigestForVirtualTransactionWithoutItem(TransactionRecord t, String adjustments){
        String transactionId = t.getTransactionIdentifier();
        String occurredAt = DateUtils.dateToISO8601(t.getDate());
        String receipt = transactionId + "---" + occurredAt + "---" + adjustments;
        return encodeReceipt(receipt);
    }

    private String encodeReceipt(String receipt) {
        // Every client digest and every expected server signature in checkTransactionSignature is
        // signed with this configured client receipt key.
        String receiptKey = EconomyConfiguration.sharedConfiguration().getClientReceiptKey();
        String encodedReceipt = SignatureGenerator.generate(receipt, receiptKey);
        EconomyLog.d(LOG_TAG, "Receipt was encoded. encoded_receipt=" + encodedReceipt);
        return encodedReceipt;
    }

    /**
     * After applying a virtual transaction response, go through all of the
     * adjustments and verify that the local side matches up to the server side.
     * Unmatched local adjustments are revoked and unmatched server adjustments
     * are granted.
     */
    private void auditLocalAdjustments(TransactionRecord t, JSONObject json) {
        // Good expiries are parsed together with goods; after removeMatches, each list holds only
        // the entries that have no equal entry on the other side.
        List<AccountAdjustmentRecord> serverAdjustments = Item.parseAdjustments(
                json.optJSONArray("virtual_currency_adjustments"),
                json.optJSONArray("good_adjustments"),
                json.optJSONArray("good_adjustment_expiries"));

        List<AccountAdjustmentRecord> localAdjustments = t.getAdjustmentRecords();
        EconomyLog.d("EconomyTransactionManager", "Auditing adjustments (SERVER TRANS ID): "
                     + json.optString("transaction_identifier"));
        EconomyLog.d("EconomyTransactionManager", "Auditing adjustments (LOCAL TRANS ID): "
                     + t.getTransactionIdentifier());
        EconomyLog.d("EconomyTransactionManager", "Auditing adjustments (SERVER): " + serverAdjustments);
        EconomyLog.d("EconomyTransactionManager", "Auditing adjustments (LOCAL): " + localAdjustments);
        removeMatches(serverAdjustments, localAdjustments);
        // Each unmatched local adjustment is reversed through its inverse in three places: the
        // stored transaction, the stored account and the in-memory cache.
        for(AccountAdjustmentRecord adjustment : localAdjustments) {
            EconomyLog.e("EconomyTransactionManager", "Found adjustment mismatch during transaction, revoking " + adjustment);
            LocalStorage.getInstance().addAdjustmentToTransaction(adjustment.getInverse(),
                                                                  t.getTransactionIdentifier());
            LocalStorage.getInstance().applyAccountAdjustmentRecord(adjustment.getInverse());
            LocalStorage.getInstance().getInMemoryCache().processAccountAdjustmentRecord(adjustment.getInverse(), t);
        }
        // Each unmatched server adjustment is applied unchanged to the same three places.
        for(AccountAdjustmentRecord adjustment : serverAdjustments) {
            EconomyLog.e("EconomyTransactionManager", "Found adjustment mismatch during transaction, granting " + adjustment);
            LocalStorage.getInstance().addAdjustmentToTransaction(adjustment,
                                                                  t.getTransactionIdentifier());
            LocalStorage.getInstance().applyAccountAdjustmentRecord(adjustment);
            LocalStorage.getInstance().getInMemoryCache().processAccountAdjustmentRecord(adjustment, t);
        }

        if (localAdjustments.size() > 0 || serverAdjustments.size() > 0) {
            EconomyTrackHelper.logAfterVirtualTransactionAdjustmentNeeded();
        }
    }

    private void removeMatches(List<AccountAdjustmentRecord> serverAdjustments, List<AccountAdjustmentRecord> localAdjustments) {
        // Pairs are removed one for one: server entries are scanned from the end, so removing
        // index i leaves lower indexes valid, and each pairs with the first equal local entry.
        // With server [A,B] and local [B,C], B is removed from both, leaving [A] and [C].
        for (int i = serverAdjustments.size()-1; i >= 0; i--) {
            for (int j = 0; j < localAdjustments.size(); j++) {
                    if (EqualsUtils.areEqual(serverAdjustments.get(i), localAdjustments.get(j))) {
                        // If the adjustments match, then remove them from the list
                        serverAdjustments.remove(i);
                        localAdjustments.remove(j);
                        break;
                    }
            }
        }
    }

	/**
	 * Deletes the incurred and queued transaction records, together with the
	 * given failed records, from local storage and clears them from memory.
	 */
	private void purgeUnfinishedTransactions(List<TransactionRecord> failedTransactionRecords) {
		// Everything unacknowledged goes, not just the failed record: the whole incurred map and
		// the whole queue are deleted from storage and memory, while ongoing transactions stay
		// registered.
		List<TransactionRecord> transactionRecordsToPurge = new ArrayList<TransactionRecord>();
		synchronized(mOngoingAndIncurredTransactionsLock) {
			transactionRecordsToPurge.addAll(mIncurredTransactionRecords.values());
		}
		synchronized(mTransactionQueueLock) {
			transactionRecordsToPurge.addAll(mTransactionQueue);
		}
		// Include the failed records passed in
		transactionRecordsToPurge.addAll(failedTransactionRecords);

		for(TransactionRecord record : transactionRecordsToPurge) {
			LocalStorage.getInstance().deleteTransactionRecord(record.getTransactionIdentifier());
		}

		synchronized(mOngoingAndIncurredTransactionsLock) {
			mIncurredTransactionRecords.clear();
		}
		synchronized(mTransactionQueueLock) {
			mTransactionQueue.clear();
		}
	}

    private void processTransactionErrorResponse(int errorCode, String errorMessage,
                                                 JSONObject data, TransactionRecord sentRecord) {
        // Any code other than the server's rejection code is treated as temporary and the record
        // stays queued; a rejection is permanent.
        boolean retry = errorCode != RemoteService.getServerRejectedRequestCode();
        if (retry) {
            processTemporaryTransactionFailure(sentRecord, errorMessage);
            // Otherwise a permanent failure; purge the local data
        } else {
            // On a rejection, signed server player data in the error body replaces the local copy
            // without replaying local records, which are purged next anyway.
            if (data != null) {
                JSONObject playerJson = data.optJSONObject("player");
                PlayerData playerData = LocalStorage.getInstance().parsePlayerData(playerJson);
                if (!LocalStorage.getInstance().checkPlayerDataSignatures(playerData)) {
                    EconomyTrackHelper.logSignatureError("playerData");
                } else {
                    LocalStorage.getInstance().setPlayerData(playerData);
                }
            }
            processPermanentTransactionFailure(sentRecord, errorMessage);
        }
    }

    private void processMultipleTransactionResponse(JSONObject data, TransactionRecord firstRecord, Map<String, TransactionRecord> ts) {
        JSONObject playerJson = data.optJSONObject("player");
        PlayerData playerData = LocalStorage.getInstance().parsePlayerData(playerJson);

        // A bad player-data signature fails the whole batch as temporary, so every record in it
        // stays queued.
        if (!LocalStorage.getInstance().checkPlayerDataSignatures(playerData)) {
            EconomyTrackHelper.logSignatureError("playerData");
            finishedSendingTransaction(firstRecord, false);
            processTemporaryTransactionFailure(firstRecord, "Invalid signature on player data");
        } else {
            JSONArray transactionsJson = data.optJSONArray("virtual_transactions");
            // A response without a virtual_transactions array is handled the same way.
            if (transactionsJson == null) {
                EconomyTrackHelper.logVirtualTransactionWarning();
                finishedSendingTransaction(firstRecord, false);
                processTemporaryTransactionFailure(firstRecord, "Empty transactions found.");
            } else {
                // Only want to remove successfully processed ones.
                List<TransactionRecord> successfulTransactions = new ArrayList<TransactionRecord>();
                Set<String> successfulIds = new HashSet<String>();
                // Entries are handled in server order, and processing stops at the first failed or
                // unverifiable one; entries that are not objects, or whose id is not in ts, are
                // skipped.
                for (int i = 0; i < transactionsJson.length(); i++) {
                    JSONObject transactionJson = transactionsJson.optJSONObject(i);
                    if (transactionJson == null) {
                        continue;
                    }
                    String transactionIdentifier = transactionJson.optString("transaction_identifier");
                    if (transactionIdentifier == null) {
                        continue;
                    }

                    // Find appropriate record and post-process
                    TransactionRecord t = ts.get(transactionIdentifier);

                    if (t != null) {
                        // A failed entry ends the batch, and the entries accepted before it are
                        // removed and reported first; for a batch A, B, C where B fails
                        // temporarily, A is removed and B and C stay queued.
                        if (!transactionJson.optBoolean("ok", false)) {
                            if (transactionJson.optBoolean("permanent_failure", false)) {
                                // A permanent failure stores the server player data as received,
                                // then purges every incurred and queued record, including the
                                // records of this batch not reached yet.
                                LocalStorage.getInstance().setPlayerData(playerData);
                                //Remove successfully recorded from queue
                                finishedSendingTransactions(successfulTransactions);
                                processPermanentTransactionFailure(t, transactionJson.optString("error_message"));
                            } else {
                                // Since everything up to this point is valid, we should be good here.
                                applyLocalTransactions(playerData, successfulIds);
                                LocalStorage.getInstance().setPlayerData(playerData);
                                //Remove successfully recorded from queue
                                finishedSendingTransactions(successfulTransactions);
                                processTemporaryTransactionFailure(t, transactionJson.optString("error_message"));
                            }
                            // Stop processing transactions if we hit an error
                            return;
                        } else {
                            // By the time a verified entry is collected,
                            // processTransactionResponse has already deleted its stored record.
                            if (processTransactionResponse(data, transactionJson, t)) {
                                successfulTransactions.add(t);
                                successfulIds.add(t.getTransactionIdentifier());
                            } else {
                                // Invalid signature; keep it queued and do not apply the server player data.
                                finishedSendingTransactions(successfulTransactions);
                                processTemporaryTransactionFailure(t, "Invalid signature on transaction");
                                return;
                            }
                        }
                    }
                }

                // Once all the transactions have been processed, attempt to regain the current state
                applyLocalTransactions(playerData, successfulIds);
				LocalStorage.getInstance().setPlayerData(playerData);

                //Remove successfully recorded from queue
                finishedSendingTransactions(successfulTransactions);
                // Only a fully accepted batch goes straight on to the next slice of the queue.
                sendTransactionsToServer();
            }
        }
    }

	private void processPermanentTransactionFailure(TransactionRecord sentRecord, String errorMessage) {
 		EconomyTrackHelper.logVirtualTransactionRejected();
 		List<TransactionRecord> transactionRecords = new ArrayList<TransactionRecord>();
 		transactionRecords.add(sentRecord);
 		purgeUnfinishedTransactions(transactionRecords);
 		if (EconomyManager.getSharedManager().getPrimaryListener() != null) {
                // The listener is told after the purge, with ServerRejectedRequest and the
                // server's message.
                EconomyManager.getSharedManager().getPrimaryListener().onTransactionFailed(sentRecord, EconomyErrorCode.ServerRejectedRequest, errorMessage);
        }
    }

    private void processTemporaryTransactionFailure(TransactionRecord sentRecord, String errorMessage) {
        // Changes no state: the record stays where it is, and only a warning is logged and passed
        // to the listener.
        EconomyTrackHelper.logVirtualTransactionWarning();
        if (EconomyManager.getSharedManager().getPrimaryListener() != null) {
            EconomyManager.getSharedManager().getPrimaryListener().onTransactionWarning(sentRecord);
        }
    }

    private void processSuccessfulTransaction(TransactionRecord sentRecord) {
        if (EconomyManager.getSharedManager().getPrimaryListener() != null) {
            EconomyManager.getSharedManager().getPrimaryListener().onTransactionFinished(sentRecord);
        }
    }

    private void processSuccessfulTransactions(List<TransactionRecord> sentRecords) {
        if (EconomyManager.getSharedManager().getPrimaryListener() != null) {
            // Listener calls follow the order of the list, which is the order in which the
            // server's entries were accepted.
            for (TransactionRecord sentRecord : sentRecords) {
                EconomyManager.getSharedManager().getPrimaryListener().onTransactionFinished(sentRecord);
            }
        }
    }

    // return false if the transaction response is missing or fails the signature check
    private boolean processTransactionResponse(JSONObject data, JSONObject transactionJson, TransactionRecord sentRecord) {
		if (transactionJson != null) {
            // Migration and sync records are accepted without signature verification or auditing.
            if (!sentRecord.isMigration() && !sentRecord.isSync()) {
                String transactionIdentifier = transactionJson.optString("transaction_identifier");
                List<AccountAdjustmentRecord> currencyAdjustments = Item.parseCurrencyAdjustments(transactionJson.optJSONArray("virtual_currency_adjustments"));
                List<AccountAdjustmentRecord> goodAdjustments = Item.parseGoodAdjustments(transactionJson.optJSONArray("good_adjustments"),transactionJson.optJSONArray("good_adjustment_expiries"));
                String transactionSignature = transactionJson.optString("transaction_verification_signature");
                // false as the last argument makes verifyTransaction record the failure under the
                // virtual-transaction tracking counters.
                if (!verifyTransaction(sentRecord.getTransactionIdentifier(), transactionIdentifier, currencyAdjustments, goodAdjustments, transactionSignature, false)) {
                    EconomyTrackHelper.logSignatureError("virtualTransaction");
                    return false;
                }

                // Only purchases are audited against the server's adjustments.
                if (sentRecord.isPurchase()) {
                    auditLocalAdjustments(sentRecord, transactionJson);
                }
            }
			EconomyTrackHelper.logVirtualTransactionSuccess();
			// Success deletes the stored record and sets the last synced checkpoint to this
			// record's checkpoint.
			LocalStorage.getInstance().deleteTransactionRecord(sentRecord.getTransactionIdentifier());
			EconomyConfiguration.sharedConfiguration().setLastSyncedCheckpoint(sentRecord.getCheckpoint());
			return true;
		}
        // A response without a transaction object counts as failed, the same as a bad signature.
        return false;
	}

    /**
     * Only debits are checked, each against the current balance on its own; with a balance of 50
     * and a debit of 80 the result is InsufficientCurrency unless negative balances are allowed. A
     * null result means every debit fits.
     */
    public EconomyErrorCode checkBalance(TransactionRecord transactionRecord) {
        List<AccountAdjustmentRecord> adjustmentList = transactionRecord.getAdjustmentRecords();
        for (AccountAdjustmentRecord adjustment : adjustmentList) {
            if (adjustment.isGrant()) {
                continue;
            }
            if (adjustment.isCurrencyAdjustment()) {
                if (!EconomyConfiguration.sharedConfiguration().getGameConfig().allowNegativeBalances()
                    && EconomyManager.getSharedManager().getVirtualBalance(adjustment.getCode()) - adjustment.getAmount() < 0) {
                    return EconomyErrorCode.InsufficientCurrency;
                }
            } else {
                if (!EconomyConfiguration.sharedConfiguration().getGameConfig().allowNegativeGoods()
                    && EconomyManager.getSharedManager().getQuantityInInventory(adjustment.getCode()) - adjustment.getAmount() < 0) {
                    return EconomyErrorCode.InsufficientGoods;
                }
            }
        }
        return null;
    }

	boolean isSendingTransactionToServer() {
		synchronized(mTransactionQueueLock) {
			return mIsSendingTransaction;
		}
	}

	void pauseSendingTransactions() {
		EconomyLog.i(LOG_TAG, "Pause sending transactions.");
		// Pausing stops only new sends; a request in flight still completes, and its next call to
		// sendTransactionsToServer returns early.
		synchronized(mTransactionQueueLock) {
			mPauseSendingTransactions = true;
		}
	}

	void unpauseSendingTransactions() {
		EconomyLog.i(LOG_TAG, "Unpause sending transactions.");
		synchronized (mTransactionQueueLock) {
			mPauseSendingTransactions = false;
		}
	}

    public boolean verifyTransaction(String recordedTransactionId, String transactionIdentifier, List<AccountAdjustmentRecord> currencyAdjustments, List<AccountAdjustmentRecord> goodAdjustments, String transactionSignature, boolean isReal) {

        // Fails when either server value is null, when the echoed identifier differs from the
        // recorded one, or when the signature does not match; the identifier checks come first, so
        // a mismatched id is rejected before any signature is computed.
        if (transactionIdentifier == null || transactionSignature == null
            || !transactionIdentifier.equals(recordedTransactionId)
            || !checkTransactionSignature(transactionIdentifier, currencyAdjustments, goodAdjustments, transactionSignature)) {
            EconomyLog.i(LOG_TAG, "transaction identifier is " + transactionIdentifier);
            EconomyLog.i(LOG_TAG, "transaction signature is " + transactionSignature);
            EconomyLog.i(LOG_TAG, "our identifier is " + recordedTransactionId);
            EconomyLog.w(LOG_TAG, "Invalid signature or incorrect transactionIdentifier.  Ignoring response.");
            // isReal only selects which tracking counters record the failure.
            if(isReal) {
                EconomyTrackHelper.logRealMoneyPurchaseWarning();
                EconomyTrackHelper.logSignatureError("transaction");
            } else {
                EconomyTrackHelper.logVirtualTransactionWarning();
                EconomyTrackHelper.logSignatureError("virtualTransaction");
            }
            return false;
        }
        return true;
    }

    public boolean checkTransactionSignature(String transactionIdentifier, List<AccountAdjustmentRecord> currencyAdjustments, List<AccountAdjustmentRecord> goodAdjustments, String transactionSignature) {
        // When the configuration says to skip checksums, any signature is accepted.
        if (EconomyConfiguration.sharedConfiguration().getGameConfig().getSkipChecksums()) {
            return true;
        }
        StringBuilder adjustments = new StringBuilder();

		List<Currency> virtualCurrencies = LocalStorage.getInstance().getInMemoryCache().getCurrencies();
		EconomyLog.i(LOG_TAG, "virtual currencies are "+virtualCurrencies);
		EconomyLog.i(LOG_TAG,"virtual currencies size are "+virtualCurrencies.size());
        // Currencies are written in cache order, using the first adjustment with a matching code
        // and 0 otherwise; with currencies [coins, gems] and one coin adjustment of -100, this
        // yields -100,0.
        for (int i=0;i<virtualCurrencies.size();i++) {
            if (i!=0) {
                adjustments.append(",");
            }
            boolean found = false;

			for (AccountAdjustmentRecord adjustmentRecord : currencyAdjustments) {
				if (adjustmentRecord.getCode().equals(virtualCurrencies.get(i).getCode())) {
					adjustments.append(adjustmentRecord.getAmountPlusOrMinus());
					found = true;
					break;
				}
			}
            if (!found) {
				adjustments.append("0");
            }
        }

        adjustments.append("---");

        boolean first = true;
        // Goods keep the server's order and use the duration when it is positive and the quantity
        // otherwise, as addAdjustmentsToJSONObject does.
        for (AccountAdjustmentRecord adjustmentRecord : goodAdjustments) {
            String goodId = adjustmentRecord.getCode();
            long quantity = adjustmentRecord.getAmountPlusOrMinus();
            long duration = adjustmentRecord.getDuration();
            long l = duration > 0 ? duration : quantity;

            if (!first) {
                adjustments.append(",");
            }
            adjustments.append(goodId).append(",").append(l);
            first = false;
        }

        // The signed text is id---currencies---goods with no timestamp, for example
        // abc---0,5---sword,1, unlike the client receipt, which includes occurred_at.
        String receipt = transactionIdentifier + "---" + adjustments.toString();
        String expectedSignature = encodeReceipt(receipt);

        return expectedSignature.equals(transactionSignature);
    }

    /**
     * Applies the adjustments of the incurred and queued virtual transactions
     * to the given player data.
     **/
    public void applyLocalTransactions(PlayerData playerData) {
        // Replays every incurred and queued record onto the given player data, with none excluded.
        HashSet<String> transactionids = new HashSet<String>();
        applyLocalTransactions(playerData, transactionids);
    }

    public void applyLocalTransactions(PlayerData playerData, String transactionIdentifier) {
        // Excludes one identifier, the form used after a single record has been accepted.
        HashSet<String> transactionids = new HashSet<String>();
        transactionids.add(transactionIdentifier);
        applyLocalTransactions(playerData, transactionids);

    }

    public void applyLocalTransactions(PlayerData playerData, Set<String> transactionids) {
        List<TransactionRecord> transactionRecords = new ArrayList<TransactionRecord>();
        synchronized(mOngoingAndIncurredTransactionsLock) {
            transactionRecords.addAll(mIncurredTransactionRecords.values());
        }
        synchronized(mTransactionQueueLock) {
            transactionRecords.addAll(mTransactionQueue);
        }
        // Incurred records are replayed first and queued ones after them; a null set excludes
        // nothing.
        for(TransactionRecord transaction : transactionRecords) {
            if (transactionids != null
                && transactionids.contains(transaction.getTransactionIdentifier())) {
                continue;
            }
            // Migration and sync records replace state: playerData is cleared and values are set
            // outright, so records replayed before one of them no longer show.
            boolean isSet = transaction.isMigration() || transaction.isSync();
            if (isSet) {
                playerData.clear();
            }
            for (AccountAdjustmentRecord adjustment : transaction.getAdjustmentRecords()) {
                if (isSet) {
                    if (adjustment.isCurrencyAdjustment()) {
                        long amount = adjustment.getAmountPlusOrMinus();
                        playerData.setBalance(LocalStorage.getInstance().getInMemoryCache().getCurrencyOrdinal(adjustment.getCode()), amount);
                    } else {
                        if (adjustment.getDuration() == 0) {
                            long quantity = adjustment.getAmountPlusOrMinus();
                            playerData.setInventory(adjustment.getCode(), quantity);
                        } else {
                            long duration = adjustment.getDuration();
                            // A timed good in a replacing record expires at the record's date plus
                            // the duration.
                            Date expiry = new Date(transaction.getDate().getTime() + duration);
                            playerData.setExpiringInventory(adjustment.getCode(), expiry);
                        }
                    }
                } else {
                    if (adjustment.isCurrencyAdjustment()) {
                        long delta = adjustment.getAmountPlusOrMinus();
                        playerData.adjustBalance(LocalStorage.getInstance().getInMemoryCache().getCurrencyOrdinal(adjustment.getCode()), delta);
                    } else {
                        if (adjustment.getDuration() == 0) {
                            long delta = adjustment.getAmountPlusOrMinus();
                            playerData.adjustInventory(adjustment.getCode(), delta);
                        } else {
                            long duration = adjustment.getDuration();
                            // A timed good in an ordinary record is adjusted relative to the
                            // server's current time rather than the record's date.
                            playerData.adjustExpiringInventory(adjustment.getCode(), duration, EconomyManager.getSharedManager().getServerTime().getTime());
                        }
                    }
                }
            }
        }
    }

    public List<Long> convertToBalancesArray(Map<String,Long> balances) {
        // Produces one slot per cached currency, zero by default, and drops codes the cache
        // reports as -1; with currencies [coins, gems] and {gems=7, other=3} the result is [0, 7].
        int numCurrencies = LocalStorage.getInstance().getInMemoryCache().getCurrencies().size();
        List<Long> result = new ArrayList<Long>(numCurrencies);
        for(int i = 0; i < numCurrencies; i++) {
            result.add(0l);
        }
        for (String key : balances.keySet()) {
            Long amount = balances.get(key);
            int ordinal = LocalStorage.getInstance().getInMemoryCache().getCurrencyOrdinal(key);
            if (ordinal != -1) {
                result.set(ordinal, amount);
            }
        }
        return result;
    }

    private JSONObject getDataFromError(JSONObject data) throws JSONException {
        // Null data gives null; otherwise error.data is parsed only when it is a string and gives
        // null for any other value. A missing error or data key makes org.json throw
        // JSONException, which the callers catch.
        if (data != null) {
            JSONObject errorObj = data.getJSONObject("error");
            if (errorObj != null) {
                Object responseobj = errorObj.get("data");
                JSONObject object = null;
                if (responseobj instanceof String) {
                    object = new JSONObject((String) responseobj);
                }
                return object;
            }
        }
        return null;
    }

    // Handles all periodic work in one place.
    public void periodicSender() {
        // Each stored PROCESSED real-money record that has a purchase is handed to the primary
        // listener on a thread of its own.
        List<TransactionRecord> processedTransactions = LocalStorage.getInstance().getAllTransactionRecords(TransactionRecord.Status.PROCESSED);
        EconomyLog.i(LOG_TAG,"handle processed transactions : " + processedTransactions.size());
        for (final TransactionRecord record : processedTransactions) {
            if (record.isRealPurchase() && record.getPurchase() != null) {
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        EconomyManager.getSharedManager().getPrimaryListener().handlePurchase((RealMoneyPurchase) record.getPurchase(), record.getEconomyDigest(), null);
                    }
                }))
				.start();
            }
        }

        // handle store related work.
        if (EconomyManager.getSharedManager().getStoreFront() != null) {
            // With a store front present, PENDING, FINISHED and FAILED real-money records are
            // handled too, but each loop starts a thread only for the first matching record and
            // then breaks, so later records wait for later calls.
            List<TransactionRecord> pendingTransactions = LocalStorage.getInstance().getAllTransactionRecords(TransactionRecord.Status.PENDING);
            EconomyLog.i(LOG_TAG,"handle pending transactions : " + pendingTransactions.size());
            for (final TransactionRecord record : pendingTransactions) {
                if (record.isRealPurchase() && record.getPurchase() != null) {
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            EconomyManager.getSharedManager().getStoreFront().createPurchase((RealMoneyPurchase) record.getPurchase(), record.getTransactionIdentifier());
                        }
                    })).start();
                    break;
                }
            }

            List<TransactionRecord> finishedTransactions = LocalStorage.getInstance().getAllTransactionRecords(TransactionRecord.Status.FINISHED);
            EconomyLog.i(LOG_TAG,"handle finished transactions : " + finishedTransactions.size());
            for (final TransactionRecord record : finishedTransactions) {
                if (record.isRealPurchase() && record.getPurchase() != null) {
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            EconomyManager.getSharedManager().getStoreFront().reconcileFinishedPurchase((RealMoneyPurchase) record.getPurchase());
                        }
                    })).start();
                    break;
                }
            }

            List<TransactionRecord> failedTransactions = LocalStorage.getInstance().getAllTransactionRecords(TransactionRecord.Status.FAILED);
            EconomyLog.i(LOG_TAG,"handle failed transactions : " + failedTransactions.size());
            for (final TransactionRecord record : failedTransactions) {
                if (record.isRealPurchase() && record.getPurchase() != null) {
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            EconomyManager.getSharedManager().getStoreFront().recordFailedPurchase((RealMoneyPurchase) record.getPurchase());
                        }
                    })).start();
                    break;
                }
            }
        }
        // The virtual send queue is pushed on every call, with or without a store front.
        sendTransactionsToServer();
    }
}
