package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meldelix.sdk.mobileads.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.mobileads.auth.AnonymousSession;
import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * Gets and keeps the SDK's anonymous session on its own thread, on request. A call's
 * AnonAuthCallback runs on the main thread, the SessionCallback on this handler's thread.
 */
class DapiAnonAuthHandler extends Handler {
    private static final String LOG_TAG = DapiAnonAuthHandler.class.getSimpleName();

    /**
     * The only message type. Its obj is the request's AnonAuthCallback, or null for refreshNow().
     */
    private static final int MSG_REFRESH = 1;

    /**
     * Told each time a new session is established.
     */
    interface SessionCallback {
        void onComplete();
    }

    /**
     * Gets the session for one call. With forceRefresh, a new session is fetched even when one is
     * held (the held one was refused).
     */
    abstract static class AnonAuthCallback {
        private final boolean mForceRefresh;

        AnonAuthCallback(boolean forceRefresh) {
            mForceRefresh = forceRefresh;
        }

        boolean isForceRefresh() {
            return mForceRefresh;
        }

        abstract void onSuccess(AnonymousSession session);

        abstract void onError(String error);
    }

    private final Context mContext;
    private final AnonymousAuthorizationProvider mProvider;
    private final SessionCallback mSessionCallback;
    private final Handler mMainHandler;
    /**
     * Written on this handler's thread but read from any thread through getUserSession, hence
     * volatile.
     */
    private volatile AnonymousSession mSession;
    private volatile boolean mShutdown;

    DapiAnonAuthHandler(Context context, AnonymousAuthorizationProvider provider, Looper looper, SessionCallback sessionCallback) {
        super(looper);
        mContext = context;
        mProvider = provider;
        mSessionCallback = sessionCallback;
        // Results go through the main looper whatever looper this handler runs on, so
        // AnonAuthCallback always runs on the main thread.
        mMainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Fetches a new session now.
     */
    void refreshNow() {
        sendMessage(obtainMessage(MSG_REFRESH));
    }

    /**
     * Gets a session for the callback: the one held unless the callback forces a new one, or one
     * fetched now.
     */
    void refreshNow(AnonAuthCallback callback) {
        sendMessage(obtainMessage(MSG_REFRESH, callback));
    }

    /**
     * The session held; null before the first one arrives.
     */
    AnonymousSession getUserSession() {
        return mSession;
    }

    /**
     * Queued requests are removed, so their callbacks are not called. A fetch already running
     * finishes, but the second mShutdown check discards its result.
     */
    void shutdown() {
        mShutdown = true;
        removeCallbacksAndMessages(null);
    }

    @Override
    public void handleMessage(Message msg) {
        // Null when the request came from refreshNow(), so both deliver methods check for null.
        final AnonAuthCallback callback = (AnonAuthCallback) msg.obj;
        if (mShutdown) {
            deliverError(callback, "auth handler shut down");
            return;
        }
        // Calls queued behind a fetch share its session.
        AnonymousSession session = mSession;
        // A request without a callback always fetches, so refreshNow() replaces the held session
        // even when one exists.
        if (callback != null && !callback.isForceRefresh() && session != null) {
            deliverSuccess(callback, session);
            return;
        }

        try {
            // Blocks this handler's thread. Messages run one at a time, so later requests wait for
            // this fetch and then reuse its session.
            session = mProvider.requestSession(mContext);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Could not get an anonymous session: " + e.getMessage());
            // getMessage() can be null, so onError may get a null error.
            deliverError(callback, e.getMessage());
            return;
        }
        if (mShutdown) {
            deliverError(callback, "auth handler shut down");
            return;
        }
        // Stored before onComplete runs, so getUserSession already returns the new session inside
        // it.
        mSession = session;
        if (mSessionCallback != null) {
            // Runs on this handler's thread, not the main thread.
            mSessionCallback.onComplete();
        }
        deliverSuccess(callback, session);
    }

    private void deliverSuccess(final AnonAuthCallback callback, final AnonymousSession session) {
        if (callback != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(session);
                }
            });
        }
    }

    private void deliverError(final AnonAuthCallback callback, final String error) {
        if (callback != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
    }
}
