/*
 * Holds one economy transaction and converts it to and from JSON. Its parts are an identifier, a
 * date, a mutable status, an optional purchase, a receiver used for gifts and a list of account
 * adjustments. toJsonObject and fromJsonString are paired: checkpoint, track and the receiver are
 * written only when set, and read back with defaults that map to the same unset values, so a
 * record survives a round trip. addAdjustment merges matching currency and zero-duration good
 * adjustments into existing entries, while fromJsonString and setAdjustments fill the list without
 * merging. Equality and hashing use the transaction identifier alone.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.model.json.JsonSerializingHelper;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionRecord implements JsonSerializable, JsonSerializingConstants {

    public static enum Status {
        PENDING,
        PROCESSED,
        FINISHED,
        FAILED,
        INCURRED,
        RECONCILED
    }
    
    /**
     * The list instance never changes. getAdjustmentRecords hands out this same list, so changes
     * made by callers show up when the record is serialized.
     */
    private final List<AccountAdjustmentRecord> mAdjustmentRecords = new ArrayList<AccountAdjustmentRecord>();
    private final String mTransactionIdentifier;
    private final Date mDate;
    private Status mStatus;
    private Purchase mPurchase;
    private final String mReason;
    /**
     * A negative checkpoint or track means unset: toJsonObject omits the key, and fromJsonString
     * restores -1 when the key is missing.
     */
    private final int mCheckpoint;

    private int mTrack;

    /**
     * isGift needs both receiver fields to be non-null; fromJsonString turns a missing or zero
     * snid and a missing or empty zid into null.
     */
    protected Economy.Snid mReceiverSnid;
    protected String mReceiverZid;
    protected boolean mTransfer;

    // Records created locally may not have an economy digest; it can be set later.
    private String mEconomyDigest;

    
    public TransactionRecord(String transactionIdentifier,
                             Date date, Status status,
                             Purchase purchase,
                             String reason,
                             int checkpoint,
                             int track,
                             Economy.Snid receiverSnid,
                             String receiverZid,
                             boolean transfer,
							 String economyDigest){
        mTransactionIdentifier = transactionIdentifier;
        mDate = date;
        mStatus = status;
        mPurchase = purchase;
        mReason = reason;
        mCheckpoint = checkpoint;
        mTrack = track;
        mReceiverSnid = receiverSnid;
        mReceiverZid = receiverZid;
        mTransfer = transfer;
        mEconomyDigest = economyDigest;
    }
    
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // Records the runtime class name, so an instance of a subclass stores its own type.
        jsonObject.put("class", getClass().getName());
        jsonObject.put("transactionIdentifier", mTransactionIdentifier);
        jsonObject.put("date", DateUtils.dateToISO8601(mDate));
        jsonObject.put("status", mStatus.name());
        jsonObject.put("adjustments", JsonSerializingHelper.jsonArrayFromObjects(mAdjustmentRecords));
        // TODO: The Puchase model class should implement JsonSerializable to prevent needing to do the following
        String purchaseJson = mPurchase.toJsonString();
        // The purchase is stored as a nested JSON string rather than an object, and fromJsonString
        // parses it back with Purchase.fromJsonString. The purchase is dereferenced above, so it
        // must be set before serializing.
        jsonObject.put("purchase", purchaseJson);
        jsonObject.put("reason", mReason);
        // Example: a checkpoint of 3 is written as 3, while -1 leaves the key out, and
        // fromJsonString then reads it back as -1.
        if (mCheckpoint >= 0) {
            jsonObject.put("checkpoint", mCheckpoint);
        }
        if (mTrack >= 0) {
            jsonObject.put("track", mTrack);
        }
        // The snid's string form is parsed as an integer, so it must consist of decimal digits.
        // With org.json, putting a null value removes the key, so a null receiver or digest leaves
        // no entry.
        jsonObject.put("receiverSnid", mReceiverSnid != null ? Integer.valueOf(mReceiverSnid.toString()) : null);
        jsonObject.put("receiverZid", mReceiverZid);
        jsonObject.put("transferTransaction", mTransfer);
        jsonObject.put("economyDigest", mEconomyDigest);
        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        JSONObject jsonObject = toJsonObject();
        String jsonString = jsonObject.toString();
        return jsonString;
    }
    
    /**
     * Rebuilds a record from toJsonString output. getString, getJSONArray and getBoolean throw
     * JSONException when their key is absent, so identifier, date, status, adjustments, purchase,
     * reason and transferTransaction are required. Status.valueOf throws for a name outside the
     * enum.
     */
    public static TransactionRecord fromJsonString(String jsonString) throws JSONException {
        // TODO: This can bettter leverage JsonSerializable instead of grabbing values
        JSONObject jsonObject = new JSONObject(jsonString);
        String transactionIdentifier = jsonObject.getString("transactionIdentifier");
        Date date = DateUtils.dateFromISO8601(jsonObject.getString("date"));
        Status status = Status.valueOf(jsonObject.getString("status"));
        JSONArray jsonArrayOfAdjustments = jsonObject.getJSONArray("adjustments");
        // The unchecked cast relies on the array holding only adjustment records, as toJsonObject
        // writes it.
        List<AccountAdjustmentRecord> accountAdjustments = (List<AccountAdjustmentRecord>) JsonSerializingHelper.objectsFromJsonArray(jsonArrayOfAdjustments);
        String purchaseJsonString = jsonObject.getString("purchase");
        Purchase jsonDeserializedPurchase = Purchase.fromJsonString(purchaseJsonString);
        String jsonDeserializedReason = jsonObject.getString("reason");
        int checkpoint = jsonObject.optInt("checkpoint", -1);
        int track = jsonObject.optInt("track", -1);
        // Example: a stored receiverSnid of 42 becomes Economy.createSnid("42") below, while a
        // missing key yields 0 and therefore a null receiver.
        int receiverSnid = jsonObject.optInt("receiverSnid", 0);
        // optString returns an empty string for a missing key, which the constructor call below
        // turns into null.
        String receiverZid = jsonObject.optString("receiverZid");
        boolean jsonDeserializedTransferTransaction = jsonObject.getBoolean("transferTransaction");
        String jsonDeserializedEconomyDigest = jsonObject.optString("economyDigest", null);
        TransactionRecord transactionRecord = new TransactionRecord(transactionIdentifier,
                                                                    date,
                                                                    status, 
                                                                    jsonDeserializedPurchase, 
                                                                    jsonDeserializedReason,
                                                                    checkpoint,
                                                                    track,
                                                                    receiverSnid == 0 ? null : Economy.createSnid(receiverSnid + ""),
                                                                    receiverZid.isEmpty() ? null : receiverZid,
                                                                    jsonDeserializedTransferTransaction,
                                                                    jsonDeserializedEconomyDigest);
        // Appends directly rather than through addAdjustment, so entries that addAdjustment would
        // have merged stay separate.
        transactionRecord.mAdjustmentRecords.addAll(accountAdjustments);
        return transactionRecord;
    }

    /**
     * A currency adjustment combines into the first existing currency record with the same code. A
     * good with zero duration combines into an existing good with the same code and zero duration.
     * Example: adding currency code C twice leaves one record, on which combineWithAdjustment was
     * called. Two goods with the same code and a nonzero duration give two records.
     */
    public void addAdjustment(AccountAdjustmentRecord adjustment) {
        if (adjustment.isCurrencyAdjustment()) {
            for (AccountAdjustmentRecord adjustmentRecord : mAdjustmentRecords) {
                if ((adjustmentRecord.isCurrencyAdjustment()) && (adjustmentRecord.getCode().equals(adjustment.getCode()))) {
                    adjustmentRecord.combineWithAdjustment(adjustment);
                    return;
                }
            }
        }
        // Only zero-duration goods are merged, so the duration test below matches only existing
        // records whose duration is also zero.
        if (adjustment.isGoodAdjustment() && (adjustment.getDuration() == 0L)) {
            for (AccountAdjustmentRecord adjustmentRecord : mAdjustmentRecords) {
                if ((adjustmentRecord.isGoodAdjustment()) && (adjustment.getDuration() == adjustmentRecord.getDuration()) && (adjustmentRecord.getCode().equals(adjustment.getCode()))) {
                    adjustmentRecord.combineWithAdjustment(adjustment);
                    return;
                }
            }
        }
        // If it's not a currency adjustment, a good with duration, or a good without duration we have
        // already found a match for, add the adjustment.
        mAdjustmentRecords.add(adjustment);
    }

    public String getTransactionIdentifier() {
        return mTransactionIdentifier;
    }
    
    public Date getDate() {
        return mDate;
    }

    public String getDateAsString() {
        return DateUtils.dateToISO8601(mDate);
    }

    public Economy.Snid getReceiverSnid() { return mReceiverSnid; }
    public String getReceiverZid() { return mReceiverZid; }
    
    public Status getStatus() {
        return mStatus;
    }

    public boolean isTransfer() {
        return mTransfer;
    }
    
    /**
     * Replaces the contents without merging and keeps the same list instance, so references from
     * getAdjustmentRecords stay valid.
     */
    public void setAdjustments(List<AccountAdjustmentRecord> adjustments) {
        mAdjustmentRecords.clear();
        mAdjustmentRecords.addAll(adjustments);
    }
    
    public void setStatus(Status status) {
        mStatus = status;
    }

    public void setTrack(int newTrack){
        mTrack = newTrack;
    }

    public List<AccountAdjustmentRecord> getAdjustmentRecords() {
        return mAdjustmentRecords;
    }
    public Purchase getPurchase() {
        return mPurchase;
    }
    public void setPurchase(Purchase purchase) {
        mPurchase = purchase;
    }
    public String getReason() {
        return mReason;
    }

    public boolean isPurchase() {
        // A transaction record is considered a purchase if the purchase is not nil.
        return (mPurchase != null);
    }

    /**
     * A record read by fromJsonString without receiver keys is therefore never a gift.
     */
    public boolean isGift() {
        // The transaction is a gift if the purchase is not nil and the receiver snid
        // and receiver zid are set.
        return (isPurchase() && (mReceiverSnid != null) && (mReceiverZid != null));
    }

    public boolean isVirtualPurchase() {
        return (isPurchase() ? (mPurchase instanceof VirtualPurchase) : false);
    }

    public boolean isRealPurchase() {
        return (isPurchase() ? (mPurchase instanceof RealMoneyPurchase) : false);
    }
    
    public int getCheckpoint() {
        return mCheckpoint;
    }

    public int getTrack() {
        return mTrack;
    }

    public String getEconomyDigest() {
    	return mEconomyDigest;
    }
    
    public void setEconomyDigest(String economyDigest) {
    	mEconomyDigest = economyDigest;
    }

    /**
     * Compares the reason with reserved marker values, so the reason must be non-null here.
     */
    public boolean isMigration() {
        return mReason.equals("__migration");
    }
    
    public boolean isSync() {
        return mReason.equals("__sync");
    }
    
    /**
     * Two records with the same identifier are equal even if status, adjustments or purchase
     * differ, so a set or map of records keeps one entry per identifier.
     */
    @Override
    public boolean equals(Object otherObject) {
        boolean isEqual;
        if (this == otherObject) {
            isEqual = true;
        }
        else if (!(otherObject instanceof TransactionRecord)) {
            isEqual = false;
        }
        else {
            TransactionRecord other = (TransactionRecord) otherObject;
            isEqual =   EqualsUtils.areEqual(this.mTransactionIdentifier, other.mTransactionIdentifier);
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        // Hashes only the identifier, which keeps hashCode consistent with equals.
        return HashCodeUtils.hash(23, mTransactionIdentifier);
    }
}
