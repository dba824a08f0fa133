package com.meldelix.sdk.economy.stores.google;

/**
 * A billing operation that failed, with its result.
 */
public class IabException extends Exception {
    private static final long serialVersionUID = 1L;

    public IabException(IabResult result) {
        // Only the result's message is kept. The exception does not carry the response code.
        super(result.getMessage());
    }
}
