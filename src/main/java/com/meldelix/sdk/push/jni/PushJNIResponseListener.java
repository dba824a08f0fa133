package com.meldelix.sdk.push.jni;

import android.content.Context;
import android.os.Handler;

import com.meldelix.api.PushNotificationPermissions;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.push.PushNotificationManager;
import com.meldelix.sdk.push.PushResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Simple implementation of PushResponseListener for native C++ code when performing operations on the push
 * notification manager
 *
 */
public class PushJNIResponseListener implements PushResponseListener {

    private static final String LOG_TAG= "ZPushStringResponseListener";

    public static enum PushResponseType {
        STRING,
        BOOLEAN,
        JSON,
        PERMISSIONS
    };

    private final Context mContext;
    /**
     * The native pointer and context stay 0 unless native code sets them. While either is 0, every
     * notification is dropped.
     */
    private long mResponsePointer= 0L;
    private long mResponseContext= 0L;
    private final PushResponseType mResponseType;
    private final Handler mMainThreadHandler;

    PushJNIResponseListener(Context c, PushResponseType responseType) {
        mContext= c.getApplicationContext();
        mResponseType= responseType;
        mMainThreadHandler= new Handler(mContext.getMainLooper());
    }

    @Override
    public void onSuccess(Object response) {
        switch (mResponseType) {
            case STRING:
                notifyNativeMethod(response, 0, false);
                break;
            case BOOLEAN:
                notifyNativeMethod(response, 0, false);
                break;
            case JSON:
                if(response instanceof JSONObject) {
                    // A JSON response counts as success only if it has a "permission" key. A
                    // non-JSON response is ignored with no callback.
                    if( ((JSONObject)response).has("permission") )
                        notifyNativeMethod(true, 0, false);
                    else
                        notifyNativeMethod(false, 0, true); // if there's no permission reported, then this is an error response
                }
                break;
            case PERMISSIONS: {
                if (response instanceof PushNotificationPermissions) {
                    PushNotificationPermissions perms= (PushNotificationPermissions) response;
                    // The session for the manager's snid is needed for mAppId to choose this
                    // game's subscriptions; a missing session would throw here.
                    UserSession session= UserSessionManager.getInstance(mContext).getSession(PushNotificationManager.INSTANCE.getSnid());
                    Map<Integer,Boolean> subscribedSet= perms.getSubscribedMessageTypesForGame(session.mAppId);
                    // Only the types switched on; the map also holds those switched off.
                    List<Integer> messageTypes= new ArrayList<Integer>();
                    for (Map.Entry<Integer,Boolean> entry : subscribedSet.entrySet()) {
                        if (entry.getValue()) {
                            messageTypes.add(entry.getKey());
                        }
                    }

                    //sort incoming messageTypes as map keys may be unordered
                    Collections.sort(messageTypes);

                    Iterator<Integer> iter= messageTypes.iterator();
                    int i= 0;
                    //fill in int[] messageTypes for native code
                    int[] messageTypesInt= new int[messageTypes.size()];
                    while (iter.hasNext()) {
                        messageTypesInt[i++]= iter.next();
                    }
                    // The size passed is the number of elements filled, which equals the array
                    // length; other cases pass 0.
                    notifyNativeMethod(messageTypesInt, i, false);
                }
                else {
                    notifyNativeMethod(null, 0, true);
                }
            } break;
        }
    }

    @Override
    public void onError(String error) {
        notifyNativeMethod(error, 0, true);
    }

    /** Returns the object's responseType */
    public PushResponseType getResponseType() {
        return mResponseType;
    }

    /**
     * Notify the native code that the call completed, on the main thread
     *
     * @param response The response object
     */
    private void notifyNativeMethod(final Object response, final int size, final boolean isError) {
        if (mResponsePointer == 0 || mResponseContext == 0) {
            Log.e(LOG_TAG, "Unable to notify ZPush String responder");
            return;
        }
        // The callback is posted to the main looper, so native code is always notified on the main
        // thread, whatever thread produced the response.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The native side decodes the response object using the enum ordinal, so
                // reordering PushResponseType breaks the contract.
                notifyComplete(mResponsePointer, mResponseContext, response, size, isError, mResponseType.ordinal()); //ordinal value of responseType tells native code the response type
            }
        });
    }

    private native void notifyComplete(long pointer, long context, Object response, int size, boolean isError, int type);
}
