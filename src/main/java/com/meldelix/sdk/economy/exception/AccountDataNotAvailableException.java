package com.meldelix.sdk.economy.exception;

/**
 * Thrown by the economy's data accessors until a start-up has succeeded.
 */
public class AccountDataNotAvailableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so the accessors need not declare it.
     */
    public AccountDataNotAvailableException() {
        super("Account data is not available until the economy has started up");
    }
}
