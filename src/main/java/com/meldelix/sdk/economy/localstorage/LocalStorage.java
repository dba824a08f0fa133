/*
 * Persists the economy's currencies, catalog, goods, player balances and inventory, player
 * messages, transaction history and tracking events through one data home per table, and mirrors
 * most of that data into a shared InMemoryCache that callers read. The expected order is
 * getInstance, then initialize with a Context to build the data homes, then startup, which opens
 * every database on a worker thread, applies any wipe requested while they were closed, fills the
 * cache and preloads values kept in small text files. JSON blocks enter through the update, parse
 * and set methods. Player data is parsed first, then its balance and inventory signatures are
 * compared with keyed checksums, then it is written to both the cache and the databases. Catalog,
 * goods and player sync timestamps live in EconomyConfiguration and are written together to one
 * file as a single tilde-joined line.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyTransactionManager;
import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Cohort;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TrackingEvent;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.DefaultProfiler;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyHelper;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.FileUtils;
import com.meldelix.sdk.economy.util.Profiler;
import com.meldelix.sdk.economy.util.SignatureGenerator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance per process, reached through getInstance. The data home fields stay null until
 * initialize runs, so nearly every method here needs initialize to have been called first.
 */
public class LocalStorage {

    private static final String LOG_TAG = LocalStorage.class.getSimpleName();
    /**
     * Created lazily by getInstance and never cleared afterwards, not even by onDestroy.
     */
    private static LocalStorage mInstance = null;

    /**
     * Final and built together with the object, so it already exists before initialize runs;
     * wipeAll and onDestroy use it without any other setup.
     */
    private final InMemoryCache mInMemoryCache = new InMemoryCache();
    private UserAccountDataHome mUserAccountDataHome;
    private TransactionHistoryDataHome mTransactionHistoryDataHome;
    private EventTrackingDataHome mEventTrackingDataHome;
    private ConfigurationDataHome mConfigurationDataHome;
    private CatalogDataHome mCatalogDataHome;
    private GoodsDataHome mGoodsDataHome;
    private PlayerMessageDataHome mPlayerMessageDataHome;

    /**
     * Set only by initialize; every file read, file write and asset lookup below goes through it.
     */
    private Context mContext;
    /**
     * In-memory copy of ServerZid.txt. Null means the file is unread or holds an empty string, and
     * in that case getServerZid reads the file again on the next call.
     */
    private String mServerZid;
    private String mLoginIdentification;
    /**
     * -1 serves as the "not loaded" marker, so getTrack keeps re-reading track.txt for as long as
     * the field holds -1.
     */
    private int mTrack = -1;
    /**
     * 0 serves as the "not loaded" marker, so a real offset of exactly 0 can't be told apart from
     * an unread one and causes a re-read of serverTimeOffset.txt.
     */
    private long mServerTimeOffset = 0;

    /**
     * wipeAll writes this flag on the caller's thread and the startup worker thread reads it.
     * Volatile makes that write visible to the worker without locking.
     */
    private volatile boolean mWipeAllOnStartup = false;

    /**
     * Profiler key that ties the startup checkpoints together into one profile.
     */
    private static final String STARTUP = "LocalStorage.startup";
    private Profiler mProfiler = DefaultProfiler.getInstance();

    /**
     * This and the next two deprecated selectors are used only by the deprecated
     * setTimestamps(String, int), which handles the older two-field timestamp line.
     */
    @Deprecated
    public static final int CATALOG_TIMESTAMP = 0;
    @Deprecated
    public static final int GOODS_TIMESTAMP = 1;
    @Deprecated
    public static final int BOTH_TIMESTAMPS = 2;
    /**
     * Positions of the three fields inside the tilde-separated line stored in Timestamps.txt, as
     * read back by loadTimestamps.
     */
    public static final int CATALOG_TIMESTAMP_INDEX = 0;
    public static final int GOODS_TIMESTAMP_INDEX = 1;
    public static final int PLAYER_TIMESTAMP_INDEX = 2;

    /**
     * File name handed to FileUtils for the player counter snapshot written by writeCountersToDisk
     * and read back by loadCountersIfPresent.
     */
    private static final String COUNTERS_FILE = "player_counters.json";

    /**
     * Private, so the only way to get an instance is getInstance.
     */
    private LocalStorage() {
    }

    /**
     * Synchronized so that two threads making the first call together can't each create their own
     * instance.
     */
    public static synchronized LocalStorage getInstance() {
        if (mInstance == null) {
            mInstance = new LocalStorage();
        }
        return mInstance;
    }

    /**
     * If the database is open, this method will clear all database tables.
     * If the database is not open, set a flag so that the data will be wiped
     * when it is opened next.
     */
    public void wipeAll() {
        // The cache is cleared in both branches, so readers see empty data at once even while the
        // databases are still closed. The check below reads a data home field, so initialize must
        // have run before this method is called.
        mInMemoryCache.wipe();
        // The user account database's open state is taken to mean that all the databases are open.
        // startup opens them one after another in a single block.
        if (mUserAccountDataHome.isOpen()) {
            mUserAccountDataHome.setBalances(new HashMap<String, Long>());
            mTransactionHistoryDataHome.wipe();
            mEventTrackingDataHome.wipe();
            mConfigurationDataHome.setCurrencies(new ArrayList<Currency>());
            mCatalogDataHome.clearCatalog();
            mGoodsDataHome.clearGoods();
            mPlayerMessageDataHome.setPlayerMessages(new ArrayList<PlayerMessage>());
            // Writes an empty string to ServerZid.txt. getServerZid turns an empty value back into
            // null.
            setServerZid("");
            // Writes "-1" to track.txt, which getTrack parses back as -1, the same result it gives
            // for no track at all.
            setTrack(-1);
            setLoginIdentification("");
            // Stores empty catalog, goods and player timestamps, so the next updateCatalog and
            // updateGoods calls replace everything instead of merging.
            clearAllTimestamps();
            // The wipe has just happened here, so any wipe still pending for the next startup is
            // cancelled.
            mWipeAllOnStartup = false;
        } else {
            // Set a flag to delete the data on startup once the databases are opened
            mWipeAllOnStartup = true;
        }
    }

    /**
     * Touches only the transaction tables. The cache and the account balances are left as they
     * are.
     */
    public void wipeTransactionHistory() {
        mTransactionHistoryDataHome.wipe();
    }

    /**
     * Only constructs the data homes; no database is opened until startup. The Context is kept for
     * file and asset access later.
     */
    public void initialize(Context context) {
        mUserAccountDataHome = new UserAccountDataHome(context);
        mTransactionHistoryDataHome = new TransactionHistoryDataHome(context);
        mEventTrackingDataHome = new EventTrackingDataHome(context);
        mConfigurationDataHome = new ConfigurationDataHome(context);
        mCatalogDataHome = new CatalogDataHome(context);
        mGoodsDataHome = new GoodsDataHome(context);
        mPlayerMessageDataHome = new PlayerMessageDataHome(context);
        mContext = context;
    }

    /**
     * Starts up the local storage on a background thread: opens the databases
     * and loads their contents into the in-memory cache.
     *
     * @param listener notified on success or failure
     */
    public void startup(final GenericRequestListener listener) {
        // Each call starts a new plain thread, and the listener is called on that thread rather
        // than on the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                mProfiler.startProfile(STARTUP);

                try {
                    // Every database is opened before the wipe check below, because that wipe
                    // writes to all of them.
                    mUserAccountDataHome.openDatabase();
                    mTransactionHistoryDataHome.openDatabase();
                    mEventTrackingDataHome.openDatabase();
                    mConfigurationDataHome.openDatabase();
                    mCatalogDataHome.openDatabase();
                    mGoodsDataHome.openDatabase();
                    mPlayerMessageDataHome.openDatabase();
                    mProfiler.checkpoint(STARTUP, "Databases opened");
                    // Set when wipeAll ran while the databases were closed. This branch clears
                    // only the database tables, because wipeAll has already cleared the cache.
                    if (mWipeAllOnStartup) {
                        mUserAccountDataHome.setBalances(new HashMap<String, Long>());
                        mTransactionHistoryDataHome.wipe();
                        mEventTrackingDataHome.wipe();
                        mConfigurationDataHome.setCurrencies(new ArrayList<Currency>());
                        mCatalogDataHome.clearCatalog();
                        mGoodsDataHome.clearGoods();
                        mPlayerMessageDataHome.setPlayerMessages(new ArrayList<PlayerMessage>());
                        mWipeAllOnStartup = false;
                        mProfiler.checkpoint(STARTUP, "Databases wiped");
                    }
                    // The cache is filled only after the optional wipe, so it matches what the
                    // databases hold from now on.
                    mInMemoryCache.setCurrencies(mConfigurationDataHome.getCurrencies());
                    mInMemoryCache.setGoods(mGoodsDataHome.getGoods());
                    mInMemoryCache.setBalances(mUserAccountDataHome.getBalances());
                    mInMemoryCache.setInventory(mUserAccountDataHome.getInventory());
                    mInMemoryCache.setInventoryExpiries(mUserAccountDataHome.getInventoryExpiries());
                    mInMemoryCache.setCatalog(mCatalogDataHome.getCatalog());
                    mInMemoryCache.setPlayerMessages(mPlayerMessageDataHome.getPlayerMessages());
                    mProfiler.checkpoint(STARTUP, "In Memory Cache setup complete");

                    //Preload the values that are cached from files on disk
                    getServerZid();
                    // Each getter is called here for its side effect of loading its file into the
                    // matching field. The return values are not needed.
                    getTrack();
                    getLoginIdentification();
                    // Pushes the stored catalog, goods and player timestamps into
                    // EconomyConfiguration. updateCatalog, updateGoods and setPlayerData all read
                    // those values later.
                    loadTimestamps();

                    // Check if any pending transaction needs to populate the receipt field
                    if( TransactionHistoryDataHome.needsReceiptUpdate() ){
                        // Runs only when TransactionHistoryDataHome reports that receipts need
                        // updating. Each pending record gets a digest computed from the record
                        // itself, and that digest is written back by its transaction identifier.
                        List<TransactionRecord> records = mTransactionHistoryDataHome.getAllTransactionRecords(TransactionRecord.Status.PENDING);
                        for(TransactionRecord record : records){
                            String receipt = EconomyTransactionManager.getInstance().getEconomyDigestForVirtualTransaction(record);
                            mTransactionHistoryDataHome.updateTransactionEconomyDigest(record.getTransactionIdentifier(), receipt);
                        }
                    }

                    mProfiler.stopProfileAndPrint(STARTUP, true);
                    listener.onSuccess();
                }
                catch ( Exception e ) {
                    // Catches every exception, runtime ones included, from opening, wiping,
                    // loading or digest updates, and reports LocalStorageStartupError with the
                    // exception's message, which may be null.
                    EconomyLog.e(LOG_TAG, "Could not load account data from databases into memory cache", e);
                    mProfiler.stopProfileAndPrint(STARTUP, false);
                    listener.onError(EconomyErrorCode.LocalStorageStartupError, e.getMessage());
                }
            }
        }).start();
    }


    /**
     * Each data home is null-checked, so this can run before initialize. The singleton, the
     * file-backed fields and the context are kept as they are.
     */
    public void onDestroy() {
        if ( mInMemoryCache != null ) {
            mInMemoryCache.wipe();
        }
        if ( mUserAccountDataHome != null ) {
            mUserAccountDataHome.closeDatabase();
        }
        if ( mTransactionHistoryDataHome != null ) {
            mTransactionHistoryDataHome.closeDatabase();
        }
        if ( mEventTrackingDataHome != null ) {
            mEventTrackingDataHome.closeDatabase();
        }
        if ( mConfigurationDataHome != null ) {
            mConfigurationDataHome.closeDatabase();
        }
        if ( mCatalogDataHome != null ) {
            mCatalogDataHome.closeDatabase();
        }
        if ( mGoodsDataHome != null ) {
            mGoodsDataHome.closeDatabase();
        }
        if ( mPlayerMessageDataHome != null ) {
            mPlayerMessageDataHome.closeDatabase();
        }
    }

    public InMemoryCache getInMemoryCache(){
        return mInMemoryCache;
    }

    /**
     * replaceAll is true when no catalog fetch date is stored, for example on first use or after
     * the timestamps are cleared. A true force_update_items flag has the same effect. When neither
     * holds, the catalog data home gets the cached catalog as the base to apply the new block to.
     */
    public boolean updateCatalog(JSONObject dataBlock) {
        boolean success = true;

        boolean replaceAll;
        if (EconomyConfiguration.sharedConfiguration().getLastCatalogFetchDate() == null || EconomyConfiguration.sharedConfiguration().getLastCatalogFetchDate().length() == 0) {
            replaceAll = true;
        } else {
            replaceAll = false;
        }

        // org.json's optString gives "" when the key is missing. That empty timestamp gets stored,
        // so the next call sees no fetch date and replaces everything again.
        String timestamp = dataBlock.optString("last_items_timestamp");
        boolean forceUpdate = dataBlock.optBoolean("force_update_items", false);
        Catalog catalog =  new Catalog(dataBlock);
        success = mCatalogDataHome.setCatalog(mInMemoryCache.getCatalog(), catalog, replaceAll || forceUpdate);

        // The cache is reloaded from the database and the timestamp is recorded only when the
        // database write succeeds. On failure both are left as they were.
        if (success) {
            mInMemoryCache.setCatalog(mCatalogDataHome.getCatalog());
            setCatalogTimestamp(timestamp);
        }
        return true;
    }

    /**
     * Makes the same replaceAll decision as updateCatalog, using the goods fetch date and
     * force_update_goods. When the "goods" array is missing, nothing changes and the method
     * returns true.
     */
    public boolean updateGoods(JSONObject dataBlock) {

        boolean replaceAll;
        if (EconomyConfiguration.sharedConfiguration().getLastGoodsFetchDate() == null || EconomyConfiguration.sharedConfiguration().getLastGoodsFetchDate().length() == 0) {
            replaceAll = true;
        } else {
            replaceAll = false;
        }

        boolean success = true;
        JSONArray goods = dataBlock.optJSONArray("goods");
        String timestamp = dataBlock.optString("last_goods_timestamp");
        boolean forceUpdate = dataBlock.optBoolean("force_update_goods", false);
        if (goods != null) {
            try {
                success = storeGoods(goods, replaceAll || forceUpdate);
                if (success) {
                    setGoodsTimestamp(timestamp);
                }
            } catch (Exception e) {
                // storeGoods catches its own parse errors, so this mainly catches failures from
                // the goods database write or from saving the timestamp; success then keeps
                // whatever value it had already been given.
                EconomyLog.e(LOG_TAG, "Could not parse goods!", e);
            }
        }

        return success;
    }

    /**
     * Clears the catalog and goods tables and their timestamps but keeps the player timestamp.
     * Because the fetch dates become empty, the next update replaces everything. The cache is not
     * refreshed here.
     */
    public void clearGoodsAndCatalog(){
        mGoodsDataHome.clearGoods();
        mCatalogDataHome.clearCatalog();
        clearCatalogAndGoodsTimestamps();
    }

    /**
     * When there is no "player_messages" object, nothing is stored and the result is true. A parse
     * failure inside storePlayerMessages is reported through its false return.
     */
    public boolean updatePlayerMessages(JSONObject jsonResponse) {
        boolean success = true;

        JSONObject jsonObject = jsonResponse.optJSONObject("player_messages");
        if (jsonObject != null) {
            try {
                success = storePlayerMessages(jsonObject);
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not parse player transfers!", e);
            }
        }

        return success;
    }

    /**
     * Reads from the catalog data home, not from the cache.
     */
    public Catalog getCatalog() {
        return mCatalogDataHome.getCatalog();
    }

    /**
     * A null list counts as success and leaves the stored currencies unchanged.
     */
    public boolean setCurrencyConfig(List<Currency> currencyConfig) {
        boolean success;
        if (currencyConfig == null) {
            success = true;
        }
        else {
            success = setCurrencies(currencyConfig);
        }
        return success;
    }

    /**
     * Every field read with a get call is required, so a missing or wrongly typed one throws
     * JSONException and the method returns null. track defaults to -1, real_transaction_count to 0
     * and updated_at to "". Balances are kept as index-ordered lists and are mapped to currency
     * codes only when they are stored.
     */
    public PlayerData parsePlayerData(JSONObject playerData) {
        PlayerData parsedPlayerData = null;
        if (playerData == null) {
            EconomyLog.w(LOG_TAG, "Unable to parse player data because it is null");
        } else {
            EconomyLog.d(LOG_TAG, "Parsing player data: " + playerData);
            try {
                List<Long> balance = parseBalances(playerData.getJSONArray("balance"));
                List<Long> balancesFromRealSpend = parseBalances(playerData.getJSONArray("real_balance"));
                Map<String, Integer> inventory = parseInventory(playerData.getJSONObject("inventory"));
                List<Cohort> cohorts = parseCohorts(playerData.getJSONObject("active_cohorts"));
                Map<String, Date> inventoryExpiries = parseInventoryExpiries(playerData.getJSONObject("inventory_expiries"));
                String balanceSignature = playerData.getString("balance_signature");
                String inventorySignature = playerData.getString("inventory_signature");
                String inventoryExpiriesSignature = playerData.getString("inventory_expiries_signature");
                String serverZid = playerData.getString("zid");
                int track = playerData.optInt("track", -1);
                int realTransactionCount = playerData.optInt("real_transaction_count");
                String updatedAt = playerData.optString("updated_at");

                parsedPlayerData = new PlayerData(balance, balancesFromRealSpend, inventory, cohorts, inventoryExpiries, balanceSignature, inventorySignature, inventoryExpiriesSignature, serverZid, track);
                parsedPlayerData.setRealTransactionCount( realTransactionCount );
                parsedPlayerData.setUpdatedAt( updatedAt );
            } catch (JSONException e) {
                EconomyLog.e(LOG_TAG, "Failed to parse player data " + e);
            }
        }

        return parsedPlayerData;
    }

    /**
     * Unlike parsePlayerData, this method throws JSONException to the caller instead of returning
     * null when game_config or its signature is missing.
     */
    public GameConfigData parseGameConfigData(JSONObject dataBlock) throws JSONException {
        JSONObject gameConfigData = dataBlock.getJSONObject("game_config");
        String gameConfigDataSignature = dataBlock.getString("game_config_signature");

        return new GameConfigData(gameConfigData, gameConfigDataSignature);
    }

    /**
     * All three player signatures must match. The first one that fails decides the result, and the
     * others are not checked. Player data that did not parse (null) fails the check.
     */
    public boolean checkPlayerDataSignatures(PlayerData playerData) {
        boolean success = true;

        if (playerData == null) {
            EconomyLog.w(LOG_TAG, "FAILED PLAYER DATA SIGNATURE CHECK: no complete player data");
            success = false;
        } else if (!checkBalanceSignature(playerData.getBalances(), playerData.getBalanceSignature())
                || !checkInventorySignature(playerData.getInventory(), playerData.getInventorySignature())
                || !checkInventoryExpiriesSignature(playerData.getInventoryExpiries(), playerData.getInventoryExpiriesSignature())) {
            success = false;
            EconomyLog.w(LOG_TAG, "FAILED PLAYER DATA SIGNATURE CHECK: " + playerData);
        }

        return success;
    }

    /**
     * A JSONException raised while building the signed text counts as a failed check, the same as
     * a signature mismatch.
     */
    public boolean CheckGameConfigDataSignature(GameConfigData gameConfigData) {
        boolean success = true;

        try {
            if (!CheckGameConfigSignature(gameConfigData.getRawData(), gameConfigData.getGameConfigSignature())) {
                success = false;
                EconomyLog.w(LOG_TAG, "FAILED GAME CONFIG DATA SIGNATURE CHECK: " + gameConfigData);
            }
        } catch (JSONException e) {
            success = false;
            EconomyLog.w(LOG_TAG, "FAILED GAME CONFIG DATA SIGNATURE CHECK: " + gameConfigData);
        }

        return success;
    }

    /**
     * Passes ignoreConfigs as false, so the server zid, track and cohorts are stored along with
     * the balances and inventory.
     */
    public boolean setPlayerData(PlayerData playerData){
        return setPlayerData(playerData, false);
    }
    
    public boolean setPlayerData(PlayerData playerData, boolean ignoreConfigs) {
        boolean success = true;

        // Player Updated-At Time
        Date oldPlayerUpdatedAt, playerUpdatedAt;
        // Both dates come from ISO 8601 text. If either one fails to parse, the staleness check is
        // skipped and the data is applied.
        oldPlayerUpdatedAt = DateUtils.dateFromISO8601(EconomyConfiguration.getInstance().getPlayerUpdatedAtTime());
        playerUpdatedAt = DateUtils.dateFromISO8601(playerData.getUpdatedAt());
        // Only a strictly older update is refused, and it returns true without storing anything.
        // For example, a stored 10:00 and an incoming 09:59 are skipped, while an equal time is
        // applied.
        if (playerUpdatedAt != null && oldPlayerUpdatedAt != null && playerUpdatedAt.before(oldPlayerUpdatedAt)) {
            EconomyLog.w(LOG_TAG, String.format("Trying to update to stale player. Not going to update! old=%s, new=%s", oldPlayerUpdatedAt, playerUpdatedAt));
            return success;
        }
        // The player timestamp is recorded before any account data is written, so it stays in
        // place even if a setter below fails.
        this.setPlayerTimestamp(playerData.getUpdatedAt());

        // The || chain stops at the first setter that fails. For example, if setBalances returns
        // false, the real-spend balances, inventory and expiries are not written on this call.
        if (!setBalances(playerData.getBalances())
                || !setBalancesFromRealSpend(playerData.getBalancesFromRealSpend())
                || !setInventory(playerData.getInventory())
                || !setInventoryExpiries(playerData.getInventoryExpiries())) {
            success = false;
        }

        // The zid, track and cohorts are skipped when ignoreConfigs is set, and their own results
        // never affect success.
        if ( !ignoreConfigs ) {
            setServerZid(playerData.getZid());
            setTrack(playerData.getTrack());
            setCohorts(playerData.getCohorts());
        }

        return success;
    }

    /**
     * The offset is local time minus server time, in milliseconds. For example, a local clock at
     * 12:00:05 and a server time of 12:00:00 store 5000. A missing or unparseable serverTime
     * leaves the stored offset unchanged.
     */
    public void syncServerTime(JSONObject dataBlock) {
        String serverTimeData = dataBlock.optString("serverTime");

        Date serverTime = DateUtils.dateFromISO8601(serverTimeData);
        Date currentTime = new Date();

        if (serverTime != null) {
            long offset = currentTime.getTime() - serverTime.getTime();
            setServerTimeOffset(offset);
        }
    }

    /**
     * From here to addAdjustmentToTransaction, each method forwards to a single data home and
     * returns its result directly from the database, with no caching in this class.
     */
    public List<TransactionRecord> getAllTransactionRecords() {
        return mTransactionHistoryDataHome.getAllTransactionRecords();
    }

    public List<TransactionRecord> getAllRealTransactionRecords() {
        return mTransactionHistoryDataHome.getAllRealTransactionRecords();
    }

    public List<TransactionRecord> getAllVirtualTransactionRecords() {
        return mTransactionHistoryDataHome.getAllVirtualTransactionRecords();
    }

    public List<TransactionRecord> getAllTransactionRecords(TransactionRecord.Status transactionStatus) {
        return mTransactionHistoryDataHome.getAllTransactionRecords(transactionStatus);
    }

    public int getHighestIncurredCheckpoint(){
        return mTransactionHistoryDataHome.getHighestIncurredCheckpoint();
    }

    public boolean addTransactionRecord(TransactionRecord transactionRecord) {
        return mTransactionHistoryDataHome.addTransactionRecord(transactionRecord);
    }

    /**
     * Applies the record to the account tables through the user account data home. The cached
     * balances and inventory are not refreshed here.
     */
    public boolean applyTransactionRecord(TransactionRecord record, boolean isPartOfBatch) {
        return mUserAccountDataHome.processTransactionRecord(record, isPartOfBatch);
    }

    /**
     * Like applyTransactionRecord, this changes only the database, not the cache.
     */
    public boolean applyAccountAdjustmentRecord(AccountAdjustmentRecord record) {
        return mUserAccountDataHome.processAccountAdjustment(record);
    }

    public TransactionRecord getTransactionRecord(String transactionIdentifier) {
        return mTransactionHistoryDataHome.getTransactionRecord(transactionIdentifier);
    }

    public boolean updateTransactionStatus(String transactionIdentifier, TransactionRecord.Status newStatus) {
        return mTransactionHistoryDataHome.updateTransactionStatus(transactionIdentifier, newStatus);
    }

    public boolean updateTransactionEconomyDigest( String transactionIdentifier, String digest ){
        return mTransactionHistoryDataHome.updateTransactionEconomyDigest( transactionIdentifier, digest );
    }

    public boolean updateIncurredTransactionsTrack( int track, int highestIncurredTransId ){
        return mTransactionHistoryDataHome.updateIncurredTransactionsTrack( track, highestIncurredTransId );
    }

    public boolean updateIncurredTransactionsStatus( int highestIncurredTransId ){
        return mTransactionHistoryDataHome.updateIncurredTransactionsStatus( highestIncurredTransId );
    }

    public boolean deleteTransactionRecord(String transactionIdentifier) {
        return mTransactionHistoryDataHome.deleteTransactionRecord(transactionIdentifier);
    }

    public boolean addItemPurchaseInfo(String transactionIdentifier, String itemVariantCode, String eventTrackingIdentifier, JSONObject additionalProperties, String receipt) {
        return mTransactionHistoryDataHome.addItemPurchaseToQueueTable(transactionIdentifier, itemVariantCode, eventTrackingIdentifier, additionalProperties, receipt);
    }

    public boolean deleteItemPurchaseInfo(String transactionIdentifier) {
        return mTransactionHistoryDataHome.deleteItemPurchaseFromQueueTable(transactionIdentifier);
    }

    public String getItemPurchaseVariantCode(String transactionIdentifier) {
        return mTransactionHistoryDataHome.getItemVariantCodeFromQueueTable(transactionIdentifier);
    }

    public String getEventTrackingIdentifierFromQueueTable(String transactionIdentifier) {
        return mTransactionHistoryDataHome.getEventTrackingIdentifierFromQueueTable(transactionIdentifier);
    }

    public JSONObject getItemPurchaseAdditionalProperties(String transactionIdentifier) {
        return mTransactionHistoryDataHome.getAdditionalPropertiesFromQueueTable(transactionIdentifier);
    }

    public boolean addAdjustmentToTransaction(AccountAdjustmentRecord adjustment, String transactionIdentifier) {
        return mTransactionHistoryDataHome.addAdjustmentToTransaction(adjustment, transactionIdentifier);
    }

    /**
     * The cache is refreshed from the database only when the acknowledgement succeeds. One call
     * at a time, so that an older read can't be set over a newer one.
     */
    public synchronized boolean acknowledgePlayerMessage(String code) {
        // The acknowledgement is written to the database first, then the whole message list is
        // read back so that the cache matches the stored state.
        boolean success = mPlayerMessageDataHome.acknowledgePlayerMessage(code);
        if (success) {
            mInMemoryCache.setPlayerMessages(mPlayerMessageDataHome.getPlayerMessages());
        }
        return success;
    }

    /**
     * Together with isTransactionIdentifierDistinct, this records identifiers and checks them
     * against the ones already recorded, in the transaction history tables.
     */
    public boolean insertDistinctTransactionIdentifier(String transactionIdentifier) {
        return mTransactionHistoryDataHome.insertDistinctTransactionIdentifier(transactionIdentifier);
    }

    public boolean isTransactionIdentifierDistinct(String transactionIdentifier) {
        return mTransactionHistoryDataHome.isTransactionIdentifierDistinct(transactionIdentifier);
    }

    /**
     * The loop count comes from number_of_virtual_currencies, not from the array lengths. With a
     * count of 3 and only two codes, getString throws at index 2. A currency's position in the
     * list is its index, and setBalances(List) and currencyAdjustmentsFromJsonArray both depend on
     * that order.
     */
    public List<Currency> parseCurrency(JSONObject currencyConfigRespose) throws JSONException {

        JSONArray codes = currencyConfigRespose.getJSONArray("codes");
        JSONArray singularNames = currencyConfigRespose.getJSONArray("singular_names");
        JSONArray pluralNames = currencyConfigRespose.getJSONArray("plural_names");
        int numberOfCurrencies = currencyConfigRespose.getInt("number_of_virtual_currencies");

        //make room for 10 currencies at the start
        List<Currency> currency = new ArrayList<Currency>(10);

        for (int i = 0; i < numberOfCurrencies; i++) {
            currency.add(i, new Currency(codes.getString(i), singularNames.getString(i), pluralNames.getString(i)));
        }

        return currency;
    }

    /**
     * The cache is updated before the database, so the cache holds the new list even when the
     * database write returns false. The size is logged without a null check, which is why
     * setCurrencyConfig filters out null first.
     */
    public boolean setCurrencies(List<Currency> currency) {
        EconomyLog.i(LOG_TAG, "Setting currencies to " + currency);
        EconomyLog.i(LOG_TAG, "Setting currency size to " + currency.size());
        mInMemoryCache.setCurrencies(currency);
        return mConfigurationDataHome.setCurrencies(currency);
    }

    /**
     * Each key of active_cohorts becomes a Cohort paired with its string value. getString throws
     * if a value is missing.
     */
    private List<Cohort> parseCohorts(JSONObject cohortData) throws JSONException {

        List<Cohort> cohorts = new ArrayList<Cohort>();

        for (Iterator iter = cohortData.keys(); iter.hasNext();) {
            String key = (String)iter.next();
            String value = cohortData.getString(key);
            cohorts.add(new Cohort(key, value));

        }

        return cohorts;
    }

    /**
     * Cache first, then database. The result reflects only the database write.
     */
    public boolean setCohorts(List<Cohort> cohorts) {
        mInMemoryCache.setCohorts(cohorts);
        return mUserAccountDataHome.setCohorts(cohorts);
    }

    /**
     * Each key is a good code mapped to its count. A value that getInt can't read as a number
     * throws, and parsePlayerData then returns null.
     */
    private Map<String, Integer> parseInventory(JSONObject inventoryObject) throws JSONException {

        Map<String, Integer> inventory = new HashMap<String, Integer>();

        for (Iterator iter = inventoryObject.keys(); iter.hasNext();) {
            String key = (String)iter.next();
            int value = inventoryObject.getInt(key);
            inventory.put(key, value);
        }

        return inventory;
    }

    /**
     * Cache first, then database, matching the other set methods. The boolean comes from the
     * database write.
     */
    public boolean setInventory(Map<String, Integer> inventory) {
        mInMemoryCache.setInventory(inventory);
        return mUserAccountDataHome.setInventory(inventory);
    }

    /**
     * Load a locale specific catalog from file.
     * File will be in the format: offline_catalog-{languageCode}.json
     * If the locale formatted file does not exist, it will attempt to load offline_catalog.json
     * ie. offline_catalog-en.json.
     *
     */
    public void loadOfflineCatalog() {
        // The bare language code of the device locale, such as "en", is used to pick the localized
        // asset.
        String language = mContext.getResources().getConfiguration().locale.getLanguage();

        // The localized asset is tried first, and the plain offline_catalog.json is used only when
        // the first one can't be opened or parsed.
        JSONObject offlineCatalogJson = getJsonFromFile("offline_catalog-"+language+".json");
        if(offlineCatalogJson == null){
            offlineCatalogJson = getJsonFromFile("offline_catalog.json");
        }

        if(offlineCatalogJson != null){

            EconomyLog.i(LOG_TAG, "Loading offline catalog");

            // Catalog first, then goods. Each makes its own replaceAll decision from the stored
            // fetch dates and then records the asset's timestamp as if it had come from a fetch.
            updateCatalog(offlineCatalogJson);
            updateGoods(offlineCatalogJson);

            EconomyLog.i(LOG_TAG, "Loading offline catalog complete");
            EconomyLog.i(LOG_TAG, "Items: "+mInMemoryCache.getCatalog().getItems().size());
            EconomyLog.i(LOG_TAG, "Categories: "+mInMemoryCache.getCatalog().getCategories().size());
            EconomyLog.i(LOG_TAG, "Goods: "+mInMemoryCache.getGoods().size());
        }else{
            EconomyLog.i(LOG_TAG, "Skipping offline catalog - no offline_catalog-"+language+".json or offline_catalog.json found");
        }

    }

    /**
     * Each value is parsed as an ISO 8601 date through DateUtils. getString throws when a key's
     * value is missing.
     */
    private Map<String, Date> parseInventoryExpiries(JSONObject inventoryExpiriesObject) throws JSONException {

        Map<String, Date> inventoryExpiries = new HashMap<String, Date>();

        for (Iterator iter = inventoryExpiriesObject.keys(); iter.hasNext();) {
            String key = (String)iter.next();
            Date value = DateUtils.dateFromISO8601(inventoryExpiriesObject.getString(key));
            inventoryExpiries.put(key, value);
        }

        return inventoryExpiries;
    }

    /**
     * Cache first, then database. The returned flag reflects only the database write.
     */
    public boolean setInventoryExpiries(Map<String, Date> inventoryExpiries) {
        mInMemoryCache.setInventoryExpiries(inventoryExpiries);
        return mUserAccountDataHome.setInventoryExpiries(inventoryExpiries);
    }

    /**
     * Builds the signed text from the keys sorted in ascending order as "key,value" pairs joined
     * with commas. For example, {"b":2,"a":1} becomes "a,1,b,2". Values are added through string
     * concatenation, so nested objects contribute their JSON text. When the skip-checksums setting
     * is on, this returns true without checking.
     */
    private boolean CheckGameConfigSignature(JSONObject gameConfigData, String gameConfigSignature) throws JSONException {
        boolean success = true;

        if (!EconomyConfiguration.sharedConfiguration().getGameConfig().getSkipChecksums()) {
            Iterator<String> keysInJsonObj = gameConfigData.keys();
            ArrayList<String> gameConfigKeyList = new ArrayList<String>();
            while (keysInJsonObj.hasNext()) {
                String key = (String)keysInJsonObj.next();
                gameConfigKeyList.add(key);
            }

            Collections.sort(gameConfigKeyList);
            String gameConfigText = "";
            String key;
            Iterator<String> keyIterator = gameConfigKeyList.iterator();

            //Iterate over keys, add to string
            while (keyIterator.hasNext()) {
                key = (String)keyIterator.next();
                gameConfigText += key + ",";
                gameConfigText += gameConfigData.get(key) + ",";
            }

            if (gameConfigText.length() > 0) {
                // Drops the comma that follows the last value.
                gameConfigText = gameConfigText.substring(0, gameConfigText.length() - 1);
            }

            String newGameConfigSignature = generateChecksum(gameConfigText);
            // The comparison ignores case, so upper- and lower-case hex forms of the same checksum
            // both match. A missing signature always fails.
            if (gameConfigSignature == null || !gameConfigSignature.equalsIgnoreCase(newGameConfigSignature)) {
                EconomyLog.w(LOG_TAG, "Could not parse game config.  Incorrect Signature");
                success = false;
            }
        }

        return success;
    }

    /**
     * Uses the same canonical form as the game config. For example, {"sword":2,"axe":1} becomes
     * "axe,1,sword,2". Keys sort by natural String order, so upper-case codes come before
     * lower-case ones.
     */
    private boolean checkInventorySignature(Map<String, Integer> inventory, String inventorySignature) {
        boolean success = true;

        if (!EconomyConfiguration.sharedConfiguration().getGameConfig().getSkipChecksums()) {
            ArrayList<String> inventoryList = new ArrayList<String>(inventory.keySet());
            Collections.sort(inventoryList);
            String inventoryText = "";
            String key;
            //Builds the string to be checksummed
            for (String inventoryItem : inventoryList) {
                key = inventoryItem;
                inventoryText += key + ",";
                inventoryText += String.valueOf(inventory.get(key)) + ",";
            }

            if (inventoryText.length() > 0) {
                inventoryText = inventoryText.substring(0,inventoryText.length()-1);
            }

            String newInventorySignature = generateChecksum(inventoryText);
            if (inventorySignature == null || !inventorySignature.equalsIgnoreCase(newInventorySignature)) {
                EconomyLog.w(LOG_TAG, "Could not parse Inventory.  Incorrect Signature");
                success = false;
            }
        }

        return success;
    }

    /**
     * Each expiry is re-formatted with dateToISO8601 before it is signed, so the check passes only
     * if that formatting reproduces the exact text the server signed.
     */
    private boolean checkInventoryExpiriesSignature(Map<String, Date> inventoryExpiries, String inventoryExpiriesSignature) {
        boolean success = true;

        if (!EconomyConfiguration.sharedConfiguration().getGameConfig().getSkipChecksums()) {
            ArrayList<String> inventoryList = new ArrayList<String>(inventoryExpiries.keySet());
            Collections.sort(inventoryList);
            String inventoryText = "";
            String key;
            //Builds the string to be checksummed
            for (String inventoryItem : inventoryList) {
                key = inventoryItem;
                inventoryText += key + ",";
                inventoryText += DateUtils.dateToISO8601(inventoryExpiries.get(key)) + ",";
            }

            if (inventoryText.length() > 0) {
                inventoryText = inventoryText.substring(0,inventoryText.length()-1);
            }

            String newInventoryExpiriesSignature = generateChecksum(inventoryText);
            if ((inventoryExpiriesSignature == null) || (!inventoryExpiriesSignature.equalsIgnoreCase(newInventoryExpiriesSignature))) {
                EconomyLog.w(LOG_TAG, "Could not parse Inventory Expiries.  Incorrect Signature");
                success = false;
            }
        }

        return success;
    }

    /**
     * optLong gives 0 for an entry that isn't numeric instead of throwing, and the array order is
     * kept as it is.
     */
    private List<Long> parseBalances(JSONArray balances) throws JSONException {

        List<Long> balance = new ArrayList<Long>();

        for (int i = 0; i < balances.length(); i++) {
            long bal = balances.optLong(i);
            balance.add(bal);
        }

        return balance;
    }

    /**
     * Cache first, then database. The value returned comes only from the database write.
     */
    public boolean setBalances(Map<String, Long> balances) {
        mInMemoryCache.setBalances(balances);
        return mUserAccountDataHome.setBalances(balances);
    }

    public boolean setBalancesFromRealSpend(Map<String, Long> balancesFromRealSpend) {
        mInMemoryCache.setBalancesFromRealSpend(balancesFromRealSpend);
        return mUserAccountDataHome.setBalancesFromRealSpend(balancesFromRealSpend);
    }

    /**
     * Index i is paired with the cached currency at position i. For example, currencies [A, B] and
     * balances [5, 7, 9] become {A:5, B:7}, and the 9 is dropped. If no currencies are cached, an
     * empty map is stored. So currencies need to be set before player data.
     */
    public boolean setBalances(List<Long> balances) {
        Map<String, Long> bal = new HashMap<String, Long>(10);
        List<Currency> currencies = mInMemoryCache.getCurrencies();

        for (int i = 0; i < balances.size(); i++) {
            long balance = balances.get(i);
            if (currencies != null && i >= 0 && i < currencies.size()) {
                Currency currency = currencies.get(i);
                bal.put(currency.getCode(), balance);
            }
        }

        return setBalances(bal);
    }

    /**
     * Maps real-spend balances to currency codes by position, following the same rules as
     * setBalances(List).
     */
    public boolean setBalancesFromRealSpend(List<Long> balances) {
        Map<String, Long> bal = new HashMap<String, Long>(10);
        List<Currency> currencies = mInMemoryCache.getCurrencies();

        for (int i = 0; i < balances.size(); i++) {
            long balance = balances.get(i);
            if (currencies != null && i >= 0 && i < currencies.size()) {
                Currency currency = currencies.get(i);
                bal.put(currency.getCode(), balance);
            }
        }

        return setBalancesFromRealSpend(bal);
    }

    /**
     * Joins the raw balance list in order, so [5, 7, 9] is signed as "5,7,9". It runs on the list
     * before currency mapping, so balances that mapping later drops still count in the checksum.
     */
    private boolean checkBalanceSignature(List<Long> balances, String balanceSignature) {
        boolean success = true;

        if (!EconomyConfiguration.sharedConfiguration().getGameConfig().getSkipChecksums()) {
            String balanceText = TextUtils.join(",", balances.toArray());

            String newBalanceSignature = generateChecksum(balanceText);
            if (balanceSignature == null || !balanceSignature.equalsIgnoreCase(newBalanceSignature)) {
                EconomyLog.w(LOG_TAG, "Could not parse Balances.  Incorrect Signature");
                success = false;
            }
        }

        return success;
    }

    /**
     * One bad entry aborts the whole batch: the method returns false and stores nothing. A
     * non-object entry gives null from optJSONObject, and the next line then throws, which is
     * caught below.
     */
    private boolean storeGoods(JSONArray goodsArray, boolean replaceAll) {

        List<Good> goods = new ArrayList<Good>();
        for (int i = 0; i < goodsArray.length(); i++) {
            try {
                JSONObject good = goodsArray.optJSONObject(i);
                String goodCode = good.getString("good_code");
                String name = good.getString("name");
                JSONObject customDataJSON = EconomyHelper.parseJsonMetaData(good, "x_data");
                boolean durable = good.optBoolean("durable", false);
                String goodType = good.optString("good_type", "Custom");
                // A good counts as deleted only when deleted_at is present and its text is not
                // "null". A missing key or a JSON null leaves it active.
                boolean isDeleted = good.optString("deleted_at", "null").equals("null") ? false : true;

                goods.add(new Good(goodCode, name, customDataJSON, durable, goodType, isDeleted));
            }
            catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not parse goods from json " + goodsArray, e);
                return false;
            }
        }
        boolean success = mGoodsDataHome.setGoods(goods, replaceAll);
        // The goods cache is reloaded from the database even when setGoods reports failure, so the
        // cache matches whatever was actually stored.
        mInMemoryCache.setGoods(mGoodsDataHome.getGoods());
        return success;
    }

    private boolean storePlayerMessages(JSONObject json) {
        // Starts from a copy of the cached messages, so every known message is kept and new ones
        // are appended. The full list is then written back.
        List<PlayerMessage> playerMessages = new ArrayList<PlayerMessage>(mInMemoryCache.getAllPlayerMessages());
        Iterator<?> playerMessageCodes = json.keys();
        JSONObject playerMessageJSON;
        String code = null;
        try {
            while (playerMessageCodes.hasNext()) {
                code = (String) playerMessageCodes.next();
                playerMessageJSON = json.getJSONObject(code);
                String economyDigest = playerMessageJSON.optString("economy_digest", null);

                boolean alreadyExists = false;
                for (PlayerMessage playerMessage : playerMessages) {
                    // For a known code, only a non-null economy_digest is written, and only to the
                    // database. The known message itself is not rebuilt from the JSON.
                    if (playerMessage.getCode().equals(code)) {
                        EconomyLog.d(LOG_TAG, "We already knew about this player message: " + playerMessage.toString());
                        alreadyExists = true;
                        if (economyDigest != null) {
                            mPlayerMessageDataHome.updatePlayerMessageEconomyDigest(code, economyDigest);
                        }
                        break;
                    }
                }

                if (!alreadyExists) {
                    Date date = DateUtils.dateFromISO8601(playerMessageJSON.getString("date"));
                    PlayerMessage.PlayerMessageType playerMessageType = PlayerMessage.PlayerMessageType.fromString(playerMessageJSON.getString("type"));
                    String title = playerMessageJSON.getString("title");
                    String message = playerMessageJSON.getString("message");
                    // A missing or zero sending_player_snid gives a null Snid.
                    Economy.Snid sendingPlayerSnid = playerMessageJSON.optInt("sending_player_snid", 0) == 0 ? null : Economy.createSnid("" + playerMessageJSON.optInt("sending_player_snid", 0));
                    String sendingPlayerZid = playerMessageJSON.optString("sending_player_zid");
                    List<AccountAdjustmentRecord> currencyAdjustments = currencyAdjustmentsFromJsonArray(playerMessageJSON.getJSONArray("currency_adjustments"));
                    List<AccountAdjustmentRecord> goodAdjustments = goodAdjustmentsFromJsonArray(playerMessageJSON.getJSONArray("good_adjustments"));

                    //verify the transaction signature only if this message carries adjustments
                    if (!currencyAdjustments.isEmpty() || !goodAdjustments.isEmpty()) {
                        // Only messages that carry adjustments have their signature checked, with
                        // the code passed as both identifiers. A message that fails is skipped
                        // through continue, and the rest of the batch goes on.
                        String verificationSignature = playerMessageJSON.optString("transaction_verification_signature", null);
                        if (!EconomyTransactionManager.getInstance().verifyTransaction(code, code, currencyAdjustments, goodAdjustments, verificationSignature, false)){
                            EconomyLog.i(LOG_TAG, "PlayerMessage with bad transaction signature, ignoring");
                            continue;
                        }
                    }

                    PlayerMessage playerMessage = new PlayerMessage(code, playerMessageType, date, title, message, sendingPlayerSnid, sendingPlayerZid, currencyAdjustments, goodAdjustments, false, economyDigest);
                    playerMessages.add(playerMessage);
                }
            }
        } catch (JSONException e) {
            // Any JSONException aborts the batch and nothing is stored, although digest updates
            // already written for known codes stay in place.
            EconomyLog.e(LOG_TAG, "Could not process player message with code " + code + " -> aborting", e);
            return false;
        }

        // Cache first, then database. The return value is the database result.
        mInMemoryCache.setPlayerMessages(playerMessages);
        return mPlayerMessageDataHome.setPlayerMessages(playerMessages);
    }

    /**
     * Each entry is paired by position with the cached currency code at that index. For example,
     * [0, 50] becomes grants of 0 for the first currency and 50 for the second. A null array gives
     * an empty list.
     */
    private List<AccountAdjustmentRecord> currencyAdjustmentsFromJsonArray(JSONArray currencyAdjustmentArray) throws JSONException {
        List<AccountAdjustmentRecord> adjustments = new ArrayList<AccountAdjustmentRecord>();
        if (currencyAdjustmentArray != null) {
            for (int i = 0; i < currencyAdjustmentArray.length(); ++i) {
                AccountAdjustmentRecord adjustment = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_CURRENCY, getInMemoryCache().getCurrencyCode(i), currencyAdjustmentArray.getLong(i));
                adjustments.add(adjustment);
            }
        }
        return adjustments;
    }

    /**
     * Each array element is an object keyed by good code. A plain number is a quantity with no
     * expiry, and an object supplies qty and expiry_seconds. For example,
     * [{"gem":3},{"pass":{"qty":1,"expiry_seconds":3600}}] gives two GRANT_GOOD records, and only
     * the second has an expiry.
     */
    private List<AccountAdjustmentRecord> goodAdjustmentsFromJsonArray(JSONArray goodAdjustmentArray) throws JSONException {
        List<AccountAdjustmentRecord> adjustments = new ArrayList<AccountAdjustmentRecord>();
        if (goodAdjustmentArray != null) {
            for (int i = 0; i < goodAdjustmentArray.length(); ++i) {
                JSONObject json = goodAdjustmentArray.getJSONObject(i);
                Iterator<?> keys = json.keys();
                while (keys.hasNext()) {
                    String good_code = (String) keys.next();
                    JSONObject adjustmentJSON = json.optJSONObject(good_code);
                    AccountAdjustmentRecord adjustment;
                    if (adjustmentJSON == null) {
                        long quantity = json.getLong(good_code);
                        adjustment = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_GOOD, good_code, quantity);
                    } else {
                        long quantity = adjustmentJSON.getLong("qty");
                        long expiry_seconds = adjustmentJSON.getLong("expiry_seconds");
                        adjustment = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_GOOD, good_code, quantity, expiry_seconds);
                    }
                    adjustments.add(adjustment);
                }
            }
        }
        return adjustments;
    }

    /**
     * The amounts arrive as strings and go through Double.parseDouble, so a non-numeric amount
     * throws NumberFormatException rather than JSONException. tracking_id is optional. The
     * constructor receives null, 0 or false for every field this JSON doesn't provide.
     */
    public static RealMoneyPurchase parseRealMoneyPurchase(JSONObject jsonObject) throws JSONException {
        String variantCode = jsonObject.getString("item_code");
        Date timestamp = DateUtils.dateFromISO8601(jsonObject.getString("occurred_at"));
        String transactionIdentifier = jsonObject.getString("transaction_identifier");
        String trackingId = null;
        if (jsonObject.has("tracking_id")) {
            trackingId = jsonObject.getString("tracking_id");
        }

        Price totalRealPrice = new Price(Double.parseDouble(jsonObject.getString("total_price_amount")), jsonObject.getString("total_price_currency_code"), true);
        Price localizedTotalRealPrice = new Price(Double.parseDouble(jsonObject.getString("localized_total_price_amount")), jsonObject.getString("localized_total_price_currency_code"), true);

        RealMoneyPurchase purchase = new RealMoneyPurchase(variantCode, null, null, null, 0, timestamp, transactionIdentifier, null, false, null, totalRealPrice, localizedTotalRealPrice, null, null, null, null, null, null, trackingId);

        return purchase;
    }

    /**
     * Write the player counter metrics collected on an user app to the internal storage.
     *
     * @param playerCountersData player metric data in the JSONObject format that needs to be written onto disk.
     * @return <code>true</code> if the file was successfully written else false.
     */
    public boolean writeCountersToDisk (final JSONObject playerCountersData) {
        boolean result = false;
        String jsonObjectAsString = playerCountersData.toString();
        // Success is judged by whether the file exists once the write has finished.
        FileUtils.writeToFile(COUNTERS_FILE, jsonObjectAsString, mContext);
        result = FileUtils.fileExists(COUNTERS_FILE, mContext);

        return result;
    }

    /**
     * Loads the player metrics/counters data that was written in cache previously
     *
     * @return <code>true</code> if preloading was successful else <code>false</code>.
     */
    public boolean loadCountersIfPresent() throws JSONException {
        // The file holds an object keyed by date, where each date maps counter names to integers.
        boolean result = FileUtils.fileExists(COUNTERS_FILE, mContext);

        if (result) {
            EconomyLog.i(LOG_TAG, "counter :: Old counters exist, will be loaded from disk (internal storage)");
            String countersPayloadInFileAsString = FileUtils.readFromFile(COUNTERS_FILE, mContext);

            JSONObject jsonObjFromFileText = new JSONObject(countersPayloadInFileAsString);
            Map<String, Map<String, Integer>> result_ = new HashMap<String, Map<String, Integer>>();
            Iterator<?> dateData = jsonObjFromFileText.keys();
            while(dateData.hasNext()){
                String dateKey = (String)dateData.next();
                Map<String, Integer> counterData = new HashMap<String, Integer>();
                JSONObject datedData = jsonObjFromFileText.getJSONObject(dateKey);
                JSONArray keysInDatedData = datedData.names();
                for( int i = 0 ; i < keysInDatedData.length() ; i++ ) {
                    String data = (String) keysInDatedData.get(i);
                    // Each value is cast to Integer, so a counter value that isn't a JSON integer
                    // throws ClassCastException, which this method doesn't catch.
                    counterData.put(data, (Integer) datedData.get(data));
                }
                result_.put(dateKey, counterData);
                EconomyLog.i(LOG_TAG, "counter :: Loaded from json string " + result_.toString());

                // Runs once per date with the map built up so far, so the last call passes every
                // date that was loaded.
                mInMemoryCache.loadCountersCollectionWithMap(result_);
            }
        }

        return result;
    }

    /**
     * Clears the player counters metric collection.
     *
     * @return <code>true</code> if cleared and removed successfully, else false.
     */
    public boolean clearCounters() {
        // The cached counters are cleared whether or not the file removal succeeds, and the return
        // value reports only the removal.
        boolean result = FileUtils.removeFile(COUNTERS_FILE, mContext);
        mInMemoryCache.clearCountersCollection();

        return result;
    }

    public String getServerZid() {
        // The file is read only while the field is null. When the file holds an empty string, the
        // field goes back to null, so later calls read the file again.
        if (mServerZid == null)
        {
            mServerZid = FileUtils.readFromFile("ServerZid.txt", mContext);
        }

        //If it doesnt already exist, null out the value
        if (mServerZid != null && mServerZid.length() == 0)
        {
            mServerZid = null;
        }

        return mServerZid;
    }

    public void setServerZid(String serverZid) {
        // The file is rewritten only when the value is unknown or has changed, while the field is
        // always updated.
        if (mServerZid == null || !mServerZid.equals(serverZid)) {
            FileUtils.writeToFile("ServerZid.txt", serverZid, mContext);
        }

        mServerZid = serverZid;
    }

    public int getTrack() {
        // A missing or non-numeric file makes parseInt throw NumberFormatException, so -1 comes
        // back and the field stays -1.
        if (mTrack == -1) {
            try {
                mTrack = Integer.parseInt(FileUtils.readFromFile("track.txt", mContext));
            }
            catch (NumberFormatException ex) {
                return -1;
            }
        }

        return mTrack;
    }

    public void setTrack(int track) {
        // Writes to the file when the track is not loaded or differs from the cached value, then
        // caches it.
        if (mTrack == -1 || mTrack != track) {
            FileUtils.writeToFile("track.txt", String.valueOf(track), mContext);
        }

        mTrack = track;
    }

    public long getServerTimeOffset() {
        // A missing or unparseable file gives 0 and leaves the field at 0, so the next call reads
        // the file again.
        if (mServerTimeOffset == 0) {
            try {
                mServerTimeOffset = Long.parseLong(FileUtils.readFromFile("serverTimeOffset.txt", mContext));
            }
            catch (NumberFormatException ex) {
                return 0;
            }
        }

        return mServerTimeOffset;
    }

    public void setServerTimeOffset(long serverTimeOffset) {
        // Writes to the file whenever the cached value is 0 or differs from the new one.
        if (mServerTimeOffset == 0 || mServerTimeOffset != serverTimeOffset) {
            FileUtils.writeToFile("serverTimeOffset.txt", String.valueOf(serverTimeOffset), mContext);
        }

        mServerTimeOffset = serverTimeOffset;
    }

    public void loadTimestamps() {
        String timestamp = FileUtils.readFromFile("Timestamps.txt", mContext);
        // The line has the form catalog~goods~player. String.split drops trailing empty fields, so
        // "c1~~p1" gives three fields, "c1~g1~" gives only two and loads no player timestamp, and
        // "~~" gives none and is reported as invalid.
        if (timestamp != null && timestamp.length() > 1) {
            List<String> timestamps = Arrays.asList(timestamp.split("~"));
            if (timestamps.size() >= 2) {
                String catalogTimestamp = timestamps.get(CATALOG_TIMESTAMP_INDEX);
                String goodsTimestamp = timestamps.get(GOODS_TIMESTAMP_INDEX);
                EconomyLog.i(LOG_TAG, "Catalog Timestamp: " + catalogTimestamp);
                EconomyLog.i(LOG_TAG, "Goods Timestamp: " + goodsTimestamp);
                EconomyConfiguration.sharedConfiguration().setLastCatalogFetchDate(catalogTimestamp);
                EconomyConfiguration.sharedConfiguration().setLastGoodsFetchDate(goodsTimestamp);

                // An older two-field line has no player field, and then the player timestamp in
                // EconomyConfiguration is left unchanged.
                if (timestamps.size() >= 3) {
                    String playerTimestamp = timestamps.get(PLAYER_TIMESTAMP_INDEX);
                    EconomyLog.i(LOG_TAG, "Player Timestamp: " + playerTimestamp);
                    EconomyConfiguration.getInstance().setPlayerUpdatedAtTime(playerTimestamp);
                }
            }
            else {
                EconomyLog.i(LOG_TAG, "No valid timestamps found");
            }
        }
        else {
            EconomyLog.w(LOG_TAG, "No timestamps found");
        }
    }

    public void clearAllTimestamps() {
        // All three timestamps become empty strings, both in EconomyConfiguration and in the file.
        setTimestamps(null, null, null);
    }

    public void clearCatalogAndGoodsTimestamps() {
        // Keeps the current player timestamp while emptying the other two.
        setTimestamps(null, null, EconomyConfiguration.getInstance().getPlayerUpdatedAtTime());
    }

    /**
     * This setter and the two below read the other two current values, so only one timestamp
     * changes while all three are written back together.
     */
    public void setCatalogTimestamp(String ts) {
        String gts = EconomyConfiguration.getInstance().getLastGoodsFetchDate();
        String pts = EconomyConfiguration.getInstance().getPlayerUpdatedAtTime();
        setTimestamps(ts, gts, pts);
    }

    public void setGoodsTimestamp(String ts) {
        String cts = EconomyConfiguration.getInstance().getLastCatalogFetchDate();
        String pts = EconomyConfiguration.getInstance().getPlayerUpdatedAtTime();
        setTimestamps(cts, ts, pts);
    }

    public void setPlayerTimestamp(String ts) {
        String cts = EconomyConfiguration.getInstance().getLastCatalogFetchDate();
        String gts = EconomyConfiguration.getInstance().getLastGoodsFetchDate();
        setTimestamps(cts, gts, ts);
    }

    private void setTimestamps(String catalog, String goods, String player) {
        // Null is stored as "", which the update methods read as "no fetch date" and answer with
        // replaceAll.
        if (catalog == null) catalog = "";
        if (goods  == null) goods   = "";
        if (player == null) player  = "";

        String oldCatalog = EconomyConfiguration.getInstance().getLastCatalogFetchDate();
        String oldGoods   = EconomyConfiguration.getInstance().getLastGoodsFetchDate();
        String oldPlayer  = EconomyConfiguration.getInstance().getPlayerUpdatedAtTime();
        // Writes only when at least one field differs from EconomyConfiguration. Whenever it
        // writes, all three fields go to the configuration and the file rewrites the full
        // tilde-joined line.
        if (!catalog.equals(oldCatalog) || !goods.equals(oldGoods) || !player.equals(oldPlayer)) {
            EconomyConfiguration.getInstance().setLastCatalogFetchDate(catalog);
            EconomyConfiguration.getInstance().setLastGoodsFetchDate(goods);
            EconomyConfiguration.getInstance().setPlayerUpdatedAtTime(player);
            String temp = catalog + "~" + goods + "~" + player;
            FileUtils.writeToFile("Timestamps.txt", temp, mContext);
        }
    }

    /**
     * Writes the older two-field line. An empty timestamp takes effect only with BOTH_TIMESTAMPS,
     * and a non-empty one is ignored with that type. The line written has no player field.
     */
    @Deprecated
    public void setTimestamps(String timestamp, int type) {
        if (timestamp == null || timestamp.length() == 0) {

            //An empty timestamp only has an effect with BOTH_TIMESTAMPS, which clears both timestamps
            if (type == BOTH_TIMESTAMPS) {
                EconomyConfiguration.sharedConfiguration().setLastCatalogFetchDate("");
                EconomyConfiguration.sharedConfiguration().setLastGoodsFetchDate("");
                FileUtils.writeToFile("Timestamps.txt", "~", mContext);
            }
        }
        else {
            // The catalog timestamp is written only when it differs from the stored one, together
            // with the current goods value.
            if (type == CATALOG_TIMESTAMP &&
                    !timestamp.equals(EconomyConfiguration.sharedConfiguration().getLastCatalogFetchDate())) {
                EconomyConfiguration.sharedConfiguration().setLastCatalogFetchDate(timestamp);
                timestamp += "~" + EconomyConfiguration.sharedConfiguration().getLastGoodsFetchDate();
                FileUtils.writeToFile("Timestamps.txt", timestamp, mContext);
            }
            else if (type == GOODS_TIMESTAMP &&
                    !timestamp.equals(EconomyConfiguration.sharedConfiguration().getLastGoodsFetchDate())) {
                // Same as the catalog case, with the goods value written after the current catalog
                // value.
                EconomyConfiguration.sharedConfiguration().setLastGoodsFetchDate(timestamp);
                timestamp = EconomyConfiguration.sharedConfiguration().getLastCatalogFetchDate() + "~" + timestamp;
                FileUtils.writeToFile("Timestamps.txt", timestamp, mContext);
            }
        }
    }

    public String getLoginIdentification() {
        // Follows the same lazy read as getServerZid: the file is read while the field is null,
        // and an empty string is turned back into null.
        if (mLoginIdentification == null) {
            mLoginIdentification = FileUtils.readFromFile("LoginIdentification.txt", mContext);
        }

        //If it doesnt already exist, null out the value
        if (mLoginIdentification != null && mLoginIdentification.length() == 0) {
            mLoginIdentification = null;
        }

        return mLoginIdentification;
    }

    public void setLoginIdentification(String loginIdentification) {
        // Writes to the file only when the identification is unknown or has changed. The field is
        // always set.
        if (mLoginIdentification == null || !mLoginIdentification.equals(loginIdentification)) {
            FileUtils.writeToFile("LoginIdentification.txt", loginIdentification, mContext);
        }

        mLoginIdentification = loginIdentification;
    }

    public void updatePricesFromPaymentProvider(Map<String, String> prices) {
        // The catalog is read from the data home, prices are updated item by item, and the cache
        // is refreshed once at the end. Items without a SKU are skipped.
        Catalog catalog = mCatalogDataHome.getCatalog();
        Iterator<Item> itemIterator = catalog.getAllItems().iterator();
        while (itemIterator.hasNext()) {
            Item item = itemIterator.next();
            String itemSku = item.getSku();
            if (itemSku != null) {
                if (prices.containsKey(itemSku)) {
                    // The item's own Price object gets its display text changed in place and is
                    // then written back under the item's SKU.
                    Price price = item.getLocalizedPrice();
                    price.setDisplayPrice(prices.get(itemSku));
                    mCatalogDataHome.updateLocalizedPriceFromPaymentSource(itemSku, price);
                }
                // The original price is looked up by the original SKU but stored under the item's
                // SKU.
                String originalitemSku = item.getOriginalSku();
                // An item without an original localized price has none to update.
                if (prices.containsKey(originalitemSku) && item.getOriginalLocalizedPrice() != null) {
                    Price price = item.getOriginalLocalizedPrice();
                    price.setDisplayPrice(prices.get(originalitemSku));
                    mCatalogDataHome.updateOriginalPriceFromPaymentSource(itemSku, price);
                }
            }
        }
        mInMemoryCache.setCatalog(mCatalogDataHome.getCatalog());
    }

    private String generateChecksum(String content) {
        // The checksum is keyed with the client receipt key from EconomyConfiguration, so
        // signatures can match only when the key configured here is the one the server used.
        String secret = EconomyConfiguration.sharedConfiguration().getClientReceiptKey();
        String checksum = SignatureGenerator.generate(content, secret);

        EconomyLog.d(LOG_TAG, "Checksum was generated. checksum=" + checksum);
        return checksum;
    }

    /**
     * Event queue access goes straight to the event tracking data home. Nothing here caches
     * events.
     */
    public boolean addEventToQueue(TrackingEvent trackingEvent) {
        return mEventTrackingDataHome.addEventToQueue(trackingEvent);
    }

    public boolean updateEventInQueue(TrackingEvent trackingEvent) {
        return mEventTrackingDataHome.updateEventInQueue(trackingEvent);
    }

    public List<TrackingEvent> getAllEvents() {
        return mEventTrackingDataHome.getAllEventsInQueue();
    }
    public List<TrackingEvent> getEvents() {
        return mEventTrackingDataHome.getEvents();
    }


    public boolean removeAllEvents(List<TrackingEvent> trackingEvents) {
        return mEventTrackingDataHome.deleteEventsInQueue(trackingEvents);
    }

    /**
     * This getter and the three below read from the user account database, not from the cache.
     */
    public Map<String, Long> getBalances() {
        return mUserAccountDataHome.getBalances();
    }

    public Map<String, Long> getBalancesFromRealSpend() {
        return mUserAccountDataHome.getBalancesFromRealSpend();
    }

    public Map<String, Integer> getInventory() {
        return mUserAccountDataHome.getInventory();
    }

    public Map<String, Date> getInventoryExpiries() {
        return mUserAccountDataHome.getInventoryExpiries();
    }

    public void removeAllFinishedVirtualTransactions() {
        mTransactionHistoryDataHome.removeAllFinishedVirtualTransactions();
    }

    /**
     * Reads from the app's bundled assets, not from internal storage. A missing asset raises
     * IOException and is logged at info level. Any other failure, such as malformed JSON, is
     * logged as an error. Both return null, which loadOfflineCatalog treats as "try the next
     * file".
     */
    private JSONObject getJsonFromFile(String file){
        JSONObject json = null;
        try {
            InputStream is = mContext.getAssets().open(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"),8);
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                // Lines are joined with "\n". The text is only parsed as JSON, so the line endings
                // have no effect on the result.
                sb.append(line + "\n");
            }
            String result = sb.toString();

            json = new JSONObject(result);
            EconomyLog.i(LOG_TAG, "Loaded " + file);
        }catch(IOException e){
            EconomyLog.i(LOG_TAG, "Failed to load offline catalog data (it likely doesnt exist): "+e.getLocalizedMessage());
        }catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Failed to load offline catalog json: " + e.getLocalizedMessage());
        }
        return json;
    }

}
