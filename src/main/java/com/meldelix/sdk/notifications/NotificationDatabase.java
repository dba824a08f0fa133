package com.meldelix.sdk.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.core.util.Log;

public class NotificationDatabase {
    private static final String TAG = "NotificationDatabase";
    
    private static final String NOTIFICATIONS = "notifications";

    private final Context mContext;
    
    private SQLiteDatabase mDb;
    
    /**
     * Column order here must match the index constants in Columns, since cursors are read by
     * position. _id is the notifId itself, not an autoincremented key. Changing this schema needs
     * a DATABASE_VERSION bump, and an upgrade drops all rows.
     */
    public static final String CREATE_DATABASE = "CREATE TABLE notifications("
        + Columns._ID + " INTEGER PRIMARY KEY,"
        + Columns.TITLE + " TEXT, "
        + Columns.CONTENT + " TEXT, "
        + Columns.TICKER + " TEXT, " 
        + Columns.TIME_MILLIS + " LONG, "
        + Columns.ICON_ID + " INTEGER, "
        + Columns.USER_DATA + " TEXT, "
        + Columns.SEND_KEY + " TEXT, "
        + Columns.INCENTIVE_KEY + " TEXT, "
        + Columns.RICH_PN_IMAGE + " TEXT);";
    
    public NotificationDatabase(Context context) {
        mContext = context;
    }
    
    private SQLiteOpenHelper mOpenHelper;
    
    /**
     * This creates/opens the database.
     * @throws SQLException
     */
    public NotificationDatabase open() throws SQLException {
        // A new helper is built on every open. Each open must be paired with close(), which is
        // called on that same helper.
        mOpenHelper = new DatabaseHelper(mContext);
        mDb = mOpenHelper.getWritableDatabase();
        return this;
    }
    
    /**
     * Closes the database
     */
    public void close() {
        // This throws NullPointerException if open() was never reached, because mOpenHelper is
        // still null.
        mOpenHelper.close();
    }
    
    /**
     * Insert a new notification into the database
     * @param title title text of the notification to push
     * @param content body text
     * @param ticker the ticker text
     * @param timeMillis the time millis to push this notification
     * @param iconId the icon id of the notification
     * @param sendKey the send notification key
     * @param incentiveKey incentive key unpacked into the contents e.g "Free 50 coins!"
     * @param richPNImage the filename of the rich-push image
     * @return the row where this notification was added
     */
    public long insertNotification(int notifId, String title, String content, String ticker, long timeMillis, int iconId, String userData, String sendKey, String incentiveKey, String richPNImage) {
        ContentValues initialValues = createContentValues(notifId, title, content, ticker, timeMillis, iconId, userData, sendKey, incentiveKey, richPNImage);
        // Because the notifId is the primary key, inserting an id that already exists fails.
        // SQLiteDatabase.insert reports that by returning -1 rather than throwing, which is why
        // callers check with getNotification first.
        return mDb.insert(NOTIFICATIONS, null, initialValues);
    }
    
    /**
     * Updates an existing notification already saved to the database
     * @param notifId the notification id to update
     * @param title notification title text
     * @param content notification content text
     * @param ticker notification ticker text
     * @param timeInMillis time in milliseconds
     * @param iconId the id of the notification icon
     * @param userData the user data of the notification
     * @param sendKey the send notification key
     * @param incentiveKey incentive key unpacked into the contents e.g "Free 50 coins!"
     * @param richPNImage the filename of the rich-push image
     * @return the number of rows updated
     */
    public int updateNotification(int notifId, String title, String content, String ticker, long timeInMillis, int iconId, String userData, String sendKey, String incentiveKey, String richPNImage) {
        ContentValues values = createContentValues(notifId, title, content, ticker, timeInMillis, iconId, userData, sendKey, incentiveKey, richPNImage);
        // The id is concatenated into the WHERE clause. That is only possible because it is an
        // int; other types would need selection args.
        return mDb.update(NOTIFICATIONS, values, Columns._ID + "=" + notifId, null);
    }
    
    /**
     * Remove a notification from the queue
     * @param rowIndex the row to remove (notif id)
     * @return true if removed, false otherwise
     */
    public boolean deleteNotification(long rowIndex) {
        // This returns false when no row had that id.
        return mDb.delete(NOTIFICATIONS, Columns._ID + "=" + rowIndex, null) > 0;
    }
    
    /**
     * Removes all notifications from the database
     * @return true if succeeded
     */
    public boolean deleteAllNotifications() {
        // This returns false when the table was already empty, even though nothing failed.
        return mDb.delete(NOTIFICATIONS, null, null) > 0;        
    }
    
    /**
     * Get a single notification
     * @param notifId the notification id to fetch
     * @return the cursor of a notification
     * @throws SQLException
     */
    public Cursor getNotification(int notifId) {
        Cursor c = mDb.query(NOTIFICATIONS, new String[] {
            Columns._ID, Columns.TITLE, Columns.CONTENT, 
            Columns.TICKER, Columns.TIME_MILLIS, Columns.ICON_ID,
            Columns.USER_DATA, Columns.SEND_KEY,Columns.INCENTIVE_KEY,Columns.RICH_PN_IMAGE},
            Columns._ID + "=" + notifId, null, null, null, null);
        
        // The cursor is positioned on its first row, which may not exist. Callers must check
        // getCount() before reading columns.
        if (c != null)
            c.moveToFirst();
        
        return c;
    }
    
    /**
     * Gets the next Notification to occur in th equeue
     * @return the cursor containing the next notification
     * @throws SQLException
     */
    public Cursor getNextNotification() {        
        Cursor c = mDb.query(NOTIFICATIONS, new String[] {
            Columns._ID, Columns.TITLE, Columns.CONTENT, 
            Columns.TICKER, Columns.TIME_MILLIS, Columns.ICON_ID,
            Columns.USER_DATA, Columns.SEND_KEY,Columns.INCENTIVE_KEY,Columns.RICH_PN_IMAGE}, 
            null, null, null, null, Columns.TIME_MILLIS);

        if (c != null)
            c.moveToFirst();
        
        return c;
    }
    
    /**
     * Gets a cursor iterating over the queued pushes, sorted by row id
     * @return a notification cursor 
     */
    public Cursor getAllNotifications() {
        return mDb.query(NOTIFICATIONS, new String[] {
                        Columns._ID, Columns.TITLE, Columns.CONTENT, 
                        Columns.TICKER, Columns.TIME_MILLIS, Columns.ICON_ID,
                        Columns.USER_DATA, Columns.SEND_KEY,Columns.INCENTIVE_KEY,Columns.RICH_PN_IMAGE}, 
                        null, null, null, null, Columns._ID);
    }
    
    public static final class Columns {
        public static final String _ID = "_id";
        public static final String TITLE = "title";
        public static final String CONTENT = "content";
        public static final String TICKER = "ticker";
        public static final String TIME_MILLIS = "time_millis";
        public static final String ICON_ID = "icon_id";
        public static final String USER_DATA = "user_data";
        public static final String SEND_KEY = "send_key";
        public static final String INCENTIVE_KEY = "incentive";
        public static final String RICH_PN_IMAGE = "rich_pn_key";
        /**
         * These indexes are positions in the projection used by the query methods below, not
         * positions in the table. Any change to those arrays must be mirrored here.
         */
        public static final int _ID_IDX = 0;
        public static final int TITLE_IDX = 1;
        public static final int CONTENT_IDX = 2;
        public static final int TICKER_IDX = 3;
        public static final int TIME_MILLIS_IDX = 4;
        public static final int ICON_ID_IDX = 5;
        public static final int USER_DATA_IDX = 6;
        public static final int SEND_KEY_IDX = 7;
        public static final int INCENTIVE_KEY_IDX = 8;
        public static final int RICH_PN_IMAGE_IDX = 9;
    }
    
    /**
     * Create a ContentValues object to insert into the database
     * @param title the title of the notification
     * @param content notification contents
     * @param ticker the ticker text for the status bar
     * @param timeMillis the time in milliseconds 
     * @param iconId the icon id to attach to the notification
     * @param sendKey the send key of the notification (used to distinguish duplicates)
     * @param incentiveKey incentive key unpacked into the contents e.g. "Free 50 coins!"
     * @param richPNImaage the filename of the rich push image
     * @return the package object of the notification data
     */
    public ContentValues createContentValues(int notifId, String title, String content, String ticker, long timeMillis, int iconId, String userData, String sendKey, String incentiveKey, String richPNImaage) {
        ContentValues values = new ContentValues();
        // _id is filled from notifId, so an update may also rewrite the key, which always equals
        // the id it matched.
        values.put(Columns._ID, notifId);
        values.put(Columns.TITLE, title);
        values.put(Columns.CONTENT, content);
        values.put(Columns.TICKER, ticker);
        values.put(Columns.TIME_MILLIS, timeMillis);
        values.put(Columns.ICON_ID, iconId);
        values.put(Columns.USER_DATA, userData);
        values.put(Columns.SEND_KEY, sendKey);
        values.put(Columns.INCENTIVE_KEY, incentiveKey);
        values.put(Columns.RICH_PN_IMAGE, richPNImaage);
        
        return values;
    }
    
    private static class DatabaseHelper extends SQLiteOpenHelper {
        
        private static final String DATABASE_NAME = "notifications.db";
        /**
         * Raising this value wipes every queued notification on the next open, because onUpgrade
         * drops and recreates the table.
         */
        private static final int DATABASE_VERSION = 7;
        
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_DATABASE);
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.v(TAG, "Upgrading notifications database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            // Queued data is not migrated; all pending notifications are lost on upgrade.
            db.execSQL("DROP TABLE IF EXISTS notifications");
            onCreate(db);
        }
    }
}
