/*
 * Holds one analytics event as a flat JSON field map, together with an optional database row id
 * and an attempt count. An event is either built fresh from a type, a timestamp and optional
 * custom fields, or rebuilt from a Cursor row through helpers inherited from DatabaseModel.
 * serializeToDb writes the id, the attempts and the field map as a JSON string to the same
 * DbFields columns the cursor constructor reads. The set overloads return this so calls can be
 * chained. The nested enums supply the wire strings for states and failure causes, and
 * UnfulfilledBitmask builds a string of '0' and '1' flags indexed by cause code.
 */
package com.meldelix.sdk.mobileads.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AdEvent extends DatabaseModel
{
    public static final String LOG_TAG = AdEvent.class.getSimpleName();


    //used to sort by attempts
    public static Comparator<AdEvent> ATTEMPT_COMPARATOR = new Comparator<AdEvent>()
    {
        @Override
        public int compare(AdEvent lhs, AdEvent rhs)
        {
            // Sorts in ascending order of attempts. For example, events with 2 and 5 attempts
            // compare as -1, so the event with fewer attempts comes first.
            return lhs.getAttemptCount() < rhs.getAttemptCount() ? -1 : (lhs.getAttemptCount() == rhs.getAttemptCount() ? 0 : 1);
        }
    };

    public enum RestartState
    {
        Never("never"),
        Loading("loading"),
        Complete("complete");

        public final String stateString;

        private RestartState(String stateString)
        {
            this.stateString = stateString;
        }
    }

    public enum DisplayState
    {
        Idle("idle"),
        Waiting("waiting"),
        Opening("opening"),
        Displayed("displayed");

        public final String stateString;

        private DisplayState(String stateString)
        {
            this.stateString = stateString;
        }
    }

    public enum FailedAdCause
    {
        AdAbandoned("AD_ABANDONED"),
        NoAd("NO_AD"),
        Unfulfilled("UNFULFILLED"),
        LoadFailed("LOAD_FAILED"),
        DisplayFailed("DISPLAY_FAILED");

        public final String causeString;

        private FailedAdCause(String causeString)
        {
            this.causeString = causeString;
        }
    }

    public enum FailedLoadAdCause
    {
        AdAbandoned("AD_ABANDONED"),
        NoSelectAdsResult("NO_SELECT_ADS_RESULT"),
        InvalidSelectAdsResult("INVALID_SELECT_ADS_RESULT"),
        Unfulfilled("UNFULFILLED"),
        LoadLineItemFailed("LOAD_LINE_ITEM_FAILED");

        public final String causeString;

        private FailedLoadAdCause(String causeString)
        {
            this.causeString = causeString;
        }
    }

    public enum FailedLoadLineItemCause
    {
        AdAbandoned("AD_ABANDONED"),
        LoadContentTimeout("LOAD_CONTENT_TIMEOUT"),
        InvalidLineItem("INVALID_LINE_ITEM"),
        ContentUnsupported("CONTENT_UNSUPPORTED"),
        InvalidContent("INVALID_CONTENT"),
        ProviderFailed("PROVIDER_FAILED"),
        LoadContentFailed("LOAD_CONTENT_FAILED");

        public final String causeString;

        private FailedLoadLineItemCause(String causeString)
        {
            this.causeString = causeString;
        }
    }

    public enum FailedSelectAdsCause
    {
        Offline("OFFLINE"),
        Http("HTTP"),
        AuthException("AUTH_EXCEPTION"),
        AuthExpired("AUTH_EXPIRED"),
        NoData("NO_DATA"),
        InvalidData("INVLAID_DATA");

        public final String causeString;

        private FailedSelectAdsCause(String causeString)
        {
            this.causeString = causeString;
        }
    }

    public enum DiscardCause
    {
        Destroyed("DESTROYED"),
        PrecacheExpired("PRECACHE_EXPIRED");

        public final String causeString;

        private DiscardCause(String causeString)
        {
            this.causeString = causeString;
        }
    }

    /**
     * Cause code N sets the character at index N - 1. For example, CLIENT_TARGETING_FAILED_C28
     * sets index 27 of the default 40-character mask.
     */
    public static class UnfulfilledBitmask
    {
        public static final int CLIENT_TARGETING_FAILED_C28 = 28;
        public static final int PROVIDER_FAILED_C29         = 29;

        private final char[] mBitmask;

        public static UnfulfilledBitmask createBitmask(String bitmask)
        {
            // A null mask string gives a null object instead of an empty mask.
            return bitmask == null ? null : new UnfulfilledBitmask(bitmask);
        }

        public UnfulfilledBitmask()
        {
            mBitmask = new char[40];
            Arrays.fill(mBitmask, '0');
        }

        /**
         * Copies the given mask string into the bitmask, padding with '0'
         * up to at least 40 characters.
         */
        public UnfulfilledBitmask(String bitmask)
        {
            // For example, "101" gives a 40-character mask that starts with "101" and is '0' after
            // that. A 45-character input keeps all 45 characters.
            int bitmaskSize = Math.max(40, bitmask.length());
            mBitmask = new char[bitmaskSize];
            Arrays.fill(mBitmask, '0');

            for (int i = 0; i < bitmask.length(); ++i) {
                char character = bitmask.charAt(i);
                mBitmask[i] = character;
            }
        }

        /**
         * Flips a bit to TRUE based on the code passed to the method.
         */
        public void addCauseCode(int code)
        {
            int offset = code - 1;
            // A code whose offset falls past the end is ignored. For example, code 41 on a
            // 40-character mask leaves it unchanged.
            if (offset < mBitmask.length) {
                mBitmask[offset] = '1';
            }
        }

        /**
         * Returns the bitmask that was built as a string
         */
        public String getBitmask()
        {
            return new String(mBitmask);
        }
    }

    /**
     * These column names are shared by serializeToDb and the Cursor constructor, so renaming one
     * breaks the round trip.
     */
    public interface DbFields
    {
        public static final String ID = "_id";
        public static final String CUSTOM_FIELDS = "customFields";
        public static final String ATTEMPTS = "attempts";
        public static final String PENDING = "pending";
    }

    public interface Json
    {
        public static final String TYPE = "type";
        public static final String TIMESTAMP = "timestamp";
        public static final String ATTEMPTS = "attempts";
    }

    /**
     * Holds every event value, including type and timestamp. This whole object is what gets stored
     * and exported.
     */
    private JSONObject mFields;
    /**
     * Stays null until setId is called or the event is loaded from a cursor row.
     */
    private Long mId;
    private int mAttempts = 0;

    public AdEvent(String type)
    {
        this(type, System.currentTimeMillis());
    }

    public AdEvent(String type, JSONObject customFields)
    {
        this(type, System.currentTimeMillis(), customFields);
    }

    public AdEvent(String type, long timestamp)
    {
        this(type, timestamp, null);
    }

    /**
     * The custom fields are copied first and type and timestamp are written afterwards. So custom
     * keys named "type" or "timestamp" are overwritten; for example, custom {"type":"x"} ends with
     * the type argument. If a put fails, the rest of the construction is skipped and the error is
     * logged.
     */
    public AdEvent(String type, long timestamp, JSONObject customFields)
    {
        mFields = new JSONObject();
        try {
            if (customFields != null) {
                copyJSON(customFields, mFields);
            }
            mFields.put(Json.TYPE, type);
            mFields.put(Json.TIMESTAMP, timestamp);

        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error adding to JSON when creating event: " + e.getLocalizedMessage());
        }
    }

    /**
     * A null customFields column gives an empty field map. Stored text that is not valid JSON
     * throws JSONException. Type and timestamp come back only as part of the stored fields.
     */
    public AdEvent(Cursor cursor) throws JSONException
    {
        mId = getLong(cursor, DbFields.ID);
        mAttempts = getInt(cursor, DbFields.ATTEMPTS);
        String fields = getString(cursor, DbFields.CUSTOM_FIELDS);
        if (fields != null) {
            mFields = new JSONObject(fields);
        } else {
            mFields = new JSONObject();
        }
    }

    public AdEvent set(String key, String value)
    {
        // A null value is skipped, so an existing entry under that key is kept rather than
        // removed.
        if (value != null) {
            try {
                mFields.put(key, value);

            } catch (JSONException e) {
                Log.e(LOG_TAG, "Error adding to JSON when creating event: " + e.getLocalizedMessage());
            }
        }
        return this;
    }

    public AdEvent set(String key, boolean value)
    {
        try {
            mFields.put(key, value);

        } catch (JSONException e) {
            Log.e(LOG_TAG, "Excption adding to JSON when creating event: " + e.getLocalizedMessage());
        }
        return this;
    }

    public AdEvent set(String key, long value)
    {
        try {
            mFields.put(key, value);

        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error adding to JSON when creating event: " + e.getLocalizedMessage());
        }
        return this;
    }

    public boolean hasKey(String key)
    {
        return mFields.has(key);
    }

    /**
     * Missing keys read as defaults: optString gives "", getBoolean gives false and getLong gives
     * 0. Use hasKey to tell a missing key from a stored default.
     */
    public String getString(String key)
    {
        return mFields.optString(key);
    }

    public boolean getBoolean(String key)
    {
        return mFields.optBoolean(key);
    }

    public long getLong(String key)
    {
        return mFields.optLong(key);
    }

    public JSONObject toJSONObject()
    {
        // A new object is filled, so keys that callers add to it do not change this event's
        // fields.
        JSONObject json = new JSONObject();

        try {
            copyJSON(mFields, json);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error adding to JSON when creating event: " + e.getLocalizedMessage());
        }

        return json;
    }

    public ContentValues serializeToDb()
    {
        ContentValues values = new ContentValues();
        values.put(DbFields.ID, mId);
        values.put(DbFields.ATTEMPTS, mAttempts);
        // The field map is stored as JSON text, and the Cursor constructor parses it back from
        // this column.
        values.put(DbFields.CUSTOM_FIELDS, mFields.toString());

        return values;
    }

    @Override
    public String toString()
    {
        JSONObject json = toJSONObject();
        return String.valueOf(json);
    }

    public Long getId()
    {
        return mId;
    }

    public AdEvent setId(long id)
    {
        mId = id;
        return this;
    }

    public void incrementAttemptCount()
    {
        // Only the count in memory changes; serializeToDb must be called again for the database
        // row to reflect it.
        mAttempts++;
    }

    public int getAttemptCount()
    {
        return mAttempts;
    }

    /**
     * Unlike JSONObjectBuilder.copyJSON, this has no null or empty guard and stops at the first
     * failing key by throwing. Callers pass a non-null source: the constructor checks
     * customFields, and mFields is always set.
     */
    private static void copyJSON(JSONObject source, JSONObject target) throws JSONException
    {
        Iterator<?> iterator = source.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            target.put(key, source.get(key));
        }
    }
}
