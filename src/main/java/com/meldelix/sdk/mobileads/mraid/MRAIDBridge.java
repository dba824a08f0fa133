package com.meldelix.sdk.mobileads.mraid;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.meldelix.sdk.mobileads.json.JSONObjectBuilder;
import com.meldelix.sdk.mobileads.mraid.util.Dips;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The native half of MRAID in a web view. The page's script (raw/zmraid, with raw/mraid_ext and
 * raw/mraid_internal) sends commands as mraid://command?param=value navigations; the bridge hands
 * them to the web view's delegate and answers through window.mraidbridge. Extension commands
 * need the extension enabled, internal commands need internal access.
 */
public class MRAIDBridge {
    private static final String LOG_TAG = MRAIDBridge.class.getSimpleName();
    private static final String SCHEME = "mraid://";

    private final MRAIDWebView mWebView;
    /**
     * All three flags start false; mReady gates change events, and the other two gate the
     * extension and internal command groups.
     */
    private boolean mReady;
    private boolean mExtensionEnabled;
    private boolean mInternalEnabled;

    public MRAIDBridge(MRAIDWebView webView) {
        mWebView = webView;
    }

    /**
     * @return true when the URL was an MRAID command, which is then handled here.
     */
    public boolean overrideUrlLoading(String url) {
        if (url == null || !url.startsWith(SCHEME)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String command = uri.getHost();
        Map<String, String> params = new HashMap<String, String>();
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        try {
            handleCommand(command, params);
        } catch (JSONException e) {
            fireErrorEvent("bad parameters: " + e.getMessage(), command);
        }
        // Lets the page's script send its next queued command.
        sendCommand("nativeCallComplete");
        return true;
    }

    private void handleCommand(String command, Map<String, String> params) throws JSONException {
        final MRAIDDelegate delegate = mWebView.getDelegate();
        if ("close".equals(command)) {
            delegate.close(mWebView);
        } else if ("expand".equals(command)) {
            if (!delegate.expand(mWebView)) {
                fireErrorEvent("expand is not supported", command);
            }
        } else if ("open".equals(command)) {
            delegate.openURL(mWebView, params.get("url"));
        } else if ("useCustomClose".equals(command)) {
            delegate.useCustomClose(mWebView, "true".equals(params.get("useCustomClose")));
        } else if ("resize".equals(command)) {
            // The JSON holds every query value as a string; the bridge is passed along so the
            // delegate can send events back to the page.
            if (!delegate.resize(mWebView, new JSONObject(params), this)) {
                fireErrorEvent("resize is not supported", command);
            }
        } else if ("playVideo".equals(command)) {
            boolean played = delegate.playVideo(mWebView, params.get("url"), new MRAIDDelegate.PlayVideoCallback() {
                @Override
                public void onVideoFinished(boolean completed) {
                    // Reaches the page only if it is ready when the video ends, for example
                    // {"videoFinished": true}.
                    sendChangeEvent("{\"videoFinished\": " + completed + "}");
                }
            });
            if (!played) {
                fireErrorEvent("video is not supported", command);
            }
        } else if (isExtensionCommand(command)) {
            if (!mExtensionEnabled) {
                fireErrorEvent("extensions are not enabled", command);
            } else if ("start".equals(command)) {
                mWebView.onStart();
            } else if ("failedToStart".equals(command)) {
                mWebView.onFailedToStart();
            } else if ("openMRAID".equals(command)) {
                delegate.openMRAID(mWebView, params.get("url"));
            } else {
                // Only "collapse" can reach this branch, because isExtensionCommand admits just
                // four names and the other three are matched above.
                delegate.collapse(mWebView);
            }
        } else if (isInternalCommand(command)) {
            if (!mInternalEnabled) {
                fireErrorEvent("internal features are not enabled", command);
            } else if ("credit".equals(command)) {
                delegate.credit(mWebView, params.get("action"), params.get("custom"));
            } else if ("report".equals(command)) {
                String data = params.get("data");
                delegate.report(mWebView, params.get("eventType"), data == null ? new JSONObject() : new JSONObject(data));
            } else if ("proceed".equals(command)) {
                delegate.proceed(mWebView);
            } else if ("toast".equals(command)) {
                // Only the exact value "long" gives a long toast; a missing or other duration
                // gives a short one.
                delegate.toast(mWebView, params.get("message"), "long".equals(params.get("duration")) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            } else {
                // Only "facebookRequest" reaches this branch; a dialog error is reported with that
                // name as its action.
                boolean shown = delegate.showFacebookRequestDialog(params, new MRAIDDelegate.FacebookRequestDialogCallback() {
                    @Override
                    public void onComplete(Map<String, String> values) {
                        // The answer map is serialised as a nested object, e.g. {"to": "1"} gives
                        // {"facebookRequest": {"to":"1"}}.
                        sendChangeEvent("{\"facebookRequest\": " + new JSONObject(values) + "}");
                    }

                    @Override
                    public void onError(String error) {
                        fireErrorEvent(error, "facebookRequest");
                    }
                });
                if (!shown) {
                    fireErrorEvent("Facebook requests are not supported", command);
                }
            }
        } else {
            fireErrorEvent("unknown command", command);
        }
    }

    private static boolean isExtensionCommand(String command) {
        return "start".equals(command) || "failedToStart".equals(command) || "openMRAID".equals(command) || "collapse".equals(command);
    }

    private static boolean isInternalCommand(String command) {
        return "credit".equals(command) || "report".equals(command) || "proceed".equals(command) || "toast".equals(command)
                || "facebookRequest".equals(command);
    }

    /**
     * Until the page is ready, change events are dropped; the page gets them all when it becomes
     * ready.
     */
    public void setReady(boolean ready) {
        mReady = ready;
    }

    public boolean isExtensionEnabled() {
        return mExtensionEnabled;
    }

    public void setExtensionEnabled(boolean enabled) {
        mExtensionEnabled = enabled;
    }

    public boolean isInternalEnabled() {
        return mInternalEnabled;
    }

    public void setInternalEnabled(boolean enabled) {
        mInternalEnabled = enabled;
    }

    /**
     * An expanded creative fills the screen.
     */
    public void sendExpandedProperties(Context context) {
        // The expanded size is the whole screen in dips; a 1080x1920 pixel screen at density 3.0
        // gives width 360 and height 640.
        JSONObjectBuilder properties = sizeInDips(context);
        properties.put("useCustomClose", false);
        properties.put("isModal", true);
        JSONObjectBuilder json = new JSONObjectBuilder();
        json.put("expandProperties", properties.getJSONObject());
        sendChangeEvent(json.toString());
    }

    public void setMaxSize(Context context) {
        JSONObjectBuilder json = new JSONObjectBuilder();
        json.put("maxSize", sizeInDips(context).getJSONObject());
        sendChangeEvent(json.toString());
    }

    public void setScreenSize(Context context) {
        JSONObjectBuilder json = new JSONObjectBuilder();
        json.put("screenSize", sizeInDips(context).getJSONObject());
        sendChangeEvent(json.toString());
    }

    /**
     * The screen's width and height in pixels.
     */
    public List<Float> getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        List<Float> size = new ArrayList<Float>();
        size.add((float) metrics.widthPixels);
        size.add((float) metrics.heightPixels);
        return size;
    }

    /**
     * The creative's position and size in dips.
     */
    public void setCurrentPosition(String x, String y, String width, String height) {
        // Each value goes through Float.parseFloat, so "10" is sent as 10.0; a null or non-numeric
        // argument throws before any event is sent.
        sendChangeEvent("{\"currentPosition\": {\"x\": " + Float.parseFloat(x) + ", \"y\": " + Float.parseFloat(y)
                + ", \"width\": " + Float.parseFloat(width) + ", \"height\": " + Float.parseFloat(height) + "}}");
    }

    public void sendChangeEvent(String json) {
        // While the page is not ready the event is discarded; nothing here stores it for later.
        if (mReady) {
            // The JSON text is inserted as a raw script argument, so callers must pass a valid
            // object literal.
            injectJavascript("window.mraidbridge.fireChangeEvent(" + json + ");");
        }
    }

    /**
     * Calls window.mraidbridge.&lt;command&gt;() in the page.
     */
    public void sendCommand(String command) {
        injectJavascript("window.mraidbridge." + command + "();");
    }

    private void fireErrorEvent(String message, String action) {
        AdLog.w(LOG_TAG, "MRAID " + action + ": " + message);
        // JSONObject.quote escapes both strings into script string literals; unlike change events,
        // errors are sent whether or not the page is ready.
        injectJavascript("window.mraidbridge.fireErrorEvent(" + JSONObject.quote(message) + ", " + JSONObject.quote(action) + ");");
    }

    private JSONObjectBuilder sizeInDips(Context context) {
        // getScreenSize returns width first and height second, which is the order these two reads
        // rely on.
        List<Float> size = getScreenSize(context);
        JSONObjectBuilder json = new JSONObjectBuilder();
        json.put("width", Dips.pixelsToFloatDips(size.get(0), context));
        json.put("height", Dips.pixelsToFloatDips(size.get(1), context));
        return json;
    }

    private void injectJavascript(String js) {
        // Loading a javascript: URL runs the script in the page currently shown rather than
        // replacing it.
        mWebView.loadUrl("javascript:" + js);
    }
}
