package com.meldelix.sdk.mobileads.mraid.util;

import android.content.Context;

/**
 * Converts between pixels and density-independent pixels, which MRAID sizes are given in.
 */
public class Dips {
    /**
     * Dips are pixels divided by the display density, so 480 pixels at density 1.5 give 320 dips.
     */
    public static float pixelsToFloatDips(float pixels, Context context) {
        return pixels / context.getResources().getDisplayMetrics().density;
    }
}
