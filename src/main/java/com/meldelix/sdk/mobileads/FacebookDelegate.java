package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.mraid.MRAIDDelegate;

import java.util.Map;

/**
 * The app's Facebook sign-in, for creatives with internal features that send game requests.
 */
public interface FacebookDelegate {
    /**
     * Shows Facebook's request dialog with the creative's parameters.
     *
     * @return false when the dialog can't be shown.
     */
    boolean showRequestDialog(Map<String, String> params, MRAIDDelegate.FacebookRequestDialogCallback callback);
}
