package com.meldelix.sdk.mobileads;

import android.text.TextUtils;

/**
 * The outcome of checking a line item or creative: valid while no error message is set.
 */
public class AdValidation {
    public String errorMessage;

    /**
     * A null message and an empty message both count as no error.
     */
    public boolean isValid() {
        return TextUtils.isEmpty(errorMessage);
    }
}
