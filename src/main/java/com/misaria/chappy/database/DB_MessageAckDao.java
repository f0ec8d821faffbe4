/*
 * Maps DB_MessageAck objects to the DB__MESSAGE_ACK SQLite table through the hooks that greenDAO's
 * AbstractDao calls. bindValues writes an entity into an insert or update statement, readEntity
 * and readKey rebuild it from a cursor row, and updateKeyAfterInsert copies the new row id back.
 * attachEntity hands the session to each entity so that its delete, update and refresh calls reach
 * this DAO. Two cached queries, built lazily, return every ack that shares a given self_mid or cid
 * value. Each call takes a copy of the cached query for the current thread before binding its
 * argument.
 */
package com.misaria.chappy.database;

import java.util.List;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

/** 
 * DAO for table "DB__MESSAGE_ACK".
*/
public class DB_MessageAckDao extends AbstractDao<DB_MessageAck, Long> {

    public static final String TABLENAME = "DB__MESSAGE_ACK";

    /**
     * Properties of entity DB_MessageAck.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column's position in the table and in every cursor row read
         * here. The fourth argument marks the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Sender_mid = new Property(1, String.class, "sender_mid", false, "SENDER_MID");
        public final static Property DelieveryAck = new Property(2, Boolean.class, "delieveryAck", false, "DELIEVERY_ACK");
        public final static Property Seen = new Property(3, Boolean.class, "seen", false, "SEEN");
        public final static Property SeenAck = new Property(4, Boolean.class, "seenAck", false, "SEEN_ACK");
        public final static Property Senderjid = new Property(5, String.class, "senderjid", false, "SENDERJID");
        public final static Property Cid = new Property(6, Long.class, "cid", false, "CID");
        public final static Property Self_mid = new Property(7, Long.class, "self_mid", false, "SELF_MID");
    };

    /**
     * Kept so that attachEntity can pass it to each entity. It stays null when the one-argument
     * constructor is used, so entities attached then get no DAO.
     */
    private DaoSession daoSession;

    /**
     * Each query is built on first use and reused afterwards, and it is created inside a block
     * synchronized on this DAO.
     */
    private Query<DB_MessageAck> dB_Message_MessageAcksQuery;
    private Query<DB_MessageAck> dB_User_MessageAcksQuery;

    public DB_MessageAckDao(DaoConfig config) {
        super(config);
    }
    
    public DB_MessageAckDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false the statement fails if the table already exists. No NOT NULL
        // constraints are declared, and inserting a null _id into an INTEGER PRIMARY KEY lets
        // SQLite assign the row id.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DB__MESSAGE_ACK\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"SENDER_MID\" TEXT," + // 1: sender_mid
                "\"DELIEVERY_ACK\" INTEGER," + // 2: delieveryAck
                "\"SEEN\" INTEGER," + // 3: seen
                "\"SEEN_ACK\" INTEGER," + // 4: seenAck
                "\"SENDERJID\" TEXT," + // 5: senderjid
                "\"CID\" INTEGER," + // 6: cid
                "\"SELF_MID\" INTEGER);"); // 7: self_mid
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DB__MESSAGE_ACK\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DB_MessageAck entity) {
        // The statement is reused, and a null field skips its bind. Clearing first makes that
        // column NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind indexes are one-based, so each is the property index plus one. For example, id
            // at index 0 binds at 1 and self_mid at index 7 binds at 8.
            stmt.bindLong(1, id);
        }
 
        String sender_mid = entity.getSender_mid();
        if (sender_mid != null) {
            stmt.bindString(2, sender_mid);
        }
 
        Boolean delieveryAck = entity.getDelieveryAck();
        if (delieveryAck != null) {
            // Booleans are bound as 1 or 0. For example, seen = true binds 1L at index 4.
            stmt.bindLong(3, delieveryAck ? 1L: 0L);
        }
 
        Boolean seen = entity.getSeen();
        if (seen != null) {
            stmt.bindLong(4, seen ? 1L: 0L);
        }
 
        Boolean seenAck = entity.getSeenAck();
        if (seenAck != null) {
            stmt.bindLong(5, seenAck ? 1L: 0L);
        }
 
        String senderjid = entity.getSenderjid();
        if (senderjid != null) {
            stmt.bindString(6, senderjid);
        }
 
        Long cid = entity.getCid();
        if (cid != null) {
            stmt.bindLong(7, cid);
        }
 
        Long self_mid = entity.getSelf_mid();
        if (self_mid != null) {
            stmt.bindLong(8, self_mid);
        }
    }

    @Override
    protected void attachEntity(DB_MessageAck entity) {
        // The superclass step runs first, and then the entity receives the session so its active
        // methods work.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row. It is 0 for a plain
        // select and larger when these columns follow another table's in a joined row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DB_MessageAck readEntity(Cursor cursor, int offset) {
        // Any non-zero stored flag reads back as true (2 gives true, 0 gives false), and a NULL
        // column gives null rather than false.
        DB_MessageAck entity = new DB_MessageAck( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // sender_mid
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // delieveryAck
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // seen
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // seenAck
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // senderjid
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // cid
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7) // self_mid
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DB_MessageAck entity, int offset) {
        // Uses the same column mapping as the constructor path above but overwrites an existing
        // instance in place. Every field, including the id, is replaced by the row's value, and
        // NULL columns become null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSender_mid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDelieveryAck(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setSeen(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setSeenAck(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setSenderjid(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCid(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setSelf_mid(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DB_MessageAck entity, long rowId) {
        // SQLite's returned row id becomes the entity's key, so an entity inserted with a null id
        // has one afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DB_MessageAck entity) {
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
    
    /** Internal query to resolve the "messageAcks" to-many relationship of DB_Message. */
    public List<DB_MessageAck> _queryDB_Message_MessageAcks(Long self_mid) {
        // The lock ensures that only one thread builds the cached query. Later calls find the
        // query already set and skip the builder.
        synchronized (this) {
            if (dB_Message_MessageAcksQuery == null) {
                QueryBuilder<DB_MessageAck> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter slot 0, and the real self_mid is bound on each
                // call below.
                queryBuilder.where(Properties.Self_mid.eq(null));
                dB_Message_MessageAcksQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own query instance, so setting parameter 0 does
        // not disturb another thread using the same cached query.
        Query<DB_MessageAck> query = dB_Message_MessageAcksQuery.forCurrentThread();
        query.setParameter(0, self_mid);
        return query.list();
    }

    /** Internal query to resolve the "messageAcks" to-many relationship of DB_User. */
    public List<DB_MessageAck> _queryDB_User_MessageAcks(Long cid) {
        // Follows the same lazy, synchronized build as the self_mid query but filters on CID, with
        // the caller's cid bound to slot 0.
        synchronized (this) {
            if (dB_User_MessageAcksQuery == null) {
                QueryBuilder<DB_MessageAck> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.Cid.eq(null));
                dB_User_MessageAcksQuery = queryBuilder.build();
            }
        }
        Query<DB_MessageAck> query = dB_User_MessageAcksQuery.forCurrentThread();
        query.setParameter(0, cid);
        return query.list();
    }

}
