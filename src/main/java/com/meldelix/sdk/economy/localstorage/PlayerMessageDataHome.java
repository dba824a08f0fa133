/*
 * Keeps player messages in a local SQLite table, where callers can replace the whole set, read it
 * back, or update one message's acknowledged flag or economy digest by its code. A nested
 * SQLiteOpenHelper owns the schema: a fresh database gets the base table plus the economy_digest
 * column, and upgrades rebuild or alter the table depending on the old version. Each write runs in
 * its own transaction and reports success as a boolean. All methods use the inherited mDatabase,
 * which this constructor does not open.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PlayerMessageDataHome extends DataHome implements LocalStorageConstants {

  private static final String LOG_TAG = PlayerMessageDataHome.class.getSimpleName();

  private static final String TABLE_NAME_PLAYER_MESSAGES = "player_message";

  /**
   * Only the helper is created here; the database handle itself comes from DataHome.
   */
  public PlayerMessageDataHome(Context context) {

    mDatabaseHelper = new PlayerMessageDbHelper(context);
  }

  /**
   * If anything throws, including on a null list, the transaction is not marked successful, so the
   * delete rolls back too, the previous rows stay and false is returned.
   */
  public boolean setPlayerMessages(List<PlayerMessage> playerMessages) {

    boolean success;

    mDatabase.beginTransaction();
    try {
      // Drop all stored player messages; the given list replaces them
      mDatabase.delete(TABLE_NAME_PLAYER_MESSAGES, null, null);

      // Now write all the player message records
      for (PlayerMessage playerMessage : playerMessages) {
        insertPlayerMessage(playerMessage);
      }

      mDatabase.setTransactionSuccessful();
      success = true;
    } catch (Exception e) {
      EconomyLog.e(LOG_TAG, "Could not write player message to local database", e);
      success = false;
    } finally {
      // Runs on every path so the transaction is always closed; it commits only after
      // setTransactionSuccessful.
      mDatabase.endTransaction();
    }

    return success;
  }

  /**
   * Rows come back in no requested order; an empty table gives an empty list, while a JSON parse
   * failure on any row gives null rather than a partial list.
   */
  public List<PlayerMessage> getPlayerMessages() {

    List<PlayerMessage> acknowledgeables = new ArrayList<PlayerMessage>();

    Cursor cursor = mDatabase.query(
        TABLE_NAME_PLAYER_MESSAGES,
        null, null, null, null, null, null);
    try {
      while (cursor.moveToNext()) {
        acknowledgeables.add(ModelConversionHelper.getPlayerMessage(cursor));
      }
    } catch (JSONException e) {
      EconomyLog.e(LOG_TAG, "Error parsing JSON for player messages", e);
      acknowledgeables = null;
    } finally {
      // Closed in finally so the cursor is released even when parsing fails.
      cursor.close();
    }

    return acknowledgeables;
  }

  /**
   * Marks every row with this code; the update count is ignored, so a code matching no row still
   * returns true.
   */
  public boolean acknowledgePlayerMessage(String code) {

    boolean success = true;

    mDatabase.beginTransaction();
    try {
      ContentValues values = new ContentValues();
      values.put("acknowledged", 1);

      final String whereClause = "code = ?";
      final String[] whereArgs = new String[]{code};
      mDatabase.update(TABLE_NAME_PLAYER_MESSAGES, values, whereClause, whereArgs);

      mDatabase.setTransactionSuccessful();
    } catch (Exception e) {
      success = false;
      EconomyLog.e(LOG_TAG, "Could not update acknowledgeable in local db", e);
    } finally {
      mDatabase.endTransaction();
    }

    return success;
  }

  /**
   * Same pattern as acknowledgement: every row with the code gets the digest, and returning true
   * does not mean a row matched.
   */
  public boolean updatePlayerMessageEconomyDigest(String code, String digest) {

    boolean success = true;

    mDatabase.beginTransaction();
    try {
      ContentValues values = new ContentValues();
      values.put("economy_digest", digest);

      final String whereClause = "code = ?";
      final String[] whereArgs = new String[]{code};
      mDatabase.update(TABLE_NAME_PLAYER_MESSAGES, values, whereClause, whereArgs);

      mDatabase.setTransactionSuccessful();
    } catch (Exception e) {
      success = false;
      EconomyLog.e(LOG_TAG, "Could not update player message record digest in local db", e);
    } finally {
      mDatabase.endTransaction();
    }

    return success;
  }

  private void insertPlayerMessage(PlayerMessage acknowledgeable) {

    final ContentValues values = ModelConversionHelper.getContentValues(acknowledgeable);
    mDatabase.insert(TABLE_NAME_PLAYER_MESSAGES, null, values);
  }

  /**
   * Base schema without economy_digest; that column is always added afterwards by a separate
   * ALTER.
   */
  private static String getCreatePlayerMessageTableStatement() {

    return "CREATE TABLE " + TABLE_NAME_PLAYER_MESSAGES + " ("
        + "pk" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "code" + " TEXT, "
        + "type" + " TEXT, "
        + "title" + " TEXT, "
        + "message" + " TEXT, "
        + "date" + " TEXT, "
        + "currency_adjustments" + " TEXT, "
        + "good_adjustments" + " TEXT, "
        + "sender_snid" + " INTEGER, "
        + "sender_zid" + " TEXT, "
        + "acknowledged" + " INTEGER)";
  }

  // Adds the economy_digest column
  private static void execAlterPlayerMessagesTableStatement31(SQLiteDatabase db) {

    db.execSQL("ALTER TABLE " + TABLE_NAME_PLAYER_MESSAGES + " ADD COLUMN " + "economy_digest" + " TEXT");
  }

  private static class PlayerMessageDbHelper extends SQLiteOpenHelper {

    public PlayerMessageDbHelper(Context context) {

      super(context, "player_message.db", null, 23);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

      DataHome.createTable(db, TABLE_NAME_PLAYER_MESSAGES, getCreatePlayerMessageTableStatement());
      // Adds economy_digest so a newly created database has the same columns as an upgraded one.
      this.alterTablesOnCreation(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

      // For example, oldVersion 10 drops all rows, recreates the base table, then also gets the
      // column below; oldVersion 17 only gets the column; 20 to 22 change nothing.
      if (oldVersion < 15) {
        DataHome.dropTable(db, TABLE_NAME_PLAYER_MESSAGES);
        DataHome.createTable(db, TABLE_NAME_PLAYER_MESSAGES, getCreatePlayerMessageTableStatement());
      }

      if (oldVersion < 20) {
        execAlterPlayerMessagesTableStatement31(db);
      }
    }

    public void alterTablesOnCreation(SQLiteDatabase db) {

      execAlterPlayerMessagesTableStatement31(db);
    }
  }
}
