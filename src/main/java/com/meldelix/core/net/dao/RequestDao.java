/*
 * Maps Request entities to the REQUEST table: it creates and drops the table, binds an entity's
 * fields to statement slots, and reads cursor columns back into entities. Properties, createTable,
 * bindValues and readEntity share one column order: _id, CLIENT_ID, DATA, PRIORITY, WIFI_ONLY,
 * CREATED. Changing the order in one of them means changing it in all four. Keys are Long row ids
 * that the database assigns on insert.
 */
package com.meldelix.core.net.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "REQUEST" (greenDAO 2.1 DAO form).
 */
public class RequestDao extends AbstractDao<Request, Long> {

    public static final String TABLENAME = "REQUEST";

    /**
     * Properties of entity Request.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 5 must match the column order; the true marks _id as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ClientId = new Property(1, String.class, "clientId", false, "CLIENT_ID");
        public final static Property Data = new Property(2, byte[].class, "data", false, "DATA");
        public final static Property Priority = new Property(3, int.class, "priority", false, "PRIORITY");
        public final static Property WifiOnly = new Property(4, boolean.class, "wifiOnly", false, "WIFI_ONLY");
        public final static Property Created = new Property(5, long.class, "created", false, "CREATED");
    };


    public RequestDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists, creating a table that already exists does nothing instead of raising
        // an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"REQUEST\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CLIENT_ID\" TEXT," + // 1: clientId
                "\"DATA\" BLOB," + // 2: data
                "\"PRIORITY\" INTEGER NOT NULL ," + // 3: priority
                "\"WIFI_ONLY\" INTEGER NOT NULL ," + // 4: wifiOnly
                "\"CREATED\" INTEGER NOT NULL );"); // 5: created
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"REQUEST\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Request entity) {
        // Clearing first makes any slot left unbound below bind as NULL, rather than keep a value
        // from an earlier use of the statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String clientId = entity.getClientId();
        if (clientId != null) {
            stmt.bindString(2, clientId);
        }

        byte[] data = entity.getData();
        if (data != null) {
            stmt.bindBlob(3, data);
        }
        // Bind indexes are 1-based, one above the Property ordinals: priority has ordinal 3 and
        // goes to slot 4.
        stmt.bindLong(4, entity.getPriority());
        stmt.bindLong(5, entity.getWifiOnly() ? 1L: 0L);
        stmt.bindLong(6, entity.getCreated());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column; the key sits at offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Request readEntity(Cursor cursor, int offset) {
        // Null checks keep id, clientId and data nullable. The other columns are NOT NULL, so they
        // are read directly, and WIFI_ONLY becomes a boolean by comparison with 0.
        Request entity = new Request( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // clientId
            cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2), // data
            cursor.getInt(offset + 3), // priority
            cursor.getShort(offset + 4) != 0, // wifiOnly
            cursor.getLong(offset + 5) // created
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Request entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setClientId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setData(cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2));
        entity.setPriority(cursor.getInt(offset + 3));
        entity.setWifiOnly(cursor.getShort(offset + 4) != 0);
        entity.setCreated(cursor.getLong(offset + 5));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Request entity, long rowId) {
        // Copies the new row id into the entity, so a later update or delete finds the row by key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Request entity) {
        // Returns null both for a null entity and for one not yet inserted.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
