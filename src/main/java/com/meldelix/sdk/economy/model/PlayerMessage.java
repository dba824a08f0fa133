/*
 * Models a message shown to a player: who sent it, when, its text, and the currency and good
 * adjustment records tied to it. It also carries an acknowledged flag that callers can change.
 * toJsonObject and fromJsonObject convert it for storage, writing the type as a 1-based ordinal
 * and the date as an ISO-8601 string through DateUtils. Equality is by code, ignoring case.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.model.json.JsonSerializingHelper;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Player Message data model.  Contains information on the message to be displayed to the user,
 * and also on the good/currency adjustments that either have been, or will be made to the user's account when the message is seen/read
 */
public class PlayerMessage implements JsonSerializingConstants, JsonSerializable {

    /**
     * Serialized as ordinal plus one, so the constant order is part of the stored format:
     * GLOBAL_GRANT is 1 through MANUAL_ADJUSTMENT at 4. Reordering or inserting constants changes
     * what stored messages mean.
     */
    public enum PlayerMessageType {
        GLOBAL_GRANT, PLAYER_TRANSFER, PLAYER_GIFT, MANUAL_ADJUSTMENT;

        /**
         * Matches a constant name ignoring case, lower-casing both sides with Locale.US so the
         * result does not vary with the default locale. Null or unknown text falls back to
         * MANUAL_ADJUSTMENT; for example "player_gift" gives PLAYER_GIFT and "refund" gives
         * MANUAL_ADJUSTMENT.
         */
        public static PlayerMessageType fromString(String stringValue) {
            if (stringValue != null) {
                for (PlayerMessageType value : values()) {
                    if (value.toString().toLowerCase(Locale.US).equals(stringValue.toLowerCase(Locale.US))) {
                        return value;
                    }
                }
            }
            return MANUAL_ADJUSTMENT;
        }
    }

    private String mCode;
    private PlayerMessageType mType;
    private Date mDate;
    private String mTitle;
    private String mMessage;
    private Economy.Snid mSenderSnid;
    private String mSenderZid;
    private List<AccountAdjustmentRecord> mCurrencyAdjustments;
    private List<AccountAdjustmentRecord> mGoodAdjustments;
    /**
     * The only field with a setter; all others are fixed at construction.
     */
    private boolean mAcknowledged;
    private String mEconomyDigest;

    public PlayerMessage(String code, PlayerMessageType type, Date createdDate, String title, String message,
            Economy.Snid senderSnid, String senderZid, List<AccountAdjustmentRecord> currencyAdjustments, List<AccountAdjustmentRecord> goodAdjustments,
            boolean acknowledged, String economyDigest) {
        this.mCode = code;
        this.mType = type;
        this.mDate = createdDate;
        this.mTitle = title;
        this.mMessage = message;
        this.mSenderSnid = senderSnid;
        this.mSenderZid = senderZid;
        this.mCurrencyAdjustments = currencyAdjustments;
        this.mGoodAdjustments = goodAdjustments;
        this.mAcknowledged = acknowledged;
        this.mEconomyDigest = economyDigest;
    }

    public String getCode() {
        return this.mCode;
    }

    public Date getDate() {
        return this.mDate;
    }

    public PlayerMessageType getType() {
        return this.mType;
    }

    public String getTitle() {
        return this.mTitle;
    }

    public String getMessage() {
        return this.mMessage;
    }

    public boolean isAcknowledged() {
        return this.mAcknowledged;
    }

    public Economy.Snid getSenderSnid() {
        return mSenderSnid;
    }

    public String getSenderZid() {
        return mSenderZid;
    }

    /**
     * Returns the stored list itself, not a copy, and it may be null; getAllAdjustments handles
     * that case.
     */
    public List<AccountAdjustmentRecord> getCurrencyAdjustments() {
        return mCurrencyAdjustments;
    }

    public List<AccountAdjustmentRecord> getGoodAdjustments() {
        return mGoodAdjustments;
    }

    public String getEconomyDigest() { return mEconomyDigest; }

    /**
     * Builds a new list with good adjustments first, then currency ones; a null list counts as
     * empty, so the result is never null.
     */
    public List<AccountAdjustmentRecord> getAllAdjustments() {
        List<AccountAdjustmentRecord> records = new ArrayList<>();
        if (mGoodAdjustments != null) {
            records.addAll(mGoodAdjustments);
        }
        if (mCurrencyAdjustments != null) {
            records.addAll(mCurrencyAdjustments);
        }

        return records;
    }

    public void setAcknowledged(boolean acknowledged) {
        mAcknowledged = acknowledged;
    }

    @Override
    public String toJsonString() throws JSONException {
        return this.toJsonObject().toString();
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject element = new JSONObject();

        element.put("class", this.getClass().getName());
        element.put("code", this.mCode);
        element.put("title", this.mTitle);
        element.put("date", DateUtils.dateToISO8601(this.mDate));
        element.put("message", this.mMessage);
        // Example: PLAYER_TRANSFER has ordinal 1 and is written as 2.
        element.put("type", this.mType.ordinal()+1);
        // org.json drops keys whose value is null, so a null sender, zid or digest leaves its key
        // out.
        element.put("senderSnid", this.mSenderSnid);
        element.put("senderZid", this.mSenderZid);
        element.put("currencyAdjustments", JsonSerializingHelper.adjustmentsToJsonArray(this.mCurrencyAdjustments));
        element.put("goodAdjustments", JsonSerializingHelper.adjustmentsToJsonArray(this.mGoodAdjustments));
        element.put("acknowledged", this.mAcknowledged);
        element.put("economyDigest", this.mEconomyDigest);

        return element;
    }

    public static PlayerMessage fromJsonString(String jsonString) throws JSONException {
        return PlayerMessage.fromJsonObject(new JSONObject(jsonString));
    }

    public static PlayerMessage fromJsonObject(JSONObject json) throws JSONException {
        final String code = json.getString("code");
        // the type is stored as a 1-based ordinal and is assumed to be valid
        final PlayerMessageType type = PlayerMessageType.values()[json.getInt("type")-1];
        final String title = json.getString("title");
        final String message = json.getString("message");
        final Date date = DateUtils.dateFromISO8601(json.getString("date"));
        // The sender id is read back only as an int. A missing, zero or non-numeric value gives a
        // null sender; otherwise the number is turned back into text for Economy.createSnid, so 42
        // becomes "42".
        final Economy.Snid senderSnid = (json.optInt("senderSnid", 0) == 0) ? null : Economy.createSnid("" + json.optInt("senderSnid", 0));
        // optString returns an empty string when the key is absent, so a null zid written out
        // comes back as "".
        final String senderZid = json.optString("senderZid");
        // Both adjustment arrays are required here, as is acknowledged below; a missing one throws
        // JSONException.
        List<AccountAdjustmentRecord> currencyAdjustments = JsonSerializingHelper.adjustmentsFromJsonArray(json.getJSONArray("currencyAdjustments"));
        List<AccountAdjustmentRecord> goodAdjustments = JsonSerializingHelper.adjustmentsFromJsonArray(json.getJSONArray("goodAdjustments"));
        final boolean acknowledged = json.getBoolean("acknowledged");
        // The null default keeps a missing digest null rather than an empty string.
        final String economyDigest = json.optString("economyDigest", null);
        return new PlayerMessage(code, type, date, title, message, senderSnid, senderZid, currencyAdjustments, goodAdjustments, acknowledged, economyDigest);
    }

    @Override
    public boolean equals (Object other) {
        boolean result = false;

        if (null != other && other instanceof PlayerMessage) {

            final PlayerMessage otherMessage = (PlayerMessage) other;

            // check object equality.
            if (this == other) {
                return true;
            }

            result = otherMessage.getCode().equalsIgnoreCase(this.getCode());
        }

        return result;
    }


    @Override
    public int hashCode() {
        return HashCodeUtils.hash(23, getCode());
    }


    @Override
    public String toString() {
        return "Title:" + mTitle + "Code:" + mCode + "Message:" + mMessage;
    }
}
