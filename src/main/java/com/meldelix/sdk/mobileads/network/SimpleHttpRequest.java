/*
 * Performs one blocking HTTP exchange with HttpURLConnection and returns every outcome as a
 * SimpleHttpResponse instead of throwing: a status and body when the server answers, or an error
 * string with status 0 when the connection or read fails. setBody is optional and is chained
 * before execute; without it the request is a GET. A static helper reports whether the device has
 * a connected active network.
 */
package com.meldelix.sdk.mobileads.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One blocking HTTP request: a GET, or a POST when a body is set. Run it off the main thread.
 */
public class SimpleHttpRequest {
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 30000;

    private final String mUrl;
    private String mContentType;
    private byte[] mBody;

    public SimpleHttpRequest(String url) {
        mUrl = url;
    }

    /**
     * Any non-null body, even an empty array, turns the request into a POST.
     */
    public SimpleHttpRequest setBody(String contentType, byte[] body) {
        mContentType = contentType;
        mBody = body;
        return this;
    }

    public SimpleHttpResponse execute() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            if (mBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", mContentType);
                // Streaming with a fixed length sends Content-Length up front and writes the body
                // without buffering it.
                connection.setFixedLengthStreamingMode(mBody.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(mBody);
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            // From 400 upward the body comes from the error stream, which can be null; a null
            // stream gives an empty body rather than a null one.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new SimpleHttpResponse(status, in == null ? new byte[0] : ZMobileAdUtils.readAll(in));
        } catch (IOException | RuntimeException e) {
            // A malformed URL, a timeout or a runtime failure all end here as a response with
            // status 0.
            return new SimpleHttpResponse(e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static boolean isDataNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // False when the connectivity service is missing or there is no active network.
        return info != null && info.isConnected();
    }
}
