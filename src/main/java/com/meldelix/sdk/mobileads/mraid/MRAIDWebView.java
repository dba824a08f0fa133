/*
 * Hosts one MRAID ad in a WebView and drives its lifecycle: loading content, signalling readiness
 * to the page through the bridge, and reporting viewability and state changes. loadMRAIDContent
 * asks the content to load on an executor, and the completion calls onLoadedMRAIDContent, which
 * resets the load flags and loads the content's data. When that page finishes, MRAIDWebViewClient
 * calls onPageFinished, which pushes the initial properties and fires the ready event before
 * onStart tells the delegate the ad loaded. clearView loads a blank page and sets mIsClearing, so
 * a content completion that arrives meanwhile waits until that blank page finishes. Window,
 * visibility, focus and pause callbacks all lead to updateViewableState, which sends a viewable
 * event only when the computed state changes.
 */
package com.meldelix.sdk.mobileads.mraid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.util.Dips;
import com.meldelix.sdk.mobileads.mraid.util.MRAIDDefaultCache;

import java.util.concurrent.Executor;

import org.json.JSONObject;

@SuppressLint(value = {"ViewConstructor", "NewApi"})
public class MRAIDWebView extends WebView {

    private static final String LOG_TAG = MRAIDWebView.class.getSimpleName();

    public final static String MRAID_VERSION = "1.0";

    // Both clients are installed in the constructor, and the setter overrides below discard
    // replacements, so these stay the active clients.
    private final MRAIDWebViewClient mClient = new MRAIDWebViewClient();
    private final MRAIDWebChromeClient mChromeClient = new MRAIDWebChromeClient(this);

    private final MRAIDBridge mBridge = new MRAIDBridge(this);
    private final MRAIDDelegate mDelegate;
    private final MRAIDCache mCache;

    // These three flags start true, so a view with no content counts as finished.
    // onLoadedMRAIDContent sets them false for a new load; onPageFinished, onStart and
    // onFailedToStart set them back.
    private boolean mIsPageLoadComplete = true;
    private boolean mIsStartComplete = true;
    private boolean mOnStartWasCalled = true;

    private LineItem mLineItem = null;
    // mContent is the content most recently requested. mLoadedContent is the last result delivered
    // by a completion, kept so it can be loaded once the blank page from clearView finishes.
    private MRAIDContent mContent = null;
    private MRAIDContent mLoadedContent = null;

    private Viewable mViewableState = Viewable.Invisible;
    private ViewState mViewState = ViewState.Loading;

    private PlacementType mPlacementType = PlacementType.Interstitial;


    // True from clearView's blank-page load until the matching onPageFinished; while it is set,
    // content completions only record their result.
    private boolean mIsClearing = false;
    private boolean mIsPaused = false;
    private boolean mAttachedToWindow = false;
    private boolean mTransparentBackground = false;

    public JSONObject orientationProperties;

    /**
     * Initializes the view with a delegate and the default cache.
     */
    public MRAIDWebView(Context context, MRAIDDelegate delegate) {
        this(context, delegate, new MRAIDDefaultCache());
    }

    @SuppressLint(value = {"SetJavaScriptEnabled", "NewApi"})
    public MRAIDWebView(Context context, MRAIDDelegate delegate, MRAIDCache cache) {
        super(context);

        // A delegate is required because showing, hiding, load success and failure are all
        // reported through it.
        if (delegate == null) {
            throw new NullPointerException("delegate == null");
        }

        mDelegate = delegate;
        mCache = cache;
        // The super setters are called directly because the overrides below discard any client
        // passed to them.
        super.setWebChromeClient(mChromeClient);
        super.setWebViewClient(mClient);

        // Opaque black background by default
        setBackgroundColor(0xFF000000);


        // Initialize the webview
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);

        // Remote web debugging is enabled only for apps built debuggable on API 19 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Enable web debugging in SDK 19+ for debuggable apps
            setWebContentsDebuggingEnabled(true);
        }

        // On API 17 and above, ad media may start without a user tap.
        if (supportsMediaPlaybackRequiresUserGesture()) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
    }

    public LineItem getLineItem() {
        return mLineItem;
    }

    public PlacementType getPlacementType() {
        return mPlacementType;
    }

    public ViewState getViewState() {
        return mViewState;
    }

    public Viewable getViewableState() {
        return mViewableState;
    }

    public boolean isJavascriptLoggingEnabled() {
        return mChromeClient.isJavascriptLoggingEnabled();
    }

    public boolean isMRAIDExtensionEnabled() {
        return mBridge.isExtensionEnabled();
    }

    public boolean isMRAIDInternalEnabled() {
        return mBridge.isInternalEnabled();
    }

    public void setLineItem(LineItem lineItem) {
        mLineItem = lineItem;
    }

    public void setMRAIDInternalEnabled(boolean enabled) {
        mBridge.setInternalEnabled(enabled);
    }

    public void setIsJavascriptLoggingEnabled(boolean enabled) {
        mChromeClient.setJavascriptLoggingEnabled(enabled);
    }

    public void setPlacementType(PlacementType placementType) {
        mPlacementType = placementType;
    }

    public void enableTransparentBackground() {
        mTransparentBackground = true;
        setBackgroundColor(0x00000000);

    }

    public void enableTransparentBackground(float alpha) {
        mTransparentBackground = true;
        // alpha is expected between 0 and 1; for example, 0.5 gives (int) 127.5 = 127, a roughly
        // half-transparent black.
        int alphaByte = (int) (255 * alpha);
        int color = Color.argb(alphaByte, 0x00, 0x00, 0x00);
        setBackgroundColor(color);
    }

    public boolean isTransparent() {
        return mTransparentBackground;
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // Replacing MRAIDWebChromeClient is not supported
        Log.e(LOG_TAG, "Replacing MRAIDWebChromeClient is not supported");
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // Replacing MRAIDWebViewClient is not supported
        Log.e(LOG_TAG, "Replacing MRAIDWebViewClient is not supported");
    }

    @Override
    public void clearView() {
        // Mark the bridge as not ready
        mBridge.setReady(false);

        mContent = null;

        mIsPageLoadComplete = true;
        mIsStartComplete = true;
        mOnStartWasCalled = true;

        mChromeClient.onHideCustomView();

        // Load a blank page
        mIsClearing = true;
        loadUrl("about:blank");

        // Clear the cache
        destroyDrawingCache();
        clearCache(false);
        clearHistory();
    }

    public void loadMRAIDContent(MRAIDContent content) {
        loadMRAIDContent(ServiceThreadPoolExecutor.getSharedThreadPool(), content);
    }

    public void loadMRAIDContent(Executor senderExecutor, final MRAIDContent content) {
        // Requesting the same content object again is ignored, since objects are compared by
        // reference.
        if (content != mContent) {
            mContent = content;
            content.load(
                    senderExecutor,
                    new CompletionBlock<MRAIDContent>() {
                        @Override
                        public void onComplete(MRAIDContent result) {
                            // While clearing, the result is only stored; onPageFinished for the
                            // blank page loads it afterwards.
                            if (!mIsClearing) {
                                onLoadedMRAIDContent(result);
                            }
                            // Set the loaded content, used by "onPageFinished" after clearing
                            mLoadedContent = result;
                        }
                    });
        }
    }

    protected void onLoadedMRAIDContent(MRAIDContent content) {

        // A result for content that has since been replaced or cleared is ignored.
        if (mContent == content) {
            // Update the view state
            mViewState = ViewState.Loading;

            // Hide the custom view
            mChromeClient.onHideCustomView();

            // Handle MRAID Loading
            mBridge.setExtensionEnabled(content.isUsingMRAIDExtensions());

            // Reset the state
            mIsPageLoadComplete = false;
            mIsStartComplete = false;
            mOnStartWasCalled = false;

            // Finally ready to load the actual content properly
            if (content.getData() != null) {
                // The content URL becomes the base URL, so relative references in the data resolve
                // against it.
                loadDataWithBaseURL(content.getURL(), content.getData(), content.getMimeType(), content.getEncoding(), null);
            } else {
                // Content without data counts as a failed load: the view is cleared and the
                // delegate is told.
                clearView();
                mDelegate.onFailedToLoad(this);
            }
        }
    }

    public void onCustomViewHidden() {
        mChromeClient.onHideCustomView();
    }

    @Override
    @SuppressLint("NewApi")
    public void onPause() {
        // mIsPaused makes repeated pause or resume calls no-ops; it is updated before
        // updateViewableState so the ad reads as invisible while paused.
        if (!mIsPaused) {
            mIsPaused = true;
            updateViewableState();

            // Pause the webview
            if (supportsPause()) {
                // WebView.onPause and onResume are called only on API 11 and above.
                super.onPause();
            }

            // Pause the video
            mChromeClient.onPause();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onResume() {
        if (mIsPaused) {
            mIsPaused = false;
            updateViewableState();

            // Resume the webview
            if (supportsPause()) {
                super.onResume();
            }

            // Resume the video
            mChromeClient.onResume();
        }
    }

    @Override
    public void destroy() {
        clearView();
        super.destroy();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttachedToWindow = true;
        updateViewableState();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttachedToWindow = false;
        updateViewableState();
    }

    @Override
    protected void onVisibilityChanged(View view, int visibility) {
        super.onVisibilityChanged(view, visibility);
        updateViewableState();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        updateViewableState();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateViewableState();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Screen-dependent values are resent after a configuration change such as a rotation.
        mBridge.sendExpandedProperties(getContext());
        mBridge.setMaxSize(getContext());
        mBridge.setScreenSize(getContext());
    }

    protected void updateViewableState() {
        // Visible requires all five conditions: attached, not paused, view visible, window
        // visible, and window focus. Failing any one, such as losing window focus, makes it
        // Invisible.
        Viewable nextState = Viewable.Invisible;
        if (mAttachedToWindow &&
            !mIsPaused &&
            (getVisibility() == View.VISIBLE) &&
            (getWindowVisibility() == View.VISIBLE) &&
            hasWindowFocus()) {
            nextState = Viewable.Visible;
        }
        // Only a change calls setViewableState, so repeated callbacks with the same result send no
        // event.
        if (nextState != mViewableState) {
            setViewableState(nextState);
        }
    }

    protected void setViewState(ViewState viewState) {
        mViewState = viewState;
        mBridge.sendChangeEvent(viewState.getJson());
    }

    protected void setViewableState(Viewable viewable) {
        mViewableState = viewable;
        mBridge.sendChangeEvent(viewable.getJson());
    }

    public MRAIDBridge getBridge() {
        return mBridge;
    }

    /* package */ MRAIDCache getCache() {
        return mCache;
    }

    /* package */ MRAIDDelegate getDelegate() {
        return mDelegate;
    }

    boolean isPageLoadComplete() {
        return mIsPageLoadComplete;
    }


    // Called by MRAIDWebViewClient for every finished page, including the blank page loaded by
    // clearView.
    void onPageFinished(String url) {
        // Older platforms need a software layer to render a transparent background
        if (mTransparentBackground &&
            supportsLayerType() &&
            requiresSofwareLayerForTransparency()) {
            // The software layer is applied only for a transparent background on API 11 to 15.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (mIsClearing) {
            // Reset the clearing flag
            mIsClearing = false;

            // Handle whether there was loaded content after finishing clearing
            if (mLoadedContent != null) {
                // Content that completed during clearing is loaded now; onLoadedMRAIDContent still
                // checks that it matches mContent.
                onLoadedMRAIDContent(mLoadedContent);
            }
        } else {
            // This setup runs once per content load, because only onLoadedMRAIDContent resets
            // mIsPageLoadComplete to false.
            if (!mIsPageLoadComplete) {
                mIsPageLoadComplete = true;

                // Set the initial properties
                mBridge.setReady(true);
                mBridge.sendExpandedProperties(getContext());
                mBridge.setMaxSize(getContext());
                mBridge.setScreenSize(getContext());
                // The bridge's screen size is converted with pixelsToFloatDips, and the position
                // is reported at origin 0,0 with that full size.
                String width = Float.toString(Dips.pixelsToFloatDips(
                        mBridge.getScreenSize(getContext()).get(0).floatValue(),
                        getContext()));
                String height = Float.toString(Dips.pixelsToFloatDips(
                        mBridge.getScreenSize(getContext()).get(1).floatValue(),
                        getContext()));
                mBridge.setCurrentPosition("0.0", "0.0", width, height);
                // The state, viewable, placement and feature events are all sent before the ready
                // command, which comes last.
                setViewState(ViewState.Default);
                mBridge.sendChangeEvent(mViewableState.getJson());
                mBridge.sendChangeEvent(mPlacementType.getJson());

                // Send the supported features
                MRAIDSupportedFeatures supportedFeatures = mDelegate.getSupportedFeatures(this);
                mBridge.sendChangeEvent(supportedFeatures.getJson());

                // Fire the ready event
                mBridge.sendCommand("fireReadyEvent");
            }
            // Without MRAID extensions the load completes right away. With them, completion waits
            // for a separate onStart call, unless that call came before the page finished.
            if (!isMRAIDExtensionEnabled() || mOnStartWasCalled) {
                onStart();
            }
        }
    }

    // Reports onLoaded to the delegate at most once per load, and only after the page has
    // finished. An earlier call only sets mOnStartWasCalled, so onPageFinished completes the load
    // later.
    void onStart() {
        if (mIsPageLoadComplete && !mIsStartComplete) {
            mDelegate.onLoaded(this);
            mIsStartComplete = true;
        }
        mOnStartWasCalled = true;
    }

    // Reports a failure only while a load is still in progress, then marks it finished, so a later
    // onStart or another failure reports nothing.
    void onFailedToStart() {
        if (!mIsPageLoadComplete || !mIsStartComplete) {
            mDelegate.onFailedToLoad(this);
        }
        mIsPageLoadComplete = true;
        mIsStartComplete = true;
    }

    // Platform capability checks
    private boolean supportsMediaPlaybackRequiresUserGesture() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1);
    }

    private boolean supportsLayerType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    private boolean requiresSofwareLayerForTransparency() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
    }

    private boolean supportsPause() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
    }

    /**
     * Assigned to the MRAID variable "state"
     */
    public static enum ViewState {
        Loading("loading"),
        Default("default"),
        Expanded("expanded"),
        Resized("resized"),
        Hidden("hidden");

        private final String mJsonValue;

        private ViewState(String value) {
            // Each constant precomputes the JSON object sent through sendChangeEvent; for example,
            // Default gives {"state": "default"}.
            mJsonValue = "{\"state\": \"" + value + "\"}";
        }

        public String getJson() {
            return mJsonValue;
        }
    }

    public static enum PlacementType {
        Inline("inline"),
        Interstitial("interstitial");

        private final String mJsonValue;

        private PlacementType(String value) {
            mJsonValue = "{\"placementType\": \"" + value + "\"}";
        }

        public String getJson() {
            return mJsonValue;
        }
    }

    public static enum Viewable {
        Visible(true),
        Invisible(false);

        private String mJsonValue;

        private Viewable(boolean value) {
            // The boolean is written unquoted, so Visible gives {"viewable": true}.
            mJsonValue = "{\"viewable\": " + Boolean.toString(value) + "}";
        }

        public String getJson() {
            return mJsonValue;
        }
    }

}
