package com.meldelix.sdk.mobileads.execution;

/**
 * Receives the result of an asynchronous operation.
 */
public interface CompletionBlock<T> {
    /**
     * result is whatever the operation produced.
     */
    void onComplete(T result);
}
