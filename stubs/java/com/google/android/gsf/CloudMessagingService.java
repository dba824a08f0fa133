// Stand-in for Google cloud messaging in Google's services framework (not rebuilt): answers a
// REGISTER intent with a REGISTRATION broadcast to the asking app.
package com.google.android.gsf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CloudMessagingService extends Service {
    static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";

    /**
     * The app is the creator of the "app" pending intent; its id is made from the "sender" and
     * the app's package, and an empty sender is answered with the error INVALID_SENDER.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && REGISTER.equals(intent.getAction())) {
            PendingIntent app = intent.getParcelableExtra("app");
            String sender = intent.getStringExtra("sender");
            String pkg = app.getCreatorPackage();
            Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION");
            answer.setPackage(pkg);
            if (sender == null || sender.isEmpty()) {
                answer.putExtra("error", "INVALID_SENDER");
            } else {
                // The id is built from its inputs, unlike the opaque ids GCM hands out.
                answer.putExtra("registration_id", "gcm-" + sender + "-" + pkg);
            }
            sendBroadcast(answer);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
