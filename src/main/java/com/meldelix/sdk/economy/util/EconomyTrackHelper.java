/*
 * Turns economy SDK lifecycle steps and error conditions into counter records for EconomyTrack.
 * Each public log method fixes a counter name, a kingdom/phylum/class path and a sample rate, then
 * calls the private six-argument logCount. That method checks the shared EconomyConfiguration for
 * the environment, the token and the snid. It then builds a string map that places the configured
 * game and SKU ids just below the supplied path, and passes the map to EconomyTrack.logCount as
 * JSON. The class keeps no state of its own, so the outcome depends only on the configuration
 * singleton at the time of the call.
 */
package com.meldelix.sdk.economy.util;

import android.content.Context;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.EconomyManager;

import java.util.HashMap;

import org.json.JSONObject;

public class EconomyTrackHelper {

    private static final String LOG_TAG = "EconomyTrackHelper";
    
    /**
     * Keys of the payload map. Kingdom through genus form one hierarchy, and its depth depends on
     * how many of the path arguments are non-null.
     */
    private static final String SAMPLE_RATE = "sampleRate";
    private static final String VALUE = "value";
    private static final String KINGDOM = "kingdom";
    private static final String PHYLUM = "phylum";
    private static final String CLASS = "class";
    private static final String FAMILY = "family";
    private static final String GENUS = "genus";
    private static final String COUNTER = "counter";
    private static final String CLIENT_TIMESTAMP = "clientDeviceTs";
    private static final String OVERRIDE_SNID = "overrideSnid";
    private static final String CLIENT_ID = "clientId";

    /**
     * Counter names: economyEvent is used for flow steps and economyExceptions for error
     * conditions. The chosen name is also written under the counter key.
     */
    private static final String ECONOMY_EVENTS = "economyEvent";
    private static final String ECONOMY_EXCEPTIONS = "economyExceptions";

    /**
     * Read only by logVirtualTransactionInitiated, which maps each constant to a capitalized label
     * stored at the class level.
     */
    public static enum VirtualTransactionType {
        PURCHASE,
        GIFT,
        SPEND,
        REWARD,
        GENERAL,
        EXCHANGE
    }

    public static void initialize(Context context) {
    }
    
    /**
     * Supplies a sample rate of 1.0. The screen, restore-purchase, real-money-purchase and
     * exception methods use this overload, while the startup, fetch, virtual-transaction and
     * reattempt methods pass 0.01.
     */
    private static void logCount(String counter, String kingdom, String phylum, String clazz, int value) {
        logCount(counter, kingdom, phylum, clazz, value, 1.0);
    }

    /**
     * Checks run in this order: the test environment must be NONE or SMOKE, a token must be set,
     * and, after the map is built, the snid must be non-null and not one of two excluded values.
     * Any failed check writes an info log and returns without calling EconomyTrack. The sampleRate
     * is only stored as a string in the payload, and no sampling decision is made here.
     */
    private static void logCount(String counter, String kingdom, String phylum, String clazz, int value, double sampleRate) {

        // only allow logging in the production and smoke environments.
        if (EconomyConfiguration.sharedConfiguration().getTestEnvironment() == EconomyManager.TestEnvironment.NONE ||
                EconomyConfiguration.sharedConfiguration().getTestEnvironment() == EconomyManager.TestEnvironment.SMOKE) {

            // A null token stops the call before any configuration values are read or any map is
            // built.
            if (EconomyConfiguration.sharedConfiguration().getToken() == null) {
                EconomyLog.i(LOG_TAG, "Track call cannot be made without token");
                return;
            }

            // These values are read once and used to fill the lower levels of the path below the
            // caller's arguments.
            int currentGameId = EconomyConfiguration.sharedConfiguration().getGameId();
            int currentGameSkuId = EconomyConfiguration.sharedConfiguration().getGameSkuId();
            Economy.Snid currentSnId = EconomyConfiguration.sharedConfiguration().getSnid();

            HashMap<String, String> dict = new HashMap<String, String>();

            // these fields are always logged
            dict.put(VALUE, String.valueOf(value));
            // Every map value is a string: String.valueOf(0.01) gives "0.01" and
            // String.valueOf(1.0) gives "1.0".
            dict.put(SAMPLE_RATE, String.valueOf(sampleRate));
            dict.put(KINGDOM, kingdom);

            // these fields are conditionally logged based on depth of call
            if (phylum == null) {
                // Only the kingdom is given, so the game id and SKU id take the phylum and class
                // levels. For example, logSyncTimeout yields kingdom syncTimeout, phylum gameId
                // and class skuId, with no family or genus.
                dict.put(PHYLUM, String.valueOf(currentGameId));
                dict.put(CLASS, String.valueOf(currentGameSkuId));
            } else if (clazz == null) {
                // Kingdom and phylum are given, so the ids shift down one level. For example,
                // logStartupInitiated yields startup / initiated / gameId / skuId. A failure
                // method called with a null errorCode also lands here.
                dict.put(PHYLUM, phylum);
                dict.put(CLASS, String.valueOf(currentGameId));
                dict.put(FAMILY, String.valueOf(currentGameSkuId));
            } else {
                // The full path is given, so the ids fill family and genus. For example,
                // logVirtualTransactionInitiated(GIFT) yields virtualTransaction / initiated /
                // Gift / gameId / skuId.
                dict.put(PHYLUM, phylum);
                dict.put(CLASS, clazz);
                dict.put(FAMILY, String.valueOf(currentGameId));
                dict.put(GENUS, String.valueOf(currentGameSkuId));
            }

            // these fields are always logged
            dict.put(COUNTER, counter);
            // The timestamp is taken per call from the device clock, in epoch milliseconds.
            dict.put(CLIENT_TIMESTAMP, String.valueOf(System.currentTimeMillis()));
            dict.put(OVERRIDE_SNID, currentSnId == null ? String.valueOf(22) : currentSnId.toString());
            dict.put(CLIENT_ID, String.valueOf(3));
            // The map is debug-logged before the snid check, so it appears in the logs even for
            // calls that the next check drops.
            EconomyLog.d("TrackHelper Dictionary: ", dict.toString());

            // don't want to log if it is an omgpop or gwf session
            if (EconomyConfiguration.sharedConfiguration().getSnid() == Economy.Snid.GWF ||
                EconomyConfiguration.sharedConfiguration().getSnid() == Economy.Snid.OMGPOP ||
                EconomyConfiguration.sharedConfiguration().getSnid() == null)
            {
                // This branch is also taken for a null snid, so nothing is sent until a snid is
                // configured.
                EconomyLog.i(LOG_TAG, "Track call cannot be for gwf or omgpop session");
                return;
            }

            // log the Track event
            EconomyTrack.logCount(counter, new JSONObject(dict));
        } else {
            // Any other test environment only writes this info line and sends nothing.
            EconomyLog.i(LOG_TAG, "Track not enabled for Staging DAPI or Development");
        }
    }

    /**
     * Startup flow events use a 0.01 rate and sit at depth two: kingdom startup plus a step name.
     */
    public static void logStartupInitiated() {
        logCount(ECONOMY_EVENTS, "startup", "initiated", null, 1, 0.01);
    }

    public static void logStartupNewUser() {
        logCount(ECONOMY_EVENTS, "startup", "newUser", null, 1, 0.01);
    }

    public static void logStartupExistingUser() {
        logCount(ECONOMY_EVENTS, "startup", "existingUser", null, 1, 0.01);
    }

    public static void logStartupDifferentUser() {
        logCount(ECONOMY_EVENTS, "startup", "differentUser", null, 1, 0.01);
    }

    public static void logStartupSuccess() {
        logCount(ECONOMY_EVENTS, "startup", "success", null, 1, 0.01);
    }

    /**
     * The errorCode becomes the class level, which pushes the game and SKU ids down to family and
     * genus.
     */
    public static void logStartupFailure(String errorCode) {
        logCount(ECONOMY_EVENTS, "startup", "failure", errorCode, 1, 0.01);
    }

    /**
     * Catalog fetch steps use the same 0.01 rate and depth-two layout as the startup events.
     */
    public static void logCatalogFetchInitiated() {
        logCount(ECONOMY_EVENTS, "fetchCatalog", "initiated", null, 1, 0.01);
    }

    public static void logCatalogFetchSuccess() {
        logCount(ECONOMY_EVENTS, "fetchCatalog", "success", null, 1, 0.01);
    }

    public static void logCatalogFetchFailure(String errorCode) {
        logCount(ECONOMY_EVENTS, "fetchCatalog", "failure", errorCode, 1, 0.01);
    }

    /**
     * Startup-data fetch steps, with the same rate and layout as the catalog fetch events.
     */
    public static void LogStartupDataFetchInitiated() {
        logCount(ECONOMY_EVENTS, "fetchStartupData", "initiated", null, 1, 0.01);
    }

    public static void LogStartupDataFetchSuccess() {
        logCount(ECONOMY_EVENTS, "fetchStartupData", "success", null, 1, 0.01);
    }

    public static void LogStartupDataFetchFailure(String errorCode) {
        logCount(ECONOMY_EVENTS, "fetchStartupData", "failure", errorCode, 1, 0.01);
    }

    /**
     * Currencies-and-goods fetch steps, also at 0.01.
     */
    public static void logCurrenciesAndGoodsFetchInitiated() {
        logCount(ECONOMY_EVENTS, "fetchCurrenciesAndGoods", "initiated", null, 1, 0.01);
    }

    public static void logCurrenciesAndGoodsFetchSuccess() {
        logCount(ECONOMY_EVENTS, "fetchCurrenciesAndGoods", "success", null, 1, 0.01);
    }

    public static void logCurrenciesAndGoodsFetchFailure(String errorCode) {
        logCount(ECONOMY_EVENTS, "fetchCurrenciesAndGoods", "failure", errorCode, 1, 0.01);
    }

    /**
     * Player-details fetch steps, also at 0.01.
     */
    public static void logPlayerDetailsFetchInitiated() {
        logCount(ECONOMY_EVENTS, "fetchPlayerDetails", "initiated", null, 1, 0.01);
    }

    public static void logPlayerDetailsFetchSuccess() {
        logCount(ECONOMY_EVENTS, "fetchPlayerDetails", "success", null, 1, 0.01);
    }

    public static void logPlayerDetailsFetchFailure(String errorCode) {
        logCount(ECONOMY_EVENTS, "fetchPlayerDetails", "failure", errorCode, 1, 0.01);
    }

    /**
     * Screen events use the overload that carries sampleRate 1.0.
     */
    public static void LogScreenSuccess() {
        logCount(ECONOMY_EVENTS, "screen", "success", null, 1);
    }

    public static void LogScreenInitiated() {
        logCount(ECONOMY_EVENTS, "screen", "initiated", null, 1);
    }

    public static void LogScreenFailure(String errorCode) {
        logCount(ECONOMY_EVENTS, "screen", "failure", errorCode, 1);
    }

    /**
     * Restore-purchase steps use the same 1.0 overload as the screen events.
     */
    public static void logPurchaseRestoreInitiated() {
        logCount(ECONOMY_EVENTS, "restorePurchases", "initiated", null, 1);
    }

    public static void logPurchaseRestoreCompleted() {
        logCount(ECONOMY_EVENTS, "restorePurchases", "completed", null, 1);
    }

    public static void logPurchaseRestoreFailure(String errorCode) {
        logCount(ECONOMY_EVENTS, "restorePurchases", "failure", errorCode, 1);
    }

    /**
     * Real-money purchase steps are all at depth two with rate 1.0, except the failure method,
     * whose errorCode adds a class level.
     */
    public static void logRealMoneyPurchaseInitiated() {
        logCount(ECONOMY_EVENTS, "realMoneyPurchase", "initiated", null, 1);
    }

    public static void LogRealMoneyPurchaseCallPaymentProcessor() {
        logCount(ECONOMY_EVENTS, "realMoneyPurchase", "callPaymentProcessor", null, 1);
    }

    public static void logRealMoneyPurchaseFinished() {
        logCount(ECONOMY_EVENTS, "realMoneyPurchase", "finished", null, 1);
    }

    public static void logRealMoneyPurchaseHandle() {
        logCount(ECONOMY_EVENTS, "realMoneyPurchase", "handle", null, 1);
    }

    public static void logRealMoneyPurchaseRetryHandle() {
        logCount(ECONOMY_EVENTS, "realMoneyPurchase", "retryHandle", null, 1);
    }

    public static void logRealMoneyPurchaseWarning() {
        logCount(ECONOMY_EVENTS, "realMoneyPurchase", "warning", null, 1);
    }

    public static void logRealMoneyPurchaseSuccess() {
        logCount(ECONOMY_EVENTS, "realMoneyPurchase", "success", null, 1);
    }

    public static void LogRealMoneyPurchaseSuccessPendingGrant() {
        logCount(ECONOMY_EVENTS, "realMoneyPurchase", "successPendingGrant", null, 1);
    }

    public static void logRealMoneyPurchaseCancelled() {
        logCount(ECONOMY_EVENTS, "realMoneyPurchase", "cancelled", null, 1);
    }


    public static void logRealMoneyPurchaseScreenRejected() {
        logCount(ECONOMY_EVENTS, "realMoneyPurchase", "screenRejected", null, 1);
    }

    public static void logRealMoneyPurchaseReceiptRejected() {
        logCount(ECONOMY_EVENTS, "realMoneyPurchase", "receiptRejected", null, 1);
    }

    /**
     * The errorCode is placed at the class level, and a null errorCode falls back to the
     * kingdom-plus-phylum layout.
     */
    public static void logRealMoneyPurchaseFailure(String errorCode) {
        logCount(ECONOMY_EVENTS, "realMoneyPurchase", "failure", errorCode, 1);
    }

    /**
     * GENERAL and the default case both give "General". A null type throws NullPointerException
     * from the switch before anything is logged.
     */
    public static void logVirtualTransactionInitiated(VirtualTransactionType type) {
        String typeString;
        switch (type) {
        case PURCHASE:
            typeString = "Purchase";
            break;
        case GIFT:
            typeString = "Gift";
            break;
        case SPEND:
            typeString = "Spend";
            break;
        case REWARD:
            typeString = "Reward";
            break;
        case EXCHANGE:
            typeString = "Exchange";
            break;
        case GENERAL:
        default:
            typeString = "General";
            break;
        }
        logCount(ECONOMY_EVENTS, "virtualTransaction", "initiated", typeString, 1, 0.01);
    }

    /**
     * Virtual transaction outcomes use 0.01, the same rate as the initiated event.
     */
    public static void logVirtualTransactionWarning() {
        logCount(ECONOMY_EVENTS, "virtualTransaction", "warning", null, 1, 0.01);
    }

    public static void logVirtualTransactionSuccess() {
        logCount(ECONOMY_EVENTS, "virtualTransaction", "success", null, 1, 0.01);
    }

    public static void logVirtualTransactionRejected() {
        logCount(ECONOMY_EVENTS, "virtualTransaction", "rejected", null, 1, 0.01);
    }

    /**
     * The insufficient-funds and too-large events share phylum failure and differ only in their
     * fixed class label.
     */
    public static void logVirtualTransactionInsufficientFunds() {
        logCount(ECONOMY_EVENTS, "virtualTransaction", "failure", "insufficientFunds", 1, 0.01);
    }

    public static void logVirtualTransactionTooLarge() {
        logCount(ECONOMY_EVENTS, "virtualTransaction", "failure", "tooLarge", 1, 0.01);
    }

    /**
     * Uses a 0.01 rate, unlike the 1.0 rate of the real-money and restore failure methods.
     */
    public static void logReattemptPurchasesFailure(String errorCode) {
        logCount(ECONOMY_EVENTS, "reattemptPurchases", "failure", errorCode, 1, 0.01);
    }


    /**
     * Exception counters pass only a kingdom, so the game and SKU ids occupy phylum and class.
     */
    public static void logSyncTimeout() {
        logCount(ECONOMY_EXCEPTIONS, "syncTimeout", null, null, 1);
    }

    public static void logAfterVirtualTransactionAdjustmentNeeded() {
        logCount(ECONOMY_EXCEPTIONS, "virtualTransactionAdjustment", null, null, 1);
    }

    public static void logOutOfSyncError() {
        logCount(ECONOMY_EXCEPTIONS, "outOfSyncError", null, null, 1);
    }

    public static void logManagerNotStarted() {
        logCount(ECONOMY_EXCEPTIONS, "managerNotStarted", null, null, 1);
    }

    /**
     * Reported under the exceptions counter with the same kingdom-only layout.
     */
    public static void logClearData() {
    	logCount(ECONOMY_EXCEPTIONS, "clearData", null, null, 1);
    }

    public static void logDatabaseInitializationError() {
        logCount(ECONOMY_EXCEPTIONS, "databaseInitializationError", null, null, 1);
    }

    /*
     * logs a parse error for the given method
     */
    public static void logParseError(String message) {
        // The message becomes the phylum. A null message falls back to the kingdom-only branch,
        // with the ids in phylum and class.
        logCount(ECONOMY_EXCEPTIONS, "parseError", message, null, 1);
    }

    /*
     * logs a signature error for the given method
     */
    public static void logSignatureError(String message) {
        // Uses the same layout as logParseError, under the kingdom signatureError.
        logCount(ECONOMY_EXCEPTIONS, "signatureError", message, null, 1);
    }
}
