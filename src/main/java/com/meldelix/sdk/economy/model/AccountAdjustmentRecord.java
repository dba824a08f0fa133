/*
 * Models one account change and the arithmetic on it. The type carries both the sign and the
 * family (currency or good), while the amount stays a magnitude. getAmountPlusOrMinus turns that
 * into a signed number, getInverse and combineWithAdjustment work in signed numbers, and typeFor
 * turns a signed result back into a type of the same family. The record also converts to and from
 * JSON.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One change to a player's account: a currency or good code, an amount that is never negative
 * (the type gives the sign) and, for timed goods, a duration.
 */
public class AccountAdjustmentRecord implements JsonSerializable, JsonSerializingConstants {

    public static enum Type {
        GRANT_CURRENCY,
        REDUCE_CURRENCY,
        GRANT_GOOD,
        REMOVE_GOOD
    }

    /**
     * Not final because combineWithAdjustment rewrites it, together with mAmount.
     */
    private Type mType;
    private final String mCode;
    private long mAmount;
    private final long mDuration;

    public AccountAdjustmentRecord(Type type, String code, long amount) {
        this(type, code, amount, 0);
    }

    public AccountAdjustmentRecord(Type type, String code, long amount, long duration) {
        mType = type;
        mCode = code;
        mAmount = amount;
        mDuration = duration;
    }

    public Type getType() {
        return mType;
    }

    public String getCode() {
        return mCode;
    }

    public long getAmount() {
        return mAmount;
    }

    public long getDuration() {
        return mDuration;
    }

    /**
     * The amount with its sign: negative for a reduction or removal.
     */
    public long getAmountPlusOrMinus() {
        return isGrant() ? mAmount : -mAmount;
    }

    public boolean isCurrencyAdjustment() {
        return mType == Type.GRANT_CURRENCY || mType == Type.REDUCE_CURRENCY;
    }

    public boolean isGoodAdjustment() {
        return mType == Type.GRANT_GOOD || mType == Type.REMOVE_GOOD;
    }

    public boolean isGrant() {
        return mType == Type.GRANT_CURRENCY || mType == Type.GRANT_GOOD;
    }

    /**
     * The adjustment that undoes this one.
     */
    public AccountAdjustmentRecord getInverse() {
        // A grant of 5 currency has a signed amount of 5, so typeFor(-5) gives REDUCE_CURRENCY
        // with amount 5; an amount of 0 stays a grant.
        return new AccountAdjustmentRecord(typeFor(-getAmountPlusOrMinus()), mCode, mAmount, mDuration);
    }

    /**
     * Adds the other adjustment of the same code into this one; the type follows the sign of the
     * sum, so a grant of 5 combined with a reduction of 8 becomes a reduction of 3.
     */
    public void combineWithAdjustment(AccountAdjustmentRecord other) {
        // Only the other record's signed amount is used; its code, duration and family are not
        // checked.
        long sum = getAmountPlusOrMinus() + other.getAmountPlusOrMinus();
        mType = typeFor(sum);
        mAmount = Math.abs(sum);
    }

    /**
     * The family comes from this record, and a zero sum counts as a grant.
     */
    private Type typeFor(long signedAmount) {
        if (isCurrencyAdjustment()) {
            return signedAmount >= 0 ? Type.GRANT_CURRENCY : Type.REDUCE_CURRENCY;
        }
        return signedAmount >= 0 ? Type.GRANT_GOOD : Type.REMOVE_GOOD;
    }

    public boolean isExactMatch(AccountAdjustmentRecord other) {
        return equals(other);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AccountAdjustmentRecord)) {
            return false;
        }
        AccountAdjustmentRecord record = (AccountAdjustmentRecord) other;
        // Two records are equal only when type, code, amount and duration all match, so a grant of
        // 5 and a reduction of 5 differ.
        return mType == record.mType && EqualsUtils.areEqual(mCode, record.mCode)
                && mAmount == record.mAmount && mDuration == record.mDuration;
    }

    @Override
    public int hashCode() {
        // Hashes the code alone, which stays consistent with equals because equal records share a
        // code.
        return HashCodeUtils.hash(23, mCode);
    }

    @Override
    public String toString() {
        // A grant of 5 of "gold" prints GRANT_CURRENCY:gold:5; the duration is added only when it
        // is above 0.
        return mType + ":" + mCode + ":" + mAmount + (mDuration > 0 ? ":" + mDuration : "");
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("class", getClass().getName());
        json.put("type", mType.name());
        json.put("code", mCode);
        json.put("amount", mAmount);
        json.put("duration", mDuration);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    public static AccountAdjustmentRecord fromJsonObject(JSONObject json) throws JSONException {
        // type, code and amount are required; a missing duration reads as 0.
        return new AccountAdjustmentRecord(Type.valueOf(json.getString("type")), json.getString("code"),
                json.getLong("amount"), json.optLong("duration"));
    }
}
