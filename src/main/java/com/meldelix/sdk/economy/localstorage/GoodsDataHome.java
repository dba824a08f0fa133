package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Local cache of goods keyed by the "code" column; callers must call openDatabase() before use.
 */
class GoodsDataHome extends DataHome implements LocalStorageConstants {
	// Log Tag
	private static final String LOG_TAG = GoodsDataHome.class.getSimpleName();

	public GoodsDataHome(final Context context) {
		mDatabaseHelper = new GoodsDbHelper(context);
	}

	// Goods

	/**
	 * Clear the goods in the local data store.
	 * 
	 * @return Whether or not the operation was successful.
	 */
	public Boolean clearGoods() {
		mDatabase.beginTransaction();

		try {
			mDatabase.delete("goods", null, null);

			mDatabase.setTransactionSuccessful();
		} catch (Exception ex) {
			EconomyLog.e(LOG_TAG, "Could not clear the local goods database", ex);

			return false;
		} finally {
			mDatabase.endTransaction();
		}

		return true;
	}

	/**
	 * Set the goods in the local data store.
	 * 
	 * @param goods The goods.
	 * @param replaceAll Whether to replace all the existing records with the new record set.
	 * @return Whether or not the operation was successful.
	 */
	public boolean setGoods(final List<Good> goods, boolean replaceAll) {
		mDatabase.beginTransaction();

		try {
			// Keyed by code, so if the table holds two rows with the same code only the last one
			// read is kept for comparison.
			Map<String, Good> currentGoods = new HashMap<String, Good>();
			for (Good gCurrent : getGoods()) {
				currentGoods.put(gCurrent.getCode(), gCurrent);
			}

			// With replaceAll, each existing code is deleted first and the map is emptied, so
			// every incoming good that is not marked deleted is inserted fresh.
			if (replaceAll) {
				for (Good gCurrent : currentGoods.values()) {
					removeGood(gCurrent);
				}

				currentGoods.clear();
			}

			for (Good gNew : goods) {
				// A good marked as deleted is removed by code even if it was never stored; the
				// delete then matches no rows.
				if (gNew.isDeleted()) {
					EconomyLog.w(LOG_TAG, "GOODS REMOVE DELETED " + gNew.getCode());
					removeGood(gNew);
					currentGoods.remove(gNew.getCode());
				} else if (currentGoods.get(gNew.getCode()) == null) {
					insertGood(gNew);
				} else if (!gNew.isExactMatch(currentGoods.get(gNew.getCode()))) {
					updateGood(gNew);

					// Removing the entry means a later good with the same code in this list is
					// inserted as a new row rather than compared again.
					currentGoods.remove(gNew.getCode());
				}
			}

			mDatabase.setTransactionSuccessful();
		} catch (Exception ex) {
			EconomyLog.e(LOG_TAG, "Could not write goods to local database", ex);

			return false;
		} finally {
			mDatabase.endTransaction();
		}

		return true;
	}

	/**
	 * Gets the goods in the local data store.
	 * 
	 * @return The goods.
	 */
	public List<Good> getGoods() {
		List<Good> goods = new ArrayList<Good>();

		Cursor cursor = mDatabase.query("goods", null, null, null, null, null, null);

		try {
			while (cursor.moveToNext()) {
				goods.add(ModelConversionHelper.getGood(cursor));
			}
		} finally {
			cursor.close();
		}

		return goods;
	}

	private void insertGood(Good good) {
		ContentValues values = ModelConversionHelper.getContentValues(good);

		mDatabase.insert("goods", null, values);
	}

	private void updateGood(Good good) {
		ContentValues values = ModelConversionHelper.getContentValues(good);

		// Updates every row with this code, so duplicate rows all receive the same values.
		mDatabase.update("goods", values, "code = ?",
				 new String[] { good.getCode() });
	}

	private void removeGood(Good good) {
		mDatabase.delete("goods", "code = ?",
				 new String[] { good.getCode() });
	}

	private static class GoodsDbHelper extends SQLiteOpenHelper {
		public GoodsDbHelper(final Context context) {
			super(context, "goods.db", null, 23);
		}

		public void onCreate(SQLiteDatabase db) {
			createTable(db, "goods", getCreateGoodsTableStatement());

			alterTablesOnCreation(db);
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Databases older than version 4 have the goods table dropped and rebuilt empty; later
			// versions keep their rows.
			if (oldVersion < 4) {
				dropTable(db, "goods");
				createTable(db, "goods", getCreateGoodsTableStatement());
			}
		}

		public void alterTablesOnCreation(SQLiteDatabase db) {
			// This is where we could execute alter table statements that are specific to app's table
		}
	}

	private static String getCreateGoodsTableStatement() {
		String tableCreateStatement = "CREATE TABLE " + "goods" + "(" + "pk"
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"code" + " TEXT, " +
			"name" + " TEXT, " +
			"type" + " TEXT, " +
			"durable" + " INTEGER, " +
			"x_data" + " TEXT" +
			")";

		return tableCreateStatement;
	}
}
