package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;

/**
 * A completion block that also carries how long the call's auth step and network call took.
 */
abstract class TimestampedCompletionBlock<R> implements CompletionBlock<R> {
    /**
     * Durations in milliseconds; they stay 0 until something sets them.
     */
    public long authMs;
    public long callMs;
}
