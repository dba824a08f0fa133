package com.meldelix.core.net.request;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpDelete;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpPut;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A request handed to the ConnectionManager. It is Serializable because non-immediate requests
 * are stored in the request database until their client's queue is run; the response is not
 * kept.
 *
 * @param <T> The type of the content the listener receives
 */
public abstract class BaseRequest<T> implements Serializable {

    /**
     * Stored requests are serialized. Changing this value makes rows already in the database
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Error code for a request that got no HTTP response.
     */
    public static final int ERROR_NO_RESPONSE = 600;

    /**
     * The names are the HTTP methods.
     */
    public enum Type {
        GET, POST, PUT, DELETE
    }

    /**
     * Stored requests are sent highest first (by ordinal).
     */
    public enum Priority {
        /**
         * Declaration order is priority order, so inserting a constant shifts the ordinals used
         * for sorting.
         */
        LOW, NORMAL, HIGH
    }

    private final String mUrl;
    private final Type mType;
    private final HashMap<String, String> mParams;
    /**
     * Not transient: storing a request serializes its listener too, so that listener must be
     * Serializable.
     */
    private final ResponseListener<T> mListener;
    private HashMap<String, String> mHeaders;
    private byte[] mBody;
    private Priority mPriority = Priority.NORMAL;
    private boolean mIsImmediate = true;
    private boolean mIsWifiOnly = false;
    /**
     * volatile so that a cancel() from another thread is seen by the thread about to send.
     */
    private volatile boolean mIsCancelled = false;
    private long mTrackingId = -1;
    private int mErrorCode = 0;
    private String mErrorMessage;
    /**
     * Not stored; a request read back from the database has no response until it runs again.
     */
    private transient HttpResponse mResponse;

    /**
     * @param url URL of the resource
     * @param type HTTP method
     * @param params Query parameters added to the URL, may be null
     * @param listener Receives the result, may be null
     */
    public BaseRequest(String url, Type type, Map<String, String> params, ResponseListener<T> listener) {
        mUrl = url;
        mType = type;
        // Copied into a HashMap, so later changes to the caller's map do not reach the request,
        // and the field stays serializable.
        mParams = params != null ? new HashMap<String, String>(params) : null;
        mListener = listener;
    }

    public void setHeaders(Map<String, String> headers) {
        // Copied for the same reasons as the params.
        mHeaders = headers != null ? new HashMap<String, String>(headers) : null;
    }

    public void setBody(byte[] body) {
        // The array is kept as passed; later changes by the caller show in the body sent.
        mBody = body;
    }

    public boolean hasListener() {
        return mListener != null;
    }

    public ResponseListener<T> getListener() {
        return mListener;
    }

    public HttpResponse getResponse() {
        return mResponse;
    }

    public boolean hasErrors() {
        // 0 means no error; any other code, whether HTTP or 600, counts.
        return mErrorCode != 0;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setError(int code, String message) {
        mErrorCode = code;
        mErrorMessage = message;
    }

    public void cancel() {
        mIsCancelled = true;
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    /**
     * Immediate requests (the default) are sent at once; the others are stored and sent with
     * their client's queue.
     */
    public boolean isImmediate() {
        return mIsImmediate;
    }

    public void setIsImmediate(boolean immediate) {
        mIsImmediate = immediate;
    }

    /**
     * A wifi-only request waits in the queue while the device is not on wifi.
     */
    public boolean isWifiOnly() {
        return mIsWifiOnly;
    }

    public void setIsWifiOnly(boolean wifiOnly) {
        mIsWifiOnly = wifiOnly;
    }

    public Priority getPriority() {
        return mPriority;
    }

    public void setPriority(Priority priority) {
        mPriority = priority;
    }

    /**
     * The request database row of a stored request, or -1.
     */
    public long getTrackingId() {
        return mTrackingId;
    }

    public void setTrackingId(long trackingId) {
        mTrackingId = trackingId;
    }

    /**
     * Sends the request and keeps the response. A request that gets no HTTP status (curl reports
     * a failed transfer with its own code below 100) gets error 600.
     */
    public void execute(HttpClient client) {
        try {
            // Exceptions from building or sending, such as a malformed URL or an I/O failure,
            // become error 600 with the exception text.
            mResponse = client.execute(buildRequest());
            if (mResponse == null) {
                setError(ERROR_NO_RESPONSE, "No response");
            } else if (mResponse.getStatusLine().getStatusCode() < 100) {
                setError(ERROR_NO_RESPONSE, mResponse.getStatusLine().getReasonPhrase());
            }
        } catch (Exception e) {
            setError(ERROR_NO_RESPONSE, e.toString());
        }
    }

    private HttpRequestBase buildRequest() {
        String url = mUrl;
        // Null or empty params leave the URL unchanged.
        if (mParams != null && !mParams.isEmpty()) {
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> p : mParams.entrySet()) {
                pairs.add(new BasicNameValuePair(p.getKey(), p.getValue()));
            }
            url += (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(pairs, "UTF-8");
        }

        HttpRequestBase request;
        switch (mType) {
            case POST:
                request = new HttpPost(url);
                break;
            case PUT:
                request = new HttpPut(url);
                break;
            case DELETE:
                // HttpDelete cannot carry an entity, so a DELETE with a body uses the subclass
                // below.
                request = mBody != null ? new HttpDeleteWithBody(url) : new HttpDelete(url);
                break;
            default:
                request = new HttpGet(url);
        }
        if (mHeaders != null) {
            for (Map.Entry<String, String> h : mHeaders.entrySet()) {
                // setHeader replaces earlier values, so each name carries one value.
                request.setHeader(h.getKey(), h.getValue());
            }
        }
        // Only GET lands here with a body it cannot carry, and that body is dropped.
        if (mBody != null && request instanceof HttpEntityEnclosingRequestBase) {
            ((HttpEntityEnclosingRequestBase) request).setEntity(new ByteArrayEntity(mBody));
        }
        return request;
    }

    /**
     * Called after execute() has run, on the executing thread.
     */
    public abstract void onPostExecute();

    /**
     * HttpDelete carries no body.
     */
    private static class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
        HttpDeleteWithBody(String url) {
            // URI.create throws on an invalid URL; execute() turns that into error 600.
            setURI(URI.create(url));
        }

        @Override
        public String getMethod() {
            // Sent as "DELETE" even though the request has a body.
            return HttpDelete.METHOD_NAME;
        }
    }
}
