/*
 * Converts DB_MessageAckReceived objects to and from the DB__MESSAGE_ACK_RECEIVED table through
 * greenDAO's AbstractDao hooks. bindValues fills a reused statement for inserts and updates, and
 * readEntity and readKey decode a cursor row starting at a given offset. updateKeyAfterInsert
 * stores the generated row id in the entity. There is no attachEntity override and no relationship
 * query, so entities are never handed a session.
 */
package com.misaria.chappy.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "DB__MESSAGE_ACK_RECEIVED".
*/
public class DB_MessageAckReceivedDao extends AbstractDao<DB_MessageAckReceived, Long> {

    public static final String TABLENAME = "DB__MESSAGE_ACK_RECEIVED";

    /**
     * Properties of entity DB_MessageAckReceived.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is both the table column position and the cursor index read relative
         * to offset. The fourth argument marks the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Time = new Property(1, java.util.Date.class, "time", false, "TIME");
        public final static Property Delievered = new Property(2, Boolean.class, "delievered", false, "DELIEVERED");
        public final static Property Seen = new Property(3, Boolean.class, "seen", false, "SEEN");
        public final static Property Reverted = new Property(4, Boolean.class, "reverted", false, "REVERTED");
        public final static Property Ack_sender = new Property(5, Long.class, "ack_sender", false, "ACK_SENDER");
        public final static Property Self_mid = new Property(6, Long.class, "self_mid", false, "SELF_MID");
    };

    public DB_MessageAckReceivedDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session goes only to the superclass. No field keeps it, because nothing here reads it.
     */
    public DB_MessageAckReceivedDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // TIME is an INTEGER column, so dates are kept as millisecond counts rather than as SQLite
        // date text.
        db.execSQL("CREATE TABLE " + constraint + "\"DB__MESSAGE_ACK_RECEIVED\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"TIME\" INTEGER," + // 1: time
                "\"DELIEVERED\" INTEGER," + // 2: delievered
                "\"SEEN\" INTEGER," + // 3: seen
                "\"REVERTED\" INTEGER," + // 4: reverted
                "\"ACK_SENDER\" INTEGER," + // 5: ack_sender
                "\"SELF_MID\" INTEGER);"); // 6: self_mid
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DB__MESSAGE_ACK_RECEIVED\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DB_MessageAckReceived entity) {
        // The clear is needed because the statement is reused. A null field then leaves NULL in
        // the row instead of the value bound for the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        java.util.Date time = entity.getTime();
        if (time != null) {
            // Date.getTime gives milliseconds since the epoch. For example, a Date one second
            // after the epoch binds as 1000 at index 2.
            stmt.bindLong(2, time.getTime());
        }
 
        Boolean delievered = entity.getDelievered();
        if (delievered != null) {
            // true binds 1 and false binds 0. A null Boolean binds nothing, which the clear above
            // turns into NULL.
            stmt.bindLong(3, delievered ? 1L: 0L);
        }
 
        Boolean seen = entity.getSeen();
        if (seen != null) {
            stmt.bindLong(4, seen ? 1L: 0L);
        }
 
        Boolean reverted = entity.getReverted();
        if (reverted != null) {
            stmt.bindLong(5, reverted ? 1L: 0L);
        }
 
        Long ack_sender = entity.getAck_sender();
        if (ack_sender != null) {
            stmt.bindLong(6, ack_sender);
        }
 
        Long self_mid = entity.getSelf_mid();
        if (self_mid != null) {
            stmt.bindLong(7, self_mid);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the row, and the key is the first of
        // them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DB_MessageAckReceived readEntity(Cursor cursor, int offset) {
        // Indexes offset to offset + 6 follow the Properties order. Flags read back as true for
        // any non-zero value, and the time column becomes a Date from the same millisecond count
        // that was bound.
        DB_MessageAckReceived entity = new DB_MessageAckReceived( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)), // time
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // delievered
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // seen
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // reverted
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // ack_sender
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6) // self_mid
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DB_MessageAckReceived entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // Refills an existing instance in place. A NULL time column becomes null rather than a
        // Date at the epoch.
        entity.setTime(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
        entity.setDelievered(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setSeen(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setReverted(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setAck_sender(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setSelf_mid(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DB_MessageAckReceived entity, long rowId) {
        // Stores SQLite's row id as the key so that later update, refresh and delete calls can
        // find this row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DB_MessageAckReceived entity) {
        // A null entity yields a null key instead of throwing.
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
