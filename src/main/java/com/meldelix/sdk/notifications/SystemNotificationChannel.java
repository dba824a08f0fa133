/*
 * Builds and posts status-bar notifications, either plain or with a downloaded image in custom
 * layouts, and schedules future ones through AlarmManager. Scheduled notifications are read from
 * NotificationDatabase: scheduleNextNotification takes the next row and passes its columns to
 * scheduleAlarm, which packs them as extras into a broadcast aimed at
 * NotificationBroadcastReceiver. Every alarm uses request code 0, so a new alarm replaces the
 * pending one, and cancelAllScheduled can cancel it with a matching PendingIntent. Tapping a
 * posted notification fires the package's ".NOTIFICATION" action with notifId and sendKey extras,
 * which handleNotificationIntent reads back and strips. Posting clears all existing notifications
 * first when GameActivity reports stacking enabled, and each successful post sets the launcher
 * badge.
 */
package com.meldelix.sdk.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.meldelix.core.util.Log;
import com.meldelix.game.GameActivity;
import com.meldelix.slots.mobile.R;

import me.leolin.shortcutbadger.ShortcutBadger;

public class SystemNotificationChannel
{
    private static final String TAG = "SystemNotificationChannel";

    /**
     * Builds a plain notification; the small and large icons come from fixed drawables rather than
     * from the icon argument.
     */
    private static Notification constructImmediateNotification(Context context, int icon, String ticker, String title, String content, int id, String userData, String pushNotifSendKey, String msgData)
    {

        Log.v(TAG, "Constructing new local notification.");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setTicker(ticker);
        builder.setSmallIcon(R.drawable.notification);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_large));
        builder.setContentText(content);
        // A title equal to the app id string is replaced by the app name, so a message whose title
        // is just the app id still shows a readable name.
        builder.setContentTitle(context.getString(R.string.AppId).equals(title) ? context.getString(R.string.app_name) : title);
        // An implicit intent whose action is the package name plus ".NOTIFICATION", resolved to
        // whichever activity declares that action.
        Intent intent = new Intent(context.getPackageName() + ".NOTIFICATION");
        intent.putExtra("notifId", id);
        intent.putExtra("sendKey", pushNotifSendKey);

        if (msgData != null && !msgData.isEmpty()) {
            intent.putExtra("incentive", msgData);
        }
        // The notification id doubles as the request code, so notifications with different ids get
        // separate PendingIntents, and FLAG_UPDATE_CURRENT makes a repeat of the same id carry the
        // new extras instead of stale ones.
        builder.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setAutoCancel(true);
        return builder.getNotification();
    }

    /**
     * Same tap wiring as the plain builder, but the collapsed view is a custom layout showing the
     * downloaded image, and an expanded view is added when the platform and image allow.
     */
    @SuppressWarnings("deprecation")
    private static Notification constructImmediateImageNotification(Context context, int icon, String ticker,
            String title, String content, Bitmap image, Bitmap expandedImage, int id, String userData, String pushNotifSendKey, String msgData) 
    {
        Log.v(TAG, "Constructing new local notification.");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setTicker(ticker);
        builder.setSmallIcon(R.drawable.notification);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_large));


        Intent intent = new Intent(context.getPackageName() + ".NOTIFICATION");
        intent.putExtra("notifId", id);
        intent.putExtra("sendKey", pushNotifSendKey);
        if (msgData != null && !msgData.isEmpty())
            intent.putExtra("incentive", msgData);
        builder.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setAutoCancel(true);

        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification);

        if (GameActivity.isADMLibraryAvailable()) {
            contentView = new RemoteViews(context.getPackageName(), R.layout.notification_amazon);
        } 

        contentView.setImageViewBitmap(R.id.notification_image, image);
        contentView.setImageViewResource(R.id.notification_icon, R.drawable.notification_large);
        Notification n = builder.getNotification();

        // Replacing contentView after the builder has run overrides the standard layout the
        // builder produced.
        n.contentView = contentView;
        try {
            context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (!GameActivity.isADMLibraryAvailable()) {
                // Expanded views need API 16 or later; a null expandedImage leaves only the
                // collapsed layout.
                if (Build.VERSION.SDK_INT >= 16 && expandedImage != null) {
                    Log.v(TAG, "Expanded content view notification.");
                    // Integer division, so the wide layout is chosen only for ratios from 2 up to
                    // just under 3: 600x300 gives 2 and uses the 200 layout, while 500x300 gives 1
                    // and 900x300 gives 3, both using the 100 layout.
                    if (expandedImage.getWidth() / expandedImage.getHeight() == 2) {
                        RemoteViews expandedView = new RemoteViews(context.getPackageName(), R.layout.notification_expanded_200);
                        expandedView.setImageViewBitmap(R.id.notification_expanded_image_200, expandedImage);
                        n.bigContentView = expandedView; 
                    } else {
                        RemoteViews expandedView = new RemoteViews(context.getPackageName(), R.layout.notification_expanded_100);
                        expandedView.setImageViewBitmap(R.id.notification_expanded_image_100, expandedImage);
                        n.bigContentView = expandedView; 

                    }
                }
            } else if (Build.VERSION.SDK_INT >= 22) {
                Log.v(TAG, "Expanded content view notification.");
                if (expandedImage.getWidth() / expandedImage.getHeight() == 2) {
                    RemoteViews expandedView = new RemoteViews(context.getPackageName(), R.layout.notification_expanded_200);
                    expandedView.setImageViewBitmap(R.id.notification_expanded_image_200, expandedImage);
                    n.bigContentView = expandedView; 
                } else {
                    RemoteViews expandedView = new RemoteViews(context.getPackageName(), R.layout.notification_expanded_100);
                    expandedView.setImageViewBitmap(R.id.notification_expanded_image_100, expandedImage);
                    n.bigContentView = expandedView; 

                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception adding expanded notif");
        }
        return n;
    }

    /**
     * Checks key presence only, so an id of 0 still counts.
     */
    public static boolean hasNotifId(Intent intent)
    {
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("notifId")) {
            return true;
        }
        return false;
    }

    /**
     * A notification queued without a send key carries the extra as null, which counts as absent.
     */
    public static boolean hasSendKey(Intent intent)
    {
        if (intent != null && intent.getExtras() != null && intent.getExtras().getString("sendKey") != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns the send key if present, otherwise the notification id as text, otherwise "". Both
     * extras are removed so the same intent is not counted twice when handled again.
     */
    public static String handleNotificationIntent(Intent intent)
    {
        String userData = "";

        if (hasSendKey(intent)) {
            userData = intent.getExtras().getString("sendKey");
            intent.removeExtra("sendKey");
            intent.removeExtra("notifId");
        } else if (hasNotifId(intent)) {
            userData = String.valueOf(intent.getExtras().getInt("notifId"));
            intent.removeExtra("notifId");
        }
        return userData;
    }

    /**
     * Removes the notification posted under this id; an id with nothing showing is a no-op.
     */
    public static void clear(Context context, int id)
    {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nsManager = (NotificationManager) context.getSystemService(ns);
        nsManager.cancel(id);
    }

    /**
     * Posts a plain notification immediately under the given id.
     */
    static void notify(Context context, int icon, String title, String content, String ticker, int id, String userData, String pushNotifSendKey, String msgData)
    {
        NotificationManager ns = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    
        if (ns != null) {
            // With stacking enabled every notification of the app is removed first, so only the
            // new one stays visible.
            if (GameActivity.isStackNotifsEnabled()) {
                try {
                    ns.cancelAll();
                } catch (Exception e) {
                    Log.e(TAG, "Exception caught clearing notifications: " + e.getMessage());
                }
            }
            Notification notifData = constructImmediateNotification(context, icon, ticker, title, content, id, userData, pushNotifSendKey, msgData);
            if (notifData != null) {
                try {
                    ns.notify(id, notifData);
                    // The badge is updated only after the post succeeded; a failure in either step
                    // is logged and swallowed.
                    SystemNotificationChannel.badgeApp(context);
                } catch (Exception e) {
                    Log.e(TAG, "Exception caught adding notification: " + e.getMessage());
                }
            }
        }
    }


    /**
     * Posts a notification once its image has been fetched; reqCode serves as both notification id
     * and PendingIntent request code.
     */
    static void onNotifImageDownloaded(Context context, int icon, String title, String content,
            String ticker, Bitmap image, Bitmap expandedImage, int reqCode, String userData, String pushNotifSendKey, String msgData) {

        Log.d(TAG, "onNotifImageDownloaded");

        NotificationManager nsManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (nsManager != null) {
            if (GameActivity.isStackNotifsEnabled()) {
                try {
                    nsManager.cancelAll();
                } catch (Exception e) {
                    Log.e(TAG, "Exception caught clearing notifications: " + e.getMessage());
                }
            }
            // The plain notification is built first as a fallback for when the image version is
            // not used.
            Notification notifData = constructImmediateNotification(context, icon, ticker, title, content, reqCode, userData, pushNotifSendKey, msgData);

            // Equivalent to: image present and either ADM absent or API 19 or later; for example
            // ADM present on API 18 keeps the plain notification.
            if (image != null && (!GameActivity.isADMLibraryAvailable() || (GameActivity.isADMLibraryAvailable() && Build.VERSION.SDK_INT >= 19))) {
                notifData = constructImmediateImageNotification(context, icon, ticker, title, content, image, expandedImage, reqCode, userData, pushNotifSendKey, msgData);
            }
            if (notifData != null) {
                try {
                    nsManager.notify(reqCode, notifData);
                    SystemNotificationChannel.badgeApp(context);
                } catch (Exception e) {
                    Log.e(TAG, "Exception caught adding notification: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Removing then applying 1 leaves the badge at 1 however many notifications are showing; a
     * launcher failure is printed and ignored.
     */
    private static void badgeApp(Context context) {
        try { 
            ShortcutBadger.removeCount(context); 
            ShortcutBadger.applyCount(context, 1);
        } catch (Exception e) { 
            e.printStackTrace(); 
        } 

    }
    /**
     * The PendingIntent must match the one from scheduleAlarm (same receiver, request code 0, no
     * FLAG_ONE_SHOT, which takes part in the match) for the alarm to be cancelled; extras do not
     * affect the match. Stored notifications are deleted as well.
     */
    public static void cancelAllScheduled(Context context)
    {
        NotificationDatabase nDB = new NotificationDatabase(context);
        try {
            Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The alarm is cancelled before the database is touched, so an SQLException while
            // deleting still leaves the alarm cancelled.
            am.cancel(sender);
            nDB.open();
            nDB.deleteAllNotifications();
        } catch (SQLException e) {
            Log.e(TAG, "SQLException caught: " + e.getMessage());
        } finally {
            // Closed in finally so the database is released even when open or delete fails.
            nDB.close();
        }
    }

    /**
     * Loads the earliest stored notification and arms an alarm for it, or logs that nothing is
     * left.
     */
    static void scheduleNextNotification(Context context)
    {
        NotificationDatabase nDB = new NotificationDatabase(context);
        try {
            nDB.open();
            Cursor nextScheduled = nDB.getNextNotification();
            if (nextScheduled != null && nextScheduled.getCount() >= 1) {
                // Column positions map as 0 request code, 1 title, 2 content, 3 ticker, 4 time in
                // millis, 5 icon, 6 user data, 7 send key, 8 incentive data, 9 rich URL; they must
                // stay in step with the query in NotificationDatabase.
                scheduleAlarm(context, nextScheduled.getInt(5), nextScheduled.getString(1),
                        nextScheduled.getString(2), nextScheduled.getString(3), nextScheduled.getLong(4),
                        nextScheduled.getInt(0), nextScheduled.getString(6), nextScheduled.getString(7), nextScheduled.getString(8), nextScheduled.getString(9));
            } else {
                Log.i(TAG, " no notifications left to schedule");
            }
            // The cursor is closed in the empty case as well.
            if (nextScheduled != null) {
                nextScheduled.close();
            }
        } catch (SQLException e) {
            Log.e(TAG, "SQLException caught: " + e.getMessage());
        } finally {
            nDB.close();
        }
    }

    /**
     * Arms an alarm whose broadcast carries every field needed to rebuild the notification when it
     * fires.
     */
    static void scheduleAlarm(Context context, int icon, String title, String content, String ticker, long millis, int reqCode, String userData, String pushNotifSendKey, String msgData, String richPNUrl)
    {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.putExtra("_id", reqCode);
        intent.putExtra("icon_id", icon);
        intent.putExtra("ticker", ticker);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("time_millis", millis);
        intent.putExtra("user_data", userData);
        intent.putExtra("send_key", pushNotifSendKey);
        intent.putExtra("incentive", msgData);
        intent.putExtra("rich_pn_key", richPNUrl);
        // Request code 0 plus FLAG_CANCEL_CURRENT drops any previously pending alarm intent, so at
        // most one scheduled alarm exists at a time.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC takes wall-clock milliseconds and does not wake the device; a time already past
        // fires promptly.
        am.set(AlarmManager.RTC, millis, sender);
        Log.d(TAG, "scheduled alarm for " + icon + "," + title + "," + content + "," + ticker + "," + millis + "," + reqCode + "," + pushNotifSendKey + "," + msgData + "," + richPNUrl);
    }
}
