/*
 * Shared base for the SQLite-backed stores: a subclass sets mDatabaseHelper in its constructor,
 * openDatabase() must run before any use of mDatabase, and closeDatabase() clears it again, so
 * isOpen() tells whether that pair has run. The static helpers look the table up in sqlite_master
 * first, so create does nothing if the table exists and drop does nothing if it is absent.
 */
package com.meldelix.sdk.economy.localstorage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DataHome {
	protected SQLiteOpenHelper mDatabaseHelper = null;
	protected SQLiteDatabase mDatabase = null;

	public void openDatabase() {
		mDatabase = mDatabaseHelper.getWritableDatabase();
	}

	public boolean isOpen() {
		return (mDatabase != null);
	}

	public void closeDatabase() {
		if(mDatabase != null) {
			mDatabase.close();
			// Nulling the field makes isOpen() report false after a close.
			mDatabase = null;
		}

		if (mDatabaseHelper != null) {
			mDatabaseHelper.close();
		}
	}

	public static void dropTable(SQLiteDatabase db, String tableName) {
		String[] columns = { "name" };
		String selection = "type='table' AND name='" + tableName + "'";

		Cursor c = null;

		try {
			c = db.query("sqlite_master", columns, selection, null, null, null, null);
			if (c.getCount() > 0) {
				db.execSQL("DROP TABLE " + tableName);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public static void createTable(SQLiteDatabase db, String tableName, String createTableSql) {
		String[] columns = { "name" };
		String selection = "type='table' AND name='" + tableName + "'";

		Cursor c = null;

		try {
			c = db.query("sqlite_master", columns, selection, null, null, null, null);
			if (c.getCount() == 0) {
				db.execSQL(createTableSql);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
}
