package com.meldelix.sdk.mobileads.model;

import android.database.Cursor;

/**
 * Reads a model's columns by name from a database row; a missing or null column reads as 0 or
 * null.
 */
public abstract class DatabaseModel
{
    protected long getLong(Cursor cursor, String column)
    {
        int index = cursor.getColumnIndex(column);
        // getColumnIndex returns -1 for an absent column. That is checked before isNull, which
        // needs a valid index.
        return index < 0 || cursor.isNull(index) ? 0L : cursor.getLong(index);
    }

    protected int getInt(Cursor cursor, String column)
    {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getInt(index);
    }

    protected String getString(Cursor cursor, String column)
    {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }
}
