/*
 * Reports an attribute request: the values as strings, or the asked keys with an error.
 */
package com.meldelix.sdk.mobileads;

import java.util.Map;
import java.util.Set;

interface GetAttributesListener {
    /**
     * The server's values as strings.
     */
    void onGetAttributes(Map<String, String> attributes);

    void onFailedToGetAttributes(Set<String> attributeKeys, String error);
}
