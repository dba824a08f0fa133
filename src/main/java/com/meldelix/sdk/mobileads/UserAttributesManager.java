package com.meldelix.sdk.mobileads;

import java.util.Map;

/**
 * User attributes kept on the device and synced with the server.
 */
interface UserAttributesManager extends AdService {
    /**
     * Stores the value and sends it to the server.
     */
    void set(String key, boolean value);

    /**
     * Stores the value on the device only; unlike set, nothing is sent to the server.
     */
    void setLocal(String key, boolean value);

    /**
     * Stores the server's values: "true" and "false" as booleans, the unset marker removes a key.
     */
    void setLocal(Map<String, String> attributes);

    /**
     * @return null when the attribute is not set.
     */
    Boolean getBoolean(String key);

    /**
     * Fetches the stored attributes from the server.
     */
    void fetch();
}
