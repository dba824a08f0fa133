// Stand-in for Amazon Device Messaging's ADMMessageReceiver (not rebuilt): hands ADM broadcasts
// to the app's handler service.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {
    private final Class<?> mHandlerClass;

    public ADMMessageReceiver(Class<?> handlerClass) {
        mHandlerClass = handlerClass;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClass(context, mHandlerClass);
        context.startService(intent);
    }
}
