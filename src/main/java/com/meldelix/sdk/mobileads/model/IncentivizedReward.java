/*
 * Reads a reward's name and amount from JSON.
 */
package com.meldelix.sdk.mobileads.model;

import org.json.JSONObject;

/**
 * What an incentivized ad pays, e.g. {"name": "coins", "amount": 10}.
 */
public class IncentivizedReward
{
    public interface Json
    {
        String NAME   = "name";
        String AMOUNT = "amount";
    }

    private final String mName;
    private final long mAmount;

    public IncentivizedReward(JSONObject json)
    {
        mName = json.optString(Json.NAME, null);
        // 0 when the amount is missing or not a number.
        mAmount = json.optLong(Json.AMOUNT);
    }

    public String getName()
    {
        return mName;
    }

    public long getAmount()
    {
        return mAmount;
    }

    public boolean hasWorth()
    {
        // A missing or zero amount makes the reward worthless.
        return mAmount > 0;
    }
}
