/*
 * Wraps a report response; nothing beyond the base result is read from it.
 */
package com.meldelix.sdk.mobileads.adengine;

import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

public class ReportResult extends AdEngineResult {
    ReportResult(SimpleHttpResponse response) {
        super(response);
    }
}
