package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the ordered currency list in its own SQLite file; the "ordinal" column keeps list order,
 * and callers must call openDatabase() before any read or write.
 */
class ConfigurationDataHome extends DataHome implements LocalStorageConstants {
	// Log Tag
	private static final String LOG_TAG = ConfigurationDataHome.class.getSimpleName();

	public ConfigurationDataHome(final Context context) {
		mDatabaseHelper = new ConfigurationDbHelper(context);
	}

	// Currencies

	/**
	 * Set the currencies in the local data store.
	 * 
	 * @param currencies The currencies.
	 * @return Whether or not the operation was successful.
	 */
	public boolean setCurrencies(List<Currency> currencies) {
		// The read, delete and inserts or updates share one transaction, so a failure part way
		// leaves the stored list as it was.
		mDatabase.beginTransaction();

		try {
			List<Currency> currentCurrencies = getCurrencies();
			// A count change rewrites the whole table, because updates match on ordinal and could
			// not add or remove rows.
			if (currentCurrencies.size() != currencies.size()) {
				// If counts aren't equal, seed with latest.
				mDatabase.delete("config_currencies", null, null);

				// Insert all the currencies.
				for (int i = 0; i < currencies.size(); i++) {
					insertCurrency(currencies.get(i), i);
				}
			} else {
				// Look at each one and replace the DB if not a match.
				for (int i = 0; i < currencies.size(); i++) {
					Currency currency = currentCurrencies.get(i);

					// Positions are compared pairwise, so a reordered list rewrites every row
					// whose position changed.
					if (!currency.isExactMatch(currencies.get(i))) {
						updateCurrency(currencies.get(i), i);
					}
				}
			}

			mDatabase.setTransactionSuccessful();
		} catch (Exception ex) {
			// Returning from catch skips setTransactionSuccessful, so endTransaction in finally
			// rolls everything back.
			EconomyLog.e(LOG_TAG, "Could not write currencies to local database", ex);

			return false;
		} finally {
			mDatabase.endTransaction();
		}

		return true;
	}

	/**
	 * Gets the currencies in the local data store.
	 * 
	 * @return The currencies.
	 */
	public List<Currency> getCurrencies() {
		List<Currency> currencies = new ArrayList<Currency>(10);

		// Ordered by ordinal so that index i here lines up with index i in setCurrencies.
		Cursor cursor = mDatabase.query("config_currencies", null, null, null, null, null, "ordinal ASC");

		try {
			while (cursor.moveToNext()) {
				currencies.add(ModelConversionHelper.getCurrency(cursor));
			}
		} finally {
			cursor.close();
		}

		return currencies;
	}

	private void insertCurrency(Currency currency, int ordinal) {
		ContentValues values = ModelConversionHelper.getContentValues(currency, ordinal);

		mDatabase.insert("config_currencies", null, values);
	}

	private void updateCurrency(Currency currency, int ordinal) {
		ContentValues values = ModelConversionHelper.getContentValues(currency, ordinal);

		// Matches by position, not by identifier; with ordinal 2 the row stored at position 2 is
		// overwritten.
		mDatabase.update("config_currencies", values, "ordinal = ?",
				 new String[] { "" + ordinal });
	}

	private static class ConfigurationDbHelper extends SQLiteOpenHelper {
		public ConfigurationDbHelper(final Context context) {
			super(context, "config.db", null, 23);
		}

		public void onCreate(SQLiteDatabase db) {
			createTable(db, "config_currencies", getCreateCurrenciesTableStatement());

			alterTablesOnCreation(db);
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Databases older than version 4 get the table rebuilt and lose their cached rows;
			// later versions are left unchanged.
			if (oldVersion < 4) {
				dropTable(db, "config_currencies");
				createTable(db, "config_currencies", getCreateCurrenciesTableStatement());
			}
		}

		public void alterTablesOnCreation(SQLiteDatabase db) {
			// This is where we could execute alter table statements that are specific to app's table
		}
	}

	private static String getCreateCurrenciesTableStatement() {
		String tableCreateStatement = "CREATE TABLE " + "config_currencies" + "(" + "pk"
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"ordinal" + " INTEGER, " +
			"identifier" + " TEXT, " + 
			"singular_name" + " TEXT, " +
			"plural_name" + " TEXT" +
			")";
		
		return tableCreateStatement;
	}
}
