package com.meldelix.core.dapi;

import android.content.Context;

import com.meldelix.core.net.BaseClient;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.net.request.simple.HttpPostRequest;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.DAPIEncoder;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.game.ConfigManager;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the DAPI clients: encodes a call with DAPIEncoder (v1.2) and the token of the user
 * session, posts it through the request stack to the DAPI URL, and hands the parsed
 * DAPIResponse to the listener.
 */
public class DAPIClient extends BaseClient {
    private static final String TAG = DAPIClient.class.getSimpleName();

    /**
     * Static, so ids are unique across every DAPIClient in the process; the first call gets "1".
     * The count restarts with the process.
     */
    private static final AtomicLong sRequestId = new AtomicLong();

    /** The game's ZidServerURL setting where there is one, else DAPI's own address. */
    private String mUrl = ConfigManager.appConfig != null && ConfigManager.appConfig.ZidServerURL != null
            ? ConfigManager.appConfig.ZidServerURL : DAPIEncoder.DAPI_BASE_URL;
    private String mAppId;
    private SocialUtil.SNID mSocialNetworkId;

    public DAPIClient(Context context) {
        this(context, null);
    }

    public DAPIClient(Context context, SocialUtil.SNID socialNetworkId) {
        super(context);
        mSocialNetworkId = socialNetworkId;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public void setSocialNetworkId(SocialUtil.SNID socialNetworkId) {
        mSocialNetworkId = socialNetworkId;
    }

    /**
     * The session of this client's network; a client without a network uses the first network,
     * in SNID order, that has a session. Null when there is none.
     */
    public UserSession getUserSession() {
        UserSessionManager sessionManager = UserSessionManager.getInstance(mContext);
        if (mSocialNetworkId != null) {
            return sessionManager.getSession(mSocialNetworkId);
        }
        // values() is in declaration order, so the earliest declared network with a session wins.
        for (SocialUtil.SNID snid : SocialUtil.SNID.values()) {
            if (sessionManager.hasSession(snid)) {
                return sessionManager.getSession(snid);
            }
        }
        return null;
    }

    public void call(String method, String args, ResponseListener<DAPIResponse> listener) throws Exception {
        call(method, args, true, listener);
    }

    /**
     * Sends the call now when immediate, otherwise stores it for the next burst. Without a
     * session (or its token) the call goes without a token.
     */
    public void call(String method, String args, boolean immediate, ResponseListener<DAPIResponse> listener)
            throws Exception {
        // The id is taken before the payload is built, so a call that throws later still uses up
        // its number.
        String requestId = String.valueOf(sRequestId.incrementAndGet());
        UserSession session = getUserSession();
        String token = session != null ? session.getDapiToken() : null;
        String payload;
        // A missing session and a session without a token both lead to the token-less encoding.
        if (token != null) {
            payload = DAPIEncoder.encodePayload(method, args, requestId, token);
        } else {
            payload = DAPIEncoder.encodePayload(method, args, requestId);
        }
        Log.d(TAG, "call " + method + " for app " + mAppId + " to " + mUrl);

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        // The body is the payload's UTF-8 bytes, matching the JSON content type set above.
        HttpPostRequest request = new HttpPostRequest(mUrl, headers, payload.getBytes("UTF-8"),
                new DAPIResponseParser(listener));
        // When false, the request is stored until the next burst. The stored copy includes this
        // DAPIResponseParser and the listener it wraps.
        request.setIsImmediate(immediate);
        addRequestToQueue(request);
    }

    /**
     * Stored DAPI calls are sent as read back, one HTTP request each, with nothing merged or
     * dropped.
     */
    @Override
    public List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> requests) {
        return requests;
    }

    /**
     * Turns the HTTP reply into a DAPIResponse; a body that is not a DAPI reply is an error.
     */
    private static class DAPIResponseParser implements ResponseListener<HttpEntity> {
        /**
         * Fixed so that parsers stored in the request database can still be read back.
         */
        private static final long serialVersionUID = 1L;

        private final ResponseListener<DAPIResponse> mListener;

        DAPIResponseParser(ResponseListener<DAPIResponse> listener) {
            mListener = listener;
        }

        @Override
        public void onSuccess(int responseCode, Header[] responseHeaders, HttpEntity content) {
            DAPIResponse response;
            try {
                // A 2xx reply whose body is not a DAPI reply reaches the listener as an error with
                // the HTTP code and no response.
                response = parse(content);
            } catch (Exception e) {
                Log.e(TAG, "Unable to parse DAPI response", e);
                mListener.onError(responseCode, "Unable to parse DAPI response: " + e.getMessage(), null);
                return;
            }
            mListener.onSuccess(responseCode, responseHeaders, response);
        }

        @Override
        public void onError(int errorCode, String errorMessage, HttpEntity content) {
            // Stays null when the body is missing or is not a DAPI reply; the listener gets the
            // error in either case.
            DAPIResponse response = null;
            try {
                response = parse(content);
            } catch (Exception e) {
                // An error reply need not be a DAPI reply.
            }
            mListener.onError(errorCode, errorMessage, response);
        }

        /**
         * EntityUtils rejects a null entity, and that exception lands in the callers' catch
         * blocks.
         */
        private static DAPIResponse parse(HttpEntity content) throws Exception {
            return new DAPIResponse(EntityUtils.toString(content, "UTF-8"));
        }
    }
}
