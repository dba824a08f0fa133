/*
 * Keeps the local SQLite record of economy transactions: transaction rows, the purchase and
 * account adjustment rows linked to them by transaction_guid, a queue of pending item purchases
 * keyed by id, and a list of seen virtual transaction identifiers. Writers take the instance lock
 * and wrap their statements in a SQLite transaction, so a step that throws rolls back the whole
 * call. Readers hold the lock only for the query call, then read and close their cursors after
 * releasing it. A full transaction record is built by querying transaction_records and then, for
 * each row, the purchases and adjustment_records rows whose transaction_guid matches. The nested
 * helper builds the schema in onCreate or steps older files forward in onUpgrade, and a static
 * flag records when an upgrade needs receipt data refreshed.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Every public method works on mDatabase while synchronized on mTransactionHistoryDatabaseLock.
 * The lock belongs to the instance, so two instances of this class over the same file do not
 * exclude each other.
 */
class TransactionHistoryDataHome extends DataHome implements LocalStorageConstants {

    private static final String LOG_TAG = TransactionHistoryDataHome.class.getSimpleName();

    /**
     * Object for synchronizing access to the transaction history db
     * by multiple threads.
     */
    private final Object mTransactionHistoryDatabaseLock = new Object();

    /**
     * True if the transaction history db needs receipt data updated.
     */
    private static boolean mNeedsReceiptUpdate = false;

    /**
     * Only creates the helper for history.db. No table is created or upgraded here, because
     * SQLiteOpenHelper runs onCreate or onUpgrade when a database is first opened through it.
     */
    public TransactionHistoryDataHome(Context context) {
        mDatabaseHelper = new TransactionHistoryDbHelper(context);
    }

    /**
     * Removes all data from the transaction history db.
     */
    public void wipe() {

        // The lock is held across the whole transaction, so no other method of this instance can
        // write between the deletes.
        synchronized (this.mTransactionHistoryDatabaseLock) {

            // The four deletes commit together. If one throws, setTransactionSuccessful is skipped
            // and endTransaction rolls them all back, leaving every table as it was.
            // purchase_queue is not in this list and keeps its rows.
            mDatabase.beginTransaction();
            try {

                mDatabase.delete("transaction_records", null, null);
                mDatabase.delete("purchases", null, null);
                mDatabase.delete("adjustment_records", null, null);
                mDatabase.delete("distinct_virtual_transactions", null, null);

                mDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                // The error is only logged and the method returns normally, so a caller cannot
                // tell a wipe that rolled back from one that succeeded.
                EconomyLog.e(LOG_TAG, "Could not wipe transaction records db", e);
            } finally {
                mDatabase.endTransaction();
            }
        }
    }

    /**
     * Sets the is_real column on all transaction records that have a real money purchase
     * and then deletes all real transaction records that have a status of "finished".
     */
    public void removeAllFinishedVirtualTransactions() {
        // A set, so a transaction with several real-money purchase rows is updated only once.
        Set<String> realTransactionRecordIdentifiers = new HashSet<String>();

        Cursor cursor = null;
        // There is no catch here, unlike the writers below, so a SQLite error from any step
        // reaches the caller and the finally only closes the cursor. The steps do not share one
        // SQLite transaction, so a failure partway through leaves the rows already marked as they
        // are.
        try {
            synchronized (this.mTransactionHistoryDatabaseLock) {
                // Only the query runs under the lock; the rows are read below after it is
                // released.
                cursor = mDatabase.query("purchases", null, null, null, null, null, null);
            }
            while (cursor.moveToNext()) {
                // The conversion helper chooses the purchase subtype from the row, and only
                // RealMoneyPurchase rows add their transaction identifier.
                Purchase purchase = ModelConversionHelper.getPurchase(cursor);
                if (purchase instanceof RealMoneyPurchase) {
                    realTransactionRecordIdentifiers.add(purchase.getTransactionIdentifier());
                }
            }

            for (String identifier : realTransactionRecordIdentifiers) {
                ContentValues values = new ContentValues();
                // Stored as 1 in the INTEGER is_real column, which the delete below and
                // getAllRealTransactionRecords match with is_real = 1.
                values.put("is_real", true);
                synchronized (this.mTransactionHistoryDatabaseLock) {
                    mDatabase.update("transaction_records", values,
                            "guid = ?", new String[]{identifier});
                }
            }

            // Example: a record that has a real-money purchase and status FINISHED is marked above
            // and removed here, while one still INCURRED stays. Its purchases and
            // adjustment_records rows are not deleted by this method.
            String whereClause = "is_real = 1 and status = ?";

            synchronized (this.mTransactionHistoryDatabaseLock) {
                mDatabase.delete("transaction_records", whereClause,
                        new String[]{TransactionRecord.Status.FINISHED.name()});
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Gets an unordered {@link List} of all {@link TransactionRecord} objects
     * in the transaction history db.
     *
     * @return {@link List} of {@link TransactionRecord} objects.
     */
    public List<TransactionRecord> getAllTransactionRecords() {
        // A null where clause and null args select every row of transaction_records.
        return getTransactionRecords(null, null);
    }

    /**
     * Gets an unordered {@link List} of all {@link TransactionRecord} objects
     * with is_real = 1 in the transaction history db.
     *
     * @return {@link List} of {@link TransactionRecord} objects.
     */
    public List<TransactionRecord> getAllRealTransactionRecords() {
        // When the schema step adds is_real it defaults to 0, so a row that was never marked
        // counts as virtual, not real.
        String where = "is_real = 1";

        return getTransactionRecords(where, null);
    }

    /**
     * Gets an unordered {@link List} of all {@link TransactionRecord} objects
     * with is_real = 0 in the transaction history db.
     *
     * @return {@link List} of {@link TransactionRecord} objects.
     */
    public List<TransactionRecord> getAllVirtualTransactionRecords() {
        String where = "is_real = 0";

        return getTransactionRecords(where, null);
    }

    /**
     * Gets an unordered {@link List} of all {@link TransactionRecord} objects
     * in the transaction history db filtered by status.
     *
     * @return {@link List} of {@link TransactionRecord} objects filtered by the specified
     * status.
     */
    public List<TransactionRecord> getAllTransactionRecords(TransactionRecord.Status transactionStatus) {
        // Status is stored as the enum name, so matching compares against
        // transactionStatus.name(). A null status throws NullPointerException before any query
        // runs.
        String where = "status = ?";

        String[] whereArgs = new String[]{transactionStatus.name()};

        return getTransactionRecords(where, whereArgs);
    }

    /**
     * Returns the largest integer_checkpoint across all transaction_records rows, whatever their
     * status, or 0 when the table has no rows.
     */
    public int getHighestIncurredCheckpoint() {
        // The projection is a scalar subquery aliased max, so every returned row carries the same
        // table-wide maximum and only the first row needs to be read.
        String[] column = { String.format("(SELECT max(%s) FROM %s) AS max", "integer_checkpoint", "transaction_records") };
        Cursor c = null;
        int checkpoint =0;
        try {
            synchronized (mTransactionHistoryDatabaseLock) {
                c = mDatabase.query("transaction_records", column, null, null, null, null, "integer_checkpoint");
            }
            // An empty table yields no rows, so moveToFirst fails and checkpoint stays 0.
            if(c != null && c.moveToFirst()){
                checkpoint = c.getInt(c.getColumnIndex("max"));
            }
        }
        finally {
            if(c != null) {
                c.close();
            }
        }
        return checkpoint ;
    }

    /**
     * Adds a transaction record to the transaction history db.
     *
     * @param transactionRecord {@link TransactionRecord} to add with all nested
     *                          Purchase and AccountAdjustmentRecord objects.
     * @return true upon success, false otherwise.
     */
    public boolean addTransactionRecord(TransactionRecord transactionRecord) {
        // Lock first, then the transaction. The private insert helpers below lock the same monitor
        // again, which Java allows because monitors are reentrant.
        synchronized (this.mTransactionHistoryDatabaseLock) {

            // The record row, its purchase and all its adjustments commit together. An exception
            // from any step, such as from the conversion helper, skips setTransactionSuccessful,
            // so endTransaction rolls back everything inserted so far and false is returned.
            mDatabase.beginTransaction();
            try {
                ContentValues values = ModelConversionHelper.getContentValues(transactionRecord);

                mDatabase.insert("transaction_records", null, values);

                // A record without a purchase still gets its own row and its adjustments.
                Purchase purchase = transactionRecord.getPurchase();
                if (purchase != null) {
                    insertPurchase(purchase);
                }

                // Each adjustment row is tagged with the record's transaction identifier, which is
                // what getTransactionRecord matches against transaction_guid.
                for (AccountAdjustmentRecord adjustmentRecord : transactionRecord.getAdjustmentRecords()) {
                    insertAdjustmentRecord(adjustmentRecord, transactionRecord.getTransactionIdentifier());
                }

                mDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not insert transaction record into local db", e);
                // The return inside catch still runs the finally, so endTransaction always closes
                // the transaction, in this case as a rollback.
                return false;
            } finally {
                mDatabase.endTransaction();
            }

            // Reached only when no step threw.
            return true;
        }
    }

    /**
     * Updates a transaction record status in the transaction history db.
     *
     * @param transactionIdentifier identifier of the transaction record.
     * @param status                {@link TransactionRecord.Status} of the transaction record.
     * @return true if success, false otherwise.
     */
    public boolean updateTransactionStatus(String transactionIdentifier, TransactionRecord.Status status) {
        // Matches rows by guid. An identifier with no row updates nothing and still returns true,
        // because the update count is not checked.
        synchronized (this.mTransactionHistoryDatabaseLock) {

            mDatabase.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                // Stored as the enum name, the same form that getAllTransactionRecords(status)
                // queries.
                values.put("status", status.name());

                String whereClause = "guid = ?";
                String[] whereArgs = new String[]{transactionIdentifier};

                mDatabase.update("transaction_records", values, whereClause, whereArgs);

                mDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not update transaction record status in local db", e);
                return false;
            } finally {
                mDatabase.endTransaction();
            }

            return true;
        }
    }

    /**
     * Updates a transaction record digest in the transaction history db.
     *
     * @param transactionIdentifier identifier of the transaction record.
     * @param digest                economy digest of the transaction record.
     * @return true if success, false otherwise.
     */
    public boolean updateTransactionEconomyDigest(String transactionIdentifier, String digest) {
        // Follows the same pattern as the status update and also returns true when no row matches.
        // economy_digest was added as VARCHAR(64), and SQLite does not enforce that length.
        synchronized (this.mTransactionHistoryDatabaseLock) {

            mDatabase.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("economy_digest", digest);

                String whereClause = "guid = ?";
                String[] whereArgs = new String[]{transactionIdentifier};

                mDatabase.update("transaction_records", values, whereClause, whereArgs);

                mDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not update transaction record status in local db", e);
                return false;
            } finally {
                mDatabase.endTransaction();
            }

            return true;
        }
    }


    /**
     * Updates incurred transaction records with specific track in the transaction history db.
     *
     * @param track                 track to set on the matching records.
     * @param checkpoint            highest checkpoint of the records to update.
     * @return true if success, false otherwise.
     */
    public boolean updateIncurredTransactionsTrack(int track, int checkpoint) {
        // Example: with checkpoint 10, INCURRED rows at checkpoints 3 and 10 get the new track,
        // while a row at 11, or one already PENDING, does not.
        synchronized (this.mTransactionHistoryDatabaseLock) {

            mDatabase.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("track", track);

                // Records keep their checkpoint in the INTEGER column integer_checkpoint (the TEXT
                // checkpoint column is never written), so the comparison is numeric: 9 <= 10.
                String whereClause = "status = ? AND integer_checkpoint <= ?";
                // Only INCURRED rows are touched. If updateIncurredTransactionsStatus runs first
                // for the same checkpoint, its rows are already PENDING and this update matches
                // nothing.
                String[] whereArgs = new String[]{TransactionRecord.Status.INCURRED.name(), String.valueOf(checkpoint)};

                mDatabase.update("transaction_records", values, whereClause, whereArgs);

                mDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not update transaction record track in local db", e);
                return false;
            } finally {
                mDatabase.endTransaction();
            }

            return true;
        }
    }

    /**
     * Updates incurred transaction records status pending with specific checkpoint in the transaction history db.
     *
     * @param checkpoint            highest checkpoint of the records to update.
     * @return true if success, false otherwise.
     */
    public boolean updateIncurredTransactionsStatus(int checkpoint) {

        // If a caller also sets a track, it must call updateIncurredTransactionsTrack before this
        // method, because afterwards the rows are PENDING and no longer pass the INCURRED filter.
        synchronized (this.mTransactionHistoryDatabaseLock) {

            mDatabase.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("status", TransactionRecord.Status.PENDING.name());

                // The same numeric integer_checkpoint comparison as the track update. Rows that
                // match move from INCURRED to PENDING.
                String whereClause = "status = ? AND integer_checkpoint <= ?";
                String[] whereArgs = new String[]{TransactionRecord.Status.INCURRED.name(), String.valueOf(checkpoint)};

                mDatabase.update("transaction_records", values, whereClause, whereArgs);

                mDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not update transaction record track in local db", e);
                return false;
            } finally {
                mDatabase.endTransaction();
            }

            return true;
        }
    }

    /**
     * Adds an account adjustment to the transaction history db.
     *
     * @param adjustment {@link AccountAdjustmentRecord} object to add.
     * @param transactionGuid {@link TransactionRecord}'s guid
     * @return true upon success, false otherwise.
     */
    public boolean addAdjustmentToTransaction(AccountAdjustmentRecord adjustment, String transactionGuid) {
        // Runs a single adjustment insert in its own transaction. transactionGuid is not checked
        // against transaction_records, so an adjustment for an unknown guid is stored but is
        // returned only if a record with that guid is later read.
        synchronized (this.mTransactionHistoryDatabaseLock) {

            mDatabase.beginTransaction();
            try {
                insertAdjustmentRecord(adjustment, transactionGuid);

                mDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not insert adjustment record into local db", e);
                return false;
            } finally {
                mDatabase.endTransaction();
            }

            return true;
        }
    }

    /**
     * Adds the sku and variant code to the purchases queue table.
     * This ensures we can retrieve the variant code when we receive the transaction result.
     *
     * @return true upon success, false otherwise.
     */
    public boolean addItemPurchaseToQueueTable(final String sku, String variantCode, final String id, final JSONObject additionalProperties, final String trackingId) {
        // Nothing enforces a unique id. Adding the same id twice stores two rows, and the readers
        // below use whichever matching row the cursor returns first.
        synchronized (this.mTransactionHistoryDatabaseLock) {
            mDatabase.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("id", id);
                values.put("sku", sku);
                values.put("variant_code", variantCode);
                // The JSON is stored as text and parsed back by
                // getAdditionalPropertiesFromQueueTable; a null object stays SQL NULL.
                values.put("additional_properties", additionalProperties != null? additionalProperties.toString() : null);
                // tracking_id exists only after schema step 34 has added it to purchase_queue.
                values.put("tracking_id", trackingId);

                mDatabase.insert("purchase_queue", null, values);

                mDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not insert purchased item into queue. Real purchase will possibly be ambiguous as variant code won't be retrieved", e);
                return false;
            } finally {
                mDatabase.endTransaction();
            }

            return true;
        }
    }

    /**
     * Retrieves the variant code info from the purchases queue table.
     */
    public String getItemVariantCodeFromQueueTable(String id) {
        // Returns null when no row matches, when the column is NULL, or when an exception is
        // caught and logged.
        Cursor cursor = null;
        try {
            String whereClause = "id = ?";
            String whereArgs[] = new String[]{id};

            String variantCode = null;
            synchronized (mTransactionHistoryDatabaseLock) {
                // The query runs under the lock and the row is read after it is released. Only the
                // first matching row is used.
                cursor = mDatabase.query("purchase_queue", null, whereClause, whereArgs, null, null, null);
            }

            if (!cursor.moveToFirst()) {
                return null;
            }

            variantCode = cursor.getString(cursor.getColumnIndex("variant_code"));

            return variantCode;

        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not get purchased item's variant code from local db", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Retrieves the tracking Id info from the purchases queue table.
     */
    public String getEventTrackingIdentifierFromQueueTable(String id) {
        // Same lookup as getItemVariantCodeFromQueueTable, but returns the tracking_id column, or
        // null when there is no row, the value is NULL, or an exception is caught.
        Cursor cursor = null;
        try {
            String whereClause = "id = ?";
            String whereArgs[] = new String[]{id};

            String trackingIdentifier = null;
            synchronized (mTransactionHistoryDatabaseLock) {
                cursor = mDatabase.query("purchase_queue", null, whereClause, whereArgs, null, null, null);
            }

            if (!cursor.moveToFirst()) {
                return null;
            }

            trackingIdentifier = cursor.getString(cursor.getColumnIndex("tracking_id"));

            return trackingIdentifier != null ? trackingIdentifier: null;

        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not get purchased item's tracking Id from local db", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Retrieves the additional properties info from the purchases queue table.
     */
    public JSONObject getAdditionalPropertiesFromQueueTable(String id) {
        // Returns null for a missing row, a NULL column, or text that org.json cannot parse. The
        // last case goes through the logged catch.
        Cursor cursor = null;
        try {
            String whereClause = "id = ?";
            String whereArgs[] = new String[]{id};


            synchronized (mTransactionHistoryDatabaseLock) {
                cursor = mDatabase.query("purchase_queue", null, whereClause, whereArgs, null, null, null);
            }

            if (!cursor.moveToFirst()) {
                return null;
            }

            String additionalPropertiesString = cursor.getString(cursor.getColumnIndex("additional_properties"));
            if(additionalPropertiesString == null){
                return null;
            }
            // Malformed text makes this constructor throw JSONException, which the catch below
            // turns into a null result.
            return new JSONObject(additionalPropertiesString);
        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Could not get purchased item's additional properties from local db", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Removes entry from the purchases queue table.
     */
    public boolean deleteItemPurchaseFromQueueTable(String id) {
        // Removes every row with this id. Returns true only when at least one row was deleted, so
        // deleting the same id twice returns false the second time.
        synchronized (this.mTransactionHistoryDatabaseLock) {

            mDatabase.beginTransaction();
            try {
                String whereClause = "id = ?";
                String whereArgs[] = new String[]{id};

                int rowsDeleted = mDatabase.delete("purchase_queue", whereClause, whereArgs);

                mDatabase.setTransactionSuccessful();

                return rowsDeleted > 0;
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not delete item purchase info from local db", e);
                return false;
            } finally {
                mDatabase.endTransaction();
            }

        }
    }

    /**
     * Returns the TransactionRecord object with the given identifier.
     *
     * @param transactionIdentifier identifier of the transaction record.
     * @return Requested TransactionRecord or null if not found.
     */
    public TransactionRecord getTransactionRecord(String transactionIdentifier) {

        // Builds one record the same way getTransactionRecords does, but for the first guid match
        // only. Returns null if nothing matches.
        TransactionRecord transactionRecord = null;

        String whereClause = "guid = ?";
        String[] whereArgs = new String[]{transactionIdentifier};

        Cursor transactionCursor;
        Cursor purchaseCursor = null;
        Cursor adjustmentCursor = null;
        String purchaseWhereClause;
        String adjustmentWhereClause;
        synchronized (this.mTransactionHistoryDatabaseLock) {
            // This cursor is opened under the lock and read after it is released. The purchase and
            // adjustment cursors below each take the lock again just for their query.
            transactionCursor = mDatabase.query("transaction_records", null, whereClause, whereArgs, null, null, null);
            purchaseWhereClause = "transaction_guid = ?";
            adjustmentWhereClause = "transaction_guid = ?";
        }

        try {
            // Only the first matching row is used.
            if (transactionCursor.moveToNext()) {

                // Get transaction
                transactionRecord = ModelConversionHelper.getTransactionRecord(transactionCursor);

                // Get associated purchase
                synchronized (this.mTransactionHistoryDatabaseLock) {
                    // The purchase lookup uses the identifier that the conversion helper read from
                    // the record row.
                    purchaseCursor = mDatabase.query("purchases", null, purchaseWhereClause
                            , new String[]{transactionRecord.getTransactionIdentifier()}, null, null, null);
                }

                if (purchaseCursor.moveToFirst()) {
                    // Only the first purchase is read
                    Purchase purchase = ModelConversionHelper.getPurchase(purchaseCursor);
                    transactionRecord.setPurchase(purchase);
                }

                // Get any associated adjustments
                synchronized (this.mTransactionHistoryDatabaseLock) {
                    adjustmentCursor = mDatabase.query("adjustment_records", null, adjustmentWhereClause
                            , new String[]{transactionRecord.getTransactionIdentifier()}, null, null, null);
                }

                // Every adjustment for the transaction is attached, in the order the cursor
                // returns them.
                while (adjustmentCursor.moveToNext()) {
                    AccountAdjustmentRecord adjustmentRecord = ModelConversionHelper.getAdjustmentRecord(adjustmentCursor);

                    transactionRecord.addAdjustment(adjustmentRecord);
                }
            }
        } finally {
            // The purchase and adjustment cursors exist only when a record matched, so they are
            // null-checked. The transaction cursor is always open at this point, so it is closed
            // unconditionally.
            if (purchaseCursor != null) {
                purchaseCursor.close();
            }
            if (adjustmentCursor != null) {
                adjustmentCursor.close();
            }

            transactionCursor.close();
        }

        return transactionRecord;
    }

    /**
     * Deletes a transaction record from the transaction history db.
     *
     * @param transactionIdentifier identifier of the transaction record.
     * @return true if success, false otherwise.
     */
    public boolean deleteTransactionRecord(String transactionIdentifier) {
        // Deletes the record, its purchases and its adjustments in one transaction. The result
        // reflects only the transaction_records delete: orphan child rows for the same guid are
        // still removed when it returns false.
        synchronized (this.mTransactionHistoryDatabaseLock) {

            mDatabase.beginTransaction();
            try {
                String whereClause = "guid = ?";
                String[] whereArgs = new String[]{transactionIdentifier};

                int rowsDeleted = mDatabase.delete("transaction_records", whereClause, whereArgs);

                // whereArgs is reused, so the same identifier now matches transaction_guid in the
                // child tables.
                whereClause = "transaction_guid = ?";
                mDatabase.delete("purchases", whereClause, whereArgs);

                whereClause = "transaction_guid = ?";
                mDatabase.delete("adjustment_records", whereClause, whereArgs);

                mDatabase.setTransactionSuccessful();

                return rowsDeleted > 0;
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not delete transaction record from local db", e);
                return false;
            } finally {
                mDatabase.endTransaction();
            }

        }
    }

    /**
     * Inserts transactionIdentifier of the last virtual transaction into the distinct virtual transaction
     * table.
     *
     * @param transactionIdentifier identifier of the virtual transaction.
     * @return true upon success, false otherwise.
     */
    public boolean insertDistinctTransactionIdentifier(String transactionIdentifier) {
        // Every call adds a new row, even for an identifier that is already present.
        // isTransactionIdentifierDistinct only checks whether a row exists, so duplicates do not
        // change its answer.
        synchronized (this.mTransactionHistoryDatabaseLock) {
            mDatabase.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("transaction_identifier", transactionIdentifier);

                mDatabase.insert("distinct_virtual_transactions", null, values);

                mDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                EconomyLog.e(LOG_TAG, "Could not insert transaction identifier item into distinct virtual transactions table." + e);
                return false;
            } finally {
                mDatabase.endTransaction();
            }

            return true;
        }
    }

    /**
     * Determines if a transaction identifier is distinct from transactionIdentifiers
     * of recent virtual transactions.
     *
     * @param transactionIdentifier Identifier of a transaction in question.
     * @return if the transaction identifier is distinct or not.
     */
    public boolean isTransactionIdentifierDistinct(String transactionIdentifier) {
        // Returns true when no row holds this identifier and false when one does. It also returns
        // true if the lookup throws.
        Cursor cursor = null;
        try {
            String whereClause = "transaction_identifier = ?";
            String whereArgs[] = new String[]{transactionIdentifier};

            String transactionIdentifierFromDatabase = null;
            synchronized (mTransactionHistoryDatabaseLock) {
                cursor = mDatabase.query("distinct_virtual_transactions", null, whereClause, whereArgs, null, null, null);
            }

            if (!cursor.moveToFirst()) {
                //transactionIdentifier doesn't exist
                return true;
            }

            transactionIdentifierFromDatabase = cursor.getString(cursor.getColumnIndex("transaction_identifier"));

            // A row matched by equality cannot hold NULL in that column, so any row found here
            // makes the result false.
            return transactionIdentifierFromDatabase == null;

        } catch (Exception e) {
            EconomyLog.e(LOG_TAG, "Error checking if transaction identifier is distinct.", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        //default return true
        return true;
    }

    /**
     * Gets {@link TransactionRecord} objects from the transaction
     * history database.
     *
     * @param where     SQL WHERE clause for query.
     * @param whereArgs SQL WHERE clause arguments for query.
     * @return {@link List} of matching {@link TransactionRecord} objects.
     */
    private List<TransactionRecord> getTransactionRecords(String where, String[] whereArgs) {

        // Runs one query for the records, then two more for each record, so a result of three
        // records costs seven queries.
        List<TransactionRecord> transactionRecords = new ArrayList<TransactionRecord>();

        Cursor transactionCursor;
        Cursor purchaseCursor = null;
        Cursor adjustmentCursor = null;
        String purchaseWhereClause;
        String adjustmentWhereClause;
        synchronized (this.mTransactionHistoryDatabaseLock) {
            transactionCursor = mDatabase.query("transaction_records", null, where, whereArgs, null, null, null);
            purchaseWhereClause = "transaction_guid = ?";
            adjustmentWhereClause = "transaction_guid = ?";
        }

        try {
            // Each pass turns one row into a record and attaches its first purchase and all its
            // adjustments before adding it to the list.
            while (transactionCursor.moveToNext()) {

                // Get transaction
                TransactionRecord transactionRecord = ModelConversionHelper.getTransactionRecord(transactionCursor);

                // Close the purchase cursor of the previous record
                if (purchaseCursor != null) {
                    purchaseCursor.close();
                }

                // Get associated purchase
                synchronized (this.mTransactionHistoryDatabaseLock) {
                    // The previous record's purchase cursor was just closed, so at most one
                    // purchase cursor and one adjustment cursor are open at any time.
                    purchaseCursor = mDatabase.query("purchases", null, purchaseWhereClause
                            , new String[] { transactionRecord.getTransactionIdentifier() }, null, null, null);
                }

                if (purchaseCursor.moveToFirst()) {
                    // Only the first purchase is read
                    Purchase purchase = ModelConversionHelper.getPurchase(purchaseCursor);
                    transactionRecord.setPurchase(purchase);
                }

                // Close the adjustment cursor of the previous record
                if (adjustmentCursor != null) {
                    adjustmentCursor.close();
                }

                // Get any associated adjustments
                synchronized (this.mTransactionHistoryDatabaseLock) {
                    adjustmentCursor = mDatabase.query("adjustment_records", null, adjustmentWhereClause
                            , new String[] { transactionRecord.getTransactionIdentifier() }, null, null, null);
                }

                while (adjustmentCursor.moveToNext()) {
                    AccountAdjustmentRecord adjustmentRecord = ModelConversionHelper.getAdjustmentRecord(adjustmentCursor);

                    transactionRecord.addAdjustment(adjustmentRecord);
                }

                transactionRecords.add(transactionRecord);
            }
        } finally {
            // Only the cursors from the final pass are still open here; each earlier one was
            // closed at the start of the next pass.
            if (purchaseCursor != null) {
                purchaseCursor.close();
            }
            if (adjustmentCursor != null) {
                adjustmentCursor.close();
            }

            transactionCursor.close();
        }

        return transactionRecords;
    }

    /**
     * Called from addTransactionRecord inside its lock and transaction. The row's link to its
     * transaction comes from the conversion helper, not from an argument.
     */
    private void insertPurchase(Purchase purchase) {

        ContentValues values = ModelConversionHelper.getContentValues(purchase);

        synchronized (this.mTransactionHistoryDatabaseLock) {
            mDatabase.insert("purchases", null, values);
        }
    }

    /**
     * transactionGuid is handed to the conversion helper together with the record, which is how
     * the row's transaction_guid is set.
     */
    private void insertAdjustmentRecord(AccountAdjustmentRecord adjustmentRecord, String transactionGuid) {

        ContentValues values = ModelConversionHelper.getContentValues(adjustmentRecord, transactionGuid);

        synchronized (this.mTransactionHistoryDatabaseLock) {
            mDatabase.insert("adjustment_records", null, values);
        }
    }

    /**
     * Base columns only. economy_digest, receiver_snid, transfer, receiver_zid_string,
     * integer_checkpoint, track and is_real are added later by the ALTER steps, both on creation
     * and on upgrade.
     */
    private static String getCreateTransactionRecordsTableStatement() {
        StringBuilder sb = new StringBuilder();

        sb.append("CREATE TABLE ").append("transaction_records").append("(");
        sb.append("pk").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("guid").append(" TEXT, ");
        sb.append("date").append(" TEXT, ");
        // Store status as the enum name string
        sb.append("status").append(" TEXT, ");
        sb.append("reason").append(" TEXT, ");
        sb.append("checkpoint").append(" TEXT");
        sb.append(")");

        return sb.toString();
    }

    /**
     * Base purchases columns. variant_code, x_data and tracking_identifier are added later by
     * ALTER steps. The conversion helper has to use these exact column names.
     */
    private static String getCreatePurchasesTableStatement() {
        StringBuilder sb = new StringBuilder();

        sb.append("CREATE TABLE ").append("purchases").append("(");
        sb.append("pk").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("transaction_guid").append(" TEXT, ");
        sb.append("item_identifier").append(" TEXT, ");
        sb.append("item_name").append(" TEXT, ");
        sb.append("item_descripiton").append(" TEXT, ");
        sb.append("quantity").append(" INTEGER, ");
        sb.append("timestamp").append(" TEXT, ");
        sb.append("item_user_meta_data").append(" TEXT, ");
        sb.append("is_restore").append(" INTEGER, ");
        sb.append("item_sku").append(" TEXT, ");
        sb.append("item_real_price").append(" TEXT, ");
        sb.append("item_localized_real_price").append(" TEXT, ");
        sb.append("receipt_data").append(" TEXT, ");
        sb.append("receipt_signature").append(" TEXT, ");
        sb.append("developer_payload").append(" TEXT, ");
        sb.append("notification_id").append(" TEXT, ");
        sb.append("purchase_state").append(" TEXT, ");
        sb.append("receipt_user").append(" TEXT, ");
        sb.append("virtual_price").append(" TEXT");
        sb.append(")");

        return sb.toString();
    }

    /**
     * amount has NUMERIC affinity, so SQLite stores numeric text in it as a number.
     */
    private static String getCreateAdjustmentRecordsTableStatement() {
        StringBuilder sb = new StringBuilder();

        sb.append("CREATE TABLE ").append("adjustment_records").append("(");
        sb.append("pk").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("transaction_guid").append(" TEXT, ");
        sb.append("type").append(" TEXT, ");
        sb.append("identifier").append(" TEXT, ");
        sb.append("amount").append(" NUMERIC");
        sb.append(")");

        return sb.toString();
    }

    /**
     * variant_code is declared without a type, so SQLite gives it no affinity and stores values as
     * they are given. additional_properties and tracking_id are added by later steps.
     */
    private static String getCreatePurchaseQueueTableStatement() {
        StringBuilder sb = new StringBuilder();

        sb.append("CREATE TABLE ").append("purchase_queue").append("(");
        sb.append("pk").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("id").append(" TEXT, ");
        sb.append("sku").append(" TEXT, ");
        sb.append("variant_code");
        sb.append(")");

        return sb.toString();
    }

    /**
     * Used only through step 32, which runs both on creation and on upgrade from below version 21.
     */
    private static String getCreateDistinctVirtualTransactionsTableStatement() {
        StringBuilder sb = new StringBuilder();

        sb.append("CREATE TABLE ").append("distinct_virtual_transactions").append("(");
        sb.append("pk").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("transaction_identifier").append(" TEXT");
        sb.append(")");

        return sb.toString();
    }

    /**
     * Adds variant_code to purchases. Both paths run this statement directly through execSQL.
     */
    private static String getAlterPurchasesTableStatement16() {
        StringBuilder sb = new StringBuilder();

        sb.append("ALTER TABLE ").append("purchases").append(" ADD COLUMN ");
        sb.append("variant_code").append(" TEXT");

        return sb.toString();
    }

    /**
     * Adds economy_digest, the column updated by updateTransactionEconomyDigest.
     */
    private static void execAlterTransactionRecordsTableStatement17(SQLiteDatabase db) {

        StringBuilder sb = new StringBuilder();

        sb.append("ALTER TABLE ").append("transaction_records").append(" ADD COLUMN ");
        sb.append("economy_digest").append(" VARCHAR(64)");

        db.execSQL(sb.toString());
    }

    /**
     * Adds two INTEGER columns, receiver_snid and transfer, to transaction_records with two
     * separate statements.
     */
    private static void execAlterPurchasesTableStatement17(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();

        sb.append("ALTER TABLE ").append("transaction_records").append(" ADD COLUMN ");
        sb.append("receiver_snid").append(" INTEGER");

        db.execSQL(sb.toString());

        sb = new StringBuilder();

        sb.append("ALTER TABLE ").append("transaction_records").append(" ADD COLUMN ");
        sb.append("transfer").append(" INTEGER");

        db.execSQL(sb.toString());
    }

    /**
     * Adds receiver_zid_string as TEXT to transaction_records.
     */
    private static void execAlterPurchasesTableStatement23(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();

        sb.append("ALTER TABLE ").append("transaction_records").append(" ADD COLUMN ");
        sb.append("receiver_zid_string").append(" TEXT");

        db.execSQL(sb.toString());
    }

    /**
     * Adds integer_checkpoint and track, the columns that the checkpoint query and the
     * incurred-record updates above depend on.
     */
    private static void execAlterTransactionRecordsTableStatement24(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();

        sb.append("ALTER TABLE ").append("transaction_records").append(" ADD COLUMN ");
        sb.append("integer_checkpoint").append(" INTEGER");

        db.execSQL(sb.toString());

        sb = new StringBuilder();

        sb.append("ALTER TABLE ").append("transaction_records").append(" ADD COLUMN ");
        sb.append("track").append(" INTEGER");

        db.execSQL(sb.toString());
    }

    /**
     * DEFAULT 0 fills rows that already exist, so older records read as virtual until
     * removeAllFinishedVirtualTransactions marks them real.
     */
    private static void execAlterTransactionRecordsTableStatement30(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();

        sb.append("ALTER TABLE ").append("transaction_records").append(" ADD COLUMN ");
        sb.append("is_real").append(" INTEGER DEFAULT 0");

        db.execSQL(sb.toString());
    }

    /**
     * Touches two tables: additional_properties on purchase_queue and x_data on purchases.
     */
    private static void execAlterTransactionRecordsTableStatement31(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();

        sb.append("ALTER TABLE ").append("purchase_queue").append(" ADD COLUMN ");
        sb.append("additional_properties").append(" TEXT");

        db.execSQL(sb.toString());

        sb = new StringBuilder();

        sb.append("ALTER TABLE ").append("purchases").append(" ADD COLUMN ");
        sb.append("x_data").append(" TEXT");

        db.execSQL(sb.toString());
    }

    /**
     * Creates a table rather than altering one, through the shared createTable helper.
     */
    private static void execAlterDistinctVirtualTransactionsTableStatement32(SQLiteDatabase db) {
        createTable(db, "distinct_virtual_transactions", getCreateDistinctVirtualTransactionsTableStatement());
    }

    /**
     * Each ALTER sits in its own try block, so a SQLiteException from one, such as when the column
     * already exists, neither stops the other nor fails the upgrade. Any SQLiteException from
     * either statement is discarded.
     */
    private static void execAlterPurchaseQueueTableStatement34(SQLiteDatabase db) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("ALTER TABLE ").append("purchase_queue").append(" ADD COLUMN ");
            sb.append("tracking_id").append(" TEXT");

            db.execSQL(sb.toString());
        } catch (SQLiteException e) {}

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("ALTER TABLE ").append("purchases").append(" ADD COLUMN ");
            sb.append("tracking_identifier").append(" TEXT");

            db.execSQL(sb.toString());
        } catch (SQLiteException e) {}

    }

    /**
     * Owns creation and migration of history.db, using the static statement builders above.
     */
    private static class TransactionHistoryDbHelper extends SQLiteOpenHelper {

        /**
         * Current schema version of the transaction history db.
         */
        private static final int VERSION = 23;

        public TransactionHistoryDbHelper(Context context) {
            // onUpgrade runs only when the file's stored version is below VERSION, so a new step
            // needs VERSION raised. A step guarded by oldVersion < N then reaches every file older
            // than N.
            super(context, "history.db", null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // A new file gets the base tables first. alterTablesOnCreation then adds every later
            // column, so a new file never goes through onUpgrade.
            createTable(db, "transaction_records", getCreateTransactionRecordsTableStatement());
            createTable(db, "purchases", getCreatePurchasesTableStatement());
            createTable(db, "adjustment_records", getCreateAdjustmentRecordsTableStatement());
            createTable(db, "purchase_queue", getCreatePurchaseQueueTableStatement());

            alterTablesOnCreation(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // The steps are separate if blocks, not else-ifs. A file at version 19 runs the <20,
            // <21 and <23 steps in that order, and a file below 4 runs every step after its tables
            // are rebuilt.
            if (oldVersion < 4) {

                // Below version 4, existing rows are dropped rather than migrated. The base tables
                // recreated here get their later columns from the steps that follow.
                dropTable(db, "transaction_records");
                dropTable(db, "purchases");
                dropTable(db, "adjustment_records");

                createTable(db, "transaction_records", getCreateTransactionRecordsTableStatement());
                createTable(db, "purchases", getCreatePurchasesTableStatement());
                createTable(db, "adjustment_records", getCreateAdjustmentRecordsTableStatement());
            }

            if (oldVersion < 6) {

                //Add table and columns for supporting variant codes in real purchases.
                createTable(db, "purchase_queue", getCreatePurchaseQueueTableStatement());

                db.execSQL(getAlterPurchasesTableStatement16());
            }

            if (oldVersion < 8) {

                execAlterPurchasesTableStatement17(db);
                execAlterTransactionRecordsTableStatement17(db);
            }

            if (oldVersion < 12) {

                // Only sets the static flag, which needsReceiptUpdate exposes. Nothing in this
                // class clears it.
                setNeedsReceiptUpdate(true);
            }

            if (oldVersion < 15) {
                execAlterPurchasesTableStatement23(db);
            }

            if (oldVersion < 16) {
                execAlterTransactionRecordsTableStatement24(db);
            }

            if (oldVersion < 19) {
                execAlterTransactionRecordsTableStatement30(db);
            }

            if (oldVersion < 20) {
                execAlterTransactionRecordsTableStatement31(db);
            }

            if (oldVersion < 21) {
                execAlterDistinctVirtualTransactionsTableStatement32(db);
            }

            if (oldVersion < 23) {
                // Because step 34 discards SQLiteException, it does not fail on a file where those
                // columns already exist.
                execAlterPurchaseQueueTableStatement34(db);
            }
        }

        /**
         * Repeats the upgrade column steps for a new database, in the same order. Each ALTER needs
         * its table to exist already, which onCreate guarantees by creating the tables first.
         */
        public void alterTablesOnCreation(SQLiteDatabase db) {

            db.execSQL(getAlterPurchasesTableStatement16());
            execAlterPurchasesTableStatement17(db);
            execAlterTransactionRecordsTableStatement17(db);
            execAlterPurchasesTableStatement23(db);
            execAlterTransactionRecordsTableStatement24(db);
            execAlterTransactionRecordsTableStatement30(db);
            execAlterTransactionRecordsTableStatement31(db);
            execAlterDistinctVirtualTransactionsTableStatement32(db);
            execAlterPurchaseQueueTableStatement34(db);
        }
    }

    /**
     * Static, so it reflects an upgrade run by any helper instance in this process. It stays false
     * until an upgrade from below version 12 has run.
     */
    public static boolean needsReceiptUpdate() {
        return mNeedsReceiptUpdate;
    }

    private static void setNeedsReceiptUpdate(boolean b) {
        mNeedsReceiptUpdate = b;
    }
}
