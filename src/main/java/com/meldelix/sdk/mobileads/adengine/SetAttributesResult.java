/*
 * Wraps a setAttributes response; nothing beyond the base result is read from it.
 */
package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

public class SetAttributesResult extends AdEngineResult {
    SetAttributesResult(SimpleHttpResponse response) {
        super(response);
    }
}
