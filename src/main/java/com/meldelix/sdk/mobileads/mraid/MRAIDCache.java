package com.meldelix.sdk.mobileads.mraid;

/**
 * Where a web view may keep the content it loaded; the default keeps nothing.
 */
public interface MRAIDCache {
}
