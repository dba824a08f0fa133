package com.meldelix.sdk.mobileads.mraid.util;

import com.meldelix.sdk.mobileads.mraid.MRAIDCache;

/**
 * Keeps nothing: every load fetches its content.
 */
public class MRAIDDefaultCache implements MRAIDCache {
}
