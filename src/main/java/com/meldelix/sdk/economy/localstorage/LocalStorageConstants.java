package com.meldelix.sdk.economy.localstorage;

/**
 * Marker for the classes that read and write the local databases.
 */
public interface LocalStorageConstants {
}
