package com.meldelix.sdk.notifications;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.ResourceIdUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationCenter {
    
    private static final String TAG = "NotificationCenter";
    
    public static final String TITLE_TEXT = "titleText";
    public static final String CONTENT_TEXT = "contentText";
    public static final String TICKER_TEXT = "tickerText";
    public static final String TIME_IN_SECONDS = "timeInSecs";
    public static final String ICON_ID = "icon";
    public static final String ICON_NAME = "iconName";
    public static final String ICON_CLASS_NAME = "iconClassName";
    public static final String NOTIF_ID = "notifId";
    public static final String USER_DATA = "userData";
    public static final String SEND_KEY = "sendKey";
    public static final String INCENTIVE_KEY = "incentive";
    public static final String RICH_PN_IMAGE = "richPNImage";      

    
    /** channel selectors
     * 
     */
    public static final int SYSTEM_NOTIFICATION_CHANNEL = 1;
    
    /**
     * 
     * @param context app context
     * @param iconId res id of the icon   
     * @param titleText title of the notification
     * @param contentText content of the notification
     * @param tickerText the ticker text in the status bar
     * @param timeInMillis epoch time in milliseconds
     * @param channels channels to post this notification to
     * @param notifId the notification id
     * @param sendKey the send key associated with the notification
     * @param richPNImage the filename of the rich-push image
     * @deprecated
     */
    @Deprecated
    public static void postNotification(Context context, int iconId, String titleText, String contentText,
                                        String tickerText, long timeInMillis, int[] channels, int notifId,
                                        String sendKey, String richPNImage) {        
        // Channels are walked from the last entry to the first, and each supported entry posts
        // once. A duplicate SYSTEM_NOTIFICATION_CHANNEL therefore stores the same notifId twice:
        // the second write updates the first row, and scheduling runs again.
        for (int i = channels.length - 1; i >= 0; i--) {
            switch(channels[i]) {
                case SYSTEM_NOTIFICATION_CHANNEL:
                    // This path always passes an empty incentive key and never passes user data,
                    // so notifications posted through it carry neither.
                    postSystemNotification(context, iconId, titleText, contentText, tickerText, timeInMillis, notifId, sendKey,"", richPNImage);
                    break;
                default:
                    Log.w(TAG, "Channel specified not supported yet!");
                    break;
            }
        }
    }
    
    /**
     * 
     * @param context app context
     * @param iconId res id of the icon   
     * @param titleText title of the notification
     * @param contentText content of the notification
     * @param tickerText the ticker text in the status bar
     * @param timeInMillis epoch time in milliseconds
     * @param notifId the notification id
     * @param sendKey the send key associated with the notification
     * @param incentiveKey incentive like coins, etc
     * @param richPNImage the filename of the rich-push image
     * @deprecated
     */
    @Deprecated
    public static void postSystemNotification(Context context, int iconId, String titleText, String contentText,
                                              String tickerText, long timeInMillis, int notifId, String sendKey, String incentiveKey, String richPNImage){

        // The row is stored before scheduling because scheduleNextNotification works from the
        // database. Reversed, the new row would not be seen until the next reschedule.
        storeInDatabase(context, iconId, titleText, contentText, tickerText, timeInMillis, notifId, null, sendKey, incentiveKey, richPNImage);
        SystemNotificationChannel.scheduleNextNotification(context);
    }
    
    /**
     * this version of postSystemNotification passes in a Map of Strings to Objects
     * @param context app context
     * @param notifParams notification parameters keyed by the constants of this class
     */
    public static void queueNotification(Context context, Map<String,Object> notifParams) {
    	int iconId = 0;
    	if (notifParams.containsKey(ICON_ID)) {
    		// The value is read through toString(), so an Integer, a Long or a numeric String all
    		// work. A non-numeric value throws NumberFormatException out of this method and
    		// nothing is stored.
    		iconId = Integer.valueOf(notifParams.get(ICON_ID).toString());
    	} else if(notifParams.containsKey(ICON_CLASS_NAME) && notifParams.containsKey(ICON_NAME)) {
    		String iconName = (String)notifParams.get(ICON_NAME);
    		String className = (String)notifParams.get(ICON_CLASS_NAME);
    		 // from whichever package it comes; get the resource
    		try {
				// A lookup failure is only logged, and iconId stays 0, so the notification is
				// still queued, just without a resolved icon.
				iconId = ResourceIdUtil.getResourceId(className, iconName);
    		} catch(Exception e) {
    			Log.d(TAG, "no resource in the classname "+className+"with" 
    					+ " resource name"+iconName+ " found", e);
    		}
    	}

    	// A value under any of these String keys must be a String or null; any other type throws
    	// ClassCastException here.
    	String titleText = (String)notifParams.get(TITLE_TEXT);
    	String contentText = (String)notifParams.get(CONTENT_TEXT);
    	String tickerText = (String)notifParams.get(TICKER_TEXT);

    	long timeInSeconds = 0;
    	if (notifParams.containsKey(TIME_IN_SECONDS)) {
    		// The key holds seconds, while the local variable holds milliseconds despite its name.
    		// For example, 1700000000 becomes 1700000000000. When the key is absent the time is 0.
    		timeInSeconds = Long.valueOf(notifParams.get(TIME_IN_SECONDS).toString())*1000;
    	}

        // Without a NOTIF_ID every call uses id 0, so each such notification overwrites the
        // previous one instead of adding a row.
        int notifId = 0;
        if (notifParams.containsKey(NOTIF_ID)) {
        	notifId = Integer.valueOf(notifParams.get(NOTIF_ID).toString());
        }

        String userData = (String)notifParams.get(USER_DATA);
        String sendKey = (String)notifParams.get(SEND_KEY);
        String incentiveKey = (String)notifParams.get(INCENTIVE_KEY);
        String richPNImage = (String)notifParams.get(RICH_PN_IMAGE);

        storeInDatabase(context, iconId, titleText, contentText, tickerText, timeInSeconds, notifId, userData, sendKey, incentiveKey, richPNImage);
        
        SystemNotificationChannel.scheduleNextNotification(context);
    }

    /**
     * Cancels all scheduled notifications
     * @param context the context to pull up notification db
     */
    public static void cancelAllScheduled(Context context) {
    	SystemNotificationChannel.cancelAllScheduled(context);
    }    
    
    /**
     * Saves a notification to the database.
     * @param context the Context to create a notification DB 
     * @param iconId the icon resource id
     * @param title notification title text
     * @param content notification contenet text
     * @param ticker notification ticker text
     * @param timeInMillis time in milliseconds relative to epoch
     * @param notifId notification id
     * @param userData user-defined data
     * @param sendKey the notification send key (used to distinguish duplicates)
     * @param incentiveKey incentive key to get coins etc
     * @param richPNImage the filename of the rich-push image
     */
    private static void storeInDatabase(Context context, int iconId, String title, String content, String ticker,
                                        long timeInMillis, int notifId, String userData, String sendKey, String incentiveKey, String richPNImage) {
        NotificationDatabase nDB = new NotificationDatabase(context);
        try {
            nDB.open();
            // The lookup by notifId decides between insert and update. An id that already exists
            // replaces the stored row, so a notifId holds at most one row and never stacks several
            // pending notifications.
            Cursor c = nDB.getNotification(notifId);
            
            // if notification id already exists, update so we don't pop up multiple notifications
            if (c == null || c.getCount() < 1) {
                // insert into database
                Log.d(TAG, " inserting into database values: "+iconId+","+title+","+content+","+ticker+","+timeInMillis+","+notifId+","+sendKey+","+richPNImage);
                nDB.insertNotification(notifId, title, content, ticker, timeInMillis, iconId, userData,sendKey, incentiveKey, richPNImage);
            } else {
                nDB.updateNotification(notifId, title, content, ticker, timeInMillis, iconId, userData, sendKey, incentiveKey, richPNImage);
            }

            // On an SQLException thrown by insert or update, this close is skipped and the cursor
            // is left open. The helper is still closed in finally.
            if (c != null) {
                c.close();
            }
        } catch (SQLException e) {
            Log.e(TAG,"SQLException caught: " + e.getMessage());
            // A failed store only logs and returns. The caller still calls
            // scheduleNextNotification afterwards, using whatever rows already exist.
            return;
        } finally {
            nDB.close();
        }
    }

    /**
     * Get a list of notifications that are queued to be fired at some point in the future
     * @param context the ctx of the calling code
     * @return a list of notification params
     */
    public static List<Map<String, Object>> getQueuedNotifications(Context context) {
        // Rows come back in id order, not by fire time. On an SQLException the rows read so far
        // are returned, so the result may be partial but is never null.
        List<Map<String, Object>> notifList = new ArrayList();
        NotificationDatabase nDB = new NotificationDatabase(context);
        try {
            nDB.open();
            Cursor cursor = nDB.getAllNotifications();
            while (cursor.moveToNext()) {
                HashMap<String, Object> notifHashMap = new HashMap();
                notifHashMap.put(TITLE_TEXT, cursor.getString(NotificationDatabase.Columns.TITLE_IDX));
                notifHashMap.put(CONTENT_TEXT, cursor.getString(NotificationDatabase.Columns.CONTENT_IDX));
                notifHashMap.put(TICKER_TEXT, cursor.getString(NotificationDatabase.Columns.TICKER_IDX));

                // Stored milliseconds are turned back into whole seconds by integer division, so
                // 1700000000999 becomes 1700000000. This matches what queueNotification expects
                // under TIME_IN_SECONDS.
                notifHashMap.put(TIME_IN_SECONDS, (cursor.getLong(NotificationDatabase.Columns.TIME_MILLIS_IDX) / 1000));
                notifHashMap.put(NOTIF_ID, cursor.getInt(NotificationDatabase.Columns._ID_IDX));
                notifHashMap.put(USER_DATA, cursor.getString(NotificationDatabase.Columns.USER_DATA_IDX));
                notifHashMap.put(SEND_KEY, cursor.getString(NotificationDatabase.Columns.SEND_KEY_IDX));
                notifHashMap.put(INCENTIVE_KEY, cursor.getString(NotificationDatabase.Columns.INCENTIVE_KEY_IDX));
                notifHashMap.put(RICH_PN_IMAGE, cursor.getString(NotificationDatabase.Columns.RICH_PN_IMAGE_IDX));
                notifHashMap.put(ICON_ID, cursor.getInt(NotificationDatabase.Columns.ICON_ID_IDX));
                notifList.add(notifHashMap);
            }
        } catch (SQLException e) {
            Log.e(TAG,"SQLException caught: " + e.getMessage());
        } finally {
            nDB.close();
        }
        return notifList;
    }
}
