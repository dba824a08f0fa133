package com.meldelix.sdk.mobileads.auth;

import android.content.Context;

import java.io.IOException;

/**
 * Gets the SDK its anonymous sessions.
 */
public interface AnonymousAuthorizationProvider {
    /**
     * Gets a new session from the server. Blocks: call it off the main thread.
     *
     * @throws IOException when no session could be had; the message says why.
     */
    AnonymousSession requestSession(Context context) throws IOException;
}
