package com.meldelix.sdk.economy.model.json;

/**
 * Marker for the model classes that are serialized to JSON.
 */
public interface JsonSerializingConstants {
}
