package com.meldelix.sdk.mobileads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The events waiting for upload. Each use is open(), the work, setTransactionSuccessful() when it
 * went right, then close(): all of it is one transaction.
 */
class ZMobileAdsDatabase {
    private static final String LOG_TAG = ZMobileAdsDatabase.class.getSimpleName();

    private static final String DATABASE_NAME = "zmobileads.db";
    /**
     * Raising the version runs onUpgrade, which drops every unsent event.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String EVENTS = "events";

    /**
     * AUTOINCREMENT never reuses the id of a deleted row, so an id taken for an upload never names
     * a newer event. PENDING starts at 0 and is 1 while the row is in an upload.
     */
    private static final String CREATE_EVENTS = "CREATE TABLE " + EVENTS + " ("
            + AdEvent.DbFields.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + AdEvent.DbFields.CUSTOM_FIELDS + " TEXT, "
            + AdEvent.DbFields.ATTEMPTS + " INTEGER, "
            + AdEvent.DbFields.PENDING + " INTEGER DEFAULT 0)";

    private final SQLiteOpenHelper mOpenHelper;
    private SQLiteDatabase mDb;

    ZMobileAdsDatabase(Context context) {
        mOpenHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(CREATE_EVENTS);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Upgrading discards the stored events instead of migrating them.
                db.execSQL("DROP TABLE IF EXISTS " + EVENTS);
                onCreate(db);
            }
        };
    }

    /**
     * Opens the database and begins a transaction.
     */
    void open() {
        mDb = mOpenHelper.getWritableDatabase();
        // Every open begins a transaction that only close() ends; nothing is committed before
        // then.
        mDb.beginTransaction();
    }

    void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    /**
     * Ends the transaction, committing it only if it was marked successful, and closes.
     */
    void close() {
        if (mDb != null) {
            // Unless setTransactionSuccessful() ran first, this rolls back every change since
            // open().
            mDb.endTransaction();
            mDb = null;
        }
        // Runs even when open() never ran or getWritableDatabase failed, leaving mDb null.
        mOpenHelper.close();
    }

    /**
     * @return the new row id, or -1 when the insert failed.
     */
    long insertEvent(AdEvent event) {
        return mDb.insert(EVENTS, null, event.serializeToDb());
    }

    /**
     * Deletes those of the events that are pending (in an upload).
     */
    int deletePendingEvents(List<AdEvent> events) {
        int deleted = 0;
        for (AdEvent event : events) {
            // Only rows still pending are deleted; a row whose flag was cleared stays for a later
            // upload.
            deleted += mDb.delete(EVENTS, AdEvent.DbFields.ID + " = ? AND " + AdEvent.DbFields.PENDING + " = 1", id(event));
        }
        return deleted;
    }

    List<AdEvent> getAllNonPendingEvents() {
        List<AdEvent> events = new ArrayList<AdEvent>();
        // Ordered by id, which grows with each insert, so events come back in the order they were
        // stored.
        Cursor cursor = mDb.query(EVENTS, null, AdEvent.DbFields.PENDING + " = 0", null, null, null, AdEvent.DbFields.ID);
        try {
            while (cursor.moveToNext()) {
                try {
                    events.add(new AdEvent(cursor));
                } catch (JSONException e) {
                    // An unreadable row is skipped but left in the table.
                    AdLog.e(LOG_TAG, "Skipping unreadable event row", e);
                }
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    /**
     * Sets the pending flag of the events, or of all events when the list is null.
     */
    void updatePendingOnEvents(List<AdEvent> events, boolean pending) {
        ContentValues values = new ContentValues();
        values.put(AdEvent.DbFields.PENDING, pending ? 1 : 0);
        if (events == null) {
            // A null list updates every row in one statement.
            mDb.update(EVENTS, values, null, null);
            return;
        }
        for (AdEvent event : events) {
            mDb.update(EVENTS, values, AdEvent.DbFields.ID + " = ?", id(event));
        }
    }

    /**
     * Stores each event's attempt count; returns the rows updated.
     */
    int updateEventAttemptCount(List<AdEvent> events) {
        int updated = 0;
        for (AdEvent event : events) {
            ContentValues values = new ContentValues();
            values.put(AdEvent.DbFields.ATTEMPTS, event.getAttemptCount());
            // An id with no row adds 0 to the count.
            updated += mDb.update(EVENTS, values, AdEvent.DbFields.ID + " = ?", id(event));
        }
        return updated;
    }

    private static String[] id(AdEvent event) {
        // The argument for the id placeholder.
        return new String[] {String.valueOf(event.getId())};
    }
}
