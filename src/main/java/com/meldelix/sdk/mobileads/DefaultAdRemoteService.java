/*
 * Implements the ad service by sending the engine's JSON method calls (ad selection, event
 * reports, attributes, activity completion) over HTTP, each signed with an anonymous session
 * token. start() creates the main-thread handler, reads the device user agent and launches a
 * worker thread whose handler fetches and refreshes that token. Every public call builds a call
 * object and passes it to callAdEngine, which merges global and per-call targeting parameters and
 * hands off to callDapi. callDapi first obtains a session, then executes the call, and retries
 * once with a forced token refresh when the result carries an auth error. Timings for the auth and
 * call phases are stored on the completion block before it is invoked, so selectAds can report
 * them to the report service.
 */
package com.meldelix.sdk.mobileads;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.adengine.AdEngineMethodCall;
import com.meldelix.sdk.mobileads.adengine.AdEngineResult;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityCall;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityResult;
import com.meldelix.sdk.mobileads.adengine.GetAttributesCall;
import com.meldelix.sdk.mobileads.adengine.GetAttributesResult;
import com.meldelix.sdk.mobileads.adengine.ReportCall;
import com.meldelix.sdk.mobileads.adengine.ReportResult;
import com.meldelix.sdk.mobileads.adengine.SelectAdsCall;
import com.meldelix.sdk.mobileads.adengine.SelectAdsResult;
import com.meldelix.sdk.mobileads.adengine.SetAttributesCall;
import com.meldelix.sdk.mobileads.adengine.SetAttributesResult;
import com.meldelix.sdk.mobileads.auth.AnonymousAuthorizationProvider;
import com.meldelix.sdk.mobileads.auth.AnonymousSession;
import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.network.SimpleHttpRequest;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DefaultAdRemoteService is the default implementation for AdRemoteService.  It
 * communicates with the AdEngine by making HTTP/JSON requests.
 */
class DefaultAdRemoteService implements AdRemoteService {

    /**
     * Tag for every AdLog message written by this class.
     */
    private static final String LOG_TAG = DefaultAdRemoteService.class.getSimpleName();

    /**
     * Sent as the client id with every call object built here.
     */
    private int mClientId;
    /**
     * Filled in by start() and sent only with selectAds as device.userAgent, so it is null until
     * start() has run.
     */
    private String mUserAgent;

    /**
     * The configuration.
     */
    protected final AdConfiguration mConfiguration;

    /**
     * Url overriding the default AdEngine url.
     */
    private String mAdEngineUrlOverride;

    /**
     * The anonymous auth provider which will give us tokens.
     */
    private AnonymousAuthorizationProvider mAuthProvider;

    /**
     * The thread handler which our token refresh thread is using.
     */
    private DapiAnonAuthHandler mAuthWorkerThreadHandler;

    /**
     * Used to run our auth logic on a separate thread.
     */
    private HandlerThread mAuthWorkerThread;

    /**
     * All the parameters that need to get passed onto the AdEngine.
     */
    private final AdTargetingParameters mGlobalTargetingParameters;

    /**
     * The service that session and selectAds results are reported to.
     */
    protected AdReportService mReportService;

    /**
     * Set by start(); call objects, connectivity checks and the user-agent lookup all read it, so
     * it is null until start() has run.
     */
    protected Context mContext;

    /**
     * Bound to the context's main looper in start() and set to null in destroy(); runOnMainThread
     * posts through it.
     */
    private Handler mMainHandler;

    /**
     * Only stores its arguments; the context, threads and user agent are set up later by start().
     */
    DefaultAdRemoteService(AnonymousAuthorizationProvider anonAuthProvider,
                           AdConfiguration configuration,
                           int clientId,
                           String adEngineUrlOverride) {
        mConfiguration = configuration;
        mGlobalTargetingParameters = new AdTargetingParameters();
        mAdEngineUrlOverride = adEngineUrlOverride;
        mAuthProvider = anonAuthProvider;
        mClientId = clientId;
    }

    @Override
    public void setAdEngineUrlOverride(String url) {
        mAdEngineUrlOverride = url;
    }

    @Override
    public void setReportService(AdReportService reportService) {
        mReportService = reportService;
    }

    @Override
    public void start(Context context, AdsDelegate adsDelegate) {
        mContext = context;
        // Must be created before any early-return path of setAttributes or getAttributes posts a
        // callback through runOnMainThread.
        mMainHandler = new Handler(mContext.getMainLooper());

        // Read once here and reused for every later selectAds call.
        mUserAgent = getDefaultUserAgent(mContext);

        // Start a handler thread to refresh the anon auth token.
        mAuthWorkerThread = new HandlerThread("DapiAuthWorkerThread");
        // The thread must be started before getLooper() is called below, since the handler is
        // bound to that looper.
        mAuthWorkerThread.start();
        mAuthWorkerThreadHandler = new DapiAnonAuthHandler(mContext,
                mAuthProvider,
                mAuthWorkerThread.getLooper(),
                new DapiAnonAuthHandler.SessionCallback() {
                    // Runs when the handler finishes a session refresh; it reports a mobile
                    // session start only if a report service has been set by then.
                    @Override
                    public void onComplete() {
                        if (mReportService != null) {
                            mReportService.reportMobileSessionStart();
                        }

                        if (AdLog.isEnabled()) {
                            AdLog.d(LOG_TAG, String.format("ZID: %s", mAuthWorkerThreadHandler.getUserSession().getZid()));
                        }
                    }
                });
        // Fetches a session eagerly so the first engine call can usually reuse it instead of
        // waiting on a refresh.
        mAuthWorkerThreadHandler.refreshNow();
    }

    @Override
    public void pause() {
        // Do nothing
    }

    @Override
    public void resume() {
        // Do nothing
    }

    @Override
    public void destroy() {
        // The handler is shut down before its thread's looper quits; once it is nulled,
        // initializeUserSession answers any later call with onError.
        if (mAuthWorkerThreadHandler != null) {
            mAuthWorkerThreadHandler.shutdown();
            mAuthWorkerThreadHandler = null;
        }

        if (mAuthWorkerThread != null) {
            mAuthWorkerThread.quit();
            mAuthWorkerThread = null;
        }

        // Dropping queued callbacks means early-failure runnables posted by setAttributes or
        // getAttributes but not yet run will never reach their listeners.
        if (mMainHandler != null) {
            mMainHandler.removeCallbacksAndMessages(null);
            mMainHandler = null;
        }

        // Remove all the global context parameters.
        removeAllGlobalContextParameters();
    }

    /**
     * The listener is used without a null check, so callers must pass one; every outcome ends in
     * exactly one success or failure callback.
     */
    @Override
    public void completeActivity(Context context, IncentivizedCredit credit, final CompleteActivityListener listener) {
        CompleteActivityCall call = new CompleteActivityCall(context, credit, mClientId);
        callAdEngine(call, null, new TimestampedCompletionBlock<CompleteActivityResult>() {
            @Override
            public void onComplete(CompleteActivityResult result) {
                // A successful response with no reward is still treated as a failure; an engine
                // error becomes e.g. "ERROR: " plus the error type, " - " and the message.
                if (result.isSuccess()) {
                    if (result.getReward() != null) {
                        listener.onCompleteActivitySuccess(result.getReward());
                    }
                    else {
                        listener.onCompleteActivityFailure("ERROR: Reward is null");
                    }
                }
                else {
                    listener.onCompleteActivityFailure("ERROR: " + result.getErrorType() + " - " + result.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void setAdsDelegate(AdsDelegate adsDelegate) {
        // Do nothing
    }

    @Override
    public void addGlobalContextParameter(String key, AdTargetingValue value) {
        // Null keys or values are rejected at once with a message naming which argument was null,
        // rather than surfacing later while building JSON.
        if (key == null) {
            throw new NullPointerException("key == null");
        } else if (value == null) {
            throw new NullPointerException("value == null");
        }

        mGlobalTargetingParameters.add(key, value);
    }

    @Override
    public void removeGlobalContextParameter(String key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }

        mGlobalTargetingParameters.remove(key);
    }

    @Override
    public void removeAllGlobalContextParameters() {
        mGlobalTargetingParameters.removeAll();
    }

    /**
     * Selects ads for the given slots and hands every returned slot result to the listener, then
     * reports success or failure with the measured timings.
     */
    @Override
    public void selectAds(final List<String> slotNames,
                          final String requestId,
                          final AdTargetingParameters targetingParamOverrides,
                          final int maxLineItems,
                          final SelectAdsListener listener) {
        // Taken before the empty check, so durationMs in the completion covers preparation, auth,
        // the call and any auth retry.
        final long selectAdsStartTime = System.currentTimeMillis();

        // An empty or null slot list returns without calling the listener or the report service.
        if (slotNames == null || slotNames.size() == 0) {
            if (AdLog.isEnabled()) {
                AdLog.d(LOG_TAG, "Skipping selectAds() call because slotName is null or empty");
            }
            return;
        }

        // Start preparing for call to AdEngine.
        final long prepareSelectAdsStartTime = System.currentTimeMillis();

        // Start the SelectAds call to AdEngine
        SelectAdsCall call = new SelectAdsCall(mContext, slotNames, requestId, mClientId);

        // Set the per-call context parameters
        call.setContextParameter("device.userAgent", mUserAgent);
        // Per-call values are set on the call object itself; callAdEngine later copies the merged
        // global and override parameters onto it as well.
        call.setContextParameter("client.maxWaterfallLineItems", maxLineItems);

        // Configuration version and installed games
        call.setContextParameter("madConfiguration.version", mConfiguration.getConfigVersion());
        List<Long> gameList = mConfiguration.getXPromoInstalledGames();
        // The game list is attached only when non-empty, so an empty configuration sends no
        // user.gamelist key at all.
        if (!gameList.isEmpty()) {
            call.setContextParameter("user.gamelist", new JSONArray(gameList));
        }

        // Finish preparing for call to AdEngine
        final long prepareSelectAdsTime = System.currentTimeMillis() - prepareSelectAdsStartTime;

        // callMs and authMs read below are fields of the completion block that callDapi fills in
        // before calling onComplete; after an auth retry they hold the second attempt's values.
        callAdEngine(call, targetingParamOverrides, new TimestampedCompletionBlock<SelectAdsResult>() {
            @Override
            public void onComplete(SelectAdsResult result) {
                final long completeTime = System.currentTimeMillis();
                final long durationMs = (completeTime - selectAdsStartTime);

                // The listener receives the slot results even when the result is not a success,
                // and it is notified before the report is made.
                final Map<String, AdSlotResult> ads = result.getAds();
                if (listener != null) {
                    listener.onSelectAdsComplete(requestId, new ArrayList<AdSlotResult>(ads.values()));
                }

                // Example: a request that took 250 ms end to end, with 40 ms auth and 180 ms call,
                // reports 250, 180, 40 and the preparation time in that order.
                if (result.isSuccess()) {
                    reportSelectAdsSuccess(slotNames, requestId, durationMs, callMs, authMs, prepareSelectAdsTime);
                }
                else {
                    reportSelectAdsFailure(slotNames, requestId, durationMs, callMs, authMs, prepareSelectAdsTime, result);
                }
            }
        });

    }

    /**
     * Picks one cause in a fixed priority order and reports it along with the timings and the
     * engine's error message; without a report service nothing happens.
     */
    private void reportSelectAdsFailure(List<String> slotNames,
                                        String requestId,
                                        long totalTimeMs,
                                        long selectAdsMs,
                                        long authMs,
                                        long prepareSelectAdsMs,
                                        AdEngineResult result) {
        if (mReportService != null) {
            // Determine the error cause
            AdEvent.FailedSelectAdsCause errorCause;

            // Connectivity is checked first, so a device with no data network is reported as
            // Offline whatever the HTTP status says.
            if (!SimpleHttpRequest.isDataNetworkConnected(mContext)) {
                errorCause = AdEvent.FailedSelectAdsCause.Offline;
            }
            else {
                // There is a network connection...
                if (result.getHttpResponse().getStatusCode() != 200) {
                    errorCause = AdEvent.FailedSelectAdsCause.Http;
                }
                else {
                    // With status 200, auth errors win over data problems: an exception comes
                    // before an expired session, and an empty body (NoData) before a body that
                    // could not be used (InvalidData).
                    if (result.hasCoreAuthExceptionError()) {
                        errorCause = AdEvent.FailedSelectAdsCause.AuthException;
                    }
                    else if (result.hasAuthSessionExpiredError()) {
                        errorCause = AdEvent.FailedSelectAdsCause.AuthExpired;
                    }
                    else if (!result.hasData()) {
                        errorCause = AdEvent.FailedSelectAdsCause.NoData;
                    }
                    else {
                        errorCause = AdEvent.FailedSelectAdsCause.InvalidData;
                    }
                }
            }

            // selectAdsMs here receives the completion block's callMs, the time spent in the last
            // execute of the call.
            mReportService.reportSelectAdsFailed(slotNames,
                    requestId,
                    totalTimeMs,
                    selectAdsMs,
                    authMs,
                    prepareSelectAdsMs,
                    errorCause,
                    result.getErrorMessage());
        }
    }

    /**
     * Forwards the timings unchanged; nothing is reported when no report service is set.
     */
    private void reportSelectAdsSuccess(final List<String> adSlotNames,
                                        final String requestId,
                                        final long durationMs,
                                        final long selectAdsMs,
                                        final long authMs,
                                        final long prepareSelectAdsMs) {
        if (mReportService != null) {
            mReportService.reportSelectAdsCompleted(adSlotNames,
                    requestId,
                    durationMs,
                    selectAdsMs,
                    authMs,
                    prepareSelectAdsMs);
        }
    }

    /**
     * The listener is used without a null check, so callers must pass one; the same event list is
     * handed back on both success and failure.
     */
    @Override
    public void reportEvents(final List<AdEvent> events, final ReportEventsListener listener) {
        // Failure passes the result's shouldRetry flag through, leaving the caller to decide
        // whether to resend these events.
        ReportCall call = new ReportCall(mContext, events, mClientId);
        callAdEngine(call, null, new TimestampedCompletionBlock<ReportResult>() {
            @Override
            public void onComplete(ReportResult result) {
                if (result.isSuccess()) {
                    listener.onReportedEvents(events);
                } else {
                    listener.onFailedToReportEvents(events, result.shouldRetry(), result.getErrorMessage());
                }
            }
        });
    }

    /**
     * Empty input is answered on the main thread rather than synchronously, so the callback never
     * runs inside the caller's own stack frame.
     */
    @Override
    public void setAttributes(final Map<String, Object> attributes, final SetAttributesListener listener) {
        // Empty or null attributes fail with shouldRetry false, since resending the same input
        // cannot succeed; a null listener is allowed here and below.
        if (attributes == null || attributes.size() == 0) {
            if (listener != null) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailedToSetAttributes(attributes, false, "attributes were null or empty");
                    }
                });
            }
            return;
        }

        // A missing listener does not prevent the request; the call still runs and only the
        // callback is skipped.
        SetAttributesCall call = new SetAttributesCall(mContext, attributes, mClientId);
        callAdEngine(call, null, new TimestampedCompletionBlock<SetAttributesResult>() {
            @Override
            public void onComplete(SetAttributesResult result) {
                if (listener == null) {
                    return;
                }
                if (result.isSuccess()) {
                    listener.onSetAttributes(attributes);
                } else {
                    listener.onFailedToSetAttributes(attributes, result.shouldRetry(), result.getErrorMessage());
                }
            }
        });
    }

    /**
     * Unlike setAttributes, an empty or null key set is not an error: the listener gets an empty
     * map as a success.
     */
    @Override
    public void getAttributes(final Set<String> attributeKeys, final GetAttributesListener listener) {
        if (attributeKeys == null || attributeKeys.size() == 0) {
            if (listener != null) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // A fresh empty map is created for each such callback.
                        listener.onGetAttributes(new HashMap<String, String>());
                    }
                });
            }
            return;
        }

        // On failure the listener gets back the keys it asked for together with the engine's error
        // message.
        GetAttributesCall call = new GetAttributesCall(mContext, attributeKeys, mClientId);
        callAdEngine(call, null, new TimestampedCompletionBlock<GetAttributesResult>() {
            @Override
            public void onComplete(GetAttributesResult result) {
                if (listener == null) {
                    return;
                }
                if (result.isSuccess()) {
                    listener.onGetAttributes(result.getAttributes());
                } else {
                    listener.onFailedToGetAttributes(attributeKeys, result.getErrorMessage());
                }
            }
        });
    }

    /**
     * Tries three sources in turn: the static WebSettings default on API 17 and later, then a
     * temporary WebView's settings, then the http.agent system property.
     */
    private String getDefaultUserAgent(Context context) {
        String userAgent = "";
        // On older API levels userAgent stays empty here, which sends the code straight to the
        // WebView path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            userAgent = getDefaultUserAgentNewApi();
        }

        // Get user agent using old method.
        if (userAgent == null || TextUtils.isEmpty(userAgent)) {
            // The WebView is destroyed right after its user agent string is read; if creating it
            // throws, the system property is used instead.
            try {
                WebView view = new WebView(context);
                userAgent = view.getSettings().getUserAgentString();
                view.destroy();
            } catch (Exception e) {
                if (AdLog.isEnabled()) {
                    AdLog.e(LOG_TAG, "Could not get default user agent from WebView", e);
                }
                // This value is returned as is, even when the property is not set.
                userAgent = System.getProperty("http.agent");
            }
        }

        return userAgent;
    }

    /**
     * Returns null when WebSettings throws, which the caller treats the same as an empty string.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private String getDefaultUserAgentNewApi() {
        String userAgent = null;
        try {
            userAgent = WebSettings.getDefaultUserAgent(mContext);
        } catch (Exception e) {
            if (AdLog.isEnabled()) {
                AdLog.e(LOG_TAG, "Could not get default user agent from WebSettings", e);
            }
        }
        return userAgent;
    }

    /**
     * Reuses the cached session when the worker handler already has one and the listener does not
     * force a refresh. Otherwise it asks the handler to refresh and report back through the
     * listener. With no handler (not started, or destroyed), the listener gets onError at once.
     */
    private void initializeUserSession(DapiAnonAuthHandler.AnonAuthCallback listener) {

        // Returning here without touching the handler means calls made before start() or after
        // destroy() still complete, through onError.
        if (mAuthWorkerThreadHandler == null) {
            listener.onError("AuthWorker unavailable");
            return;
        }

        AnonymousSession session = mAuthWorkerThreadHandler.getUserSession();

        // A cached session is reused only for first attempts; the retry path in callDapi sets
        // force refresh, so it always goes through refreshNow.
        if (session != null && !listener.isForceRefresh()) {
            listener.onSuccess(session);
        } else {
            mAuthWorkerThreadHandler.refreshNow(listener);
        }
    }

    /**
     * Shared path for every engine call: merges targeting parameters, applies the URL override and
     * debug flag, then starts the auth-then-call sequence.
     */
    private <Result extends AdEngineResult> void callAdEngine(AdEngineMethodCall<Result> call,
                                                              AdTargetingParameters targetingParamOverrides,
                                                              TimestampedCompletionBlock<Result> completionBlock) {
        //-- Global context parameters --
        // Set all the global context parameters.  Context parameter overrides
        // are set afterwards.
        JSONObject contextParameters = new JSONObject();
        // Globals are written first so that overrides written next can replace values under the
        // same keys.
        mGlobalTargetingParameters.addToJSON(contextParameters);

        // -- Per call context parameters --
        // These parameters may override any global or per-call context parameters.
        if (targetingParamOverrides != null) {
            // Overrides apply to this call only; mGlobalTargetingParameters itself is left
            // unchanged.
            targetingParamOverrides.addToJSON(contextParameters);
        }
        // The merged object is copied onto the call after any context parameters the caller
        // already set on it.
        call.copyContextParameters(contextParameters);

        // Set the AdEngine URL override (if set)
        call.setAdEngineURLOverride(mAdEngineUrlOverride);

        // Set the debug mode, be sure to disable in production
        call.setDebugMode(AdLog.isEnabled());

        // Call the AdEngine
        callDapi(call, false, completionBlock);
    }

    /**
     * A call is executed at most twice: once with the current session and once more after a forced
     * refresh if the first result has an auth error.
     */
    private <Result extends AdEngineResult> void callDapi(ApiCall<Result> call,
                                                          boolean forceAnonAuthRefresh,
                                                          final TimestampedCompletionBlock<Result> listener) {
        // First, start the auth call.
        final long authStartTime = System.currentTimeMillis();
        // Auth timing starts before the session lookup, so a cached session gives an authMs near
        // zero and a refresh gives the refresh's duration.
        initializeUserSession(new DapiAnonAuthHandler.AnonAuthCallback(forceAnonAuthRefresh) {
            @Override
            public void onSuccess(AnonymousSession newSession) {
                final long authEndTime = System.currentTimeMillis();
                final long authFetchTime = (authEndTime - authStartTime);
                // Timings are stored on the completion block rather than passed to it, so they
                // must be set before onComplete is invoked.
                listener.authMs = authFetchTime;

                // Second, start the actual call.
                final long callStartTime = System.currentTimeMillis();
                // The same call object is reused on retry, so this line overwrites the token from
                // the first attempt with the refreshed one.
                call.setToken(newSession.getApiToken());
                call.execute(new CompletionBlock<Result>() {
                    @Override
                    public void onComplete(Result result) {
                        final long callEndTime = System.currentTimeMillis();
                        final long completeCallMs = (callEndTime - callStartTime);
                        // Example: an expired session on the first attempt leads to callDapi(call,
                        // true, listener); if the second result is also an auth error it is
                        // delivered as is, with no third attempt.
                        listener.callMs = completeCallMs;

                        // Third (and optionally last), re-authorize and retry if needed.
                        if (!result.hasAuthSessionExpiredError() && !result.hasCoreAuthExceptionError()) {
                            // Since there was no authentication error, call the listener.
                            listener.onComplete(result);
                        } else if (forceAnonAuthRefresh) {
                            // This path is reached only on the forced-refresh attempt, so the auth
                            // error result goes to the listener instead of looping.
                            listener.callMs = (System.currentTimeMillis() - callStartTime);
                            listener.onComplete(result);
                        } else {
                            // A new auth start time is taken in the recursive call, so authMs and
                            // callMs end up describing only the retry.
                            callDapi(call, true, listener);
                        }
                    }
                });
            }

            // Auth failures still complete the listener, with a result the call builds from an
            // HTTP response that carries only the error text.
            @Override
            public void onError(String error) {
                final long authEndTime = System.currentTimeMillis();
                final long authFetchTime = (authEndTime - authStartTime);
                listener.authMs = authFetchTime;

                if (AdLog.isEnabled()) {
                    AdLog.e(LOG_TAG, "Failed to initialize DAPI: " + error);
                }

                // For example, after destroy() the listener receives a result built from
                // "AuthWorker unavailable" instead of never being called.
                listener.onComplete(call.createResult(new SimpleHttpResponse(error)));
            }
        });
    }

    /**
     * Run a runnable on the main thread.
     */
    protected void runOnMainThread(Runnable runnable) {
        // Relies on start() having created mMainHandler; the runnable runs later on the main
        // looper, not inside this call.
        mMainHandler.post(runnable);
    }
}
