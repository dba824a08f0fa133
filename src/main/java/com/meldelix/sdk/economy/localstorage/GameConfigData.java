/*
 * Wraps the server's game configuration object with its signature and reads each setting from it
 * on demand. A fixed default is used when the key is absent, so nothing is cached and every getter
 * sees the object as passed in.
 */
package com.meldelix.sdk.economy.localstorage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's game configuration ("game_config") and its signature. Flags default to false and
 * the intervals (milliseconds) and sizes to the SDK's own values when the server leaves them out.
 */
public class GameConfigData {

    private final JSONObject mRawData;
    private final String mGameConfigSignature;

    public GameConfigData(JSONObject rawData, String gameConfigSignature) {
        mRawData = rawData;
        mGameConfigSignature = gameConfigSignature;
    }

    /**
     * A copy of the configuration as the server sent it.
     */
    public JSONObject getRawData() throws JSONException {
        // Rebuilding from the text gives the caller a separate object, so edits to it never reach
        // the held configuration; parsing can throw JSONException.
        return new JSONObject(mRawData.toString());
    }

    public String getGameConfigSignature() {
        return mGameConfigSignature;
    }

    public boolean getSkipChecksums() {
        // optBoolean also takes the strings "true" and "false"; a missing key or any other value
        // gives false, as for the other flags.
        return mRawData.optBoolean("skip_checksums", false);
    }

    public boolean getSuppressVirtualTransactions() {
        return mRawData.optBoolean("suppress_virtual_transactions", false);
    }

    public boolean batchVirtualTransactions() {
        return mRawData.optBoolean("batch_virtual_transactions", false);
    }

    public boolean allowNegativeBalances() {
        return mRawData.optBoolean("allow_negative_balances", false);
    }

    public boolean allowNegativeGoods() {
        return mRawData.optBoolean("allow_negative_goods", false);
    }

    public boolean duplicateCreateIap() {
        return mRawData.optBoolean("duplicate_create_iap", false);
    }

    public boolean duplicateHandleIap() {
        return mRawData.optBoolean("duplicate_handle_iap", false);
    }

    public long getTransactionSenderInterval() {
        // 60000 ms is one minute; optLong also falls back to it when the value is not a number.
        return mRawData.optLong("transaction_sender_interval", 60000L);
    }

    public int getVirtualTransactionsMaxBatchSize() {
        return mRawData.optInt("virtual_transactions_max_batch_size", 20);
    }

    public int getVirtualTransactionsQueueSendTrigger() {
        return mRawData.optInt("virtual_transactions_queue_send_trigger", 5);
    }

    public long eventSenderInterval() {
        return mRawData.optLong("event_sender_interval", 60000L);
    }

    @Override
    public String toString() {
        return "GameConfigData{" + mRawData + ", signature=" + mGameConfigSignature + "}";
    }
}
