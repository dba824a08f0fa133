/*
 * Keeps a local queue of tracking events in the event_queue table of event.db, with add, update,
 * delete and read operations on it. openDatabase() must be called before any of them, since they
 * all use mDatabase directly. Each write runs in its own transaction under mEventDatabaseLock and
 * returns false on an exception or when no row was affected. Reads run only the query under the
 * lock and then convert rows with ModelConversionHelper, skipping rows that give null or fail JSON
 * parsing.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.TrackingEvent;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

class EventTrackingDataHome extends DataHome implements LocalStorageConstants {
	// Log Tag
	private static final String LOG_TAG = EventTrackingDataHome.class.getSimpleName();

	/**
	 * Serializes the write transactions and the query calls; cursor iteration in the read methods
	 * happens after the lock is released.
	 */
	private final Object mEventDatabaseLock = new Object();

	public EventTrackingDataHome(final Context context) {
		mDatabaseHelper = new EventTrackingDbHelper(context);
	}

	/**
	 * Wipes the local event queue.
	 */
	public void wipe() {
		synchronized (mEventDatabaseLock) {
			mDatabase.beginTransaction();

			try {
				mDatabase.delete("event_queue", null, null);

				mDatabase.setTransactionSuccessful();
			} catch (Exception ex) {
				EconomyLog.e(LOG_TAG, "Could not wipe transaction records db", ex);
				// The finally block still runs on this return, ending the transaction without it
				// being marked successful, so the delete is rolled back.
				return;
			} finally {
				mDatabase.endTransaction();
			}
		}
	}

	public boolean addEventToQueue(TrackingEvent event) {
		boolean success = false;

		synchronized (mEventDatabaseLock) {
			mDatabase.beginTransaction();

			try {
				ContentValues values = ModelConversionHelper.getContentValues(event);
				// insert returns the new row id, or -1 on failure; AUTOINCREMENT ids start at 1,
				// so a positive value means a row was written.
				long insertValue = mDatabase.insert("event_queue", null, values);
				mDatabase.setTransactionSuccessful();

				if (insertValue > 0) {
					success = true;
				}
			} catch (Exception ex) {
				EconomyLog.e(LOG_TAG, "Could not insert event into queue");
				return success;
			} finally {
				mDatabase.endTransaction();
			}
		}

		return success;
	}

	public boolean updateEventInQueue(TrackingEvent event) {
		// Starts true and is cleared only when the update matches no row, e.g. an identifier
		// absent from the table gives 0 rows and false.
		boolean success = true;

		synchronized (mEventDatabaseLock) {
			mDatabase.beginTransaction();

			try {
				ContentValues values = ModelConversionHelper.getContentValues(event);

				String whereClause = "event_identifier" + " = ?";

				String[] whereArgs = new String[] { event.getIdentifier() };

				// Every row sharing this identifier receives the new values, whatever its type or
				// classification.
				long insertValue = mDatabase.update("event_queue", values, whereClause, whereArgs);

				mDatabase.setTransactionSuccessful();

				if(insertValue <= 0) {
					success = false;
				}
			} catch (Exception ex) {
				EconomyLog.e(LOG_TAG, "Could not insert event into queue");

				return false;
			} finally {
				mDatabase.endTransaction();
			}
		}

		return success;
	}

	public boolean deleteEventInQueue(TrackingEvent event) {
		return deleteEventInQueue(event.getIdentifier(), event.getEventNameString(), event.getClassificationString());
	}

	/**
	 * After the first failed delete no further deletes are tried. With three events where the
	 * second fails, the first is removed, the third stays queued, and the result is false. An
	 * empty list also returns false because oneExecuted stays false.
	 */
	public boolean deleteEventsInQueue(List<TrackingEvent> events) {
		boolean oneExecuted = false;
		boolean allSuccessful = true;
		
		for(TrackingEvent event : events) {
			if(allSuccessful) {
				allSuccessful = deleteEventInQueue(event);
			} else { 
				allSuccessful = false;
			}
			
			oneExecuted = true;
		}
		
		return allSuccessful && oneExecuted;
	}
	
	public boolean deleteEventInQueue(String eventIdentifier, String eventType, String eventClassification) {
		boolean success = true;

		synchronized (mEventDatabaseLock) {
			mDatabase.beginTransaction();

			try {
				String whereClause = "event_classification" + " = ? AND " + "event_type"
					+ " = ? AND " + "event_identifier" + " = ?";

				// Arguments follow placeholder order: classification, type, identifier; a row is
				// removed only when all three match.
				String[] whereArgs = new String[] { eventClassification, eventType, eventIdentifier };

				int deleteValue = mDatabase.delete("event_queue", whereClause, whereArgs);

				mDatabase.setTransactionSuccessful();

				if(deleteValue <= 0) {
					success = false;
				}
			} catch (Exception ex) {
				EconomyLog.e(LOG_TAG, "Could not delete event from local db", ex);

				return false;
			} finally {
				mDatabase.endTransaction();
			}
		}
		
		return success;
	}

	public List<TrackingEvent> getEvents() {
		List<TrackingEvent> events = new ArrayList<TrackingEvent>();

		Cursor eventQueueCursor;

		// Counts only rows that converted to an event, so skipped rows do not use up the 100-row
		// limit.
		int numEventsRetrieved = 0;

		synchronized (mEventDatabaseLock) {
			eventQueueCursor = mDatabase.query("event_queue",
					null,
					null,
					null,
					null,
					null,
					null);
		}

		// The query asks for no ordering, so which rows fall within the limit depends on what
		// SQLite returns first.
		try {
			// Retrieve at most 100 events per batch
			while (eventQueueCursor.moveToNext() && numEventsRetrieved < 100) {
				TrackingEvent event;

				try {
					event = ModelConversionHelper.getTrackingEvent(eventQueueCursor);

					// A row that gives no event (null) is skipped, like one that fails to parse.
					if (event != null) {
						events.add(event);
						numEventsRetrieved++;
					}
				} catch (JSONException e) {
					EconomyLog.e(LOG_TAG, "Error parsing JSON for event tracking", e);
				}
			}
		} finally {
			if(eventQueueCursor != null) {
				eventQueueCursor.close();
			}
		}
		
		return events;
	}

	public List<TrackingEvent> getAllEventsInQueue() {
		List<TrackingEvent> events = new ArrayList<TrackingEvent>();

		Cursor eventQueueCursor;

		synchronized (mEventDatabaseLock) {
			eventQueueCursor = mDatabase.query("event_queue",
					null,
					null,
					null,
					null,
					null,
					null);
		}

		try {
			while (eventQueueCursor.moveToNext()) {
				TrackingEvent event;

				try {
					event = ModelConversionHelper.getTrackingEvent(eventQueueCursor);

					if (event != null) {
						events.add(event);
					}
				} catch (JSONException e) {
					EconomyLog.e(LOG_TAG, "Error parsing JSON for event tracking", e);
				}
			}
		} finally {
			if(eventQueueCursor != null) {
				eventQueueCursor.close();
			}
		}

		return events;
	}

	/**
	 * Converts every row to count them, so rows that give null or fail to parse are left out of
	 * the size.
	 */
	public int sizeOfEventsQueue() {
		return getAllEventsInQueue().size();
	}

	private static class EventTrackingDbHelper extends SQLiteOpenHelper {
		public EventTrackingDbHelper(final Context context) {
			super(context, "event.db", null, 23);
		}

		public void onCreate(SQLiteDatabase db) {
			createTable(db, "event_queue", getCreateEventQueueTableStatement());
			
			alterTablesOnCreation(db);
		}

        /**
         * For older versions the table is only created when missing; an existing event_queue keeps
         * its rows and columns.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 23) {
                createTable(db, "event_queue", getCreateEventQueueTableStatement());
            }
        }

		public void alterTablesOnCreation(SQLiteDatabase db) {
			// This is where we could execute alter table statements that are specific to app's table
		}
	
		private static String getCreateEventQueueTableStatement() {
			String tableCreateStatement = "CREATE TABLE " + "event_queue" + "(" + "pk" 
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"event_identifier" + " TEXT, " + 
				"event_type" + " TEXT, " +
				"event_classification" + " TEXT, " +
				"x_data" + " TEXT" +
				")";
			
			return tableCreateStatement;
		}
	}
}
