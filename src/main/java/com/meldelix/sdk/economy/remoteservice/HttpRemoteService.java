/*
 * Sends the economy SDK's server calls over HTTP and hands each parsed JSON reply to a
 * RemoteRequestListener. A single shared instance builds each endpoint URL from a configured or
 * built-in base. It attaches a common set of headers taken from the shared EconomyConfiguration
 * and device information. It then runs a GET or POST through one lazily created HttpClient and
 * turns the HTTP status and body into an onSuccess or onError callback. Most request methods first
 * check simulated airplane mode and fail with code 600 without touching the network. The context
 * passed to initialize must be in place before any request, because the device-id header reads it.
 */
package com.meldelix.sdk.economy.remoteservice;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.meldelix.sdk.economy.Economy;
import com.meldelix.sdk.economy.core.EconomyHttpClientBuilderManager;
import com.meldelix.sdk.economy.core.HttpResponseListener;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.economy.util.EconomyLog;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the RemoteService calls with blocking HTTP requests. Every request object built here
 * is an inner instance, so it shares this object's client and its header builder.
 */
public class HttpRemoteService extends RemoteService {
    // --------------------------------------------------------
    // Constants and Static Variables
    // --------------------------------------------------------
    private static final String LOG_TAG = HttpRemoteService.class.getSimpleName();

    /**
     * Created eagerly when the class loads, and the private constructor prevents any other
     * instance, so every caller shares one mZNetClient.
     */
    private final static HttpRemoteService mInstance = new HttpRemoteService();
    /**
     * Base used when the configuration has no override URL. Endpoint names are appended to it
     * directly, so it must end with a slash.
     */
    private static final String ORIGINAL_HTTP_API_URL = "https://api.service.example/v1/";

    //--------------------------------------------------------
    // Objects and Variables
    //--------------------------------------------------------

    private HttpClient mZNetClient;

    /**
     * Returns the same instance on every call. That instance still needs initialize before
     * requests can build their device-id header.
     */
    public static HttpRemoteService getInstance() {
        return mInstance;
    }

    private HttpRemoteService() {
    }

    //--------------------------------------------------------
    // Private Methods
    //--------------------------------------------------------

    /**
     * Used as async callback for all ZNet HTTP requests.
     */
    private class HttpRemoteServiceRequestListener implements HttpResponseListener<HttpEntity> {
        // -------------------------------------------------------------------
        // Constants
        // -------------------------------------------------------------------
        private static final long serialVersionUID = 7083640325525700034L;

        // -------------------------------------------------------------------
        // Variables
        // -------------------------------------------------------------------
        private RemoteRequestListener mListener;
        /**
         * Kept only so getResponseContent can log which endpoint a response belongs to.
         */
        private String mUrl;

        // -------------------------------------------------------------------
        // Methods
        // -------------------------------------------------------------------

        public HttpRemoteServiceRequestListener(String url, RemoteRequestListener listener) {
            this.mUrl = url;
            this.mListener = listener;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers, HttpEntity response) {
            // A reply counts as a success only when the transport succeeded and the body parsed as
            // a JSON object. For example, a 200 reply whose body is plain text makes
            // getResponseContent log a JSONException and return null. This branch then reports
            // onError(500, "Request failed to parse", null).
            JSONObject data = getResponseContent(mUrl, statusCode, response);
            if (data == null) {
                mListener.onError(500, "Request failed to parse", data);
            } else {
                mListener.onSuccess(data);
            }

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onError(int statusCode, String errorMessage, HttpEntity response) {
            // Error replies are parsed as well, because the server may explain the failure in a
            // JSON body. A 404 with a JSON body reaches the listener as onError(404,
            // statusLineText, parsedBody). A transport failure arrives here with a null entity, so
            // data is null.
            JSONObject data = getResponseContent(mUrl, statusCode, response);
            mListener.onError(statusCode, errorMessage, data);
        }
    }

    /**
     * Builds the client on first use, and again after onDestroy has cleared it. Every GET and POST
     * goes through this method, so all requests share the same client.
     */
    private HttpClient getZNetClient() {
        if (mZNetClient == null) {
            mZNetClient = EconomyHttpClientBuilderManager.GetHttpClientBuilder().getNewHttpClient(null, null);
        }
        return mZNetClient;
    }

    /**
     * Joins the base and the function name with no separator. With no override configured,
     * "catalog" becomes the built-in base followed by catalog. An override ending in "v2", with no
     * slash, joined with "events" would give "v2events".
     */
    private String getUrlWithFunction(String function) {
        String defaultUrl = EconomyConfiguration.sharedConfiguration().getOverrideApiUrl();
        StringBuilder url = new StringBuilder();
        if(defaultUrl == null) defaultUrl = ORIGINAL_HTTP_API_URL;
        url.append(defaultUrl);
        url.append(function);
        return url.toString();
    }

    /**
     * Builds the headers again through getCommonHeaders just for the log, so the logged values are
     * read from the configuration at logging time. They are not the map attached to the request.
     */
    private void logRequestDetails(String url, JSONObject data) {
                EconomyLog.d(LOG_TAG, "REQUEST: " + url);
                EconomyLog.d(LOG_TAG, "Headers: " + getCommonHeaders().toString());
                EconomyLog.d(LOG_TAG, "Payload: " + (data == null ? "" : data.toString()));
    }

    /**
     * Builds a new map on every call from the current shared configuration and device state.
     * Settings changed between calls therefore show up in the next request. Keys are unique, so a
     * later put for the same key replaces the earlier value.
     */
    private Map<String, String> getCommonHeaders() {
        EconomyConfiguration configuration = EconomyConfiguration.sharedConfiguration();

        Map<String, String> commonHeaders = new HashMap<String, String>();

        Economy.Snid snid = configuration.getSnid();
        // A missing network id and the GWF value are both sent as ANONYMOUS, so the server never
        // receives GWF in this header.
        if (snid == null || snid == Economy.Snid.GWF) {
            snid = Economy.Snid.ANONYMOUS;
        }
        commonHeaders.put("me_snid", snid.toString());

        commonHeaders.put("me_zid", configuration.getSnuid());
        commonHeaders.put("me_version", "2.16.4.4");
        commonHeaders.put("me_game_version", configuration.getGameVersion());
        commonHeaders.put("me_game_id", Integer.toString(configuration.getGameId()));
        commonHeaders.put("me_game_sku_id", Integer.toString(configuration.getGameSkuId()));
        // Dereferences mContext, so calling this before the context is set throws a
        // NullPointerException. This matters because request construction and logging both call
        // this method.
        commonHeaders.put("me_device_id", Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));

        commonHeaders.put("me_os", "android");
        commonHeaders.put("me_os_version", Build.VERSION.RELEASE);
        commonHeaders.put("me_device_model", Build.MODEL);
        commonHeaders.put("me_device_manufacturer", Build.MANUFACTURER);
        // Sends the screen layout bits as a base-2 string. For example, a layout value of 18 is
        // sent as "10010".
        commonHeaders.put("me_screen_layout", Integer.toBinaryString(mScreenLayout));
        commonHeaders.put("me_language", Locale.getDefault().getLanguage().toString());
        commonHeaders.put("me_locale", Locale.getDefault().toString());

        commonHeaders.put("me_time_zone", getTimeZone());
        commonHeaders.put("me_time_zone_offset", getTimeZoneOffset());

        commonHeaders.put("Content-Type", "application/json");
        // Defaults the environment to mirror. In developer mode the put below replaces it with
        // test, because a HashMap keeps only the last value for a key.
        commonHeaders.put("me_env", "mirror");

        if (configuration.isDeveloperMode()) {
            commonHeaders.put("me_env", "test");
            // The client-time header is only possible in developer mode. It is added when current
            // client time is requested or an explicit time is set, so a null client time can still
            // be sent if only the flag is on.
            if (configuration.shouldUseCurrentClientTime() || configuration.getClientTime() != null) {
                commonHeaders.put("me_client_time", configuration.getClientTime());
            }
        }

        return commonHeaders;
    }

    /**
     * Reads the entity into a string and parses it as a JSON object. Parse and read failures are
     * only logged, and the method then returns null. A null entity also yields null, so callers
     * get either a JSONObject or null and never an exception.
     */
    private static JSONObject getResponseContent(String url, int code, HttpEntity content) {
        JSONObject jsonResponse = null;
        if(content != null){
            try {
                // EntityUtils.toString consumes the entity's content stream, so this is the only
                // place a response body is read.
                jsonResponse = new JSONObject(EntityUtils.toString(content));
            } catch (JSONException ex) {
                EconomyLog.e(LOG_TAG, "Parsing data failed: " + ex.getMessage(), ex);
            } catch (IOException ex) {
                EconomyLog.e(LOG_TAG, "Parsing data failed: " + ex.getMessage(), ex);
            }
        }

        EconomyLog.d(LOG_TAG, "RESPONSE: " + url);
        EconomyLog.d(LOG_TAG, "Code: " + code);
        // When parsing failed, the log shows "null", because string concatenation prints a null
        // reference that way.
        EconomyLog.d(LOG_TAG, "Payload: " + (jsonResponse == null ? jsonResponse : jsonResponse.toString()));

        return jsonResponse;
    }

    //--------------------------------------------------------
    // Interface Implementation
    //--------------------------------------------------------

    @Override
    public void initialize(Context context) {
        // Runs the base-class setup with the context first. Request headers later read the context
        // through mContext.
        super.initialize(context);
        // Creates the client eagerly so the first request does not pay for building it.
        // getZNetClient still guards against the field being null.
        if (mZNetClient == null) {
            mZNetClient = EconomyHttpClientBuilderManager.GetHttpClientBuilder().getNewHttpClient(null, null);
        }
    }

    @Override
    public void fetchCurrenciesAndGoods(RemoteRequestListener requestListener) {
        // Returns right after the listener has received the simulated 600 error, so no request is
        // built or sent.
        if (enforceAirplaneMode(requestListener)) return;
        String url = getUrlWithFunction("currencies_and_goods");
        logRequestDetails(url, null);
        // The url is also passed to the listener wrapper so the response log can name the
        // endpoint. execute blocks until the reply arrives and the callback has run.
        HttpGetRequest getRequest = new HttpGetRequest(url, getCommonHeaders(), new HttpRemoteServiceRequestListener(url, requestListener));
        getRequest.execute();
    }

    @Override
    public void fetchItemCatalog(RemoteRequestListener requestListener) {
        if (enforceAirplaneMode(requestListener)) return;
        String url = getUrlWithFunction("catalog");
        logRequestDetails(url, null);
        HttpGetRequest getRequest = new HttpGetRequest(url, getCommonHeaders(), new HttpRemoteServiceRequestListener(url, requestListener));
        getRequest.execute();
    }

    @Override
    public void mapPlayer(JSONObject data, RemoteRequestListener requestListener) {
        if (enforceAirplaneMode(requestListener)) return;

        // Built once here for logging and the listener. The POST below builds the same endpoint
        // again from the same configuration.
        String url = getUrlWithFunction("players/map");

        try {
            // Writes old_snid and old_zid into the caller's own JSONObject, so the caller sees
            // these keys after the call. Existing values under those keys are replaced.
            data.put("old_snid", EconomyConfiguration.sharedConfiguration().getSnid());
            data.put("old_zid", EconomyConfiguration.sharedConfiguration().getSnuid());
        } catch (JSONException ex) {
            // put with a non-null key is not expected to fail here, so any JSONException is
            // rethrown unchecked instead of being reported to the listener.
            throw new RuntimeException(ex); // This should never occur
        }

        logRequestDetails(url, data);
        // getBytes uses the platform default charset, which is UTF-8 on Android. The JSON text
        // therefore goes out UTF-8 encoded, matching the Content-Type header.
        HttpPostRequest postRequest = new HttpPostRequest(getUrlWithFunction("players/map"), getCommonHeaders(), new ByteArrayEntity(data.toString().getBytes()), new HttpRemoteServiceRequestListener(url, requestListener));
        postRequest.execute();
    }

    @Override
    public void fetchStartupData(RemoteRequestListener requestListener) {
        if (enforceAirplaneMode(requestListener)) return;

        String url = getUrlWithFunction("startup");
        HttpGetRequest getRequest;
        // A checkpoint of zero or more is sent as a query parameter, for example checkpoint=0. A
        // negative value, such as -1, sends the request with no query string.
        if(EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint() >= 0) {
            Map<String, String> queryParams = new HashMap<String, String>();
            queryParams.put("checkpoint", Integer.toString(EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint()));
            getRequest = new HttpGetRequest(url, getCommonHeaders(), queryParams, new HttpRemoteServiceRequestListener(url, requestListener));
        } else {
            getRequest = new HttpGetRequest(url, getCommonHeaders(), new HttpRemoteServiceRequestListener(url, requestListener));
        }

        // These headers are added on top of the common set that the constructor already attached,
        // so they need no change to getCommonHeaders.
        String acknowledgedPlayerMessageCodes = this.getAcknowledgedPlayerMessageCodes();
        getRequest.addHeader("acknowledged_player_messages", acknowledgedPlayerMessageCodes);
        getRequest.addHeader("me_last_goods_fetch_date", EconomyConfiguration.sharedConfiguration().getLastGoodsFetchDate());
        getRequest.addHeader("me_last_catalog_fetch_date", EconomyConfiguration.sharedConfiguration().getLastCatalogFetchDate());
        Economy.Snid trackSnid = EconomyConfiguration.sharedConfiguration().getTrackSnid();
        if (trackSnid != null) {
            getRequest.addHeader("me_track_snid", trackSnid.toString());
        }
        int trackClientId = EconomyConfiguration.sharedConfiguration().getTrackClientId();
        // A track client id of 0 is treated as unset and left out. A nonzero id like 42 is sent as
        // the string "42".
        if (trackClientId != 0) {
            getRequest.addHeader("me_track_client_id", "" + trackClientId);
        }
        String pushNotifToken = EconomyConfiguration.sharedConfiguration().getPushNotificationContactToken();
        if (pushNotifToken != null) {
            getRequest.addHeader("contact_token", pushNotifToken);
        }

        getRequest.execute();
    }

    @Override
    public void mergePlayerData(RemoteRequestListener requestListener) {

        // Identifies the other account through me_other_* headers instead of a body. The snid
        // header is added only when it is set, while the other three are added as they are.
        String url = getUrlWithFunction("merge");
        HttpGetRequest getRequest = new HttpGetRequest(url, getCommonHeaders(), new HttpRemoteServiceRequestListener(url, requestListener));
        if (EconomyConfiguration.sharedConfiguration().getOtherSnid() != null) {
            getRequest.addHeader("me_other_snid", EconomyConfiguration.sharedConfiguration().getOtherSnid().toString());
        }
        getRequest.addHeader("me_other_zid", EconomyConfiguration.sharedConfiguration().getOtherZid());
        getRequest.addHeader("me_other_player_id", EconomyConfiguration.sharedConfiguration().getOtherPlayerId());
        getRequest.addHeader("me_other_token", EconomyConfiguration.sharedConfiguration().getOtherToken());
        getRequest.execute();
    }

    @Override
    public void fetchUserAccountData(RemoteRequestListener requestListener) {
        if (enforceAirplaneMode(requestListener)) return;
        String url = getUrlWithFunction("account");

        HttpGetRequest getRequest;
        if(EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint() >= 0) {
            Map<String, String> queryParams = new HashMap<String, String>();
            queryParams.put("checkpoint", Integer.toString(EconomyConfiguration.sharedConfiguration().getLastSyncedCheckpoint()));
            getRequest = new HttpGetRequest(url, getCommonHeaders(), queryParams, new HttpRemoteServiceRequestListener(url, requestListener));
        } else {
            getRequest = new HttpGetRequest(url, getCommonHeaders(), new HttpRemoteServiceRequestListener(url, requestListener));
        }
        getRequest.execute();
    }

    @Override
    public void logCount(JSONObject counterData){ }

    @Override
    public void storeCounters(JSONObject counterData, RemoteRequestListener requestListener) {
        String url = getUrlWithFunction("player_counters");
        // Sends the counter object itself as the body, with no wrapping key.
        HttpPostRequest postRequest = new HttpPostRequest(url, getCommonHeaders(), new ByteArrayEntity(counterData.toString().getBytes()), new HttpRemoteServiceRequestListener(url, requestListener));
        postRequest.execute();
    }

    @Override
    public void recordEvents(JSONArray eventsData, RemoteRequestListener requestListener) {
        if (enforceAirplaneMode(requestListener)) return;
        String url = getUrlWithFunction("events");
        try {
            JSONObject json = new JSONObject();
            // The server expects the event array under an events key, so the payload takes the
            // form {"events":[...]}.
            json.put("events", eventsData);

            logRequestDetails(url, json);
            HttpPostRequest postRequest = new HttpPostRequest(url, getCommonHeaders(), new ByteArrayEntity(json.toString().getBytes()), new HttpRemoteServiceRequestListener(url, requestListener));
            postRequest.execute();
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Record Events request.", e);
            requestListener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    @Override
    public void fetchAllCustomAttributes(JSONObject jsonData, RemoteRequestListener requestListener) {

    }

    @Override
    public void storeCustomAttributes(JSONObject jsonData, RemoteRequestListener requestListener) {

    }

    @Override
    public void screenIAPPurchase(JSONObject jsonData, RemoteRequestListener requestListener) {
        if (enforceAirplaneMode(requestListener)) return;
        String url = getUrlWithFunction("transactions/screen");

        logRequestDetails(url, jsonData);
        try {
            JSONObject json = new JSONObject();
            // The purchase is nested under a transaction key. The log line above shows the
            // unwrapped object, not the exact body that is sent.
            json.put("transaction", jsonData);
            HttpPostRequest postRequest = new HttpPostRequest(url, getCommonHeaders(), new ByteArrayEntity(json.toString().getBytes()), new HttpRemoteServiceRequestListener(url, requestListener));
            postRequest.execute();
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Screen IAP Purchase request.", e);
            requestListener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    @Override
    public void createIAPPurchase(JSONObject jsonData, RemoteRequestListener requestListener) {
        if(enforceAirplaneMode(requestListener)) return;
        // Same transaction wrapping as the screening call, only the endpoint differs.
        String url = getUrlWithFunction("transactions");

        logRequestDetails(url, jsonData);
        try {
            JSONObject json = new JSONObject();
            json.put("transaction", jsonData);
            HttpPostRequest postRequest = new HttpPostRequest(url, getCommonHeaders(), new ByteArrayEntity(json.toString().getBytes()), new HttpRemoteServiceRequestListener(url, requestListener));
            postRequest.execute();
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Create IAP Purchase request.", e);
            requestListener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    @Override
    public void finishIAPPurchase(JSONObject jsonData, RemoteRequestListener requestListener) {
        if(enforceAirplaneMode(requestListener)) return;
        // The finish step posts to its own endpoint with the same transaction wrapping.
        String url = getUrlWithFunction("transactions/finish");

        logRequestDetails(url, jsonData);
        try {
            JSONObject json = new JSONObject();
            json.put("transaction", jsonData);
            HttpPostRequest postRequest = new HttpPostRequest(url, getCommonHeaders(), new ByteArrayEntity(json.toString().getBytes()), new HttpRemoteServiceRequestListener(url, requestListener));
            postRequest.execute();
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Create IAP Purchase request.", e);
            requestListener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    @Override
    public void failIAPPurchase(JSONObject jsonData, RemoteRequestListener requestListener) {
        if(enforceAirplaneMode(requestListener)) return;
        // Failed purchases are logged through a separate endpoint, using the same transaction
        // wrapping.
        String url = getUrlWithFunction("failed_transactions/log");

        logRequestDetails(url, jsonData);
        try {
            JSONObject json = new JSONObject();
            json.put("transaction", jsonData);
            HttpPostRequest postRequest = new HttpPostRequest(url, getCommonHeaders(), new ByteArrayEntity(json.toString().getBytes()), new HttpRemoteServiceRequestListener(url, requestListener));
            postRequest.execute();
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Create IAP Purchase request.", e);
            requestListener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    /**
     * One GET bound to a listener. It is built with the common headers, can take extra headers
     * through addHeader, and is sent once with execute.
     */
    public class HttpGetRequest {

        // -------------------------------------------------------------------
        // Variables
        // -------------------------------------------------------------------
        private HttpRemoteServiceRequestListener mListener;
        private HttpGet mHttpGet;

        // -------------------------------------------------------------------
        // Methods
        // -------------------------------------------------------------------

        public HttpGetRequest(String url, Map<String, String> headers, HttpRemoteServiceRequestListener asyncListener) {
            // Equivalent to the four-argument constructor with no query parameters.
            constructHttpGetRequest(url, headers, null, asyncListener);
        }

        /**
         * Appends a header, so calling it with a name that is already present adds a second header
         * rather than replacing the first. It must be called before execute.
         */
        public void addHeader(String name, String value) {
            mHttpGet.addHeader(name, value);
        }

        public HttpGetRequest(String url, Map<String, String> headers, Map<String, String> queryParams, HttpRemoteServiceRequestListener asyncListener) {
            constructHttpGetRequest(url, headers, queryParams, asyncListener);
        }

        private void constructHttpGetRequest(String url, Map<String, String> headers, Map<String, String> queryParams, HttpRemoteServiceRequestListener asyncListener) {
            mListener = asyncListener;

            // The query string is added only when a parameter map is given. Uri.Builder encodes
            // each value.
            if(queryParams != null) {
                Uri baseUri = Uri.parse(url);
                Uri.Builder uriBuilder = baseUri.buildUpon();

                Set<String> paramSet = queryParams.keySet();
                for (String key : paramSet) {
                    // Entries with a null key or a null value are skipped instead of being sent as
                    // empty parameters.
                    if (key != null) {
                        if (queryParams.get(key) != null) {
                            uriBuilder.appendQueryParameter(key, queryParams.get(key));
                        }
                    }
                }

                Uri uri = null;
                try {
                    // Builds the final URI with the encoded query parameters. An
                    // UnsupportedOperationException is logged and no HttpGet is assigned.
                    uri = uriBuilder.build();
                    mHttpGet = new HttpGet(uri.toString());
                } catch(UnsupportedOperationException ex) {
                    EconomyLog.e(LOG_TAG, "Operation unsupported in constructing GET: " + ex.getMessage());
                }
            }
            else {
                mHttpGet = new HttpGet(url);
            }

            // Attaches a freshly built common header set from getCommonHeaders.
            for (Map.Entry<String, String> entry : getCommonHeaders().entrySet()) {
                mHttpGet.addHeader(entry.getKey(), entry.getValue());
            }
        }

        /**
         * Runs on the calling thread and blocks until the reply arrives. The listener callback
         * runs before execute returns, so callers must not call it on a thread that has to stay
         * responsive.
         */
        public void execute() {
            try {
                HttpClient client = getZNetClient();
                HttpResponse response = client.execute(mHttpGet);
                if(response == null && mListener != null) {
                    mListener.onError(-1, "Null response", null);
                } else {
                    HttpEntity entity = response.getEntity();
                    // Only statuses from 200 to 299 reach onSuccess. Anything else goes to onError
                    // with the status line text, so a 302 reply reports 302 and that line's text
                    // together with the reply body.
                    int statusCode = response.getStatusLine().getStatusCode();
                    Header[] headers = response.getAllHeaders();

                    // Treat callbacks for every status code, as server may send payload informating failure
                    // along with statuses >= 300.
                    if (response != null && (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300)) {
                        if (mListener != null) {
                            mListener.onError(statusCode, response.getStatusLine().toString(), entity);
                        }
                    } else {
                        if (mListener != null) {
                            mListener.onSuccess(statusCode, headers, entity);
                        }
                    }
                }
            } catch (IOException ioe) {
                // Network and protocol failures are reported with status -1 and no body, which
                // lets listeners tell them apart from real HTTP status codes.
                EconomyLog.e(LOG_TAG, "HTTP GET EXECUTE WITH ERROR: " + ioe);
                if (mListener != null) {
                    mListener.onError(-1, ioe.toString(), null);
                }
            }
        }
    }

    /**
     * One POST whose body is supplied by the caller as an entity. Its headers come from
     * getCommonHeaders when it is constructed.
     */
    public class HttpPostRequest {

        // -------------------------------------------------------------------
        // Variables
        // -------------------------------------------------------------------
        private HttpRemoteServiceRequestListener mListener;
        private HttpPost mHttpPost;

        // -------------------------------------------------------------------
        // Methods
        // -------------------------------------------------------------------

        public HttpPostRequest(String url, Map<String, String> headers, HttpEntity postData, HttpRemoteServiceRequestListener asyncListener) {
            // Stored first, so execute can still report to the listener even if building the
            // request below fails.
            mListener = asyncListener;

            try {
                // Any exception while building the request is caught and logged, and no exception
                // reaches the caller.
                mHttpPost = new HttpPost(url);
                for (Map.Entry<String, String> entry : getCommonHeaders().entrySet()) {
                    mHttpPost.addHeader(entry.getKey(), entry.getValue());
                }
                // The caller's entity becomes the body. The JSON Content-Type comes from the
                // common headers.
                mHttpPost.setEntity(postData);

            } catch (Exception ex) {
                EconomyLog.e(LOG_TAG, "HTTP POST REQUEST CONSTRUCT ERROR with URL: " + url + "with data: " + headers.toString());
            }
        }

        /**
         * Blocks the calling thread like the GET version. The result is classified the same way:
         * 2xx goes to onSuccess, other codes to onError, and I/O failures to onError with -1.
         */
        public void execute() {
            try {
                HttpClient client = getZNetClient();
                HttpResponse response = client.execute(mHttpPost);
                if (response == null) {
                    mListener.onError(-1, "Null response", null);
                } else {
                    HttpEntity entity = response.getEntity();
                    int statusCode = response.getStatusLine().getStatusCode();
                    Header[] headers = response.getAllHeaders();

                    // Treat callbacks for every status code, as server may send payload informating failure
                    // along with statuses >= 300.
                    if (response != null && (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300)) {
                        // The body of a non-2xx reply is still passed on, so the server's error
                        // JSON reaches the listener.
                        mListener.onError(statusCode, response.getStatusLine().toString(), entity);
                    } else {
                        mListener.onSuccess(statusCode, headers, entity);
                    }
                }
            } catch (IOException ioe) {
                EconomyLog.e(LOG_TAG, "HTTP POST EXECUTE WITH ERROR: " + ioe);
                // A transport failure reports status -1 with the exception text and no body.
                mListener.onError(-1, ioe.toString(), null);
            } catch (Exception ioe) {
                // Any exception other than an I/O failure is only logged, so the listener receives
                // no callback for it.
                EconomyLog.e(LOG_TAG, "HTTP POST EXECUTE WITH ERROR: " + ioe);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Drops the shared client. The next request makes getZNetClient build a new one.
        if (mZNetClient != null) {
            mZNetClient = null;
        }
    }

    @Override
    public void revertTransactions(JSONObject jsonData, RemoteRequestListener requestListener) {
        if (enforceAirplaneMode(requestListener)) return;

        String url = getUrlWithFunction("virtual_transactions/revert");
        logRequestDetails(url, jsonData);
        try {
            JSONObject json = new JSONObject();
            // The server expects the revert payload under a revert_transaction key.
            json.put("revert_transaction", jsonData);
            HttpPostRequest postRequest = new HttpPostRequest(url, getCommonHeaders(), new ByteArrayEntity(json.toString().getBytes()), new HttpRemoteServiceRequestListener(url, requestListener));
            postRequest.execute();
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Revert Transaction request.", e);
            requestListener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    @Override
    public void prepareIncentive(JSONObject jsonData, RemoteRequestListener requestListener) {
        // Posts the incentive nested under an incentive key.
        String url = getUrlWithFunction("prepare_incentive");
        logRequestDetails(url, jsonData);
        try {
            JSONObject json = new JSONObject();
            json.put("incentive", jsonData);
            HttpPostRequest postRequest = new HttpPostRequest(url, getCommonHeaders(), new ByteArrayEntity(json.toString().getBytes()), new HttpRemoteServiceRequestListener(url, requestListener));
            postRequest.execute();
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Prepare Incentive request.", e);
            requestListener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    @Override
    public void applyIncentive(JSONObject jsonData, RemoteRequestListener requestListener) {
        // Posts to the same endpoint and under the same virtual_transaction key as
        // createVirtualTransaction.
        String url = getUrlWithFunction("virtual_transactions");
        logRequestDetails(url, jsonData);
        try {
            JSONObject json = new JSONObject();
            json.put("virtual_transaction", jsonData);
            HttpPostRequest postRequest = new HttpPostRequest(url, getCommonHeaders(), new ByteArrayEntity(json.toString().getBytes()), new HttpRemoteServiceRequestListener(url, requestListener));
            postRequest.execute();
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Prepare Incentive request.", e);
            requestListener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    @Override
    public void fetchRealMoneyPurchases(JSONObject jsonData, RemoteRequestListener requestListener) {
        if(enforceAirplaneMode(requestListener)) return;

        // Uses the same account endpoint as fetchUserAccountData, but as a POST that sends the
        // caller's object unwrapped.
        String url = getUrlWithFunction("account");
        logRequestDetails(url, jsonData);
        HttpPostRequest postRequest = new HttpPostRequest(url, getCommonHeaders(), new ByteArrayEntity(jsonData.toString().getBytes()), new HttpRemoteServiceRequestListener(url, requestListener));
        postRequest.execute();
    }

    @Override
    public void createVirtualTransaction(JSONObject jsonData, RemoteRequestListener listener) {
        if (enforceAirplaneMode(listener)) return;
        String url = getUrlWithFunction("virtual_transactions");
        logRequestDetails(url, jsonData);
        try {
            JSONObject json = new JSONObject();
            // A single transaction object is nested under virtual_transaction.
            json.put("virtual_transaction", jsonData);

            HttpPostRequest postRequest = new HttpPostRequest(url, getCommonHeaders(), new ByteArrayEntity(json.toString().getBytes()), new HttpRemoteServiceRequestListener(url, listener));
            postRequest.execute();
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Virtual Purchase request.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    @Override
    public void createVirtualTransactions(JSONArray jsonData, RemoteRequestListener listener) {
        if (enforceAirplaneMode(listener)) return;
        String url = getUrlWithFunction("virtual_transactions");
        try {
            JSONObject json = new JSONObject();
            // The batch version puts the whole array under the same singular virtual_transaction
            // key that the single-object call uses.
            json.put("virtual_transaction", jsonData);
            logRequestDetails(url, json);
            HttpPostRequest postRequest = new HttpPostRequest(url, getCommonHeaders(), new ByteArrayEntity(json.toString().getBytes()), new HttpRemoteServiceRequestListener(url, listener));
            postRequest.execute();
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not create Virtual Purchases request.", e);
            listener.onError(500, e.getLocalizedMessage(), null);
        }
    }

    /**
     * Returns true after reporting error 600 to the listener when isAirplaneMode is on. Callers
     * return at once on true, so no URL, headers or request are built.
     */
    private boolean enforceAirplaneMode(RemoteRequestListener requestListener) {
        if(isAirplaneMode()) {
            // 600: simulated airplane-mode error code
            requestListener.onError(600, "Could not connect to server (simulated airplane mode)", null);
            // True tells the calling method that the listener has already been notified and the
            // request must not be sent.
            return true;
        }

        return false;
    }
}
