package com.meldelix.sdk.economy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.meldelix.sdk.economy.core.EconomyHttpClientBuilder;
import com.meldelix.sdk.economy.core.EconomyHttpClientBuilderManager;
import com.meldelix.sdk.economy.exception.AccountDataNotAvailableException;
import com.meldelix.sdk.economy.listener.ApplyCouponListener;
import com.meldelix.sdk.economy.listener.CustomAttributesListener;
import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.listener.RealMoneyPurchaseHistoryListener;
import com.meldelix.sdk.economy.listener.ScreenPurchaseListener;
import com.meldelix.sdk.economy.listener.StartupListener;
import com.meldelix.sdk.economy.listener.TransactionHistoryListener;
import com.meldelix.sdk.economy.localstorage.GameConfigData;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.localstorage.PlayerData;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Catalog;
import com.meldelix.sdk.economy.model.Cohort;
import com.meldelix.sdk.economy.model.Counter;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.PurchaseTrackingEvent;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.periodicTasks.PeriodicCounterSender;
import com.meldelix.sdk.economy.periodicTasks.PeriodicEventSender;
import com.meldelix.sdk.economy.periodicTasks.PeriodicSyncTask;
import com.meldelix.sdk.economy.periodicTasks.PeriodicTaskManager;
import com.meldelix.sdk.economy.periodicTasks.PeriodicTransactionSender;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.remoteservice.RemoteService;
import com.meldelix.sdk.economy.stores.StoreFront;
import com.meldelix.sdk.economy.stores.amazon.AmazonStoreFront;
import com.meldelix.sdk.economy.stores.cn360.Cn360StoreFront;
import com.meldelix.sdk.economy.stores.google.GooglePlayStoreFront;
import com.meldelix.sdk.economy.util.AdditionalCurrencyGranter;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.DefaultProfiler;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.Profiler;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Economy API Manager Class
 */
public class EconomyManager {

    /**
     * Environment to use for testing
     */
    public static enum TestEnvironment {
        NONE, SMOKE, STAGING, STAGING_HTTP_DIRECT, DEVELOPMENT, STAGING_HYBRID, SMOKE_HYBRID
    }

    public static enum InstallationSource {
        GOOGLE_PLAY_STORE, AMAZON_APP_STORE, APPLE_APP_STORE, CN_360
    }

    private static final String MANAGER_INIT = "EconomyManager.initialize";

    private static final String FETCH_PLAYER = "EconomyManager.fetchUserAcountData";

    private static final String FETCH_CURRENCIES_AND_GOODS = "EconomyManager.fetchCurrenciesAndGoods";

    private static final String FETCH_CATALOG = "EconomyManager.fetchCatalog";

    private static final String FETCH_CUSTOM_ATTRIBUTES = "EconomyManager.fetchCustomAttributes";

    private static final String STORE_CUSTOM_ATTRIBUTES = "EconomyManager.storeCustomAttributes";

    private static final String LOG_TAG = EconomyManager.class.getSimpleName();

    /**
     * The singleton instance.
     */
    private static EconomyManager mInstance = null;

    /**
     * The application context.
     */
    private Context mContext;

    /**
     * A listener.
     */
    private EconomyListener mPrimaryListener;

    private PeriodicTransactionSender mPeriodicTransactionSender;
    private PeriodicEventSender mPeriodicEventSender;
    private PeriodicSyncTask mPeriodicSyncTask;

    /**
     * true to re-sync the player data
     */
    private volatile boolean mNeedToReSyncPlayerData = true;

    /**
     * Store front
     */
    private StoreFront mStoreFront;

    private final AtomicBoolean mFetchingStartupData = new AtomicBoolean(false);

    private Profiler mProfiler = DefaultProfiler.getInstance();

    private Set<String> mDuplicateSeenTransactions = new HashSet<String>();

    private String mLastSeenCatalogVersion = "";

    //Offline account creation data
    private boolean mAllowsOfflineAccountCreation = false;
    private boolean mDidOfflineAccountCreation = false;
    private Map<String, Long> mInitialCurrencyGrants;
    private Map<String, Integer> mInitialGoodGrants;
    private List<String> mCurrencyCodes;

    /**
     * Construtor for a manager object.
     */
    private EconomyManager() {
    }

    /**
     * Returns the singleton mobile economy manager
     *
     * @return The singleton instance.
     */
    public static synchronized EconomyManager getSharedManager() {
        if (null == mInstance) {
            mInstance = new EconomyManager();
        }

        return mInstance;
    }

    public void setHttpClientBuilder(EconomyHttpClientBuilder httpBuilder) {
        EconomyHttpClientBuilderManager.setHttpClientBuilder(httpBuilder);
    }

    /**
     * Retrieves the Game ID
     *
     * @return The Game ID.
     */
    public int getGameId() {
        return EconomyConfiguration.sharedConfiguration().getGameId();
    }

    /**
     * Retrieves the Game Sku ID
     *
     * @return The Game Sku ID.
     */
    public int getGameSkuId() {
        return EconomyConfiguration.sharedConfiguration().getGameSkuId();
    }

    /**
     * Retrieves the game version
     *
     * @return the game version
     */
    public String getApplicationVersion() {
        return EconomyConfiguration.sharedConfiguration().getGameVersion();
    }

    /**
     * Retrieves the client receipt key
     *
     * @return the client receipt key
     */
    public String getClientReceiptKey() {
        return EconomyConfiguration.sharedConfiguration().getClientReceiptKey();
    }

    /**
     * Returns the currently configured SNID, if any.
     *
     * @return The configured SNID, or null if not configured.
     */
    public Economy.Snid getSnid() {
        return EconomyConfiguration.sharedConfiguration().getSnid();
    }

    /**
     * Retrieves the SNUID.
     *
     * @return The SNUID. Note: could be null if HTTPS mode is configured.
     */
    public String getSnuid() {
        return EconomyConfiguration.sharedConfiguration().getSnuid();
    }

    /**
     * Retrieves the ZID.
     *
     * @return The player's ZID. Note: could be null if HTTPS mode is configured.
     */
    public String getZid() {
        return EconomyConfiguration.sharedConfiguration().getZid();
    }

    /**
     * Get Player Identifier
     */
    public String getPlayerId() {
        return EconomyConfiguration.sharedConfiguration().getPlayerId();
    }


    /**
     * Retrieves the ZID that the server believes the user has.  This will
     * initially be null, and the getZid() value will be the ZID that the
     * client believes the user has.  After a sucessful fetchAccountData, both
     * methods should return the same, and continue to do so until a merge
     * occurs.
     *
     * @return The ZID.
     */

    public String getServerZid() {
        return LocalStorage.getInstance().getServerZid();
    }

    /**
     * Retrieves the last synced transaction checkpoint.
     *
     * @return The last synced transaction checkpoint.
     */
    public int getLastSyncedCheckpoint() {
        return EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint();
    }

    /**
     * Retrieves the current transaction checkpoint.
     *
     * @return The current transaction checkpoint.
     */
    public int getCurrentCheckpoint() {
        return EconomyConfiguration.sharedConfiguration().getCurrentCheckpoint();
    }

    StoreFront getStoreFront() {
        return mStoreFront;
    }

    /**
     * Check if the economy manage has been initialized
     *
     * @return true if initialized
     */
    public boolean hasInitialized() {
        return (mContext != null);
    }


    /**
     * Initializes the Economy Manager.
     *
     * @param context             The calling application context. Must not be null.
     * @param listener            The callback listener.
     */
    public void initialize(Context context, EconomyListener listener, String gameVersion, int gameId, int gameSkuId, InstallationSource installationSource, String hmacSecret) {
        // Initialization follows a fixed order. The configuration must exist before the
        // installation source selects a store front, and the store front needs the wrapped
        // listener. The periodic tasks are registered but not started until accountSynced runs.
        EconomyLog.i(LOG_TAG, "Initializing the Economy Manager - AAAAAAAA");
        mProfiler.startProfile(MANAGER_INIT);

        // Validate the application context.
        if (null == context) {
            throw new IllegalArgumentException("context can not be null");
        }

        // Initialization is only allowed once.
        if (mContext != null) {
            throw new IllegalStateException("Cannot initialize mobile economy manager more than once.");
        }

        /** Setup the mobile economy manager **/
        // Copy the application context.
        mContext = context.getApplicationContext();

        // Wrap the listener so all calls go through us.
        mPrimaryListener = new MobileEconomyListenerProxy(listener);

        //If the publisher has Google Play Public Key in application tag under manifest load it
        try {
            // Optional: reads a Google Play public key from the manifest meta-data. A missing
            // package or missing meta-data is logged, and startup continues without the key.
            ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(
                    mContext.getPackageName(), PackageManager.GET_META_DATA
            );
            Bundle aBundle = ai.metaData;
            String myApiKey = aBundle.getString("GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY");
            if (myApiKey != null) {
                EconomyLog.i(LOG_TAG, "Google Play Public Key is " + myApiKey);
                EconomyConfiguration.sharedConfiguration().setGooglePlayBase64EncodedPublicKey(myApiKey);
            }

        } catch (PackageManager.NameNotFoundException e) {
            EconomyLog.w(LOG_TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            EconomyLog.e(LOG_TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }


        //Initialize EconomyConfiguration
        EconomyConfiguration.sharedConfiguration().initialize(gameVersion, gameId, gameSkuId, installationSource, hmacSecret);
        mProfiler.checkpoint(MANAGER_INIT, "Finished EconomyConfiguration.initialize");


        // Initialize the background components
        switch (EconomyConfiguration.sharedConfiguration().getInstallationSource()) {
            case AMAZON_APP_STORE:
                mStoreFront = new AmazonStoreFront();
                break;


            case GOOGLE_PLAY_STORE:
                mStoreFront = new GooglePlayStoreFront();
                break;


            case CN_360:
                mStoreFront = new Cn360StoreFront();
                break;


            case APPLE_APP_STORE:
                throw new RuntimeException("Apple is not supported on Android");
        }

        mStoreFront.initialize(mContext, mPrimaryListener);

        EconomyLog.i(LOG_TAG, "counter :: Initialize economy manager!!");
        mPeriodicTransactionSender = new PeriodicTransactionSender();
        PeriodicTaskManager.getInstance().addTask(mPeriodicTransactionSender);

        mPeriodicEventSender = new PeriodicEventSender();
        PeriodicTaskManager.getInstance().addTask(mPeriodicEventSender);
        mPeriodicSyncTask = new PeriodicSyncTask();
        PeriodicTaskManager.getInstance().addTask(mPeriodicSyncTask);
        PeriodicTaskManager.getInstance().addTask(new PeriodicCounterSender());
        RemoteService.getInstance().initialize(mContext);
        mProfiler.checkpoint(MANAGER_INIT, "Finished RemoteService.initialize");
        LocalStorage.getInstance().initialize(mContext);
        mProfiler.checkpoint(MANAGER_INIT, "Finished LocalStorage.initialize");
        EconomyTrackHelper.initialize(mContext);
        mProfiler.checkpoint(MANAGER_INIT, "Finished EconomyTrackHelper.initialize");

        mProfiler.stopProfileAndPrint(MANAGER_INIT, true);
    }

    /**
     * Sets the test environment
     *
     * @param testEnvironment
     */
    public void setUseTestEnvironment(TestEnvironment testEnvironment) {
        EconomyConfiguration.sharedConfiguration().setUseTestEnvironment(testEnvironment);
        // The two HTTP test environments also set their API URL and plain HTTP mode. The remote
        // service is initialized again so a change after initialize() takes effect.
        if (testEnvironment == TestEnvironment.STAGING_HTTP_DIRECT) {
            EconomyConfiguration.sharedConfiguration().setOverrideApiUrl("http://api.staging.economy.example/v2/");
            EconomyConfiguration.sharedConfiguration().setNetworkMode(EconomyConfiguration.NetworkMode.HTTP);
        } else if (testEnvironment == TestEnvironment.DEVELOPMENT) {
            EconomyConfiguration.sharedConfiguration().setOverrideApiUrl("http://api.dev.economy.example/v2/");
            EconomyConfiguration.sharedConfiguration().setNetworkMode(EconomyConfiguration.NetworkMode.HTTP);
        }
        if (mContext != null) {
            RemoteService.getInstance().initialize(mContext);
        }
    }

    /**
     * Enables developer mode in the economy SDK.
     *
     * @param developerMode
     */
    public void setUseDeveloperMode(boolean developerMode) {
        EconomyConfiguration.sharedConfiguration().setUseDeveloperMode(developerMode);
    }

    /**
     * Sets the client time.
     *
     * @param time
     */
    public void setClientTime(String time) {
        EconomyConfiguration.sharedConfiguration().setClientTime(time);
    }

    /**
     * Sets whether the current client time is used.
     *
     * @param useCurrentTime
     */
    public void setUseCurrentClientTime(boolean useCurrentTime) {
        EconomyConfiguration.sharedConfiguration().setUseCurrentClientTime(useCurrentTime);
    }

    /**
     * Enables logging MobileEconomy logs to the console.
     */
    public void enableLogging() {
        EconomyLog.enableLogging();
    }

    /**
     * Disables logging SDK logs to the console.
     */
    public void disableLogging() {
        EconomyLog.disableLogging();
    }

    /**
     * To check if economy manager has started or not for the user.
     *
     * @return true or false
     */
    public boolean hasStarted() {
        // Started means the resync flag is clear and the in-memory cache holds data.
        return !mNeedToReSyncPlayerData && hasData();
    }

    /**
     * To set Debug SNID
     *
     * @param snid
     */
    public void setTrackSnid(Economy.Snid snid) {
        EconomyConfiguration.sharedConfiguration().setTrackSnid(snid);
    }

    /**
     * To set Debug ClientId
     *
     * @param clientId
     */
    public void setTrackClientId(int clientId) {
        EconomyConfiguration.sharedConfiguration().setTrackClientId(clientId);
    }

    /**
     * Must be configured before startup is called, or it will not take effect!
     * <p/>
     * Allows the account to be created in offline mode when the server is not available, using the given data
     * <p/>
     * NOTE: Virtual Currency Grant can not be offered in this mode
     *
     * @param currencyCodes
     * @param initialCurrencyGrants
     * @param initialGoodGrants
     */
    public void allowOfflineAccountCreation(List<String> currencyCodes, Map<String, Long> initialCurrencyGrants, Map<String, Integer> initialGoodGrants) {
        // This must be called before startup, because runStartup only reads these fields when the
        // startup fetch fails. The maps and list are kept by reference.
        mAllowsOfflineAccountCreation = true;
        mInitialCurrencyGrants = initialCurrencyGrants;
        mInitialGoodGrants = initialGoodGrants;
        mCurrencyCodes = currencyCodes;
    }

    /**
     * Disables the ability to create an account offline, if this was previously enabled by allowOfflineAccountCreation
     */
    public void disallowOfflineAccountCreation() {
        mAllowsOfflineAccountCreation = false;
        mInitialCurrencyGrants = null;
        mInitialGoodGrants = null;
        mCurrencyCodes = null;
    }

    /**
     * Starts up the mobile economy manager.  Note: must be called even if not in production mode!
     *
     * @param snid               A Meldelix SNID value.
     * @param snuid              A SNUID value.
     * @param token              A signed token provided by the developer's server.  Can be null if
     *                           running in STAGING_HTTP_DIRECT mode.
     * @param zid                A ZID value.
     * @param playerId           A playerId value.
     * @param playerSyncInterval How often to re-sync player data with the server.  Note: please give some thought
     *                           to how often to sync player data with the server.  You can get the basic game operational,
     *                           and load cached server data, while doing a fresh sync with the server in the background.
     * @param fullSyncInterval   How often to do a full re-sync.
     * @param listener           Callback listener for results.
     */
    public void startup(Economy.Snid snid,
                        String snuid,
                        String token,
                        String zid,
                        String playerId,
                        double playerSyncInterval,
                        double fullSyncInterval,
                        StartupListener listener) {

        EconomyConfiguration.sharedConfiguration().setSnuidAndToken(snid, snuid, token, zid, playerId);

        runStartup(snid, null, snuid, playerId, (long) playerSyncInterval, (long) fullSyncInterval, -1, listener);
    }

    /**
     * Starts the Mobile Economy in Peer-To-Peer mode by both the clients in Online and Offline mode and sync the checkpoints.
     *
     * @param snid                    A Meldelix SNID value.
     * @param snuid                   A SNUID value.
     * @param token                   A signed token provided by the developer's server.  Can be null if
     *                                running in STAGING_HTTP_DIRECT mode.
     * @param zid                     A ZID value.
     * @param playerId                A playerId value.
     * @param playerSyncInterval      How often to re-sync player data with the server.  Note: please give some thought
     *                                to how often to sync player data with the server.  You can get the basic game operational,
     *                                and load cached server data, while doing a fresh sync with the server in the background.
     * @param fullSyncInterval        How often to do a full re-sync.
     * @param lastSyncedCheckpoint    checkpoint to determine the last snyced state of the game.
     * @param listener                Callback listener for results.
     */
    public void startup(Economy.Snid snid,
                        String snuid,
                        String token,
                        String zid,
                        String playerId,
                        double playerSyncInterval,
                        double fullSyncInterval,
                        int lastSyncedCheckpoint,
                        StartupListener listener) {
        EconomyConfiguration.sharedConfiguration().setSnuidAndToken(snid, snuid, token, zid, playerId);
        runStartup(snid, null, snuid, playerId, (long) playerSyncInterval, (long) fullSyncInterval, lastSyncedCheckpoint, listener);
    }

    /**
     * To merge 2 players in Peer-To-Peer mode.
     *
     * @param otherSnid
     * @param otherZid
     * @param otherPlayerId
     * @param otherToken
     * @param listener
     */
    public void merge(Economy.Snid otherSnid, String otherZid, String otherPlayerId, String otherToken, StartupListener listener) {
        // The merge stops the periodic work first, then stores the other player's identity and
        // runs a forced merge fetch. Its result is reported like a startup with no cache.
        stop();
        EconomyConfiguration.sharedConfiguration().setOtherSnidZidPlayerIdAndToken(otherSnid, otherZid, otherPlayerId, otherToken);
        runMerge(listener);
    }

    /**
     * Called by the periodic sync task. It first waits in 5 second steps, for up to 300000 ms (5
     * minutes), while transactions are still being sent. An interrupt or the timeout skips this
     * sync round entirely.
     */
    public void syncData(final PeriodicSyncTask task, final Date syncLastRun, final Date fullSyncLastRun) {
        long startTime = System.currentTimeMillis();
        long timeout = 300000; //5 minutes
        while (EconomyTransactionManager.getInstance().isSendingTransactionToServer()) {
            EconomyLog.i(LOG_TAG, "Waiting for transactions to send to server");
            //pause for 5 seconds
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                EconomyLog.e(LOG_TAG, "Failed to wait for transactions to send to server.");
                return;
            }
            if (System.currentTimeMillis() - startTime > timeout) {
                EconomyLog.e(LOG_TAG, "Timed out waiting for transactions to send to server.");
                return;
            }
        }

        final Date currentDate = new Date();
        // A full sync takes priority over a player data sync when both are due. The intervals are
        // in milliseconds, because they are compared with Date.getTime differences.
        if (currentDate.getTime() - fullSyncLastRun.getTime() >= task.mFullSyncInterval) {
            EconomyLog.i(LOG_TAG, "Sync full data");
            // Sending transactions is paused during the fetch so the player data and the
            // transaction queue do not change under each other. Both callbacks must unpause, or
            // sending stays stopped.
            EconomyTransactionManager.getInstance().pauseSendingTransactions();
            fetchStartupData(new GenericRequestListener() {
                @Override
                public void onSuccess() {
                    EconomyTransactionManager.getInstance().unpauseSendingTransactions();
                    mPrimaryListener.onSync(true);
                }

                @Override
                public void onError(EconomyErrorCode errorCode, String message) {
                    EconomyLog.e(LOG_TAG, "Failed to complete full re-sync on timer fired. fetchStartupData failed with error: " + errorCode + " - " + message);
                    EconomyTransactionManager.getInstance().unpauseSendingTransactions();
                    mPrimaryListener.onSyncFailed(EconomyErrorCode.ServerCommunicationError, "Could not sync data at this time.");
                }
            });
        } else if (currentDate.getTime() - syncLastRun.getTime() >= task.mInterval) {
            EconomyLog.i(LOG_TAG, "Sync player data");
            EconomyTransactionManager.getInstance().pauseSendingTransactions();
            fetchPlayerDetails(new GenericRequestListener() {
                @Override
                public void onSuccess() {
                    EconomyTransactionManager.getInstance().unpauseSendingTransactions();
                    // Passing false records a player data sync rather than a full sync.
                    task.updateLastRun(false, currentDate);
                    mPrimaryListener.onSync(false);
                }

                @Override
                public void onError(EconomyErrorCode errorCode, String message) {
                    EconomyLog.e(LOG_TAG, "Failed to re-sync inventory & balances on timer fired. fetchUserAccountData failed with error: " + errorCode + " - " + message);
                    EconomyTransactionManager.getInstance().unpauseSendingTransactions();
                    mPrimaryListener.onSyncFailed(EconomyErrorCode.ServerCommunicationError, "Could not sync data at this time.");
                }
            });
        } else {
            EconomyLog.i(LOG_TAG, "Skip sync economy.  Not necessary.");
        }
    }

    /**
     * Disables the periodic tasks of the mobile economy manager.
     */
    public void disableTimers() {
        PeriodicTaskManager.getInstance().disableTasks();
    }

    /**
     * Re-enables the periodic tasks of the mobile economy manager.
     */
    public void reenableTimers() {
        PeriodicTaskManager.getInstance().reenableTasks();
    }

    /**
     * Shuts down the mobile economy manager and stops the remote service.
     * This method should always be called in Android Activity.onDestrooy()
     */
    public void stop() {
        EconomyLog.i(LOG_TAG, "Stop Economy Manager");
        // stop() sets the resync flag, so every data accessor throws
        // AccountDataNotAvailableException until the next successful startup.
        // The tasks stay registered, so the next successful startup starts them again.
        PeriodicTaskManager.getInstance().stopTasks();
        RemoteService.getInstance().setRemoteServiceStopped(true);
        mNeedToReSyncPlayerData = true;
    }

    /**
     * Clears all local data and closes economy.  This can be called
     * when a user logs out of the game.
     */
    public void tearDown() {
        EconomyLog.w(LOG_TAG, "Tearing down Economy Manager");
        clearAllData();
        close();
    }

    /**
     * Close the local storage and rpc service.  This will be called in tear down.
     * <p/>
     * Note that this is only called to dispose the mobile economy
     * manager.
     */
    public void close() {
        EconomyLog.i(LOG_TAG, "Close Economy Manager");
        // After close(), hasInitialized() is false and initialize() may be called again; it
        // registers new periodic tasks.
        stop();
        PeriodicTaskManager.getInstance().destroy();
        mContext = null;
        mPrimaryListener = null;
        LocalStorage.getInstance().onDestroy();
        RemoteService.getInstance().onDestroy();
    }

    /**
     * Provides a formatted string with the price in the Google Play user's locale
     *
     * @param price
     * @return the formatted price
     */
    public String getPriceInStoreLocale(Price price) {
        // A store-supplied display price is used as it is. Otherwise the amount is formatted.
        if (price.getDisplayPrice() != null) {
            return price.getDisplayPrice();
        } else {
            return getPriceInStoreLocale(price.getPriceAsDouble(), price.getCurrencyCode());
        }
    }

    /**
     * Get the formatted price for a given amount
     *
     * @param price
     * @param currencyCode
     * @return
     */
    public String getPriceInStoreLocale(double price, String currencyCode) {

        // The formatter uses the device's default locale, with the currency set from the code.
        // Currency.getInstance throws for a code it does not know rather than returning null.
        NumberFormat formatter = NumberFormat.getCurrencyInstance();

        Currency currency = Currency.getInstance(currencyCode);
        EconomyLog.e(LOG_TAG, "PRINCEINSTORELOG: GOT CURRENCY");
        if (currency == null) {
            EconomyLog.e(LOG_TAG, "PRINCEINSTORELOG: NULL CURRENCY");
            EconomyLog.e(LOG_TAG, Double.toString(price));
            EconomyLog.e(LOG_TAG, currencyCode);
            return Double.toString(price) + " " + currencyCode;
        } else {
            EconomyLog.e(LOG_TAG, "PRINCEINSTORELOG: NOT NULL CURRENCY");
        }

        formatter.setCurrency(currency);

        EconomyLog.e(LOG_TAG, "PRINCEINSTORELOG: AFTER FORMATTER");

        String returnString = formatter.format(price);

        EconomyLog.e(LOG_TAG, "PRINCEINSTORELOG: RESULT STRING: " + returnString);

        return formatter.format(price);
    }

    /**
     * Retrieves the economy catalog from the server and saves
     * the data to the local storage.  This is optional, and all of the
     * information is returned as part of fetchAccountData as well.
     * <p/>
     * Note: Economy catalog must be set up properly in the developer console
     * so this works.
     *
     * @param listener
     */
    public void fetchCatalog(final GenericRequestListener listener) {
        mProfiler.startProfile(FETCH_CATALOG);
        checkStartupHasFinished();
        mProfiler.checkpoint(FETCH_CATALOG, "checkStartupHasFinished() has finished");
        mProfiler.checkpoint(FETCH_CATALOG, "checkCatalogMode() has finished");

        EconomyTrackHelper.logCatalogFetchInitiated();
        RemoteService.getInstance().fetchItemCatalog(new RemoteRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                LocalStorage.getInstance().updateCatalog(data);
                // After a catalog update, the store front prices are refreshed so displayed prices
                // follow the new catalog.
                mStoreFront.updateItemPrices();
                EconomyTrackHelper.logCatalogFetchSuccess();
                listener.onSuccess();
                mProfiler.stopProfileAndPrint(FETCH_CATALOG, true);
            }

            @Override
            public void onError(int errorCode, String message, JSONObject data) {
                EconomyTrackHelper.logCatalogFetchFailure(Integer.toString(errorCode));
                listener.onError(EconomyErrorCode.ServerCommunicationError, message);
                mProfiler.stopProfileAndPrint(FETCH_CATALOG, false);
            }
        });
    }

    /**
     * Retrieves the currencies and goods data from the server and saves
     * the data to the local storage.  This is not needed if fetchCatalog is used because
     * this info is returned as part of that method as well.
     *
     * @param listener
     */
    public void fetchCurrenciesAndGoods(final GenericRequestListener listener) {
        mProfiler.startProfile(FETCH_CURRENCIES_AND_GOODS);
        checkStartupHasFinished();
        mProfiler.checkpoint(FETCH_CURRENCIES_AND_GOODS, "checkStartupHasFinished() has finished");
        mProfiler.checkpoint(FETCH_CURRENCIES_AND_GOODS, "checkCatalogMode() has finished");

        EconomyTrackHelper.logCurrenciesAndGoodsFetchInitiated();

        RemoteService.getInstance().fetchCurrenciesAndGoods(new RemoteRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    // Currencies are stored before goods. The caller's onSuccess runs before the
                    // catalog version check.
                    List<com.meldelix.sdk.economy.model.Currency> currencies = LocalStorage.getInstance().parseCurrency(data.getJSONObject("virtual_currency_config"));
                    LocalStorage.getInstance().setCurrencyConfig(currencies);

                    LocalStorage.getInstance().updateGoods(data);
                    EconomyTrackHelper.logCurrenciesAndGoodsFetchSuccess();
                    listener.onSuccess();

                    if (data != null) {
                        handleCatalogVersion(data.optString("catalog_version"));
                    }
                } catch (JSONException e) {
                    listener.onError(EconomyErrorCode.ParseError, e.getLocalizedMessage());
                }

                mProfiler.stopProfileAndPrint(FETCH_CURRENCIES_AND_GOODS, true);
            }

            @Override
            public void onError(int errorCode, String message, JSONObject data) {
                EconomyTrackHelper.logCurrenciesAndGoodsFetchFailure(Integer.toString(errorCode));
                listener.onError(EconomyErrorCode.ServerCommunicationError, message);
                mProfiler.stopProfileAndPrint(FETCH_CURRENCIES_AND_GOODS, false);

                if (data != null) {
                    handleCatalogVersion(data.optString("catalog_version"));
                }
            }
        });
    }

    /**
     * Fetches the player details from the server.
     *
     * @param listener
     */
    public void fetchPlayerDetails(final GenericRequestListener listener) {
        mProfiler.startProfile(FETCH_PLAYER);
        EconomyTrackHelper.logPlayerDetailsFetchInitiated();

        RemoteService.getInstance().fetchUserAccountData(new RemoteRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                try {
                    JSONObject playerJson = jsonResponse.getJSONObject("player");

                    PlayerData playerData = LocalStorage.getInstance().parsePlayerData(playerJson);

                    if (!LocalStorage.getInstance().checkPlayerDataSignatures(playerData)) {
                        EconomyTrackHelper.logSignatureError("playerData");
                        listener.onError(EconomyErrorCode.ServerCommunicationError, "could not verify data signature");
                    } else {

                        // Server player data is applied only with no outstanding transactions.
                        // Otherwise only the server ZID is stored, for the same reason as in the
                        // startup listener.
                        if (!EconomyTransactionManager.getInstance().hasTransactions()) {
                            //If there's anything locally, let's re-apply those transactions to the new player data
                            EconomyTransactionManager.getInstance().applyLocalTransactions(playerData);
                            LocalStorage.getInstance().setPlayerData(playerData);
                        } else {
                            //If we have outstanding transactions and we setPlayerData without applying those transactions it will cause problems server-side.
                            //So we'll just ignore any playerData returned by the server while we have outstanding transactions.
                            EconomyLog.i(LOG_TAG, "Skipping set player data because of outstanding transactions.");
                            LocalStorage.getInstance().setServerZid(playerData.getZid());
                        }

                        if (EconomyConfiguration.sharedConfiguration().getZid() == null) {
                            EconomyConfiguration.sharedConfiguration().setZid(playerData.getZid());
                        }

                        LocalStorage.getInstance().updatePlayerMessages(playerJson);

                        EconomyTrackHelper.logPlayerDetailsFetchSuccess();
                        listener.onSuccess();

                        // The catalog version check runs after the caller's onSuccess. A changed
                        // version may start a background catalog fetch.
                        if (jsonResponse != null) {
                            handleCatalogVersion(jsonResponse.optString("catalog_version"));
                        }
                    }
                } catch (JSONException e) {
                    EconomyTrackHelper.logParseError("player");
                    EconomyLog.e(LOG_TAG, "Could not parse account json properly", e);
                    listener.onError(EconomyErrorCode.ParseError, e.getLocalizedMessage());
                }
            }

            @Override
            public void onError(int errorCode, String message, JSONObject data) {
                EconomyTrackHelper.logPlayerDetailsFetchFailure(Integer.toString(errorCode));
                listener.onError(EconomyErrorCode.ServerCommunicationError, message);

                if (data != null) {
                    handleCatalogVersion(data.optString("catalog_version"));
                }
            }
        });
    }

    /**
     * Returns the entire catalog and its categories
     *
     * @return the catalog
     */
    public Catalog getCatalog() {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getCatalog();
    }

    /**
     * Returns a list of all of the goods that the player has ever owned, with their
     * current quantity (which may be zero)
     *
     * @return a list of all goods the player currently owns.
     */
    public List<Good> getGoods() {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getGoods();
    }

    /**
     * Returns a list of all of the goods that the player has ever owned, with their
     * current quantity (which may be zero), of the requested type
     *
     * @param type the good type to filter by
     * @return a list of all goods the player currently owns.
     */
    public List<Good> getGoods(String type) {
        checkStartupHasFinished();
        final List<Good> goodsOfType = new ArrayList<Good>();
        // A null type returns an empty list rather than every good.
        if (type == null) {
            return goodsOfType;
        } else {
            final List<Good> allGoods = LocalStorage.getInstance().getInMemoryCache().getGoods();
            for (final Good good : allGoods) {
                if (type.equals(good.getType())) {
                    goodsOfType.add(good);
                }
            }
            return goodsOfType;
        }
    }

    /**
     * Returns a single good by code
     * <p/>
     * Location of the Good code can be found on the Economy Service website in
     * the Catalog --> Goods page.
     * <p/>
     * For virtual currency, the fetchCatalog method must be called first
     *
     * @param goodCode
     * @return
     */
    public Good getGoodByCode(String goodCode) {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getGood(goodCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Before initialize() there is no store front, so the result is false and the request code
        // is 0.
        if (mStoreFront == null) {
            return false;
        } else {
            return mStoreFront.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public int getActivityRequestCode() {
        return (mStoreFront == null) ? 0 : mStoreFront.getActivityRequestCode();
    }

    /**
     * Purchases an item using real money, using the Android IAB process
     *
     * @param item the item to be purchased
     * @param activity The activity that the IAB process is started from.  In standard usage, this will be YOUR main activity
     * @param additionalProperties The Google Play Promotional Code will go inside this map
     * @param additionalCurrencyGrant The AdditionalCurrencyGrant you want to grant as part of this transaction
     */
    public void purchase(Item item, Activity activity, Map<String, String> additionalProperties, Map<String, Long> additionalCurrencyGrant) throws AccountDataNotAvailableException {
        // A null grant map is refused. The grant is folded into additionalProperties before the
        // normal purchase runs.
        if (additionalCurrencyGrant == null) {
            throw new IllegalArgumentException("additionalCurrencyGrant cannot be null");
        } else {
            AdditionalCurrencyGranter.prepareAdjustment(additionalProperties, additionalCurrencyGrant);
            purchase(item, activity, additionalProperties);
        }
    }


    /**
     * Purchases an item using real money, using the Android IAB process.  If you have added AdditionalCurrencyGranters, they will be attached to this purchase
     *
     * @param item the item to be purchased
     * @param activity The activity that the IAB process is started from.  In standard usage, this will be YOUR main activity
     * @param additionalProperties The Google Play Promotional Code will go inside this map
     * @throws AccountDataNotAvailableException if EconomyConnection is still syncing with the server
     */
    public void purchase(Item item, Activity activity, Map<String, String> additionalProperties) throws AccountDataNotAvailableException {
        checkStartupHasFinished();

        // The item is validated only after the startup check, so a missing startup is reported
        // first.
        if (item == null || item.getSku() == null) {
            throw new IllegalArgumentException("Item is null or does not contain sku");
        }

        EconomyTrackHelper.logRealMoneyPurchaseInitiated();

        // The SCREEN_ON event creates the purchase id, which every later tracking event and the
        // store front reuse. The events of one purchase are joined by this id.
        PurchaseTrackingEvent event = new PurchaseTrackingEvent(null,
                PurchaseTrackingEvent.PurchaseEventName.SCREEN_ON,
                null,
                (String)null,
                item,1,null);

        final String trackingId = event.getPurchaseId();
        EconomyEventManager.getInstance().addToEventQueue(event);

        screenPurchase(item, new ScreenPurchaseListener() {
            @Override
            public void onSuccess(boolean reject) {
                // A server rejection ends the purchase with PurchaseRejected, and the store front
                // never sees it.
                if (reject) {
                    EconomyLog.w(LOG_TAG, "Screen purchase - REJECT!");
                    EconomyTrackHelper.logRealMoneyPurchaseScreenRejected();

                    EconomyEventManager.getInstance().addToEventQueue(
                            new PurchaseTrackingEvent(trackingId,
                                            PurchaseTrackingEvent.PurchaseEventName.SCREEN_REJECTED,
                                            null,
                                            "Screen Purchase was Rejected",
                                            item,1,null));

                    mPrimaryListener.onPurchaseError(item.getSku(), EconomyErrorCode.PurchaseRejected, "Purchase was rejected by screening process");
                } else {
                    EconomyTrackHelper.LogRealMoneyPurchaseCallPaymentProcessor();

                    EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(trackingId,
                                    PurchaseTrackingEvent.PurchaseEventName.SCREEN_SUCCEEDED,
                                    null,
                                    (String)null,
                                    item,1,null));

                    mStoreFront.purchase(item, activity, additionalProperties, trackingId);
                }
            }


            // A failed or timed-out screening still goes ahead to the store front, so a screening
            // outage never blocks a purchase.
            @Override
            public void onError(EconomyErrorCode errorCode, String errorMessage) {
                EconomyLog.w(LOG_TAG, "Screen purchase - Failure (Allow anyway!)");
                EconomyTrackHelper.LogRealMoneyPurchaseCallPaymentProcessor();
                EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(trackingId,
                                PurchaseTrackingEvent.PurchaseEventName.SCREEN_TIMED_OUT_OR_FAILED,
                                null,
                                errorMessage,
                                item,1,null));

                EconomyEventManager.getInstance().addToEventQueue(new PurchaseTrackingEvent(trackingId,
                        PurchaseTrackingEvent.PurchaseEventName.SCREEN_TIMED_OUT_OR_FAILED,
                        null,
                        errorMessage,
                        item,1,null));

                mStoreFront.purchase(item, activity, additionalProperties,trackingId);
            }
        });
    }

    /**
     * Finishes a real money purchase
     * <p>
     * This must be called to let the Google Play service know it's OK to release the funds to the developer.
     * Note that the IAPs cannot be purchased again until after the funds have been released.
     * <p>
     * If this is called multiple times for the same RealMoneyPurchase, subsequent calls have no effect
     *
     * @param realMoneyPurchase the RealMoneyPurchase that was successfully granted
     */
    public void finishPurchase(RealMoneyPurchase realMoneyPurchase) {
        // When the game config enables duplicate IAP handling, the first call for a transaction
        // identifier only records it and returns without finishing. Only a later call with the
        // same identifier, or any call when the setting is off, marks the record FINISHED and
        // finishes it with the store front. The seen set lives in memory only and is never cleared
        // here.
        if (EconomyConfiguration.sharedConfiguration().getGameConfig().duplicateHandleIap() && !mDuplicateSeenTransactions.contains(realMoneyPurchase.getTransactionIdentifier())) {
            mDuplicateSeenTransactions.add(realMoneyPurchase.getTransactionIdentifier());
        } else {
            checkStartupHasFinished();
            LocalStorage.getInstance().updateTransactionStatus(realMoneyPurchase.getTransactionIdentifier(), TransactionRecord.Status.FINISHED);
            mStoreFront.finishPurchase(realMoneyPurchase);
        }
    }

    /**
     * Finishes a real money purchase, given its transaction identifier
     * <p>
     * This must be called to let the Google Play service know it's OK to release the funds to the developer.
     * Note that the IAPs cannot be purchased again until after the funds have been released.
     * <p>
     * If this is called multiple times for the same RealMoneyPurchase, subsequent calls have no effect
     *
     * @param transactionId the transactionId of the RealMoneyPurchase that was successfully granted
     */
    public void finishPurchase(String transactionId) {
        // This looks up the stored record by identifier. Only a record holding a real money
        // purchase is finished; any other record is just logged.
        TransactionRecord transaction = LocalStorage.getInstance().getTransactionRecord(transactionId);

        if (transaction.isRealPurchase()) {
            RealMoneyPurchase purchase = (RealMoneyPurchase) transaction.getPurchase();
            finishPurchase(purchase);
        } else {
            Log.e(LOG_TAG, "Could not finishPurchase, since the transactionId does not correspond to a RealMoneyPurchase");
        }
    }

    /**
     * Prompts the server for any previous non-consumables that have been purchased by the user
     * <p>
     * These should be given back to the user like real time notifications
     */
    public void restoreNonConsumablePurchases() {
        checkStartupHasFinished();
        mStoreFront.restoreNonConsumablePurchases();
    }

    /**
     * Returns the list of currencies that the player has ever owned, with their
     * current balance (which may be zero)
     *
     * @return a List of Currency objects
     */
    public List<com.meldelix.sdk.economy.model.Currency> getCurrencies() {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getCurrencies();
    }

    /**
     * retrieves the currency by its currency code
     *
     * @param currencyCode
     * @return
     */
    public com.meldelix.sdk.economy.model.Currency getCurrency(String currencyCode) {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getCurrency(currencyCode);
    }

    /**
     * Returns all balances for all of the currencies that the player has ever owned.
     *
     * @return
     */
    public Map<String, Long> getVirtualBalances() {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getBalances();
    }

    /**
     * Returns balances from real money spend only for all of the currencies that the player has ever owned.
     *
     * @return
     */
    public Map<String, Long> getVirtualBalancesFromRealSpend() {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getBalancesFromRealSpend();
    }

    /**
     * Retrieves the amount for a given currency code.
     *
     * @param currencyCode The currency code.
     * @return The currency amount, or 0 if the code is invalid.
     */
    public long getVirtualBalance(String currencyCode) {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getBalance(currencyCode);
    }

    /**
     * Returns balance from real spend only for the currency with the requested code, or
     * 0 if the code is not valid
     *
     * @param currencyCode
     * @return
     */
    public long getVirtualBalanceFromRealSpend(String currencyCode) {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getBalanceFromRealSpend(currencyCode);
    }

    /**
     * Retrieves the item quantity for a given item identifier.
     *
     * @param goodCode The item code.
     * @return The item quantity, or 0 if the identifier is invalid.
     */
    public int getQuantityInInventory(String goodCode) {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getGoodQuantity(goodCode);
    }

    /**
     * Retrieves the full inventory for the player.
     *
     * @return An inventory map.
     */
    public Map<String, Integer> getFullInventory() {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getInventory();
    }

    /**
     * Get the inventory expiry for a particular good
     *
     * @param goodCode the good code
     * @return The expiry date of the good
     */
    public Date getInventoryExpiry(String goodCode) {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getInventoryExpiries(goodCode);
    }

    /**
     * Retrieve all Cohorts the player belongs to
     * In general, only one cohort will be defined at a time.
     *
     * @return A list of Cohort objects
     */
    public List<Cohort> getCohorts() {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getCohorts();
    }

    /**
     * Suggest whether player should be offered this for sale.
     * It should be offered if it grants no goods, or if any good it grants is unknown,
     * is not durable, or is not owned by the player.
     *
     * @param item the item to check
     * @return true if the item should be offered
     */
    public boolean shouldOfferForPurchase(Item item) {
        // An item with no good adjustments is always offered. Otherwise it is offered when any
        // granted good is unknown, consumable or not owned. Because getGoodByCode checks startup,
        // this throws before startup data is available.
        if (item == null) {
            throw new IllegalArgumentException("Item is null or does not contain sku");
        }

        boolean offer = false;

        if (item.getGoodAdjustments().size() == 0) {
            offer = true;
        }

        for (AccountAdjustmentRecord adjustment : item.getGoodAdjustments()) {
            Good good = getGoodByCode(adjustment.getCode());
            if (good == null) {
                offer = true;
                break;
            }

            if (!good.isDurable()) {
                offer = true;
                break;
            }

            if (getQuantityInInventory(good.getCode()) == 0) {
                offer = true;
                break;
            }
        }
        return offer;
    }

    /**
     * Purchases an item using virtual currencies.
     * Note: If you need to issue connected transactions, you must use the beginTransaction()
     * method, which can be found further below.
     *
     * @param item         -- the item to be purchased
     * @param currencyCode -- An optional currency code to purchase with.  If a currency code
     *                     is provided, that currency code will be applied to all of the purchaseCurrencyAdjustments
     *                     defined for the Item.  If the code is null, then all of the purchaseCurrencyAdjustments
     *                     under the Item will be applied as normal.
     * @param quantity     -- The number of those items to purchase.
     * @return
     */
    public String purchaseVirtual(Item item, String currencyCode, int quantity) {
        checkStartupHasFinished();
        // Each transaction takes the next checkpoint before it is created, so the checkpoints rise
        // in the order of the calls.
        int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().purchaseVirtual(item, currencyCode, quantity, checkpoint, LocalStorage.getInstance().getTrack());
    }

    /**
     * Grants virtual currencies and goods.
     * Note: If you need to issue connected transactions, you must use the beginTransaction()
     * method, which can be found further below.
     *
     * @param item     The item to be rewarded.
     * @param quantity The number of those items to reward.
     * @return
     */
    public String rewardVirtual(Item item, int quantity) {
        checkStartupHasFinished();
        int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().rewardVirtual(item, quantity, checkpoint, LocalStorage.getInstance().getTrack());
    }

    /**
     * Spends virtual currencies and consumes items.
     * Note: If you need to issue connected transactions, you must use the beginTransaction()
     * method, which can be found further below.
     *
     * @param item     The item to be spent.
     * @param quantity The number of those items to spend.
     * @return
     */
    public String spendVirtual(Item item, int quantity) {
        checkStartupHasFinished();
        int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().spendVirtual(item, quantity, checkpoint, LocalStorage.getInstance().getTrack());
    }

    /**
     * Exchanges virtual currencies.
     * Note: If you need to issue connected transactions, you must use the beginTransaction()
     * method, which can be found further below.
     *
     * @param item     The item to be exchanged.
     * @param quantity The number of those items to exchange.
     * @return
     */
    public String exchangeVirtual(Item item, int quantity) {
        checkStartupHasFinished();
        int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().exchangeVirtual(item, quantity, checkpoint, LocalStorage.getInstance().getTrack());
    }

    /**
     * Purchases an item using virtual currencies as a gift to another player.
     *
     * @param item             -- the item to be purchased
     * @param currencyCode     -- An optional currency code to purchase with.  If a currency code
     *                         is provided, that currency code will be applied to all of the purchaseCurrencyAdjustments
     *                         defined for the Item.  If the code is null, then all of the purchaseCurrencyAdjustments
     *                         under the Item will be applied as normal.
     * @param quantity         -- The number of those items to purchase.
     * @param targetSnid       -- The target player snid
     * @param targetZid        -- The target player ZID
     * @return
     */
    public String purchaseVirtualGift(Item item, String currencyCode, int quantity, Economy.Snid targetSnid, String targetZid) {

        checkStartupHasFinished();

        int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().purchaseVirtualGift(item, currencyCode, quantity, checkpoint, LocalStorage.getInstance().getTrack(), targetSnid, targetZid);
    }

    /**
     * Locally check the balance given an item, typically to check if a purchase can go through.
     * Note: When there are outstanding transactions, the balance the server will use the returned
     * value as it simply its user balance deducting the local balance due to the transaction
     *
     * @param item         The item that needs to be validate.
     * @param currencyCode An optional currency code to purchase with.  If a currency code
     *                     is provided, that currency code will be applied to all of the purchaseCurrencyAdjustments
     *                     defined for the Item.  If the code is null, then all of the purchaseCurrencyAdjustments
     *                     under the Item will be applied as normal.
     * @param quantity     The number of those items to check for.
     * @return true if all the balance, items count checks out, false otherwise
     */
    public boolean checkBalance(Item item, String currencyCode, int quantity) {
        checkStartupHasFinished();
        return EconomyTransactionManager.getInstance().checkBalance(item, currencyCode, quantity);
    }

    /**
     * Locally check the balance given an item, typically to check if a purchase can go through.
     * Note: When there are outstanding transactions, the balance the server will use the returned
     * value as it simply its user balance deducting the local balance due to the transaction
     *
     * @param item     The item that needs to be validate.
     * @param quantity The number of those items to check for.
     * @return true if all the balance, items count checks out, false otherwise
     */
    public boolean checkBalance(Item item, int quantity) {
        return checkBalance(item, null, quantity);
    }

    /**
     * Begins a new transaction.
     * Note: When the EconomyTransaction object that this method returns is garbage collected, an
     * "abort transaction" request will be sent to the server.  Transactions can never be reverted
     * on the device.
     *
     * @return An EconomyTransaction object.
     */
    public EconomyTransaction beginTransaction(String reason) {
        checkStartupHasFinished();
        int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().beginTransaction(reason, checkpoint, LocalStorage.getInstance().getTrack());
    }

    public String beginVirtualTransaction(String reason) {
        checkStartupHasFinished();
        int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().beginTransaction(reason, checkpoint, LocalStorage.getInstance().getTrack()).getTransactionIdentifier();
    }

    /**
     * Sets balances and goods with a transaction.
     * Note: this method is intended to be used during migration only.  Other uses are not
     * supported.
     *
     * @param balances       A map of currency codes -> currency amounts.
     * @param consumableInventory A map of consumable good codes -> quantity.
     * @param durableInventory    A map of durable good codes -> duration.
     */
    public void setBalancesAndInventory(Map<String, Long> balances, Map<String, Integer> consumableInventory, Map<String, Integer> durableInventory, boolean migration) {
        checkStartupHasFinished();
        int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        EconomyTransaction transaction = EconomyTransactionManager.getInstance().beginTransaction((migration) ? "__migration" : "__sync", checkpoint, LocalStorage.getInstance().getTrack());

        // Every known currency missing from the balances map is added with 0. The caller's map is
        // changed in place and must be mutable.
        for (com.meldelix.sdk.economy.model.Currency currency : getCurrencies()) {
            if (!balances.containsKey(currency.getCode())) {
                balances.put(currency.getCode(), 0L);
            }
        }

        // Everything is expressed as grants inside one transaction tagged "__migration" or
        // "__sync", and it is committed at once.
        for (Map.Entry<String, Long> entry : balances.entrySet()) {
            transaction.grantVirtualCurrency(entry.getKey(), entry.getValue());
        }
        if (consumableInventory != null) {
            for (Map.Entry<String, Integer> entry : consumableInventory.entrySet()) {
                transaction.grantGood(entry.getKey(), entry.getValue());
            }
        }
        if (durableInventory != null) {
            for (Map.Entry<String, Integer> entry : durableInventory.entrySet()) {
                transaction.grantGoodForDuration(entry.getKey(), entry.getValue());
            }
        }

        transaction.commitTransaction();
    }

    /**
     * Begins an idempotent transaction
     *
     * @param transactionIdentifierToIdempotentOn
     *
     * @return true if this is a valid transaction (a transaction with the same identifier has never been run).  False otherwise.
     */
    public boolean beginVirtualTransaction(String transactionIdentifierToIdempotentOn, String reason) {
        checkStartupHasFinished();
        int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().beginTransaction(transactionIdentifierToIdempotentOn, reason, checkpoint, LocalStorage.getInstance().getTrack());
    }

    /**
     * Grant virtual currency to the player in this transaction.
     *
     * @param transactionId The transaction identifier.
     * @param currencyCode  The currency code to grant.
     * @param amount        The amount to grant.
     */
    public void grantVirtualCurrency(String transactionId, String currencyCode, long amount) {
        EconomyTransactionManager.getInstance().grantVirtualCurrency(transactionId, currencyCode, amount);
    }

    /**
     * Reduce virtual currency for the player in this transaction.
     *
     * @param transactionId The transaction identifier.
     * @param currencyCode  The currency code to reduce.
     * @param amount        The amount to reduce.
     */
    public void reduceVirtualCurrency(String transactionId, String currencyCode, long amount) {
        EconomyTransactionManager.getInstance().reduceVirtualCurrency(transactionId, currencyCode, amount);
    }

    /**
     * Grant an item to the player in this transaction.
     *
     * @param transactionId The transaction identifier.
     * @param goodCode      The item code to grant.
     * @param quantity      The item quantity to grant.
     */
    public void grantGood(String transactionId, String goodCode, int quantity) {
        EconomyTransactionManager.getInstance().grantGood(transactionId, goodCode, quantity);
    }

    /**
     * Grant a durable good for a certain duration to the user
     *
     * @param transactionId The transaction identifier.
     * @param goodCode      The item code to be granted
     * @param duration      Duration in seconds
     */
    public void grantGoodForDuration(String transactionId, String goodCode, long duration) {
        EconomyTransactionManager.getInstance().grantGoodForDuration(transactionId, goodCode, duration);
    }

    /**
     * Remove goods from the user's inventory
     *
     * @param transactionId The transaction identifier
     * @param goodCode      The item code to be removed
     * @param quantity      The quantity to be removed
     */
    public void removeGood(String transactionId, String goodCode, int quantity) {
        EconomyTransactionManager.getInstance().removeGood(transactionId, goodCode, quantity);
    }

    /**
     * Checks that the user has the balance in this transaction.
     *
     * @param transactionId The transaction identifier.
     */
    public boolean checkBalance(String transactionId) {
        return EconomyTransactionManager.getInstance().checkBalance(transactionId);
    }

    public void commitTransaction(String transactionId) {
        EconomyTransactionManager.getInstance().commitTransaction(transactionId);
    }

    public void incurTransaction(String transactionId) {
        EconomyTransactionManager.getInstance().incurTransaction(transactionId);
    }

    public void commitIncurredTransactions() {
        // Incurred transactions are committed up to the current checkpoint.
        EconomyTransactionManager.getInstance().commitIncurredTransactions(EconomyConfiguration.sharedConfiguration().getCurrentCheckpoint(), true);
    }

    /**
     * Begins a new transfer transaction.
     * Note: When the EconomyTransaction object that this method returns is garbage collected, an
     * "abort transaction" request will be sent to the server.  Transactions can never be reverted
     * on the device.
     *
     * @param receiverSnid  The SNID of the receiver.  Note.  If you are using HTTP mode, this can be null.
     * @param receiverZid   The ZID of the receiver.
     * @return An EconomyTransaction object.
     */
    @Deprecated
    public EconomyTransaction beginTransferTransaction(String reason, Economy.Snid receiverSnid, long receiverZid) {
        return beginTransferTransaction(reason, receiverSnid, Long.toString(receiverZid));
    }

    /**
     * Begins a new transfer transaction.
     * Note: When the EconomyTransaction object that this method returns is garbage collected, an
     * "abort transaction" request will be sent to the server.  Transactions can never be reverted
     * on the device.
     *
     * @param receiverSnid  The SNID of the receiver.  Note.  If you are using HTTP mode, this can be null.
     * @param receiverZid   The ZID of the receiver.
     * @return The transaction identifier.
     */
    @Deprecated
    public String beginTransferVirtualTransaction(String reason, Economy.Snid receiverSnid, long receiverZid) {
        return beginTransferVirtualTransaction(reason, receiverSnid, Long.toString(receiverZid));
    }

    /**
     * Begins a new transfer transaction.
     * Note: When the EconomyTransaction object that this method returns is garbage collected, an
     * "abort transaction" request will be sent to the server.  Transactions can never be reverted
     * on the device.
     *
     * @param receiverSnid  The SNID of the receiver.  Note.  If you are using HTTP mode, this can be null.
     * @param receiverZid   The ZID of the receiver.
     * @return An EconomyTransaction object.
     */
    public EconomyTransaction beginTransferTransaction(String reason, Economy.Snid receiverSnid, String receiverZid) {
        checkStartupHasFinished();
        int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().beginTransferTransaction(reason, checkpoint, LocalStorage.getInstance().getTrack(), receiverSnid, receiverZid);
    }

    /**
     * Begins a new transfer transaction.
     * Note: When the EconomyTransaction object that this method returns is garbage collected, an
     * "abort transaction" request will be sent to the server.  Transactions can never be reverted
     * on the device.
     *
     * @param receiverSnid  The SNID of the receiver.  Note.  If you are using HTTP mode, this can be null.
     * @param receiverZid   The ZID of the receiver.
     * @return The transaction identifier.
     */
    public String beginTransferVirtualTransaction(String reason, Economy.Snid receiverSnid, String receiverZid) {
        checkStartupHasFinished();
        int checkpoint = EconomyConfiguration.sharedConfiguration().incrementCurrentCheckpoint();
        return EconomyTransactionManager.getInstance().beginTransferTransaction(reason, checkpoint, LocalStorage.getInstance().getTrack(), receiverSnid, receiverZid).getTransactionIdentifier();
    }

    /**
     * Transfer an item to the player in this transaction.
     *
     * @param transactionId The transaction identifier.
     * @param goodCode      The item code to transfer.
     * @param quantity      The item quantity to transfer.
     */
    public void transferGood(String transactionId, String goodCode, int quantity) {
        EconomyTransactionManager.getInstance().transferGood(transactionId, goodCode, quantity);
    }

    /**
     * Transfer currency to the player in this transaction.
     *
     * @param transactionId The transaction identifier.
     * @param currencyCode  The currency code to transfer.
     * @param amount        The amount to transfer.
     */
    public void transferVirtualCurrency(String transactionId, String currencyCode, long amount) {
        EconomyTransactionManager.getInstance().transferVirtualCurrency(transactionId, currencyCode, amount);
    }

    /**
     * Get a list of all virtual transactions stored on the device.
     *
     * @param listener The transaction history listener.
     */
    public void getLocalVirtualTransactionHistory(final TransactionHistoryListener listener) {
        // History is read from storage on a new thread. The listener is called on that thread for
        // both success and error.
        checkStartupHasFinished();

        // Run it asynchronously...
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    List<TransactionRecord> transactions = LocalStorage.getInstance().getAllVirtualTransactionRecords();
                    EconomyLog.d(LOG_TAG, "Sending " + transactions.size() + " transactions to history listener");

                    listener.onSuccess(transactions);
                } catch (Exception e) {
                    EconomyLog.e(LOG_TAG, "Could not read transaction history from local storage: " + e.getMessage());
                    listener.onError(EconomyErrorCode.LocalStorageAccessError, e.getMessage());
                }
            }

        }).start();
    }

    /**
     * Get a list of all real money transactions stored on the device.
     *
     * @param listener The transaction history listener.
     */
    public void getLocalRealTransactionHistory(final TransactionHistoryListener listener) {
        checkStartupHasFinished();

        // Run it asynchronously...
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    List<TransactionRecord> transactions = LocalStorage.getInstance().getAllRealTransactionRecords();
                    EconomyLog.d(LOG_TAG, "Sending " + transactions.size() + " transactions to history listener");

                    listener.onSuccess(transactions);
                } catch (Exception e) {
                    EconomyLog.e(LOG_TAG, "Could not read transaction history from local storage: " + e.getMessage());
                    listener.onError(EconomyErrorCode.LocalStorageAccessError, e.getMessage());
                }
            }

        }).start();
    }

    /**
     * Fetches the user's real money purchase history from the server
     *
     * @param listener The purchase history listener.
     */
    public void fetchRealMoneyPurchaseHistory(final RealMoneyPurchaseHistoryListener listener) {
        checkStartupHasFinished();

        // Run it asynchronously...
        new Thread(new Runnable() {
            @Override
            public void run() {
                RemoteService.getInstance().fetchRealMoneyPurchases(new JSONObject(), new RemoteRequestListener() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        try {
                            // Each entry in player.transactions becomes a RealMoneyPurchase. One
                            // bad entry fails the whole list with ParseError.
                            JSONArray arr = data.getJSONObject("player").getJSONArray("transactions");
                            List<RealMoneyPurchase> list = new ArrayList<RealMoneyPurchase>(arr.length());
                            for (int i = 0; i < arr.length(); i++) {
                                list.add(LocalStorage.parseRealMoneyPurchase(arr.getJSONObject(i)));
                            }

                            listener.onSuccess(list);
                        } catch (JSONException e) {
                            listener.onError(EconomyErrorCode.ParseError, e.getMessage());
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message, JSONObject data) {
                        listener.onError(EconomyErrorCode.ServerCommunicationError, message);
                    }
                });
            }
        }).start();
    }

    /**
     * Returns a list of all of the players messages.
     *
     * @return
     */
    public List<PlayerMessage> getAllPlayerMessages() {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getAllPlayerMessages();
    }

    /**
     * Return a list of the player messages with the given acknowledgement state.
     *
     * @param acknowledged
     * @return
     */
    public List<PlayerMessage> getPlayerMessages(boolean acknowledged) {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getPlayerMessages(acknowledged);
    }

    /**
     * Obtains the details of one Message.
     *
     * @param code
     * @return
     */
    public PlayerMessage getPlayerMessage(String code) {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().getPlayerMessage(code);
    }

    /**
     * Acknowledges a message.
     *
     * @param code
     * @return
     */
    public boolean acknowledgePlayerMessage(final String code) {
        checkStartupHasFinished();
        // The in-memory state is updated at once and its result returned. The stored copy is
        // updated later on a background thread, with nothing reported back; these updates run one
        // at a time, each refreshing the in-memory state from storage.
        boolean exists = LocalStorage.getInstance().getInMemoryCache().acknowledgePlayerMessage(code);

        new Thread() {
            @Override
            public void run() {
                LocalStorage.getInstance().acknowledgePlayerMessage(code);
            }
        }.start();

        return exists;
    }

    /**
     * @return true if has unhandled messages.
     */
    public boolean hasUnacknowledgedPlayerMessages() {
        checkStartupHasFinished();
        return LocalStorage.getInstance().getInMemoryCache().hasUnacknowledgedPlayerMessages();
    }

    /**
     * Sets the push notification contact token.
     *
     * @param token
     */
    public void setPushNotificationContactToken(String token) { EconomyConfiguration.sharedConfiguration().setPushNotificationContactToken(token); }

    /**
     * Get the push notification contact token.
     *
     * @return
     */
    public String getPushNotificationContactToken() {
        return EconomyConfiguration.sharedConfiguration().getPushNotificationContactToken();
    }

    /**
     * Discards all of the stored transactions and re-calculates player data from the
     * supplied checkpoint.  This has a heavy penalty, and should be used only in
     * exceptional circumstances.
     * <p/>
     * NOTE: Startup should be called immediately after this, as the player will not have data
     * available after calling this method!
     * <p/>
     * There are two main ways to call this.  One is to acknowledge some parts of the user's stored
     * transactions, and reject others.  The other is simply to reject all of them as if they never hapened.
     *
     * @param checkpoint
     */
    public void discardLocalTransactions(final int checkpoint, final StartupListener listener) {
        // A negative current checkpoint means startup ran without checkpoint sync, and discarding
        // is refused. A negative checkpoint argument also does nothing.
        if (EconomyConfiguration.sharedConfiguration().getCurrentCheckpoint() < 0) {
            EconomyLog.w(LOG_TAG, "Multi-device offline synchronization not enabled, need to startup with checkpoint");
        } else if (checkpoint >= 0) {
            checkStartupHasFinished();
            Economy.Snid snid = getSnid();
            String zid = getZid();
            String snuid = getSnuid();
            String playerId = getPlayerId();

            // The sync intervals and identity are captured before clearAllData, because stop()
            // clears the resync state. A startup is then rerun from the given checkpoint.
            long playerSyncInterval = mPeriodicSyncTask.mInterval;
            long fullSyncInterval = mPeriodicSyncTask.mFullSyncInterval;

            clearAllData();
            runStartup(snid, zid, snuid, playerId, playerSyncInterval, fullSyncInterval, checkpoint, listener);
        }
    }

    /**
     * Discards all of the stored transactions locally and on the server and commits all incurred transactions.
     * This has a heavy penalty, and should be used only in
     * exceptional circumstances.
     * <p/>
     * NOTE: Startup should be called immediately after this, as the player will not have data
     * available after calling this method!
     * <p/>
     */
    public void discardServerTransactionsAndCommitIncurred(final GenericRequestListener listener) {
        if (EconomyConfiguration.sharedConfiguration().getCurrentCheckpoint() < 0) {
            EconomyLog.w(LOG_TAG, "Multi-device offline synchronization not enabled, need to startup with checkpoint");
        } else {
            checkStartupHasFinished();

            // The checkpoint is captured before the request, so the incurred transactions that are
            // retagged and committed are those up to the moment of the call.
            final int currentCheckpoint = EconomyConfiguration.sharedConfiguration().getCurrentCheckpoint();

            JSONObject jsonParameters = new JSONObject();
            try {
                jsonParameters.put("track", LocalStorage.getInstance().getTrack());
                // The server reverts to the last synced checkpoint on the current track.
                jsonParameters.put("checkpoint", EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            RemoteService.getInstance().revertTransactions(jsonParameters, new RemoteRequestListener() {
                @Override
                public void onSuccess(JSONObject jsonResponse) {
                    try {
                        if(!jsonResponse.has("player")) {
                            listener.onError(EconomyErrorCode.ParseError, "No player data in response");
                        } else {
                            JSONObject playerJson = jsonResponse.getJSONObject("player");
                            // The server returns a new track. Memory and storage both move
                            // incurred transactions to it before they are committed.
                            int newTrack = playerJson.getInt("track");
                            LocalStorage.getInstance().setTrack(newTrack);
                            EconomyTransactionManager.getInstance().updateIncurredTransactionsTrack(newTrack, currentCheckpoint);
                            LocalStorage.getInstance().updateIncurredTransactionsTrack(newTrack, currentCheckpoint);
                            // The listener hears success before the incurred transactions are
                            // committed.
                            listener.onSuccess();
                            EconomyTransactionManager.getInstance().commitIncurredTransactions(currentCheckpoint, true);
                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage, JSONObject data) {
                    // A null listener is tolerated on the error path only. The success path calls
                    // it without a check.
                    if (listener != null) {
                        String errorReason = null;

                        if (data != null) {
                            errorReason = data.optString("code", "");
                        }

                        // An INVALID_TRACK_CHECKPOINT error wipes all local data, because the
                        // client no longer matches the server. Other errors leave data unchanged.
                        if (EqualsUtils.areEqual(errorReason, "INVALID_TRACK_CHECKPOINT")) {
                            clearAllData();  //no choice here but to wipe out your local data on the client because it is now out of sync with the server!
                            listener.onError(EconomyErrorCode.InvalidRevertCheckpointError, errorMessage);
                        } else {
                            listener.onError(EconomyErrorCode.ServerCommunicationError, errorMessage);
                        }
                    }
                }
            });
        }
    }

    /**
     * Prepare an incentive, used for offer wall flow
     *
     * @param item     - The item being granted. Must have the currency and goods already mapped on the server for this to work
     * @param xData    - Set any information that needs to be associated with the incentive
     */
    public void prepareIncentive(Item item, JSONObject xData, final GenericRequestListener listener) {
        checkStartupHasFinished();
        if (item == null || item.getSku() == null) {
            throw new IllegalArgumentException("Item is null or does not contain sku");
        }

        JSONObject jsonParameters = getIncentiveData(item.getSku(), item.getVariantCode(), xData);

        RemoteService.getInstance().prepareIncentive(jsonParameters, new RemoteRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                boolean prepared = jsonResponse.optBoolean("prepared", false);
                if (prepared) {
                    listener.onSuccess();
                } else {
                    listener.onError(EconomyErrorCode.PrepareIncentiveError, "Could not prepare the given incentive to the current user");
                }
            }

            @Override
            public void onError(int errorCode, String message, JSONObject data) {
                listener.onError(EconomyErrorCode.PrepareIncentiveError, message);
            }
        });
    }

    /**
     * Apply an incentive, used for offer wall flow
     *
     * @param item      The item being granted. Must have the currency and goods already mapped on the server for this to work
     * @param xData     Set any information that needs to be associated with the incentive
     */
    public void applyIncentive(Item item, JSONObject xData, final GenericRequestListener listener) {
        checkStartupHasFinished();
        if (item == null || item.getSku() == null) {
            throw new IllegalArgumentException("Item is null or does not contain sku");
        }

        JSONObject jsonParameters = getIncentiveData(item.getSku(), item.getVariantCode(), xData);

        RemoteService.getInstance().applyIncentive(jsonParameters, new RemoteRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                try {
                    JSONObject playerJson = jsonResponse.getJSONObject("player");
                    PlayerData playerData = LocalStorage.getInstance().parsePlayerData(playerJson);
                    if (!LocalStorage.getInstance().checkPlayerDataSignatures(playerData)) {
                        EconomyTrackHelper.logSignatureError("playerData");
                        listener.onError(EconomyErrorCode.ServerCommunicationError, "could not verify data signature");
                    } else {
                        // As in startup, local transactions are applied to the server data before
                        // it is stored. Here it is stored even when transactions are outstanding.
                        EconomyTransactionManager.getInstance().applyLocalTransactions(playerData);
                        LocalStorage.getInstance().setPlayerData(playerData);

                        if (EconomyConfiguration.sharedConfiguration().getZid() == null) {
                            EconomyConfiguration.sharedConfiguration().setZid(playerData.getZid());
                        }

                        listener.onSuccess();
                    }
                } catch (JSONException e) {
                    EconomyLog.e(LOG_TAG, "Error applying incentive: " + e.getLocalizedMessage(), e);
                    listener.onError(EconomyErrorCode.ParseError, "Could not apply the given incentive to the current user");
                }
            }

            @Override
            public void onError(int errorCode, String message, JSONObject data) {
                // HTTP 428 and 422 are reported as ApplyIncentiveError. Every other failure is
                // reported as a communication error.
                if ((errorCode == 428) || (errorCode == 422)) {
                    listener.onError(EconomyErrorCode.ApplyIncentiveError, message);
                } else {
                    listener.onError(EconomyErrorCode.ServerCommunicationError, message);
                }
            }
        });
    }

    /**
     * Apply a coupon to the player
     *
     * @param couponCode The coupon code that will be used to determine what transaction should be applied to the player. Cannot be null
     */
    public void applyCoupon(String couponCode, final ApplyCouponListener listener) {
        checkStartupHasFinished();
        JSONObject jsonParameters = new JSONObject();
        try {
            // Each coupon request carries a new random transaction identifier and the current time
            // in ISO 8601.
            jsonParameters.put("transaction_identifier", UUID.randomUUID().toString());
            jsonParameters.put("occurred_at", DateUtils.currentDateStringInISO8601());
            jsonParameters.put("coupon_code", couponCode);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        RemoteService.getInstance().createVirtualTransaction(jsonParameters, new RemoteRequestListener() {

            @Override
            public void onSuccess(JSONObject jsonResponse) {
                try {
                    JSONObject playerJson = jsonResponse.getJSONObject("player");
                    PlayerData playerData = LocalStorage.getInstance().parsePlayerData(playerJson);
                    if (!LocalStorage.getInstance().checkPlayerDataSignatures(playerData)) {
                        EconomyTrackHelper.logSignatureError("playerData");
                        listener.onError(EconomyErrorCode.ServerCommunicationError, "could not verify data signature");
                    } else {
                        EconomyTransactionManager.getInstance().applyLocalTransactions(playerData);
                        LocalStorage.getInstance().setPlayerData(playerData);
                        if (EconomyConfiguration.sharedConfiguration().getZid() == null) {
                            EconomyConfiguration.sharedConfiguration().setZid(playerData.getZid());
                        }

                        JSONObject transactionJson = jsonResponse.getJSONObject("virtual_transaction");

                        if (transactionJson != null) {
                            String transactionIdentifier = transactionJson.getString("transaction_identifier");
                            Date transactionDate = DateUtils.dateFromISO8601(transactionJson.getString("occurred_at"));
                            String reason = transactionJson.getString("reason");

                            List<AccountAdjustmentRecord> records = Item.parseAdjustments(
                                    transactionJson.optJSONArray("virtual_currency_adjustments"),
                                    transactionJson.optJSONArray("good_adjustments"),
                                    transactionJson.optJSONArray("good_adjustment_expiries")
                            );

                            // The returned record is marked FINISHED, with -1 for both checkpoint
                            // and track, so it stays outside checkpoint syncing.
                            TransactionRecord record = new TransactionRecord(
                                    transactionIdentifier,
                                    transactionDate,
                                    TransactionRecord.Status.FINISHED,
                                    null,
                                    reason,
                                    -1,
                                    -1,
                                    null,
                                    null,
                                    false,
                                    null
                            );

                            record.setAdjustments(records);

                            listener.onSuccess(record);
                        }


                        if (jsonResponse != null) {
                            handleCatalogVersion(jsonResponse.optString("catalog_version"));
                        }
                    }
                } catch (JSONException e) {
                    listener.onError(EconomyErrorCode.ParseError, e.getLocalizedMessage());
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage, JSONObject data) {
                if (listener != null) {
                    String errorReason = null;

                    if (data != null) {
                        errorReason = data.optString("error_reason", "");
                    }

                    // Only the two "used" reasons map to AlreadyUsedCouponCodeError. Any other
                    // failure, including one with no data, is reported as an invalid code.
                    if (EqualsUtils.areEqual(errorReason, "COUPON_CODE_USED_BY_PLAYER") || EqualsUtils.areEqual(errorReason, "COUPON_CODE_USED_UP")) {
                        listener.onError(EconomyErrorCode.AlreadyUsedCouponCodeError, errorMessage);
                    } else {
                        listener.onError(EconomyErrorCode.InvalidCouponCodeError, errorMessage);
                    }
                }

                if (data != null) {
                    handleCatalogVersion(data.optString("catalog_version"));
                }
            }
        });
    }

    /**
     * Fetches all custom attributes in all blobs
     *
     * @param listener
     */
    public void fetchAllCustomAttributes(CustomAttributesListener listener) {
        fetchCustomAttributes(null, listener);
    }

    /**
     * Fetches only custom attributes matching the specified blob key
     *
     * @param blobKey
     * @param listener
     */
    public void fetchCustomAttributes(final String blobKey, final CustomAttributesListener listener) {
        JSONObject parameters = new JSONObject();
        if (blobKey != null) {
            try {
                parameters.put("blobKey", blobKey);
            } catch (JSONException e) {
                EconomyLog.e(LOG_TAG, "Problem building JSON params for attribute request");
            }
        }

        RemoteService.getInstance().fetchAllCustomAttributes(parameters, new RemoteRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    //JSON in format
                    //JSONObject, JSONObject, JSONObject
                    Map<String, Map<String, String>> returnMap = new HashMap<String, Map<String, String>>();

                    //Convert this to a String,Map
                    JSONObject jsonObject = data.optJSONObject("custom_attributes");
                    // custom_attributes maps blob keys either to an object of attribute pairs or
                    // to an array of attribute names. Array entries are stored with an empty
                    // string value, and values of other types are skipped. A response without
                    // custom_attributes gives an empty map.
                    if (jsonObject == null) {
                        jsonObject = new JSONObject();
                    }
                    Iterator<?> outerKeys = jsonObject.keys();
                    while (outerKeys.hasNext()) {
                        String outerKey = (String) outerKeys.next();

                        Map<String, String> innerMap = new HashMap<String, String>();

                        if (jsonObject.get(outerKey) instanceof JSONObject) {
                            JSONObject innerObject = jsonObject.optJSONObject(outerKey);
                            Iterator<?> innerKeys = innerObject.keys();
                            while (innerKeys.hasNext()) {
                                String innerKey = (String) innerKeys.next();
                                innerMap.put(innerKey, innerObject.optString(innerKey));
                            }

                            returnMap.put(outerKey, innerMap);
                        } else if (jsonObject.get(outerKey) instanceof JSONArray) {
                            JSONArray innerObject = jsonObject.getJSONArray(outerKey);
                            for (int i = 0; i < innerObject.length(); i++) {
                                String key = innerObject.optString(i);
                                innerMap.put(key, "");
                            }

                            returnMap.put(outerKey, innerMap);
                        }
                    }

                    listener.onSuccess(returnMap);

                    if (data != null) {
                        handleCatalogVersion(data.optString("catalog_version"));
                    }
                } catch (JSONException e) {
                    listener.onError(EconomyErrorCode.ParseError, e.getLocalizedMessage());
                }

                // The profile stopped here was never started in this method.
                mProfiler.stopProfileAndPrint(FETCH_CUSTOM_ATTRIBUTES, true);
            }

            @Override
            public void onError(int errorCode, String message, JSONObject data) {
                listener.onError(EconomyErrorCode.ServerCommunicationError, message);
                mProfiler.stopProfileAndPrint(FETCH_CUSTOM_ATTRIBUTES, false);
                if (data != null) {
                    handleCatalogVersion(data.optString("catalog_version"));
                }
            }
        });
    }

    public void storeCustomAttributes(String blobKey, Map<String, String> attributes, final CustomAttributesListener listener) {
        Map<String, JSONObject> innerMap = new HashMap<String, JSONObject>();
        // A null blob key is stored under "default".
        innerMap.put(blobKey == null ? "default" : blobKey, new JSONObject(attributes));

        RemoteService.getInstance().storeCustomAttributes(new JSONObject(innerMap), new RemoteRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    //JSON in format
                    //JSONObject, JSONObject, JSONObject
                    Map<String, Map<String, String>> returnMap = new HashMap<String, Map<String, String>>();

                    //Convert this to a String,Map
                    JSONObject jsonObject = data.optJSONObject("custom_attributes");
                    Iterator<?> outerKeys = jsonObject.keys();
                    while (outerKeys.hasNext()) {
                        String outerKey = (String) outerKeys.next();
                        // Unlike the fetch, this keeps only blobs that are objects, and array
                        // blobs are dropped.
                        if (jsonObject.get(outerKey) instanceof JSONObject) {
                            JSONObject innerObject = jsonObject.optJSONObject(outerKey);
                            Iterator<?> innerKeys = innerObject.keys();
                            Map<String, String> innerMap = new HashMap<String, String>();
                            while (innerKeys.hasNext()) {
                                String innerKey = (String) innerKeys.next();
                                innerMap.put(innerKey, innerObject.optString(innerKey));
                            }

                            returnMap.put(outerKey, innerMap);
                        }
                    }

                    listener.onSuccess(returnMap);
                } catch (JSONException e) {
                    listener.onError(EconomyErrorCode.ParseError, e.getLocalizedMessage());
                }

                mProfiler.stopProfileAndPrint(STORE_CUSTOM_ATTRIBUTES, true);
            }

            @Override
            public void onError(int errorCode, String message, JSONObject data) {
                listener.onError(EconomyErrorCode.ServerCommunicationError, message);
                mProfiler.stopProfileAndPrint(STORE_CUSTOM_ATTRIBUTES, false);
            }
        });
    }

    public void storeCustomAttribute(String blobKey, String attributeKey, String attributeValue, final CustomAttributesListener listener) {
        Map<String, String> attributes = new HashMap<String, String>();
        // A null attribute key is stored under "default".
        attributes.put(attributeKey == null ? "default" : attributeKey, attributeValue);
        storeCustomAttributes(blobKey, attributes, listener);
    }

    public void incrementCounter(String counterType, int val) {
        EconomyLog.i(LOG_TAG, "counter :: Increment counter " + counterType + " with val " + val);

        Date date = new Date();
        Counter counter = new Counter(counterType, val, date);

        EconomyLog.i(LOG_TAG, "counter :: Date is " + date.toString());
        LocalStorage.getInstance().getInMemoryCache().addCounter(counter);
    }

    public void incrementCounter(String counterType, int val, Date date) {
        Counter counter = new Counter(counterType, val, date);

        EconomyLog.i(LOG_TAG, "counter :: Increment counter " + counterType + " with val " + val);
        EconomyLog.i(LOG_TAG, "counter :: Date is " + date.toString());
        LocalStorage.getInstance().getInMemoryCache().addCounter(counter);
    }

    /***
     * Gained server time
     * @return
     */
    public Date getServerTime() {
        // The offset is server time minus device time, taken from the startup response. Adding it
        // gives the estimated server time. For example, a device running 2000 ms behind has an
        // offset of +2000.
        long offset = LocalStorage.getInstance().getServerTimeOffset();
        // offset is laggy phone - good phone, so we need to plus this
        Date serverTime = new Date(System.currentTimeMillis() + offset);
        return serverTime;
    }

    // ********************************************************************************************
    // * Private Methods
    // ********************************************************************************************

    private void fetchStartupData(final GenericRequestListener listener) {
        EconomyLog.i(LOG_TAG, "Fetch startup data");
        EconomyTrackHelper.LogStartupDataFetchInitiated();
        // Startup and merge share one response listener, so both validate and store the data the
        // same way.
        RemoteService.getInstance().fetchStartupData(new fetchStartupDataRemoteRequestListener(listener));
    }

    private void mergePlayerData(final GenericRequestListener listener) {
        EconomyLog.i(LOG_TAG, "Merge player data");

        RemoteService.getInstance().mergePlayerData(new fetchStartupDataRemoteRequestListener(listener));
    }

    /**
     * Builds a minimal local account from the data given to allowOfflineAccountCreation.
     * Currencies get placeholder names and descriptions "currency-0", "currency-1" and so on, in
     * list order. Returns false when offline creation is not enabled, and stored data is then left
     * unchanged.
     */
    private boolean doOfflineStartup() {
        boolean cacheAvailable = false;
        if (mAllowsOfflineAccountCreation) {
            EconomyLog.i(LOG_TAG, "Creating account because we couldn't do it with the server");

            final List<com.meldelix.sdk.economy.model.Currency> currencies = new ArrayList<com.meldelix.sdk.economy.model.Currency>();
            for (int i = 0; i < mCurrencyCodes.size(); i++) {
                final com.meldelix.sdk.economy.model.Currency currency = new com.meldelix.sdk.economy.model.Currency(mCurrencyCodes.get(i), "currency-" + i, "currency-" + i);
                currencies.add(currency);
            }

            LocalStorage.getInstance().setCurrencies(currencies);

            //Grant initial amounts
            EconomyLog.i(LOG_TAG, "Granting initial amounts");

            // The initial grants are stored as they are. A null map is passed straight to local
            // storage.
            LocalStorage.getInstance().setBalances(mInitialCurrencyGrants);
            LocalStorage.getInstance().setInventory(mInitialGoodGrants);

            LocalStorage.getInstance().loadOfflineCatalog();

            EconomyLog.i(LOG_TAG, "Startup early response for cache available");
            cacheAvailable = true;
        }
        return cacheAvailable;
    }

    /**
     * Screens a purchase with the server before it is sent to the store front
     *
     * @param item
     * @param listener
     * @throws AccountDataNotAvailableException
     */
    private void screenPurchase(Item item, final ScreenPurchaseListener listener) {
        // Screening needs a sku, a price and a localized price. The request sends both prices with
        // their currency codes.
        checkStartupHasFinished();

        if (item.getSku() == null) {
            throw new IllegalArgumentException("Item does not contain sku");
        } else if (item.getPrice() == null) {
            throw new IllegalArgumentException("Item does not contain realPrice");
        } else if (item.getLocalizedPrice() == null) {
            throw new IllegalArgumentException("Item does not contain localizedRealPrice");
        }

        EconomyTrackHelper.LogScreenInitiated();

        JSONObject jsonParameters = getTransactionData(item.getSku(), item.getVariantCode(), item.getPrice(), item.getLocalizedPrice());

        RemoteService.getInstance().screenIAPPurchase(jsonParameters, new RemoteRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                boolean reject = jsonResponse.optBoolean("reject", false);
                EconomyTrackHelper.LogScreenSuccess();
                listener.onSuccess(reject);
            }

            @Override
            public void onError(int errorCode, String message, JSONObject data) {
                EconomyTrackHelper.LogScreenFailure(Integer.toString(errorCode));
                listener.onError(EconomyErrorCode.ServerCommunicationError, message);
            }
        });
    }

    /**
     * Checks if the Economy Manager will not attempt to communicate with the server or local storage,
     * but will simply store all calls in a queue.
     *
     * @return True if calls are queued, or false if they will be executed immediately
     */
    public boolean isInAirplaneMode() {
        return RemoteService.getInstance().isAirplaneMode();
    }

    /**
     * Controls if the Economy Manager will not attempt to communicate with the server or local storage,
     * but will simply store all calls in a queue.
     * <p/>
     * Helpful for unit testing or verifying behavior without a server connection
     * <p/>
     * When enabled, fetchAccountData will immediately return the fields from the local storage
     * to the registered listener.
     *
     * @param enable True to enable queued mode or false to disable it
     */
    public void setAirplaneMode(boolean enable) {
        EconomyLog.w(LOG_TAG, "Changing to airplane mode enabled = " + enable);
        RemoteService.getInstance().setAirplaneMode(enable);
    }

    public boolean isAirplaneMode() {
        return RemoteService.getInstance().isAirplaneMode();
    }

    /**
     * Get transaction request data
     *
     * @param processorSku
     * @param variantCode
     * @param unitPrice
     * @param localizedUnitPrice
     * @return
     */
    private JSONObject getTransactionData(String processorSku, String variantCode, Price unitPrice, Price localizedUnitPrice) {
        JSONObject transactionObject = new JSONObject();

        try {
            transactionObject.put("processor_sku", processorSku);
            transactionObject.put("variant_code", variantCode);
            transactionObject.put("unit_price_currency_code", unitPrice.getCurrencyCode());
            transactionObject.put("unit_price_amount", unitPrice.getPriceAsDouble());
            transactionObject.put("localized_unit_price_currency_code", localizedUnitPrice.getCurrencyCode());
            transactionObject.put("localized_unit_price_amount", localizedUnitPrice.getPriceAsDouble());
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Unable to serialize transaction create request for " + processorSku, e);
            throw new IllegalStateException("Could not create JSON object", e);
        }

        return transactionObject;
    }

    /**
     * Get incentive request data
     *
     * @param processorSku
     * @param variantCode
     * @param xData
     * @return
     */
    private JSONObject getIncentiveData(String processorSku, String variantCode, JSONObject xData) {
        JSONObject incentiveObject = new JSONObject();

        try {
            incentiveObject.put("processor_sku", processorSku);
            incentiveObject.put("variant_code", variantCode);
            if (xData != null) {
                incentiveObject.put("x_data", xData);
            }
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Unable to serialize incentive create request for " + processorSku, e);
            throw new IllegalStateException("Could not create JSON object", e);
        }

        return incentiveObject;
    }

    /**
     * Verifies that the startup was called.
     *
     * @throws AccountDataNotAvailableException
     */
    private void checkStartupHasFinished() throws AccountDataNotAvailableException {
        // This is the gate used by almost every data accessor and transaction method. It throws
        // until a startup succeeds, and again after stop().
        if (mNeedToReSyncPlayerData) {
            throw new AccountDataNotAvailableException();
        }
    }

    public class fetchStartupDataRemoteRequestListener implements RemoteRequestListener {
        private GenericRequestListener listener;

        fetchStartupDataRemoteRequestListener(GenericRequestListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSuccess(JSONObject jsonResponse) {
            EconomyLog.i(LOG_TAG, "Fetch startup data success");
            EconomyTrackHelper.logStartupSuccess();
            try {
                JSONObject playerJson = jsonResponse.getJSONObject("player");
                PlayerData playerData = LocalStorage.getInstance().parsePlayerData(playerJson);
                if (!LocalStorage.getInstance().checkPlayerDataSignatures(playerData)) {
                    listener.onError(EconomyErrorCode.ServerCommunicationError, "could not verify data signature");
                } else {
                    final GameConfigData gameConfigDataData = LocalStorage.getInstance().parseGameConfigData(jsonResponse);
                    if (gameConfigDataData == null ||!LocalStorage.getInstance().CheckGameConfigDataSignature(gameConfigDataData)){
                        listener.onError(EconomyErrorCode.ServerCommunicationError, "could not verify data signature");
                    } else {

                        // The game config is stored before overrideDefaultRuntimeValues, because
                        // that method reads intervals and batch sizes back from the configuration.
                        EconomyConfiguration.sharedConfiguration().setGameConfig(gameConfigDataData);
                        EconomyManager.getSharedManager().overrideDefaultRuntimeValues();

                        JSONObject currencyConfigJson = jsonResponse.getJSONObject("virtual_currency_config");

                        List<com.meldelix.sdk.economy.model.Currency> currencies = LocalStorage.getInstance().parseCurrency(currencyConfigJson);
                        LocalStorage.getInstance().setCurrencyConfig(currencies);

                        // Server player data replaces local data only when no transactions are
                        // outstanding. The local transactions are applied first so the stored data
                        // reflects them. With outstanding transactions, only the server ZID is
                        // recorded, which keeps the server from receiving results that ignore
                        // those transactions.
                        if(!EconomyTransactionManager.getInstance().hasTransactions()){
                            EconomyTransactionManager.getInstance().applyLocalTransactions(playerData);
                            LocalStorage.getInstance().setPlayerData(playerData);
                        } else {
                            //If we have outstanding transactions and we setPlayerData without applying those transactions it will cause problems server-side.
                            //So we'll just ignore any playerData returned by the server while we have outstanding transactions.
                            EconomyLog.i(LOG_TAG, "Skipping set player data because of outstanding transactions.");
                            LocalStorage.getInstance().setServerZid(playerData.getZid());
                        }

                        // The server's ZID fills the configuration only when none was given at
                        // startup. A ZID the caller supplied is never overwritten here.
                        if (EconomyConfiguration.sharedConfiguration().getZid() == null) {
                            EconomyConfiguration.sharedConfiguration().setZid(playerData.getZid());
                        }

                        LocalStorage.getInstance().updateGoods(jsonResponse);
                        LocalStorage.getInstance().updateCatalog(jsonResponse);
                        LocalStorage.getInstance().updatePlayerMessages(playerJson);
                        LocalStorage.getInstance().loadCountersIfPresent();
                        LocalStorage.getInstance().syncServerTime(jsonResponse);

                        // The startup flag is cleared and the last full sync time is recorded only
                        // when a listener exists. The finally block still clears the flag in every
                        // case.
                        if (listener != null) {
                            mFetchingStartupData.set(false);
                            mPeriodicSyncTask.updateLastRun(true, new Date());

                            // The success callback runs on a new thread, so caller code never runs
                            // on the network callback's thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    EconomyTrackHelper.LogStartupDataFetchSuccess();
                                    listener.onSuccess();
                                }
                            }).start();
                        }
                        if (jsonResponse != null) {
                            handleCatalogVersion(jsonResponse.optString("catalog_version"));
                        }
                    }
                }
            } catch (final JSONException e) {
                EconomyTrackHelper.logParseError("startup");
                EconomyLog.e(LOG_TAG, "Could not parse startup json properly", e);
                mFetchingStartupData.set(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(EconomyErrorCode.ParseError, e.getLocalizedMessage());
                    }
                }).start();
            } finally {
                // This clears the flag on every exit, including the signature failure branches,
                // which do not clear it themselves.
                mFetchingStartupData.set(false);
            }
        }

        @Override
        public void onError(int errorCode, final String message, JSONObject data) {
            EconomyLog.e(LOG_TAG, "Fetch Startup failure: " + message);
            EconomyTrackHelper.LogStartupDataFetchFailure(Integer.toString(errorCode));
            // The error callback also runs on its own thread, matching the success path.
            mFetchingStartupData.set(false);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    listener.onError(EconomyErrorCode.ServerCommunicationError, message);
                }
            }).start();

            if (data != null) {
                handleCatalogVersion(data.optString("catalog_version"));
            }
        }
    }

    /**
     * The first sync after startup, or after stop() set the resync flag, starts the periodic tasks
     * and the transaction manager. Queued transactions are sent on every call.
     */
    private void accountSynced(boolean offlineAccountCreation) {
        mDidOfflineAccountCreation = offlineAccountCreation;
        // The resync flag gates every checkStartupHasFinished call. Clearing it here is what makes
        // the getters and transaction methods usable.
        if (mNeedToReSyncPlayerData) {
            mNeedToReSyncPlayerData = false;

            PeriodicTaskManager.getInstance().startTasks();
            EconomyTransactionManager.getInstance().start();
        }

        EconomyTransactionManager.getInstance().sendTransactionsToServer();
    }

    public void overrideDefaultRuntimeValues() {
        GameConfigData gameConfig = EconomyConfiguration.sharedConfiguration().getGameConfig();

        // The values 60000 ms, 20 and 5 are the defaults. Only values that differ are pushed to
        // the senders and the transaction manager, so an unchanged config leaves them untouched.
        // This needs initialize() to have created the senders first.
        if (gameConfig.getTransactionSenderInterval() != 60000L) {
            mPeriodicTransactionSender.resetInterval(gameConfig.getTransactionSenderInterval());
        }

        if (gameConfig.getVirtualTransactionsMaxBatchSize() != 20) {
            EconomyTransactionManager.getInstance().OverrideTransactionMaxBatchSize(gameConfig.getVirtualTransactionsMaxBatchSize());
        }

        if (gameConfig.getVirtualTransactionsQueueSendTrigger() != 5) {
            EconomyTransactionManager.getInstance().OverrideTransactionQueueSendTrigger(gameConfig.getVirtualTransactionsQueueSendTrigger());
        }
        if (gameConfig.eventSenderInterval() != 60000) {
            mPeriodicEventSender.resetInterval(gameConfig.eventSenderInterval());
        }
    }

    /**
     * @return the mPrimaryListener
     */
    EconomyListener getPrimaryListener() {
        return mPrimaryListener;
    }

    /**
     * Destroys the EconomyManager
     */
    public void onDestroy() {
        // Unlike close(), this also destroys the store front and the configuration, and it clears
        // the startup flag.
        if (mStoreFront != null) {
            mStoreFront.onDestroy();
        }
        PeriodicTaskManager.getInstance().stopTasks();
        mContext = null;

        //Set startup fetch flag
        mFetchingStartupData.set(false);
        mNeedToReSyncPlayerData = true;

        //Clear db
        LocalStorage.getInstance().onDestroy();
        EconomyConfiguration.sharedConfiguration().onDestroy();

        RemoteService.getInstance().onDestroy();
    }

    public void setTransactionSenderDelay(long milliseconds) {
        mPeriodicTransactionSender.resetInterval(milliseconds);
    }

    /**
     * Clears all cached data from the local storages
     */
    public void clearAllData() {
        EconomyLog.w(LOG_TAG, "clearMobileEconomyCache called");
        EconomyTrackHelper.logClearData();
        // stop() runs before the wipe so the periodic tasks cannot write to storage while it is
        // being cleared.
        stop();
        LocalStorage.getInstance().wipeAll();
        RemoteService.getInstance().wipeAll();
        EconomyTransactionManager.getInstance().clear();
    }

    public void setOverrideApiUrl(String overrideApiUrl) {
        EconomyConfiguration.sharedConfiguration().setOverrideApiUrl(overrideApiUrl);
    }

    public void retryStartup(final GenericRequestListener listener) {
        // A retry happens only when offline account creation is enabled, the account was created
        // offline, and the server has never confirmed a ZID. Any other state does nothing, and the
        // listener is not called.
        if (mAllowsOfflineAccountCreation && (getServerZid() == null) && mDidOfflineAccountCreation) {
            // This shares the single startup flag with runStartup, so a retry and a startup never
            // run at the same time.
            if (mFetchingStartupData.getAndSet(true)) {
                EconomyLog.w(LOG_TAG, "Already fetching startup data!");
            } else {
                EconomyLog.i(LOG_TAG, "Retry startup");
                fetchStartupData(new GenericRequestListener() {
                    @Override
                    public void onSuccess() {
                        mFetchingStartupData.getAndSet(false);
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }

                    @Override
                    public void onError(EconomyErrorCode errorCode, String message) {
                        EconomyLog.w(LOG_TAG, "Retry startup failed");
                        mFetchingStartupData.getAndSet(false);
                        if (listener != null) {
                            listener.onError(errorCode, message);
                        }
                    }
                });
            }
        }
    }

    private void runStartup(final Economy.Snid snid,
                            final String zid,
                            final String snuid,
                            final String playerId,
                            final long playerSyncInterval,
                            final long fullSyncInterval,
                            final int lastSyncedCheckpoint,
                            final StartupListener listener) {
        EconomyTrackHelper.logStartupInitiated();

        // Avoid multiple startups at once...
        if (EconomyManager.getSharedManager().mFetchingStartupData.getAndSet(true)) {
            EconomyLog.w(LOG_TAG, "Already fetching startup data!");
        } else {
            LocalStorage.getInstance().startup(new GenericRequestListener() {
                @Override
                public void onSuccess() {

                    // The locale is part of the stored login identification. A locale change alone
                    // is told apart from a user change by the prefix test further down.
                    String locale = java.util.Locale.getDefault().getDisplayName();
                    String loginIdentification;
                    String loginIdentificationNoLocale;
                    // Identity precedence is playerId, then ZID, then SNID plus SNUID. For example
                    // playerId "42" in locale "English (United States)" gives
                    // "PLAYERID-42-LOCALE-English (United States)" and the no-locale form
                    // "PLAYERID-42".
                    if (playerId != null && playerId.length() > 0) {
                        loginIdentification = "PLAYERID-" + playerId + "-LOCALE-" + locale;
                        loginIdentificationNoLocale = "PLAYERID-" + playerId;
                    } else if (zid != null && zid.length() > 0) {
                        loginIdentification = "SNID-" + String.valueOf(snid) + "-ZID-" + zid + "-LOCALE-" + locale;
                        loginIdentificationNoLocale = "SNID-" + String.valueOf(snid) + "-ZID-" + zid;
                    } else if ((snid != null) && (snuid != null) && (snuid.length() > 0)) {
                        loginIdentification = "SNID-" + String.valueOf(snid) + "-SNUID-" + snuid + "-LOCALE-" + locale;
                        loginIdentificationNoLocale = "SNID-" + String.valueOf(snid) + "-SNUID-" + snuid;
                    } else {
                        // With no usable identity, the value starts with "UNKNOWN". This is what
                        // lets a later startup adopt the stored data instead of wiping it.
                        loginIdentification = "UNKNOWN-LOCALE-" + locale;
                        loginIdentificationNoLocale = "UNKNOWN";
                    }

                    // A null stored identification means a fresh install or wiped storage. The new
                    // value is saved and nothing is wiped.
                    if (LocalStorage.getInstance().getLoginIdentification() == null) {
                        EconomyLog.i(LOG_TAG, "New install detected: " + loginIdentification);
                        LocalStorage.getInstance().setLoginIdentification(loginIdentification);
                        EconomyTrackHelper.logStartupNewUser();
                    } else if (LocalStorage.getInstance().getLoginIdentification().startsWith("UNKNOWN") || loginIdentification.startsWith("UNKNOWN")) {
                        EconomyLog.i(LOG_TAG, "Hooking up existing unknown user: " + loginIdentification);
                        LocalStorage.getInstance().setLoginIdentification(loginIdentification);
                        EconomyTrackHelper.logStartupExistingUser();
                    } else if (!LocalStorage.getInstance().getLoginIdentification().equals(loginIdentification)) {
                        EconomyLog.i(LOG_TAG, "Different user detected: " + loginIdentification + " (Old: " + LocalStorage.getInstance().getLoginIdentification() + ")");
                        // A changed locale alone keeps the stored data
                        if (LocalStorage.getInstance().getLoginIdentification().startsWith(loginIdentificationNoLocale + "-LOCALE-")) {
                            EconomyLog.i(LOG_TAG, "Wiping timestamps data to start with new locale");
                            LocalStorage.getInstance().clearCatalogAndGoodsTimestamps();
                        } else {
                            EconomyLog.i(LOG_TAG, "Wiping all data to start fresh");
                            // A different player clears all data, queued transactions included,
                            // so one player's balances and transactions never mix with another's.
                            clearAllData();
                        }

                        LocalStorage.getInstance().setLoginIdentification(loginIdentification);
                        EconomyTrackHelper.logStartupDifferentUser();
                    } else {
                        EconomyLog.i(LOG_TAG, "Existing user detected: " + loginIdentification + ".  Will continue using stored data");
                        EconomyTrackHelper.logStartupExistingUser();
                    }

                    // A negative lastSyncedCheckpoint (the plain startup passes -1) turns off
                    // checkpoint sync. The current checkpoint is then -1 and new transactions
                    // start as PENDING. discardLocalTransactions and
                    // discardServerTransactionsAndCommitIncurred test for this negative value and
                    // refuse to run.
                    EconomyConfiguration.sharedConfiguration().setLastSyncedCheckpoint(lastSyncedCheckpoint);
                    if (lastSyncedCheckpoint < 0) {
                        EconomyConfiguration.sharedConfiguration().setCurrentCheckpoint(-1);
                        EconomyTransaction.setInitialStatus(TransactionRecord.Status.PENDING);
                    } else {
                        //If the highest checkpoint that we incurred is after the last synced, then just use this one.
                        //If not, then use the last synced.
                        int highestCheckpoint = LocalStorage.getInstance().getHighestIncurredCheckpoint();
                        if (highestCheckpoint < lastSyncedCheckpoint) {
                            EconomyConfiguration.sharedConfiguration().setCurrentCheckpoint(lastSyncedCheckpoint);
                            EconomyLog.w(LOG_TAG, String.format(
                                    "Highest incurred checkpoint (%s) less than lastSyncedCheckpoint (%s), using lastSyncedCheckpoint as current checkpoint",
                                    highestCheckpoint, lastSyncedCheckpoint));
                        } else {
                            EconomyConfiguration.sharedConfiguration().setCurrentCheckpoint(highestCheckpoint);
                        }



                        EconomyTransaction.setInitialStatus(TransactionRecord.Status.INCURRED);
                    }

                    //Force a fetch only for a known user without an offline-created account
                    //when neither goods nor catalog items are cached.
                    boolean forceFetch;
                    // A null ZID counts as an unknown user unless the SNID is GWF. Unknown users
                    // and offline-created accounts never force a fetch.
                    boolean unknownUser = (EconomyConfiguration.sharedConfiguration().getZid() == null) &&
                            (EconomyConfiguration.sharedConfiguration().getSnid() != Economy.Snid.GWF);

                    if (unknownUser || mDidOfflineAccountCreation) {
                        forceFetch = false;
                    } else {
                        // A fetch is forced only when both the goods list is empty and the catalog
                        // is missing or has no items.
                        forceFetch = LocalStorage.getInstance().getInMemoryCache().getGoods().isEmpty() &&
                                ((LocalStorage.getInstance().getInMemoryCache().getCatalog() == null) || LocalStorage.getInstance().getInMemoryCache().getCatalog().getAllItems().isEmpty());
                    }

                    if (forceFetch) {
                        //Force a catalog retrieval
                        //Wipe out the timestamps so they will force-update next retrieval
                        LocalStorage.getInstance().clearCatalogAndGoodsTimestamps();
                    }

                    boolean cacheAvailable = hasData();
                    EconomyLog.i(LOG_TAG, "Cache Available is " + cacheAvailable);
                    EconomyLog.i(LOG_TAG, "Force Fetch is " + forceFetch);

                    //Seed the periodic task with last update data
                    mPeriodicSyncTask.resetInterval(playerSyncInterval, fullSyncInterval);

                    // The remote service is marked running again before the cache branch sends the
                    // queued transactions and before the fetch, because stop() and merge() mark it
                    // stopped.
                    RemoteService.getInstance().setRemoteServiceStopped(false);

                    // With a usable cache and no forced fetch, startup is reported at once. The
                    // server fetch below still runs in the background, and
                    // FetchStartupDataListener then only reports onSync.
                    if (cacheAvailable && !forceFetch) {
                        EconomyLog.i(LOG_TAG, "Startup succeeded with cache data");

                        mFetchingStartupData.set(false);
                        EconomyTrackHelper.logStartupSuccess();

                        accountSynced(false);

                        EconomyLog.i(LOG_TAG, "Start the store front");
                        mStoreFront.startup();
                        listener.onSuccess();
                    }

                    // The fetch always runs, even after an early success from the cache.
                    // cacheAvailable and forceFetch tell the listener whether success was already
                    // reported.
                    fetchStartupData(new FetchStartupDataListener(cacheAvailable, forceFetch, listener));
                }

                @Override
                public void onError(EconomyErrorCode errorCode, String message) {
                    EconomyLog.e(LOG_TAG, "Startup failed: " + message);
                    // A local storage startup failure clears the flag itself, because no
                    // FetchStartupDataListener exists yet on this path.
                    mFetchingStartupData.set(false);
                    EconomyTrackHelper.logDatabaseInitializationError();
                    EconomyTrackHelper.logStartupFailure(errorCode.toString());
                    listener.onError(errorCode, message);
                }
            });
        }
    }

    private void runMerge(final StartupListener listener) {
        RemoteService.getInstance().setRemoteServiceStopped(false);
        // A merge always counts as no cache with a forced fetch, so its result is always reported
        // to the listener.
        mergePlayerData(new FetchStartupDataListener(false, true, listener));
    }

    /**
     * Handle Catalog Version - decide if we need to call fetchCatalog to update our pricing & stuff
     *
     * @param catalogVersion The catalog version
     */
    public void handleCatalogVersion(final String catalogVersion) {
        // The first version seen, or the first after a startup reset, is only recorded. A
        // different version later triggers a catalog fetch on a new thread, but only once startup
        // data is available, because fetchCatalog throws before that.
        if (mLastSeenCatalogVersion == null || mLastSeenCatalogVersion.equals("")) {
            EconomyLog.i(LOG_TAG, "Initial catalog version: " + catalogVersion);
            mLastSeenCatalogVersion = catalogVersion;
        } else if (!mLastSeenCatalogVersion.equals(catalogVersion)) {
            // The new version is recorded even when no fetch happens. A version change seen while
            // a resync is needed is therefore never fetched later.
            mLastSeenCatalogVersion = catalogVersion;
            if (mNeedToReSyncPlayerData) {
                EconomyLog.i(LOG_TAG, "New catalog version: " + catalogVersion + ", not updating because need resync.");
            } else {
                EconomyLog.i(LOG_TAG, "New catalog version: " + catalogVersion + ", updating catalog");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        EconomyManager.getSharedManager().fetchCatalog(new GenericRequestListener() {
                            @Override
                            public void onSuccess() {
                                EconomyLog.i(LOG_TAG, "Update catalog succeeded.");
                            }

                            @Override
                            public void onError(EconomyErrorCode errorCode, String message) {
                                EconomyLog.i(LOG_TAG, "Update catalog failed: " + message);
                            }
                        });

                    }
                }).start();
            }
        }
    }

    public class FetchStartupDataListener implements GenericRequestListener {

        private StartupListener listener;
        private boolean cacheAvailable;
        private boolean forceFetch;

        FetchStartupDataListener(boolean cacheAvailable, boolean forceFetch, StartupListener listener) {
            this.cacheAvailable = cacheAvailable;
            this.forceFetch = forceFetch;
            this.listener = listener;
        }

        public void onSuccess() {
            EconomyLog.i(LOG_TAG, "Startup succeeded.  Cache Available? " + cacheAvailable);
            // Clearing the last seen version means the next handleCatalogVersion call only records
            // the server's version. That stops a fresh startup from triggering an extra catalog
            // fetch straight away.
            mLastSeenCatalogVersion = "";
            // Startup was not yet reported if there was no cache or a fetch was forced
            if ((!cacheAvailable) || forceFetch) {
                EconomyLog.i(LOG_TAG, "Startup succeeded");
                mFetchingStartupData.set(false);
                accountSynced(false);
                EconomyLog.i(LOG_TAG, "Start the store front");
                mStoreFront.startup();
                EconomyTrackHelper.logStartupSuccess();
                listener.onSuccess();
            }

            // mPrimaryListener is null after close() or before initialize(). A late network
            // callback must not dereference it.
            if (mPrimaryListener != null) {
                mPrimaryListener.onSync(true);
            }
        }

        public void onError(EconomyErrorCode errorCode, String message) {

            EconomyLog.i(LOG_TAG, "Startup failed.  Cache Available? " + cacheAvailable);
            // With no cached data, startup can still succeed through the offline account path.
            // That path applies only when allowOfflineAccountCreation was configured. Otherwise
            // the error goes to the caller.
            if (!cacheAvailable) {

                boolean cacheAvail = doOfflineStartup();

                // The startup flag is cleared before the listener runs, so a callback that calls
                // startup or retryStartup again is not refused with "Already fetching startup
                // data".
                mFetchingStartupData.set(false);
                if (cacheAvail) {
                    EconomyLog.w(LOG_TAG, "Initial Startup failed - Using offline startup " + message);
                    // Passing true records that the account was created offline. retryStartup
                    // later uses this, together with a null server ZID, to decide whether to retry
                    // the server fetch.
                    accountSynced(true);
                    EconomyLog.i(LOG_TAG, "Start the store front");
                    mStoreFront.startup();
                    EconomyTrackHelper.logStartupSuccess();
                    listener.onSuccess();
                } else {
                    EconomyLog.e(LOG_TAG, "Initial Startup failed - Could not fetch data from server " + message);
                    EconomyTrackHelper.logStartupFailure(errorCode.toString());
                    listener.onError(errorCode, message);
                }
            } else if (cacheAvailable && forceFetch) {
                EconomyLog.w(LOG_TAG, "Initial Startup completed though force fetch of catalog did not succeed");
                // This passes true as well, so mDidOfflineAccountCreation becomes true even though
                // the data came from the cache rather than from doOfflineStartup.
                accountSynced(true);
                EconomyLog.i(LOG_TAG, "Start the store front");
                mStoreFront.startup();
                EconomyTrackHelper.logStartupSuccess();
                listener.onSuccess();
            }

            // The primary listener is told the sync failed even when the startup itself was
            // reported as a success above.
            if (mPrimaryListener != null) {
                mPrimaryListener.onSyncFailed(errorCode, message);
            }
        }
    }

    private boolean hasData() {
        return LocalStorage.getInstance().getInMemoryCache().hasData();
    }

    /**
     * Wraps the caller's listener so every callback is handed off to a new thread. Store and
     * network code never blocks on caller code, and caller code must not assume it runs on the UI
     * thread. Each callback gets its own thread, so the order of delivery between callbacks is not
     * guaranteed.
     */
    private class MobileEconomyListenerProxy implements EconomyListener {
        private final EconomyListener mListener;

        public MobileEconomyListenerProxy(EconomyListener listener) {
            mListener = listener;
        }

        @Override
        public void onTransactionFailed(final TransactionRecord transactionRecord, final EconomyErrorCode errorCode, final String message) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mListener.onTransactionFailed(transactionRecord, errorCode, message);
                }
            }).start();
        }

        @Override
        public void onTransactionWarning(final TransactionRecord transactionRecord) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mListener.onTransactionWarning(transactionRecord);
                }
            }).start();
        }

        @Override
        public void onTransactionFinished(final TransactionRecord transactionRecord) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mListener.onTransactionFinished(transactionRecord);
                }
            }).start();
        }

        @Override
        public void onRestoreNonConsumablePurchasesError(final EconomyErrorCode errorCode, final String message) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mListener.onRestoreNonConsumablePurchasesError(errorCode, message);
                }
            }).start();
        }

        @Override
        public void onRestoreNonConsumablePurchasesInitiated() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mListener.onRestoreNonConsumablePurchasesInitiated();
                }
            }).start();
        }

        @Override
        public void onPurchaseError(final String itemSku, final EconomyErrorCode errorCode, final String message) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    EconomyTrackHelper.logRealMoneyPurchaseFailure(errorCode.toString());
                    mListener.onPurchaseError(itemSku, errorCode, message);
                }
            }).start();
        }

        @Override
        public void onPurchaseSuccessPendingGrant(final String tString, final Map<String, String> sMap) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    EconomyTrackHelper.logRealMoneyPurchaseSuccess();
                    mListener.onPurchaseSuccessPendingGrant(tString, sMap);
                }
            }).start();
        }

        @Override
        public void onPurchaseCancel(final String productId, final Map<String, String> receiptMap) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    EconomyTrackHelper.logRealMoneyPurchaseCancelled();
                    mListener.onPurchaseCancel(productId, receiptMap);
                }
            }).start();
        }

        @Override
        public void onPurchaseWarning(final String productId, final Map<String, String> receiptMap) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mListener.onPurchaseWarning(productId, receiptMap);
                }
            }).start();
        }

        @Override
        public boolean handlePurchase(final RealMoneyPurchase purchase, final String digest, final Map<String, String> receiptMap) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final boolean b = mListener.handlePurchase(purchase, digest, receiptMap);
                    if (b) {
                        EconomyManager.getSharedManager().finishPurchase(purchase);
                    }
                }
            }).start();
            // False because the purchase is finished by the thread above once the listener handled it
            return false;
        }

        @Override
        public void onPurchaseFinished(final RealMoneyPurchase purchase) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mListener.onPurchaseFinished(purchase);
                }
            }).start();
        }

        @Override
        public void onSyncFailed(final EconomyErrorCode errorCode, final String message) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mListener.onSyncFailed(errorCode, message);
                }
            }).start();
        }

        @Override
        public void onSync(final boolean fullSync) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mListener.onSync(fullSync);
                }
            }).start();
        }
    }
}
