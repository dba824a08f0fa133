/*
 * Callbacks for storing user attributes on the server, with a retry flag on failure.
 */
package com.meldelix.sdk.mobileads;

import java.util.Map;

interface SetAttributesListener {
    void onSetAttributes(Map<String, Object> attributes);

    void onFailedToSetAttributes(Map<String, Object> attributes, boolean retry, String error);
}
