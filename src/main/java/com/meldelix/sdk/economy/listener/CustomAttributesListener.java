package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;

import java.util.Map;

/**
 * Result of a custom attributes request: attributes by blob key.
 */
public interface CustomAttributesListener {

    /**
     * Each outer key is a blob key, mapped to that blob's attributes.
     */
    void onSuccess(Map<String, Map<String, String>> attributes);

    void onError(EconomyErrorCode errorCode, String message);
}
