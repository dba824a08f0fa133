package com.meldelix.sdk.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the alarm of a due notification, and BOOT_COMPLETED, to NotificationScheduleService with
 * the same action and extras.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The copy keeps the action and extras. setClass replaces only the target component.
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClass(context, NotificationScheduleService.class);
        context.startService(serviceIntent);
    }
}
