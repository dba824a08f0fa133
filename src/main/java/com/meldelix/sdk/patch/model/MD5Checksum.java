package com.meldelix.sdk.patch.model;

import java.util.Arrays;

/**
 * Stores an md5 value as the bytes of its lowercase hex text, as fingerprint files hold it.
 */
public class MD5Checksum {
    /**
     * 32 hex characters, one byte each, for md5's 16 raw bytes.
     */
    public static final int MD5_SIZE = 32; // bytes

    private final byte[] mMd5;

    public MD5Checksum(byte[] anMd5, int aStartingIdx) {
        // If fewer than 32 bytes remain, the copy is padded with zeros instead of failing.
        mMd5 = Arrays.copyOfRange(anMd5, aStartingIdx, aStartingIdx + MD5_SIZE);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MD5Checksum && Arrays.equals(mMd5, ((MD5Checksum) o).mMd5);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mMd5);
    }
}
