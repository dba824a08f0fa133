/*
 * Stores ad events through a database wrapper and keeps the last fullscreen impression details in
 * SharedPreferences, with a static in-memory copy. Each event method opens the database inside
 * mSynchLock and runs one operation. It marks the transaction successful only when the outcome
 * meets that method's condition, and closes in a finally block. start creates the database once
 * and clears pending flags on every event. The impression-details accessors are static, so all
 * instances share one lock, one cached value and one preferences object.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.sdk.mobileads.model.AdEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class DefaultAdLocalStorage implements AdLocalStorage {
	
	private static final String IMPRESSION_DETAILS_SHARED_PREFERENCES = "com.meldelix.sdk.mobileads.ImpressionDetails";
	private static final String IMPRESSION_DETAILS_KEY = "impressionDetails";
	
	/**
	 * Created from the first context passed in, then reused for every later call.
	 */
	private static SharedPreferences sSharedPreferences = null;
	
	/**
	 * Filled from preferences on the first successful get and replaced on each set.
	 */
	private static AdImpressionDetails sLastFullscreenImpressionDetails = null;
	private static Object sImpressionDetailsLock = new Object();

	/**
	 * Created in start and nulled in destroy; every event method dereferences it, so start must
	 * come first.
	 */
	private ZMobileAdsDatabase mDb;
	
	/**
	 * Serializes open, operation and close so that two threads never interleave on the database.
	 */
	private final Object mSynchLock = new Object();
	
	@Override
	public void start(Context context, AdsDelegate adsDelegate) {
		// A repeated start keeps the existing database but still clears all pending flags.
		if (mDb == null) {
			mDb = new ZMobileAdsDatabase(context);
		}

		resetAllEvents();
	}
	
	@Override
	public void destroy() {
		mDb = null;
	}

	@Override
	public void setAdsDelegate(AdsDelegate adsDelegate) {

	}

	@Override
	public void addEvent(AdEvent event) {
		// An event that already has an id is never inserted again.
		if (event == null || event.getId() != null) {
			return;
		}
		
		synchronized (mSynchLock) {
			try {
				mDb.open();
				long rowID = mDb.insertEvent(event);
				// A row id of -1 leaves the event without an id and the transaction unmarked.
				if (rowID != -1) {
					event.setId(rowID);
					mDb.setTransactionSuccessful();
				}
			} finally {
				mDb.close();
			}
		}
	}

	@Override
	public void deleteEvents(List<AdEvent> events) {
		synchronized (mSynchLock) {
			try {
				mDb.open();
				int numDeleted = mDb.deletePendingEvents(events);
				// The transaction is marked only if every listed event was deleted; for example, 2
				// deleted out of 3 leaves it unmarked.
				if (numDeleted == events.size()) {
					mDb.setTransactionSuccessful();
				}
			} finally {
				mDb.close();
			}
		}
	}

	@Override
	public List<AdEvent> getNonPendingEvents() {
		// If the query throws, finally still closes the database and the exception propagates, so
		// null is never returned that way.
		List<AdEvent> retVal = null;
		synchronized (mSynchLock) {
			try {
				mDb.open();
				retVal = mDb.getAllNonPendingEvents();
				mDb.setTransactionSuccessful();
			} finally {
				mDb.close();
			}
		}
		return retVal;
	}

	@Override
	public void setEventsPending(List<AdEvent> events) {
		if (events == null) return;
		
		synchronized (mSynchLock) {
			try {
				mDb.open();
				mDb.updatePendingOnEvents(events, true);
				mDb.setTransactionSuccessful();
			} finally {
				mDb.close();
			}
		}
	}

	@Override
	public void resetEvents(List<AdEvent> events) {
		if (events == null) return;
		
		synchronized (mSynchLock) {	
			try {
				mDb.open();
				mDb.updatePendingOnEvents(events, false);
				mDb.setTransactionSuccessful();
			} finally {
				mDb.close();
			}
		}
	}

	// Called at startup to clear pending flags left over from a previous session.
	@Override
	public void resetAllEvents() {
		synchronized (mSynchLock) {
			try {
				mDb.open();
				// Passes null instead of a list, which this class uses only for the reset of all
				// events.
				mDb.updatePendingOnEvents(null, false);
				mDb.setTransactionSuccessful();
			} finally {
				mDb.close();
			}
		}
	}
	
	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}
	
	/**
	 * Updates the event's attempt count property with the count's value.
	 */
	@Override
	public void updateEventAttemptCount(List<AdEvent> events) {
		List<AdEvent> updateEvents = new ArrayList<AdEvent>(events.size());

		Iterator<AdEvent> iter = events.iterator();

		// addEvent takes the same lock, and Java monitors are reentrant, so calling it inside this
		// block does not deadlock.
		synchronized (mSynchLock) {
			while (iter.hasNext()) {
				AdEvent event = iter.next();

				// Make sure events are in the db before attempting to update count
				if (event.getId() != null) {
					updateEvents.add(event);
				} else {
					// Events without an id are inserted instead of updated; with 3 events where
					// one lacks an id, 1 is inserted and 2 are updated.
					addEvent(event);
				}
			}

			if (!updateEvents.isEmpty()) {
				try {
					mDb.open();
					// Zero updated rows leaves the transaction unmarked.
					if (mDb.updateEventAttemptCount(updateEvents) != 0) {
						mDb.setTransactionSuccessful();
					}
				} finally {
					mDb.close();
				}
			}
		}
	}
	
	/**
	 * Retrieves the last fullscreen ad's impression details.
	 * @param context The Android context.
	 * @return The last fullscreen ad's impression details.
	 */
	public static AdImpressionDetails getLastFullscreenAdImpressionDetails(Context context) {
		synchronized (sImpressionDetailsLock) {
			if (sLastFullscreenImpressionDetails == null) {
				SharedPreferences sharedPreferences = getSharedPreferences(context);
				String adImpressionDetailsString = sharedPreferences.getString(IMPRESSION_DETAILS_KEY, null);
				
				if (adImpressionDetailsString == null) {
					// Nothing is cached when no string is stored, so the next call reads
					// preferences again.
					return null;
				} else {
					// Parsed from the string that the setter stored via toString.
					sLastFullscreenImpressionDetails = new AdImpressionDetails(adImpressionDetailsString);
				}
			}
			
			return sLastFullscreenImpressionDetails;
		}
	}
	
	/**
	 * Stores the last fullscreen ad's impression details to memory and disk.
	 * @param context The Android context.
	 * @param adImpressionDetails The ad's details that will be stored.
	 */
	public static void setLastFullscreenAdImpressionDetails(Context context, AdImpressionDetails adImpressionDetails) {
		synchronized (sImpressionDetailsLock) {
			// Memory is updated before disk; commit writes synchronously while the lock is held.
			sLastFullscreenImpressionDetails = adImpressionDetails;
			
			SharedPreferences sharedPreferences = getSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			// The details must be non-null, since toString is called on them.
			editor.putString(IMPRESSION_DETAILS_KEY, adImpressionDetails.toString());
			editor.commit();
		}
	}
	
	/**
	 * Retrieves the ad's shared preferences.
	 * @param context The Android context.
	 * @return The ad's shared preferences.
	 */
	private static SharedPreferences getSharedPreferences(Context context) {
		if (sSharedPreferences == null) {
			// Mode 0 is Context.MODE_PRIVATE. This check is unsynchronized itself, but both shown
			// callers hold sImpressionDetailsLock.
			sSharedPreferences = context.getSharedPreferences(IMPRESSION_DETAILS_SHARED_PREFERENCES, 0);
		}
		
		return sSharedPreferences;
	}
}
