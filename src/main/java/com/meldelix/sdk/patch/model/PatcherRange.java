package com.meldelix.sdk.patch.model;

/**
 * A byte range of a file; both bounds are inclusive.
 */
public class PatcherRange {
    private final long mFrom;
    private long mTo;

    public PatcherRange(long aFrom, long aTo) {
        mFrom = aFrom;
        mTo = aTo;
    }

    public long getFrom() {
        return mFrom;
    }

    public long getTo() {
        return mTo;
    }

    public void setTo(long aTo) {
        mTo = aTo;
    }

    /**
     * Inclusive at both ends, so the range 0-9 holds 10 bytes and contains(9) is true.
     */
    public boolean contains(long aOffset) {
        return aOffset >= mFrom && aOffset <= mTo;
    }
}
