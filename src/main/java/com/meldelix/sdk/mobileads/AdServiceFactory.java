package com.meldelix.sdk.mobileads;

/**
 * Builds an optional integration's ad service; such factories are found by name at start.
 */
public interface AdServiceFactory {
    /**
     * Each integration decides the type of its parameters, so they are typed Object.
     */
    AdService instantiate(Object parameters);
}
