// Stand-in for Amazon Device Messaging's ADM (not rebuilt): registers the app and answers with a
// REGISTRATION broadcast, as the messaging service would.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ADM {
    static final String INTENT_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String EXTRA_REGISTRATION_ID = "registration_id";

    private final Context mContext;
    private final SharedPreferences mState;

    public ADM(Context context) {
        mContext = context.getApplicationContext();
        mState = mContext.getSharedPreferences("com.amazon.device.messaging.stand-in", Context.MODE_PRIVATE);
    }

    /**
     * Always true here, unlike ADM, which checks the device.
     */
    public boolean isSupported() {
        return true;
    }

    /** The app's registration id, or null before startRegister has answered. */
    public String getRegistrationId() {
        return mState.getString(EXTRA_REGISTRATION_ID, null);
    }

    /** The id is made from the app's package; the answer reaches the app's ADM receiver. */
    public void startRegister() {
        String id = "adm-" + mContext.getPackageName();
        mState.edit().putString(EXTRA_REGISTRATION_ID, id).commit();
        Intent answer = new Intent(INTENT_REGISTRATION);
        answer.setPackage(mContext.getPackageName());
        answer.putExtra(EXTRA_REGISTRATION_ID, id);
        mContext.sendBroadcast(answer);
    }
}
