/*
 * Keeps the economy's current catalog, currencies, balances, inventory, goods, cohorts, player
 * messages and counters in memory, and guards each collection with its own read/write lock. Most
 * readers get a copy taken under the read lock, and setters replace a whole collection under the
 * write lock. Transaction effects arrive through processAccountAdjustmentRecord, which sends each
 * signed amount either to the balance maps or to the inventory map. Counters move from the active
 * list into a ready-to-sync list and stay there until clearReadyToSyncCounters empties it. Methods
 * that need several locks take them in the order the lock fields are declared.
 */
package com.meldelix.sdk.economy.localstorage;

import android.util.Log;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Cohort;
import com.meldelix.sdk.economy.model.Counter;
import com.meldelix.sdk.economy.model.CountersCollection;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

public class InMemoryCache {

    private static final String LOG_TAG = InMemoryCache.class.getSimpleName();

    /**
     * Volatile because setCatalog swaps the reference. updateCatalog and wipe change the current
     * object in place instead of replacing it. It starts as a Catalog built from null.
     */
    private volatile Catalog mCatalog = new Catalog(null);
    /**
     * The order of this list defines the ordinals used by getCurrencyOrdinal and getCurrencyCode.
     * That order is the order of the list last passed to setCurrencies.
     */
    private final List<Currency> mCurrencies = new ArrayList<Currency>(10);

    /**
     * Keyed by currency code. adjustBalance applies no floor here, so a balance can become
     * negative.
     */
    private final Map<String, Long> mBalances = new HashMap<String, Long>(10);
    /**
     * adjustBalance only ever lowers these values and stops them at 0. setCurrencies gives each
     * new code a starting value of 0.
     */
    private final Map<String, Long> mBalancesFromRealSpend = new HashMap<String, Long>(10);

    private final List<Cohort> mCohorts = new ArrayList<Cohort>();

    private final Map<String, Integer> mInventory = new HashMap<String, Integer>();
    /**
     * Expiry dates are keyed by good code like mInventory, but they sit behind a separate lock. No
     * method here changes both maps together.
     */
    private final Map<String, Date> mInventoryExpiries = new HashMap<String, Date>();
    private final List<Good> mGoods = new ArrayList<Good>();

    private final List<PlayerMessage> mPlayerMessages = new ArrayList<PlayerMessage>();

    private final List<Counter> mActiveCounters = new ArrayList<Counter>();
    /**
     * Holds counters taken from mActiveCounters by shouldSyncCountersOnTimer until
     * clearReadyToSyncCounters runs.
     */
    private final List<Counter> mReadyToSyncCounters = new ArrayList<Counter>();
    private final CountersCollection mCountersCollection = new CountersCollection();

    // Default read/write locks are not fair.
    private final ReadWriteLock mCatalogLock = new ReentrantReadWriteLock();
    private final ReadWriteLock mCurrenciesLock = new ReentrantReadWriteLock();

    private final ReadWriteLock mBalancesLock = new ReentrantReadWriteLock();
    private final ReadWriteLock mBalancesFromRealSpendLock = new ReentrantReadWriteLock();

    private final ReadWriteLock mCohortsLock = new ReentrantReadWriteLock();

    private final ReadWriteLock mInventoryLock = new ReentrantReadWriteLock();
    private final ReadWriteLock mInventoryExpiriesLock = new ReentrantReadWriteLock();
    private final ReadWriteLock mGoodsLock = new ReentrantReadWriteLock();

    private final ReadWriteLock mPlayerMessagesLock = new ReentrantReadWriteLock();

    private final ReadWriteLock mActiveCountersLock = new ReentrantReadWriteLock();
    private final ReadWriteLock mReadyToSyncCountersLock = new ReentrantReadWriteLock();
    private final ReadWriteLock mCountersCollectionLock = new ReentrantReadWriteLock();

    // Wipes all data except cohorts and counters
    public void wipe() {
        Log.w(LOG_TAG, "Wipe in memory cache");

        // All eight write locks are held together so no reader sees some collections cleared and
        // others not. They are taken in the same relative order as in setCurrencies and
        // adjustBalance.
        mCatalogLock.writeLock().lock();
        mCurrenciesLock.writeLock().lock();
        mBalancesLock.writeLock().lock();
        mBalancesFromRealSpendLock.writeLock().lock();
        mInventoryLock.writeLock().lock();
        mInventoryExpiriesLock.writeLock().lock();
        mGoodsLock.writeLock().lock();
        mPlayerMessagesLock.writeLock().lock();
        try {
            // This clears the catalog object in place. If it was installed by setCatalog, the
            // caller's own object is emptied too.
            mCatalog.clear();
            mCurrencies.clear();
            mBalances.clear();
            mBalancesFromRealSpend.clear();
            mInventory.clear();
            mInventoryExpiries.clear();
            mGoods.clear();
            mPlayerMessages.clear();
        } finally {
            mCatalogLock.writeLock().unlock();
            mCurrenciesLock.writeLock().unlock();
            mBalancesLock.writeLock().unlock();
            mBalancesFromRealSpendLock.writeLock().unlock();
            mInventoryLock.writeLock().unlock();
            mInventoryExpiriesLock.writeLock().unlock();
            mGoodsLock.writeLock().unlock();
            mPlayerMessagesLock.writeLock().unlock();
        }
    }

    /**
     * Only currencies count here. Goods, balances or messages loaded without currencies still
     * report no data.
     */
    public boolean hasData() {
        return !this.getCurrencies().isEmpty();
    }

    public List<Good> getGoods() {
        Lock goodsLock = mGoodsLock.readLock();
        goodsLock.lock();
        try {
            // The copy is taken under the read lock, and the wrapper stops callers from changing
            // the list. The Good objects inside are the same instances the cache holds.
            return Collections.unmodifiableList(new ArrayList<Good>(mGoods));
        } finally {
            goodsLock.unlock();
        }
    }

    /**
     * Linear scan that returns the first good whose code equals the argument, or null when none
     * matches.
     */
    public Good getGood(String code) {
        Lock goodsLock = mGoodsLock.readLock();
        goodsLock.lock();
        try {
            for (Good good : mGoods) {
                if (good.getCode().equals(code)) {
                    return good;
                }
            }
        } finally {
            goodsLock.unlock();
        }
        return null;
    }

    /**
     * addAll copies the element references. Later changes to the caller's list do not reach
     * mGoods.
     */
    void setGoods(List<Good> incomingGoods) {
        Lock goodsLock = mGoodsLock.writeLock();
        goodsLock.lock();
        try {
            mGoods.clear();
            mGoods.addAll(incomingGoods);
        } finally {
            goodsLock.unlock();
        }
    }

    public Catalog getCatalog() {
        Lock catalogLock = mCatalogLock.readLock();
        catalogLock.lock();
        try {
            // Readers get mCatalog.clone(), not the field, so they hold their own object as far as
            // Catalog.clone copies.
            return mCatalog.clone();
        } finally {
            catalogLock.unlock();
        }
    }

    public void setCatalog(Catalog incomingCatalog) {
        Lock catalogLock = mCatalogLock.writeLock();
        catalogLock.lock();
        try {
            // The reference is stored as given, so later updateCatalog and wipe calls change the
            // caller's object.
            mCatalog = incomingCatalog;
        } finally {
            catalogLock.unlock();
        }
    }

    public void updateCatalog(JSONObject catalog) {
        Lock catalogLock = mCatalogLock.writeLock();
        catalogLock.lock();
        try {
            // Merges the JSON into the existing catalog under the write lock, so concurrent
            // getCatalog clones never see a half-applied update.
            mCatalog.updateCatalog(catalog);
        } finally {
            catalogLock.unlock();
        }
    }

    public List<Currency> getCurrencies() {
        Lock currenciesLock = mCurrenciesLock.readLock();
        currenciesLock.lock();
        try {
            return Collections.unmodifiableList(new ArrayList<Currency>(mCurrencies));
        } finally {
            currenciesLock.unlock();
        }
    }

    public Currency getCurrency(String code) {
        Lock currenciesLock = mCurrenciesLock.readLock();
        currenciesLock.lock();
        try {
            for (Currency currency : mCurrencies) {
                if (currency.getCode().equals(code)) {
                    return currency;
                }
            }
        } finally {
            currenciesLock.unlock();
        }
        return null;
    }

    /**
     * Returns the position of the code in mCurrencies, or -1 if it is absent. For example, with
     * [GOLD, GEMS], "GEMS" gives 1; getCurrencyCode(1) gives "GEMS" back, and getCurrencyCode(2)
     * gives null.
     */
    public int getCurrencyOrdinal(String code) {
        Lock currenciesLock = mCurrenciesLock.readLock();
        currenciesLock.lock();
        try {
            for (int i = 0; i < mCurrencies.size(); i++) {
                if (mCurrencies.get(i).getCode().equals(code)) {
                    return i;
                }
            }
        } finally {
            currenciesLock.unlock();
        }
        return -1;
    }

    public String getCurrencyCode(int ordinal) {
        String currencyCode = null;
        Lock currenciesLock = mCurrenciesLock.readLock();
        currenciesLock.lock();
        try {
            if (ordinal >= 0 && ordinal < mCurrencies.size()) {
                currencyCode = mCurrencies.get(ordinal).getCode();
            }
        } finally {
            currenciesLock.unlock();
        }
        return currencyCode;
    }

    void setCurrencies(List<Currency> incomingCurrencies) {
        Lock currenciesLock = mCurrenciesLock.writeLock();
        Lock balancesLock = mBalancesLock.writeLock();
        Lock balancesFromRealSpendLock = mBalancesFromRealSpendLock.writeLock();
        // Currencies, balances and real-spend are locked in declaration order, the same order wipe
        // uses. New lock-taking code should keep this order.
        currenciesLock.lock();
        balancesLock.lock();
        balancesFromRealSpendLock.lock();
        try {
            // Clear out old currencies
            mCurrencies.clear();
            mCurrencies.addAll(incomingCurrencies);
            // For new currencies, create local storage records
            for (Currency currency : mCurrencies) {
                final String currencyCode = currency.getCode();
                // Existing balances are kept, and codes missing from the new list are not removed.
                // For example, balances {A:5} with incoming [A, B] become {A:5, B:0}.
                if (!mBalances.containsKey(currencyCode)) {
                    mBalances.put(currencyCode, 0L);
                }
                if (!mBalancesFromRealSpend.containsKey(currencyCode)) {
                    mBalancesFromRealSpend.put(currencyCode, 0L);
                }
            }
        } finally {
            balancesLock.unlock();
            currenciesLock.unlock();
            balancesFromRealSpendLock.unlock();
        }
    }

    /**
     * The sign is flipped for transfers. An adjustment of 50 in a transfer becomes -50 and is
     * subtracted. Each helper takes its own lock, so a currency change and a good change are not
     * applied atomically together.
     */
    public void processAccountAdjustmentRecord(AccountAdjustmentRecord accountAdjustment, TransactionRecord transaction) {
        long amountPlusOrMinus = accountAdjustment.getAmountPlusOrMinus();
        // Add or subtract
        if (transaction.isTransfer()) {
            amountPlusOrMinus *= -1;
        }

        if (accountAdjustment.isCurrencyAdjustment()) {
            this.adjustBalance(accountAdjustment.getCode(), amountPlusOrMinus);
        } else {
            // Good quantities are ints, so the long amount is narrowed by a plain cast. Values
            // outside the int range wrap.
            this.adjustGoodQuantity(accountAdjustment.getCode(), (int) amountPlusOrMinus);
        }
    }

    public Map<String, Long> getBalances() {
        Lock balancesLock = mBalancesLock.readLock();
        balancesLock.lock();
        try {
            return Collections.unmodifiableMap(new HashMap<String, Long>(mBalances));
        } finally {
            balancesLock.unlock();
        }
    }

    public Map<String, Long> getBalancesFromRealSpend() {
        Lock balancesFromRealSpend = mBalancesFromRealSpendLock.readLock();
        balancesFromRealSpend.lock();
        try {
            return Collections.unmodifiableMap(new HashMap<String, Long>(mBalancesFromRealSpend));
        } finally {
            balancesFromRealSpend.unlock();
        }
    }


    /**
     * Replaces the whole map. It does not touch mBalancesFromRealSpend or add zero entries for
     * currencies, and getBalance reports 0 for any code left out.
     */
    public void setBalances(Map<String, Long> incomingBalances) {
        Lock balancesLock = mBalancesLock.writeLock();
        balancesLock.lock();
        try {
            mBalances.clear();
            mBalances.putAll(incomingBalances);
        } finally {
            balancesLock.unlock();
        }
    }

    void setBalancesFromRealSpend(Map<String, Long> incomingBalancesFromRealSpend) {
        Lock balancesFromRealSpend = mBalancesFromRealSpendLock.writeLock();
        balancesFromRealSpend.lock();
        try {
            mBalancesFromRealSpend.clear();
            mBalancesFromRealSpend.putAll(incomingBalancesFromRealSpend);
        } finally {
            balancesFromRealSpend.unlock();
        }
    }

    public long getBalance(String currencyCode) {
        Lock balanceLock = mBalancesLock.readLock();
        balanceLock.lock();
        try {
            // Checking containsKey first makes an absent code return 0 instead of unboxing a null
            // from get.
            if (!mBalances.containsKey(currencyCode)) {
                return 0;
            } else {
                return mBalances.get(currencyCode);
            }
        } finally {
            balanceLock.unlock();
        }
    }

    public long getBalanceFromRealSpend(String currencyCode) {
        Lock balanceFromRealSpendLock = mBalancesFromRealSpendLock.readLock();
        balanceFromRealSpendLock.lock();
        try {
            if (!mBalancesFromRealSpend.containsKey(currencyCode)) {
                return 0;
            } else {
                return mBalancesFromRealSpend.get(currencyCode);
            }
        } finally {
            balanceFromRealSpendLock.unlock();
        }
    }

    /**
     * A present code gets diff added with no lower bound. An absent code is created only when diff
     * is positive. For example, absent with -5 stays absent, so getBalance still returns 0.
     */
    private void adjustBalance(String currencyCode, long diff) {
        Lock balancesLock = mBalancesLock.writeLock();
        Lock balancesFromRealSpendLock = mBalancesFromRealSpendLock.writeLock();
        balancesLock.lock();
        // Both write locks are held together so the total and the real-spend value change as one
        // step for readers.
        balancesFromRealSpendLock.lock();
        try {
            if (mBalances.containsKey(currencyCode)) {
                long balance = mBalances.get(currencyCode);
                balance += diff;
                mBalances.put(currencyCode, balance);
            } else if (diff > 0) {
                mBalances.put(currencyCode, diff);
            }

            // Only negative diffs reach the real-spend value, so credits never raise it. For
            // example, real-spend 30 with diff -50 gives -20, which is stored as 0.
            if (diff < 0 && mBalancesFromRealSpend.containsKey(currencyCode)) {
                long balanceFromRealSpend = mBalancesFromRealSpend.get(currencyCode);
                balanceFromRealSpend += diff;
                // If below 0, set back to 0
                if (balanceFromRealSpend < 0) {
                    balanceFromRealSpend = 0;
                }
                mBalancesFromRealSpend.put(currencyCode, balanceFromRealSpend);
            }
        } finally {
            balancesLock.unlock();
            balancesFromRealSpendLock.unlock();
        }
    }

    public List<Cohort> getCohorts() {
        Lock cohortsLock = mCohortsLock.readLock();
        cohortsLock.lock();
        try {
            return Collections.unmodifiableList(new ArrayList<Cohort>(mCohorts));
        } finally {
            cohortsLock.unlock();
        }
    }

    /**
     * Replaces the cohort list under its own lock. wipe never takes this lock.
     */
    void setCohorts(List<Cohort> incomingCohorts) {
        Lock cohortsLock = mCohortsLock.writeLock();
        cohortsLock.lock();
        try {
            mCohorts.clear();
            mCohorts.addAll(incomingCohorts);
        } finally {
            cohortsLock.unlock();
        }
    }

    public Map<String, Integer> getInventory() {
        Lock inventoryLock = mInventoryLock.readLock();
        inventoryLock.lock();
        try {
            return Collections.unmodifiableMap(new HashMap<String, Integer>(mInventory));
        } finally {
            inventoryLock.unlock();
        }
    }

    public void setInventory(Map<String, Integer> incomingInventory) {
        Lock inventoryLock = mInventoryLock.writeLock();
        inventoryLock.lock();
        try {
            mInventory.clear();
            mInventory.putAll(incomingInventory);
        } finally {
            inventoryLock.unlock();
        }
    }

    public int getGoodQuantity(String goodCode) {
        Lock inventoryLock = mInventoryLock.readLock();
        inventoryLock.lock();
        try {
            if (!mInventory.containsKey(goodCode)) {
                return 0;
            } else {
                return mInventory.get(goodCode);
            }
        } finally {
            inventoryLock.unlock();
        }
    }

    /**
     * Same rules as adjustBalance, without a real-spend side. A present quantity may reach 0 or
     * below and keeps its entry. mInventoryExpiries is not touched.
     */
    private void adjustGoodQuantity(String goodCode, int diff) {
        Lock inventoryLock = mInventoryLock.writeLock();
        inventoryLock.lock();
        try {
            if (mInventory.containsKey(goodCode)) {
                int balance = mInventory.get(goodCode);
                balance += diff;
                mInventory.put(goodCode, balance);
            } else if (diff > 0) {
                mInventory.put(goodCode, diff);
            }
        } finally {
            inventoryLock.unlock();
        }
    }

    public Date getInventoryExpiries(String goodCode) {
        Lock inventoryExpiriesLock = mInventoryExpiriesLock.readLock();
        inventoryExpiriesLock.lock();
        try {
            // Returns null both for an absent code and for a code stored with a null date.
            if (!mInventoryExpiries.containsKey(goodCode)) {
                return null;
            } else {
                return mInventoryExpiries.get(goodCode);
            }
        } finally {
            inventoryExpiriesLock.unlock();
        }
    }

    public void setInventoryExpiries(Map<String, Date> incomingInventoryExpiries) {
        Lock inventoryExpiriesLock = mInventoryExpiriesLock.writeLock();
        inventoryExpiriesLock.lock();
        try {
            mInventoryExpiries.clear();
            mInventoryExpiries.putAll(incomingInventoryExpiries);
        } finally {
            inventoryExpiriesLock.unlock();
        }
    }

    /**
     * Filters on the acknowledgement flag and returns a new modifiable list. The PlayerMessage
     * objects are the ones the cache holds.
     */
    public List<PlayerMessage> getPlayerMessages(boolean isAck) {
        ArrayList<PlayerMessage> ackList = new ArrayList<PlayerMessage>();

        Lock playerMessagesLock = mPlayerMessagesLock.readLock();
        playerMessagesLock.lock();
        try {
            for (PlayerMessage pm : mPlayerMessages) {
                if (pm.isAcknowledged() == isAck) {
                    ackList.add(pm);
                }
            }
        } finally {
            playerMessagesLock.unlock();
        }
        return ackList;
    }

    public List<PlayerMessage> getAllPlayerMessages() {
        Lock playerMessagesLock = mPlayerMessagesLock.readLock();
        playerMessagesLock.lock();
        try {
            return Collections.unmodifiableList(new ArrayList<PlayerMessage>(mPlayerMessages));
        } finally {
            playerMessagesLock.unlock();
        }
    }

    public PlayerMessage getPlayerMessage(String code) {
        Lock playerMessagesLock = mPlayerMessagesLock.readLock();
        playerMessagesLock.lock();
        try {
            for (PlayerMessage playerMessage : mPlayerMessages) {
                if (playerMessage.getCode().equals(code)) {
                    return playerMessage;
                }
            }
        } finally {
            playerMessagesLock.unlock();
        }
        return null;
    }

    public void setPlayerMessages(List<PlayerMessage> incomingPlayerMessages) {
        Lock playerMessagesLock = mPlayerMessagesLock.writeLock();
        playerMessagesLock.lock();
        try {
            mPlayerMessages.clear();
            mPlayerMessages.addAll(incomingPlayerMessages);
        } finally {
            playerMessagesLock.unlock();
        }
    }

    /**
     * Returns true at the first unacknowledged message, and false when the list is empty.
     */
    public boolean hasUnacknowledgedPlayerMessages() {
        Lock playerMessagesLock = mPlayerMessagesLock.readLock();
        playerMessagesLock.lock();
        try {
            for (PlayerMessage pm : mPlayerMessages) {
                if (!pm.isAcknowledged()) {
                    return true;
                }
            }
        } finally {
            playerMessagesLock.unlock();
        }
        return false;
    }

    /**
     * Takes the write lock because it changes flags on the stored messages. The loop does not stop
     * at the first match, so every message with this code is marked. It returns true if at least
     * one matched. Lists returned earlier share these objects and see the change.
     */
    public boolean acknowledgePlayerMessage(String code) {
        boolean messageFound = false;

        Lock playerMessagesLock = mPlayerMessagesLock.writeLock();
        playerMessagesLock.lock();
        try {
            for (PlayerMessage playerMessage : mPlayerMessages) {
                if (playerMessage.getCode().equals(code)) {
                    playerMessage.setAcknowledged(true);
                    messageFound = true;
                }
            }
        } finally {
            playerMessagesLock.unlock();
        }
        return messageFound;
    }

    /**
     * Changes the list while holding the write lock, so only one caller can be inside this
     * method at once.
     */
    public void addCounter(Counter counter){
        Lock activeCountersLock = mActiveCountersLock.writeLock();
        activeCountersLock.lock();
        try {
            mActiveCounters.add(counter);
            // Logs the whole active list on every add.
            EconomyLog.i(LOG_TAG, "counter :: The active counters now are " + mActiveCounters.toString());
        } finally {
            activeCountersLock.unlock();
        }
    }

    /**
     * Moves all active counters into the ready-to-sync list and returns true, or returns false if
     * there are none. The ready-to-sync list is changed under its write lock.
     */
    public boolean shouldSyncCountersOnTimer(){
        Lock activeCountersLock = mActiveCountersLock.writeLock();
        activeCountersLock.lock();
        try {
            if (mActiveCounters.size() == 0) {
                return false;
            }

            // The ready-to-sync lock is taken while the active-list lock is still held. addCounter
            // therefore cannot slip a counter in between copying the list and clearing it.
            Lock readyToSyncCountersLock = mReadyToSyncCountersLock.writeLock();
            readyToSyncCountersLock.lock();
            try {
                for(Counter c : mActiveCounters){
                    mReadyToSyncCounters.add(c);
                }
                mActiveCounters.clear();
                EconomyLog.i(LOG_TAG, "counter :: We should sync counters");
                return true;
            } finally {
                readyToSyncCountersLock.unlock();
            }


        } finally {
            activeCountersLock.unlock();
        }
    }

    /**
     * Returns a modifiable copy and leaves the ready list unchanged. Repeated calls return the
     * same counters until clearReadyToSyncCounters runs.
     */
    public List<Counter> getCountersToSync() {
        Lock readyToSyncCountersLock = mReadyToSyncCountersLock.readLock();
        readyToSyncCountersLock.lock();
        try {
            List<Counter> copy = new ArrayList<Counter>(mReadyToSyncCounters);
            return copy;
        } finally {
            readyToSyncCountersLock.unlock();
        }
    }

    public void clearReadyToSyncCounters(){
        Lock readyToSyncCountersLock = mReadyToSyncCountersLock.writeLock();
        readyToSyncCountersLock.lock();
        try {
            EconomyLog.i(LOG_TAG, "counter :: clear ready to sync counters");
            mReadyToSyncCounters.clear();
        } finally {
            readyToSyncCountersLock.unlock();
        }
    }

    /**
     * Returns the instance the cache itself holds, so changes a caller makes are seen by every
     * later call. The lock only covers reading the field.
     */
    public CountersCollection getCountersCollection(){
        Lock countersCollectionLock = mCountersCollectionLock.readLock();
        countersCollectionLock.lock();
        try {
            return mCountersCollection;
        } finally {
            countersCollectionLock.unlock();
        }
    }

    public Map<String, Map<String, Integer>> getCountersCollectionMap() {

        Lock countersCollectionLock = mCountersCollectionLock.readLock();
        countersCollectionLock.lock();
        try {
            // Returns whatever CountersCollection.getCountersCollection gives back.
            return mCountersCollection.getCountersCollection();
        } finally {
            countersCollectionLock.unlock();
        }
    }

    public void loadCountersCollectionWithMap(Map<String,Map<String,Integer>> map) {

        Lock countersCollectionLock = mCountersCollectionLock.readLock();
        countersCollectionLock.lock();
        try {
            // Loads the map into the shared CountersCollection that getCountersCollection also
            // hands out.
            mCountersCollection.loadCountersFromMap(map);
        } finally {
            countersCollectionLock.unlock();
        }
    }

    public void clearCountersCollection() {
        Lock countersCollectionLock = mCountersCollectionLock.readLock();
        countersCollectionLock.lock();
        try {
            // Empties the shared collection. wipe leaves it alone.
            mCountersCollection.clearAll();
        } finally {
            countersCollectionLock.unlock();
        }
    }

}
