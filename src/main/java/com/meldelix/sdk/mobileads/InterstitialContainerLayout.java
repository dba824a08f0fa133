package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

/**
 * The full-screen layout a container puts the creative, its overlays and the close button in.
 */
class InterstitialContainerLayout extends RelativeLayout {

    InterstitialContainerLayout(Context context) {
        super(context);
        // Any area the creative does not cover shows black.
        setBackgroundColor(Color.BLACK);
    }
}
