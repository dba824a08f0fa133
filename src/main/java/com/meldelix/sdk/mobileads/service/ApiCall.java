package com.meldelix.sdk.mobileads.service;

import android.os.Handler;
import android.os.Looper;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.execution.ServiceThreadPoolExecutor;
import com.meldelix.sdk.mobileads.network.SimpleHttpRequest;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One JSON-RPC call to the platform API, in the same envelope as the economy SDK's calls: a form
 * POST of version and payload={"calls":[{"method","params"}],"token"}. The answer is
 * {"calls":[{"data":{...}} or {"error":{"type","message"}}]}, or a top-level error.
 */
public abstract class ApiCall<R> {
    private static final String LOG_TAG = ApiCall.class.getSimpleName();

    /**
     * Sent as the form's version field on every call.
     */
    protected static final String API_VERSION = "1.2";

    /**
     * Null leaves the token field out of the payload.
     */
    private String mToken;

    public void setToken(String token) {
        mToken = token;
    }

    protected abstract String getUrl();

    protected abstract String getMethod();

    protected abstract JSONObject getParams() throws JSONException;

    /**
     * Reads the server's answer, or a failed request, into the call's result.
     */
    public abstract R createResult(SimpleHttpResponse response);

    /**
     * Sends the call on a worker thread; the block runs on the main thread.
     */
    public void execute(final CompletionBlock<R> completionBlock) {
        // The request blocks, so it runs on the shared pool. onComplete always runs on the main
        // thread, even when building or sending failed, because executeSync returns a result in
        // every case.
        ServiceThreadPoolExecutor.getSharedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                final R result = executeSync();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        completionBlock.onComplete(result);
                    }
                });
            }
        });
    }

    /**
     * Sends the call and waits for the answer; not on the main thread.
     */
    public R executeSync() {
        // Every failure still goes through createResult, as a response built from the error text,
        // so subclasses handle one kind of input.
        String payload;
        try {
            JSONObject call = new JSONObject();
            call.put("method", getMethod());
            call.put("params", getParams());
            JSONObject body = new JSONObject();
            // The envelope always holds exactly one call.
            body.put("calls", new JSONArray().put(call));
            if (mToken != null) {
                body.put("token", mToken);
            }
            payload = body.toString();
        } catch (JSONException e) {
            return createResult(new SimpleHttpResponse("Could not build the call: " + e.getMessage()));
        }

        if (AdLog.isEnabled()) {
            AdLog.v(LOG_TAG, getMethod() + " -> " + getUrl());
        }
        String form;
        try {
            // Both values are URL-encoded so that &, = and + in the JSON cannot split the form.
            // UTF-8 is always supported in Java, so the catch is not expected to run.
            form = "version=" + URLEncoder.encode(API_VERSION, "UTF-8") + "&payload=" + URLEncoder.encode(payload, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return createResult(new SimpleHttpResponse(e.toString()));
        }
        SimpleHttpResponse response = new SimpleHttpRequest(getUrl())
                .setBody("application/x-www-form-urlencoded; charset=utf-8", form.getBytes(StandardCharsets.UTF_8))
                .execute();
        return createResult(response);
    }
}
