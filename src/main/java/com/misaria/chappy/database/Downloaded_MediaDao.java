/*
 * Maps Downloaded_Media objects to the DOWNLOADED__MEDIA table through greenDAO, where each row
 * pairs an online URL (the text primary key) with a local URL. createTable and dropTable manage
 * the schema, bindValues fills insert statements, and readKey and the readEntity pair turn cursor
 * rows back into objects. Because the key is the online URL and not a SQLite row id,
 * updateKeyAfterInsert and getKey both return that URL.
 */
package com.misaria.chappy.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class Downloaded_MediaDao extends AbstractDao<Downloaded_Media, String> {

    /**
     * Must match the table name quoted in createTable and dropTable.
     */
    public static final String TABLENAME = "DOWNLOADED__MEDIA";

    /**
     * Properties of entity Downloaded_Media.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal is the column's position and its cursor offset; the true flag marks this
         * property as the primary key.
         */
        public final static Property Online_url = new Property(0, String.class, "online_url", true, "ONLINE_URL");
        public final static Property Local_url = new Property(1, String.class, "local_url", false, "LOCAL_URL");
    }


    public Downloaded_MediaDao(DaoConfig config) {
        super(config);
    }
    
    public Downloaded_MediaDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists set, calling this on a database that already has the table does nothing
        // instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DOWNLOADED__MEDIA\" (" + //
                "\"ONLINE_URL\" TEXT PRIMARY KEY NOT NULL ," + // 0: online_url
                "\"LOCAL_URL\" TEXT);"); // 1: local_url
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DOWNLOADED__MEDIA\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Downloaded_Media entity) {
        // The statement is reused across inserts, so old values are cleared first; a null field
        // then leaves its parameter unbound and SQLite stores NULL, which the NOT NULL key column
        // rejects for a null online URL.
        stmt.clearBindings();
 
        String online_url = entity.getOnline_url();
        if (online_url != null) {
            stmt.bindString(1, online_url);
        }
 
        String local_url = entity.getLocal_url();
        if (local_url != null) {
            stmt.bindString(2, local_url);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The offset is where this entity's columns start in the cursor, so offset 3 reads the key
        // from column 3 and the local URL from column 4.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Downloaded_Media readEntity(Cursor cursor, int offset) {
        Downloaded_Media entity = new Downloaded_Media( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // online_url
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // local_url
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Downloaded_Media entity, int offset) {
        // Fills an existing object in place rather than creating a new one.
        entity.setOnline_url(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setLocal_url(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(Downloaded_Media entity, long rowId) {
        // The row id is ignored because the key is the online URL already held by the entity.
        return entity.getOnline_url();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(Downloaded_Media entity) {
        // A null entity gives a null key rather than throwing.
        if(entity != null) {
            return entity.getOnline_url();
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
