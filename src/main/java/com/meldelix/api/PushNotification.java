/*
 * Wraps the server's pushNotification.* remote methods for one Android app and user session. Each
 * public method builds a JSON argument object, usually with platform "android" and the session's
 * zid, passes it to the inherited call() along with an anonymous DAPIResponseHandler, and reports
 * back through a PushNotificationResponseListener. The handler turns a successful response into a
 * typed value through its parse method. Server-reported failures, parse exceptions and exceptions
 * thrown while the arguments are built all end up in the listener's onError. One shared instance
 * per process holds the session, package name, optional master game id and client id that every
 * call reads.
 */
package com.meldelix.api;

import android.content.Context;
import android.text.TextUtils;

import com.meldelix.core.dapi.DAPIClient;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.AnonUserSession;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.util.ClientIdUtil;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.game.GameActivity;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushNotification extends DAPIClient {
    public static final String TAG = PushNotification.class.getSimpleName();

    /**
     * Each constant's toString() gives the lowercase string sent as the "filter" argument by
     * getContactList and removeFromContactList.
     */
    public enum FilterType {
        PRIMARY("primary"),
        GAME("game"),
        ALL("all");

        private String mName;

        private FilterType(String name) {
            mName = name;
        }

        public String toString() {
            return mName;
        }
    }

    /**
     * Each constant's toString() gives the lowercase string sent as the "group" argument by the
     * user-level and app-level permission setters.
     */
    public enum GroupType {
        MARKETING("marketing"),
        TRANSACTIONAL("transactional");

        private String mName;

        private GroupType(String name) {
            mName = name;
        }

        public String toString() {
            return mName;
        }
    }

    /**
     * Callers receive results here. An exception thrown by a listener's own onSuccess is caught by
     * the handler and then reported to onError, so one request can reach both methods.
     */
    public interface PushNotificationResponseListener<T> {
        void onSuccess(T responseData);

        void onError(String message);
    }

    /**
     * Adapts the raw DAPIResponse callback to a typed listener. Subclasses supply only parse. The
     * log tag is built from the name passed in, so "registerToken" logs as
     * "registerTokenDAPIResponseHandler".
     */
    private abstract class DAPIResponseHandler<T> implements ResponseListener<DAPIResponse> {
        private final String HANDLER_TAG;
        private final String mMethodName;

        private final PushNotificationResponseListener<T> mListener;
        private static final long serialVersionUID = 1L;

        public DAPIResponseHandler(String methodName, PushNotificationResponseListener<T> listener) {
            mMethodName = methodName;
            mListener = listener;
            HANDLER_TAG = mMethodName + "DAPIResponseHandler";
        }

        /**
         * A transport-level success can still carry a server failure. Only when
         * content.isSuccess() is the data parsed; otherwise the server's message goes to onError.
         */
        @Override
        public void onSuccess(int responseCode, Header[] responseHeaders, DAPIResponse content) {
            Log.v(this.HANDLER_TAG, content.toString());
            if (content.isSuccess()) {
                try {
                    // parse may return null, for example when a "status" or "permission" field is
                    // absent, and that null is passed on to onSuccess unchanged.
                    T result = this.parse(content.getData());
                    mListener.onSuccess(result);
                } catch (Throwable t) {
                    Log.e(this.HANDLER_TAG, "Failed to parse result", t);
                    mListener.onError(t.getMessage());
                }
            } else {
                mListener.onError(content.getMsg());
            }
        }

        /**
         * content may be null here. Only errorMessage reaches the listener; the response body is
         * used just for logging.
         */
        @Override
        public void onError(int errorCode, String errorMessage, DAPIResponse content) {
            if (content != null) {
                Log.v(this.HANDLER_TAG, content.toString());
            }
            mListener.onError(errorMessage);
        }

        /**
         * Receives content.getData(). Anything it throws becomes onError with the exception's
         * message.
         */
        public abstract T parse(String responseData) throws Exception;
    }

    /**
     * Set once by getSharedInstance and never replaced, so later calls to getSharedInstance ignore
     * their context and SNID arguments.
     */
    private static PushNotification mPushNotification;

    private UserSession mUserSession;
    private String mMobileMasterGameId;
    private String mPackageName;

    private final String mClientId;

    /**
     * The DAPIClient base resolves the user session for the given SNID. If there is none, this
     * throws IllegalArgumentException out of getSharedInstance before the shared field is
     * assigned, so the next getSharedInstance call tries again.
     */
    private PushNotification(Context context, SocialUtil.SNID SNetworkId) {
        super(context.getApplicationContext(), SNetworkId);
        mPackageName = context.getPackageName();
        mUserSession = getUserSession();
        mClientId = ClientIdUtil.getClientId(context);

        if (mUserSession == null) {
            throw new IllegalArgumentException("Could not acquire user session based on SNID: " + SNetworkId);
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. The application context
     * is passed so that no Activity is held by the singleton.
     */
    public static synchronized PushNotification getSharedInstance(Context context, SocialUtil.SNID snId) {
        if (mPushNotification == null) {
            mPushNotification = new PushNotification(context.getApplicationContext(), snId);
        }
        return mPushNotification;
    }

    /**
     * Sent as "skuId" only by addToContactList, and only while it is non-null.
     */
    public void setMobileMasterGameId(String gameId) {
        mMobileMasterGameId = gameId;
    }

    /**
     * Maps a flag to the "on"/"off" strings used by the permission calls, e.g. true gives "on".
     */
    public static String getPermissionString(boolean boolVal) {
        return boolVal ? "on" : "off";
    }

    /**
     * Only the exact string "on" gives true; "ON", "off" and any other value give false. A null
     * argument throws NullPointerException.
     */
    public static Boolean getPermissionAsBoolean(String perm) {
        return perm.equals("on") ? true : false;
    }

    /**
     * A null argument is ignored, so the package name taken from the context in the constructor
     * stays in use.
     */
    public void setPackageName(String packageName) {
        if (packageName != null) {
            mPackageName = packageName;
        }
    }

    @Override
    public void setSocialNetworkId(SocialUtil.SNID networkId) {
        super.setSocialNetworkId(networkId);
        // The session is looked up again for the new network but, unlike in the constructor, is
        // not checked for null, so a network with no session leaves later calls failing with
        // NullPointerException, which their listeners hear through onError.
        mUserSession = getUserSession();
    }

    /**
     * Registers the device token. appId is senderId when senderId is non-empty and the package
     * name otherwise. A "transport" argument is added only when senderId is given: "adm" if
     * GameActivity reports the ADM library as available, otherwise "gcm". The result is the
     * response's boolean "status", or null when that field is absent.
     */
    public void addToContactList(String regId, String udid, String senderId,
            PushNotificationResponseListener<Boolean> listener) {
        String method = "pushNotification.addToContactList";
        JSONObject args = new JSONObject();
        JSONObject contact = new JSONObject();

        try {
            if (TextUtils.isEmpty(senderId)) {
                contact.put("appId", mPackageName);
            } else {
                contact.put("appId", senderId);
            }
            contact.put("udId", udid);
            contact.put("token", regId);
            if (mMobileMasterGameId != null) {
                contact.put("skuId", mMobileMasterGameId);
            }
            contact.put("clientId", mClientId);
            if (!TextUtils.isEmpty(senderId)) {
                if (GameActivity.isADMLibraryAvailable()) {
                    args.put("transport", "adm");
                } else {
                    args.put("transport", "gcm");
                }
            }
            args.put("platform", "android");
            args.put("contact", contact);
            args.put("zid", mUserSession.mZid);

            // The handler name differs from the remote method name; it affects only the log tag.
            call(method, args.toString(), new DAPIResponseHandler<Boolean>("registerToken", listener) {
                private static final long serialVersionUID = 1L;

                @Override
                public Boolean parse(String responseData) throws Exception {
                    Boolean response = null;
                    JSONObject permJson = new JSONObject(responseData);
                    if (permJson.has("status")) {
                        response = permJson.getBoolean("status");
                    }
                    return response;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Unable to call addToContactList", e);
            listener.onError(e.getMessage());
        }
    }

    /**
     * Requests the user's registered contacts, optionally narrowed by filter, which is left out
     * entirely when null. The result is the response object itself, or null when the data is
     * absent or the literal text "null".
     */
    public void getContactList(FilterType filter, PushNotificationResponseListener<JSONObject> listener) {
        String method = "pushNotification.getContactList";
        JSONObject args = new JSONObject();

        try {
            args.put("platform", "android");
            args.put("zid", mUserSession.mZid);
            if (filter != null) {
                args.put("filter", filter.toString());
            }

            call(method, args.toString(), new DAPIResponseHandler<JSONObject>("getDeviceList", listener) {
                private static final long serialVersionUID = 1L;

                @Override
                public JSONObject parse(String responseData) throws Exception {
                    // The literal comes first so that equals also works when responseData is null.
                    if ("null".equals(responseData) || responseData == null) {
                        return null;
                    }
                    return new JSONObject(responseData);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Unable to call getDeviceList", e);
            listener.onError(e.getMessage());
        }
    }

    /**
     * Unlike addToContactList, appId here is always the package name and no transport is sent. The
     * result is read from "status" in the same way.
     */
    public void removeFromContactList(String regId, FilterType filter,
            PushNotificationResponseListener<Boolean> listener) {
        String method = "pushNotification.removeFromContactList";
        JSONObject args = new JSONObject();
        JSONObject contact = new JSONObject();

        try {
            contact.put("appId", mPackageName);
            contact.put("token", regId);
            args.put("platform", "android");
            args.put("contact", contact);
            args.put("zid", mUserSession.mZid);
            if (filter != null) {
                args.put("filter", filter.toString());
            }

            call(method, args.toString(), new DAPIResponseHandler<Boolean>("removeDeviceFromList", listener) {
                private static final long serialVersionUID = 1L;

                @Override
                public Boolean parse(String responseData) throws Exception {
                    Boolean response = null;
                    JSONObject permJson = new JSONObject(responseData);
                    if (permJson.has("status")) {
                        response = permJson.getBoolean("status");
                    }
                    return response;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Unable to call removeFromContactList", e);
            listener.onError(e.getMessage());
        }
    }

    /**
     * Sets one permission group for the whole user. The response's "permission" string is read
     * back through getPermissionAsBoolean, so {"permission":"off"} gives false and a missing field
     * gives null.
     */
    public void setUserLevelPermission(GroupType groupType, boolean permission,
            PushNotificationResponseListener<Boolean> listener) {
        String method = "pushNotification.setUserLevelPermission";
        JSONObject args = new JSONObject();

        try {
            args.put("platform", "android");
            args.put("zid", mUserSession.mZid);
            // A null groupType throws NullPointerException here, which is caught below and passed
            // to the listener's onError.
            args.put("group", groupType.toString());
            args.put("permission", getPermissionString(permission));

            call(method, args.toString(), new DAPIResponseHandler<Boolean>("setUserLevelPermission", listener) {
                private static final long serialVersionUID = 1L;

                @Override
                public Boolean parse(String responseData) throws Exception {
                    Boolean response = null;
                    JSONObject permJson = new JSONObject(responseData);
                    if (permJson.has("permission")) {
                        response = PushNotification.getPermissionAsBoolean(permJson.getString("permission"));
                    }
                    return response;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Unable to call setUserLevelPermission", e);
            listener.onError(e.getMessage());
        }
    }

    /**
     * Same arguments and result handling as setUserLevelPermission, but it calls the app-level
     * remote method.
     */
    public void setAppLevelPermission(GroupType groupType, boolean permission,
            PushNotificationResponseListener<Boolean> listener) {
        String method = "pushNotification.setAppLevelPermission";
        JSONObject args = new JSONObject();

        try {
            args.put("platform", "android");
            args.put("zid", mUserSession.mZid);
            args.put("group", groupType.toString());
            args.put("permission", getPermissionString(permission));

            call(method, args.toString(), new DAPIResponseHandler<Boolean>("setAppLevelPermission", listener) {
                private static final long serialVersionUID = 1L;

                @Override
                public Boolean parse(String responseData) throws Exception {
                    Boolean response = null;
                    JSONObject permJson = new JSONObject(responseData);
                    if (permJson.has("permission")) {
                        response = PushNotification.getPermissionAsBoolean(permJson.getString("permission"));
                    }
                    return response;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Unable to call setAppLevelPermission", e);
            listener.onError(e.getMessage());
        }
    }

    /**
     * The message type is sent as a decimal string, e.g. 7 becomes "7". The whole response object
     * is returned, and data that is not a JSON object fails in parse and goes to onError.
     */
    public void setMessageLevelPermission(int messageType, boolean permission,
            PushNotificationResponseListener<JSONObject> listener) {
        String method = "pushNotification.setMessageLevelPermission";
        JSONObject args = new JSONObject();

        try {
            args.put("platform", "android");
            args.put("zid", mUserSession.mZid);
            args.put("messageType", String.valueOf(messageType));
            args.put("permission", getPermissionString(permission));

            call(method, args.toString(), new DAPIResponseHandler<JSONObject>("setMessageLevelPermission", listener) {
                private static final long serialVersionUID = 1L;

                @Override
                public JSONObject parse(String responseData) throws Exception {
                    return new JSONObject(responseData);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Unable to call setMessageLevelPermission", e);
            listener.onError(e.getMessage());
        }
    }

    /**
     * Wraps the response's "permission" object in PushNotificationPermissions. A response without
     * that object, or without the nested "game" entries the wrapper requires, ends in onError.
     */
    public void getPermissionList(PushNotificationResponseListener<PushNotificationPermissions> listener) {
        String method = "pushNotification.getPermissionList";
        JSONObject args = new JSONObject();

        try {
            args.put("platform", "android");
            args.put("zid", mUserSession.mZid);

            call(method, args.toString(), new DAPIResponseHandler<PushNotificationPermissions>("getPermissionList",
                    listener) {
                private static final long serialVersionUID = 1L;

                @Override
                public PushNotificationPermissions parse(String responseData) throws Exception {
                    if ("null".equals(responseData) || responseData == null) {
                        return null;
                    }
                    return new PushNotificationPermissions(new JSONObject(responseData).getJSONObject("permission"));
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Unable to call getPermissionList", e);
            listener.onError(e.getMessage());
        }
    }

    /**
     * Fetches messages by id. Absent data, "null" and exactly "[]" all produce null rather than an
     * empty array, so callers must treat null as "no messages". A spaced "[ ]" would still parse
     * to an empty array.
     */
    public void get(String messageId, PushNotificationResponseListener<JSONArray> listener) {
        String method = "pushNotification.get";
        JSONObject args = new JSONObject();

        try {
            args.put("platform", "android");
            args.put("messageId", messageId);
            args.put("zid", mUserSession.mZid);

            call(method, args.toString(), new DAPIResponseHandler<JSONArray>("getMessage", listener) {
                private static final long serialVersionUID = 1L;

                @Override
                public JSONArray parse(String responseData) throws Exception {

                    if ("null".equals(responseData) || responseData == null || "[]".equals(responseData)) {
                        return null;
                    }
                    return new JSONArray(responseData);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Unable to call getMessage", e);
            listener.onError(e.getMessage());
        }
    }

    /**
     * The response data is ignored; success is signalled only by onSuccess(null).
     */
    public void remove(String messageId, PushNotificationResponseListener<Void> listener) {
        String method = "pushNotification.remove";
        JSONObject args = new JSONObject();

        try {
            args.put("platform", "android");
            args.put("messageId", messageId);
            args.put("zid", mUserSession.mZid);

            call(method, args.toString(), new DAPIResponseHandler<Void>("removeMessage", listener) {
                private static final long serialVersionUID = 1L;

                @Override
                public Void parse(String responseData) throws Exception {
                    return null;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Unable to call removeMessage", e);
            listener.onError(e.getMessage());
        }
    }

    /**
     * Sends a message of type id to another user. Unlike the other calls, no "platform" argument
     * is sent, the zid is placed inside the "sender" object, and body is nested as an object under
     * "messageBody". The result is the raw response data string, not parsed.
     */
    public void send(int id, String receiverZId, SocialUtil.SNID receiverSNId, JSONObject body,
            PushNotificationResponseListener<String> listener) {
        String method = "pushNotification.send";
        JSONObject args = new JSONObject();
        JSONObject sender = new JSONObject();
        JSONObject receiver = new JSONObject();
        try {
            sender.put("zid", mUserSession.mZid);
            // Sender's social network id depends on whether the session is anonymous
            if (mUserSession instanceof AnonUserSession) {
                sender.put("snId", "24");
            } else {
                sender.put("snId", "18");
            }

            receiver.put("zid", receiverZId);
            receiver.put("snId", receiverSNId);

            args.put("messageType", String.valueOf(id));
            args.put("sender", sender);
            args.put("receiver", receiver);
            args.put("messageBody", body);

            // Logs the full arguments, including the message body, at info level.
            Log.i(TAG, "smac args: " + args.toString());

            call(method, args.toString(), new DAPIResponseHandler<String>("sendNotification", listener) {
                private static final long serialVersionUID = 1L;

                @Override
                public String parse(String responseData) throws Exception {
                    return responseData;
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Unable to call sendNotification", e);
            listener.onError(e.getMessage());
        }
    }
}
