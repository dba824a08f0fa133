/*
 * Holds a player cohort's code and name as immutable strings set once, with no checks on either
 * value.
 */
package com.meldelix.sdk.economy.model;

/**
 * A player cohort: its code and name.
 */
public class Cohort {

    private final String mCode;
    private final String mName;

    public Cohort(String code, String name) {
        mCode = code;
        mName = name;
    }

    public String getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }
}
