/*
 * Holds a 4-byte Adler checksum as an int, set either directly or from a byte array at an offset,
 * and caches its hash so instances compare and hash by value in collections.
 */
package com.meldelix.sdk.patch.model;

import com.meldelix.sdk.patch.util.ByteUtil;

/**
 * Stores and utilizes an adler value
 * 
 */
public class AdlerChecksum {
    public static final int ADLER_SIZE = 4; // bytes

    /*
     * Adler scratch space for when data is extracted
     */
    private int mAdler;

    /*
     * Hash of adler
     */
    private int mHash;

    public AdlerChecksum(int anAdler) {
        setValue(anAdler);
    }

    public AdlerChecksum(byte[] anAdler, int aStartingIdx) {
        setValue(anAdler, aStartingIdx);
    }

    public int getValue() {
        return mAdler;
    }

    public void setValue(int anAdler) {
        mAdler = anAdler;
        generateHash();
    }

    public void setValue(byte[] anAdler, int aStartingIdx) {
        // A null array or one too short for four bytes from the offset leaves the value unchanged,
        // which for the array constructor means value 0.
        if (anAdler == null || anAdler.length < aStartingIdx + ADLER_SIZE)
            return;

        // The long result is narrowed to int, keeping its low 32 bits.
        mAdler = (int) ByteUtil.getLongFromBytes(anAdler, aStartingIdx, ADLER_SIZE);
        generateHash();
    }

    private void generateHash() {
        // Integer's hash is the value itself, so mHash always equals mAdler; each setter refreshes
        // it.
        mHash = new Integer(mAdler).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AdlerChecksum && mAdler == ((AdlerChecksum) o).getValue();
    }

    @Override
    public int hashCode() {
        return mHash;
    }

}
