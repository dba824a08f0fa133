/*
 * Holds a virtual currency's code and its singular and plural names, all fixed at construction.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.util.EqualsUtils;

/**
 * A virtual currency: its code and display names.
 */
public class Currency {

    private final String mCode;
    private final String mNameSingular;
    private final String mNamePlural;

    public Currency(String code, String nameSingular, String namePlural) {
        mCode = code;
        mNameSingular = nameSingular;
        mNamePlural = namePlural;
    }

    public String getCode() {
        return mCode;
    }

    public String getNameSingular() {
        return mNameSingular;
    }

    public String getNamePlural() {
        return mNamePlural;
    }

    /**
     * A null other is never a match; otherwise all three fields must be equal.
     */
    public boolean isExactMatch(Currency other) {
        return other != null && EqualsUtils.areEqual(mCode, other.mCode)
                && EqualsUtils.areEqual(mNameSingular, other.mNameSingular)
                && EqualsUtils.areEqual(mNamePlural, other.mNamePlural);
    }

    @Override
    public String toString() {
        // Prints only the code, for example Code:gold.
        return "Code:" + mCode;
    }
}
