/*
 * Records a single counter increment (its type, value and date), fixed at construction;
 * CountersCollection sums these by day and type, and toString prints them as type=value@date.
 */
package com.meldelix.sdk.economy.model;

import java.util.Date;

/**
 * One increment of a player counter.
 */
public class Counter {

    private final String mType;
    private final int mValue;
    private final Date mDate;

    public Counter(String type, int value, Date date) {
        mType = type;
        mValue = value;
        mDate = date;
    }

    public String getType() {
        return mType;
    }

    public int getValue() {
        return mValue;
    }

    public Date getDate() {
        return mDate;
    }

    @Override
    public String toString() {
        return mType + "=" + mValue + "@" + mDate;
    }
}
