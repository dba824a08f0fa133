/*
 * Handles full-screen custom views, console output and the video-loading placeholder for one
 * MRAIDWebView. When the page requests a custom view, onShowCustomView asks the web view's
 * delegate to show it, and only if the delegate accepts does it keep the view and its callback.
 * onHideCustomView asks the delegate to hide the view, after which onCustomViewHidden stops any
 * video and releases both. onPause and onResume, called by the owning web view, pause the video
 * found inside the custom view and restore its position. Console messages go to the Android log
 * only while JavaScript logging is enabled.
 */
package com.meldelix.sdk.mobileads.mraid;

import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

class MRAIDWebChromeClient extends WebChromeClient {

    private static final String LOG_TAG = MRAIDWebChromeClient.class.getSimpleName();
    private final MRAIDWebView mWebView;

    private boolean mIsJavascriptLoggingEnabled = false;

    /**
     * Non-null exactly while a delegate-accepted custom view is showing; while it is set, any new
     * show request is declined.
     */
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * Playback position in milliseconds saved by onPause; zero means there is no position to
     * restore.
     */
    private int mPausedPosition;

    MRAIDWebChromeClient(MRAIDWebView view) {
        super();
        mWebView = view;
    }

    boolean isJavascriptLoggingEnabled() {
        return mIsJavascriptLoggingEnabled;
    }

    void setJavascriptLoggingEnabled(boolean enabled) {
        mIsJavascriptLoggingEnabled = enabled;
    }

    /**
     * Stops playback, tells WebView through the saved callback that the view is gone, then clears
     * both fields so a later show request is accepted. Does nothing when no custom view is held.
     */
    synchronized void onCustomViewHidden() {
        if (mCustomView != null) {
            VideoView videoView = getVideoViewFromCustomView(mCustomView);
            if (videoView != null) {
                videoView.stopPlayback();
            }

            if (mCustomViewCallback != null) {
                mCustomViewCallback.onCustomViewHidden();
            }

            mCustomView = null;
            mCustomViewCallback = null;
        }
    }

    void onPause() {
        // With no custom view held, this returns null and the method does nothing.
        VideoView videoView = getVideoViewFromCustomView(mCustomView);
        if (videoView != null) {
            mPausedPosition = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    void onResume() {
        VideoView videoView = getVideoViewFromCustomView(mCustomView);
        if (videoView != null) {
            videoView.start();
            // Playback starts first, then the saved position is applied. For example, a pause at
            // 12000 ms leaves 12000 here; the video seeks to it and the value resets to 0, so a
            // later resume without a pause does not seek again.
            if (mPausedPosition > 0) {
                videoView.seekTo(mPausedPosition);
                mPausedPosition = 0;
                videoView.start();
            }
        }
    }

    @Override
    public synchronized void onHideCustomView() {
        if (mCustomView != null) {
            // The delegate hides the view before onCustomViewHidden clears mCustomView, because
            // the delegate is passed that reference.
            mWebView.getDelegate().hideView(mWebView, mCustomView);
            onCustomViewHidden();
        }
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Three cases: a null view is ignored; a request arriving while another custom view is
        // showing is declined at once by reporting it hidden; otherwise the delegate is asked to
        // show the view.
        if (view == null) {
            // View is null. Do nothing.
        } else if (mCustomView != null) {
            if (callback != null) {
                callback.onCustomViewHidden();
            }
        } else {
            VideoView videoView = getVideoViewFromCustomView(view);
            if (videoView != null) {
                // Give the video view a positive id derived from its hash code
                int viewId = videoView.hashCode();
                // hashCode can be negative, and a negative value is flipped to its positive form,
                // e.g. -42 becomes 42.
                if (viewId < 0) {
                    viewId = -viewId;
                }
                videoView.setId(viewId);
                // With clicks disabled and the media controller removed, the video has no
                // on-screen playback controls.
                videoView.setClickable(false);
                videoView.setMediaController(null);
            }
            boolean didShowView = mWebView.getDelegate().showView(mWebView, view);
            if (didShowView) {
                mCustomView = view;
                mCustomViewCallback = callback;
            } else {
                Log.w(LOG_TAG, "showView not handled by delegate");
                // The callback is still notified so WebView does not treat the rejected view as
                // showing.
                if (callback != null) {
                    callback.onCustomViewHidden();
                }
            }
        }
    }

    @Override
    @Deprecated
    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        // The deprecated variant ignores requestedOrientation and hands off to the two-argument
        // version.
        onShowCustomView(view, callback);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        boolean logged = logConsoleMessage(
                consoleMessage.message(),
                consoleMessage.lineNumber(),
                consoleMessage.sourceId());
        // Returning true marks a logged message as handled; otherwise the superclass decides.
        if (!logged) {
            return super.onConsoleMessage(consoleMessage);
        } else {
            return true;
        }
    }

    @Override
    @Deprecated
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        boolean logged = logConsoleMessage(message, lineNumber, sourceID);
        if (!logged) {
            super.onConsoleMessage(message, lineNumber, sourceID);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        View view = super.getVideoLoadingProgressView();
        // When the platform supplies no progress view, an invisible, transparent view is returned
        // instead of null.
        if (view == null) {
            // Create a hidden view with a transparent background
            view = new View(mWebView.getContext());
            view.setBackgroundColor(0x00000000);
            view.setVisibility(View.GONE);
        }
        return view;
    }

    private boolean logConsoleMessage(String message, int lineNumber, String sourceID) {
        boolean logged;

        if (mIsJavascriptLoggingEnabled) {
            Log.i(LOG_TAG, message + "(" + lineNumber + ":" + sourceID + ")");
            logged = true;
        } else {
            logged = false;
        }
        return logged;
    }

    private VideoView getVideoViewFromCustomView(View customView) {
        // Finds a video only when it is the focused direct child of a FrameLayout; any other
        // structure yields null, which every caller treats as having no video.
        if ((customView instanceof FrameLayout)) {
            View focusedChild = ((FrameLayout) customView).getFocusedChild();
            if (focusedChild instanceof VideoView) {
                return (VideoView) focusedChild;
            }
        }
        return null;
    }

}
