/*
 * Maps chat message rows in the DB__MESSAGE SQLite table to DB_Message objects and back through
 * greenDAO's AbstractDao. Writes go through bindValues, which fills statement slots by column
 * position, and reads go through readEntity, which pulls the same positions from a cursor. The
 * Properties ordinals, the CREATE TABLE column order, the bind slots and the cursor offsets must
 * therefore stay in step. Two cached queries fetch the messages of one topic or of one
 * conversation id. The deep-load methods join the user and topic tables in one SELECT and split
 * the wide row back into a message plus its conversation, sender and topic, using the session kept
 * at construction.
 */
package com.misaria.chappy.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/** 
 * DAO for table "DB__MESSAGE".
*/
public class DB_MessageDao extends AbstractDao<DB_Message, Long> {

    /**
     * The SQL in this class writes the table name as a literal rather than reading this constant,
     * so a rename must change both.
     */
    public static final String TABLENAME = "DB__MESSAGE";

    /**
     * Properties of entity DB_Message.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal is the column's position: cursor reads use offset plus the ordinal and
         * statement binds use the ordinal plus one, so Id at 0 binds to slot 1 and Topic_id at 26
         * binds to slot 27. Only Id is marked as primary key, and it maps to the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Cid = new Property(1, Long.class, "cid", false, "CID");
        public final static Property Sender_id = new Property(2, Long.class, "sender_id", false, "SENDER_ID");
        public final static Property Sender_mid = new Property(3, Long.class, "sender_mid", false, "SENDER_MID");
        /**
         * Boolean properties are stored as INTEGER 1 or 0 and Date properties as epoch
         * milliseconds, as bindValues writes them and readEntity reads them back.
         */
        public final static Property IsSelf = new Property(4, Boolean.class, "isSelf", false, "IS_SELF");
        public final static Property Needs_push = new Property(5, Boolean.class, "needs_push", false, "NEEDS_PUSH");
        public final static Property Message = new Property(6, String.class, "message", false, "MESSAGE");
        public final static Property Timestamp = new Property(7, java.util.Date.class, "timestamp", false, "TIMESTAMP");
        public final static Property Media_url = new Property(8, String.class, "media_url", false, "MEDIA_URL");
        public final static Property Media_mime_type = new Property(9, String.class, "media_mime_type", false, "MEDIA_MIME_TYPE");
        public final static Property Media_local_type = new Property(10, String.class, "media_local_type", false, "MEDIA_LOCAL_TYPE");
        public final static Property Media_size = new Property(11, Long.class, "media_size", false, "MEDIA_SIZE");
        public final static Property Media_name = new Property(12, String.class, "media_name", false, "MEDIA_NAME");
        /**
         * Latitude and longitude are Float in Java but REAL in SQLite; they are bound as double
         * and read back with getFloat, so only float precision survives a round trip.
         */
        public final static Property Latitude = new Property(13, Float.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(14, Float.class, "longitude", false, "LONGITUDE");
        public final static Property Thumbnail = new Property(15, String.class, "thumbnail", false, "THUMBNAIL");
        public final static Property Remote_thumbnail = new Property(16, String.class, "remote_thumbnail", false, "REMOTE_THUMBNAIL");
        public final static Property Remote_resource = new Property(17, String.class, "remote_resource", false, "REMOTE_RESOURCE");
        public final static Property Received_timestamp = new Property(18, java.util.Date.class, "received_timestamp", false, "RECEIVED_TIMESTAMP");
        public final static Property Send_timestamp = new Property(19, java.util.Date.class, "send_timestamp", false, "SEND_TIMESTAMP");
        public final static Property Receipt_server_timestamp = new Property(20, java.util.Date.class, "receipt_server_timestamp", false, "RECEIPT_SERVER_TIMESTAMP");
        public final static Property Receipt_receiver_timestamp = new Property(21, java.util.Date.class, "receipt_receiver_timestamp", false, "RECEIPT_RECEIVER_TIMESTAMP");
        public final static Property Receiver_seen = new Property(22, Boolean.class, "receiver_seen", false, "RECEIVER_SEEN");
        public final static Property Is_meta = new Property(23, Boolean.class, "is_meta", false, "IS_META");
        public final static Property Reverted = new Property(24, Boolean.class, "reverted", false, "REVERTED");
        public final static Property Receiver_reverted = new Property(25, Boolean.class, "receiver_reverted", false, "RECEIVER_REVERTED");
        /**
         * Topic_id is the last column; a new property would take ordinal 27 and must be added at
         * that same position in the DDL, bindValues and both readEntity methods.
         */
        public final static Property Topic_id = new Property(26, Long.class, "topic_id", false, "TOPIC_ID");
    };

    /**
     * Stays null when the one-argument constructor is used; attachEntity passes it to entities,
     * and getSelectDeep and loadCurrentDeep call methods on it, so deep loading needs the
     * two-argument constructor.
     */
    private DaoSession daoSession;

    /**
     * Built once on first use by the matching _query method and then reused; each call takes a
     * per-thread instance to set its parameter.
     */
    private Query<DB_Message> dB_Topic_MessagesQuery;
    private Query<DB_Message> dB_User_MessagesQuery;

    public DB_MessageDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Keeps the session for attachEntity and the deep-load methods.
     */
    public DB_MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix is applied to the table and to both indexes, so with ifNotExists true a
        // second run against an existing schema does not fail on any of the three statements.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DB__MESSAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CID\" INTEGER," + // 1: cid
                "\"SENDER_ID\" INTEGER," + // 2: sender_id
                "\"SENDER_MID\" INTEGER," + // 3: sender_mid
                "\"IS_SELF\" INTEGER," + // 4: isSelf
                "\"NEEDS_PUSH\" INTEGER," + // 5: needs_push
                "\"MESSAGE\" TEXT," + // 6: message
                "\"TIMESTAMP\" INTEGER," + // 7: timestamp
                "\"MEDIA_URL\" TEXT," + // 8: media_url
                "\"MEDIA_MIME_TYPE\" TEXT," + // 9: media_mime_type
                "\"MEDIA_LOCAL_TYPE\" TEXT," + // 10: media_local_type
                "\"MEDIA_SIZE\" INTEGER," + // 11: media_size
                "\"MEDIA_NAME\" TEXT," + // 12: media_name
                "\"LATITUDE\" REAL," + // 13: latitude
                "\"LONGITUDE\" REAL," + // 14: longitude
                "\"THUMBNAIL\" TEXT," + // 15: thumbnail
                "\"REMOTE_THUMBNAIL\" TEXT," + // 16: remote_thumbnail
                "\"REMOTE_RESOURCE\" TEXT," + // 17: remote_resource
                "\"RECEIVED_TIMESTAMP\" INTEGER," + // 18: received_timestamp
                "\"SEND_TIMESTAMP\" INTEGER," + // 19: send_timestamp
                "\"RECEIPT_SERVER_TIMESTAMP\" INTEGER," + // 20: receipt_server_timestamp
                "\"RECEIPT_RECEIVER_TIMESTAMP\" INTEGER," + // 21: receipt_receiver_timestamp
                "\"RECEIVER_SEEN\" INTEGER," + // 22: receiver_seen
                "\"IS_META\" INTEGER," + // 23: is_meta
                "\"REVERTED\" INTEGER," + // 24: reverted
                "\"RECEIVER_REVERTED\" INTEGER," + // 25: receiver_reverted
                "\"TOPIC_ID\" INTEGER);"); // 26: topic_id
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_DB__MESSAGE_CID ON DB__MESSAGE" +
                " (\"CID\");");
        // Composite index on CID then TIMESTAMP, matching the per-conversation query below that
        // filters on CID and sorts by TIMESTAMP descending.
        db.execSQL("CREATE INDEX " + constraint + "IDX_DB__MESSAGE_CID_TIMESTAMP_DESC ON DB__MESSAGE" +
                " (\"CID\",\"TIMESTAMP\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DB__MESSAGE\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DB_Message entity) {
        // Clears earlier bindings first because the statement may be reused across entities; any
        // field skipped below as null then stays bound as SQL NULL instead of keeping the previous
        // entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Slot 1 holds _id; when id is null it stays NULL, and for an INTEGER PRIMARY KEY
            // SQLite then assigns a new rowid on insert.
            stmt.bindLong(1, id);
        }
 
        Long cid = entity.getCid();
        if (cid != null) {
            stmt.bindLong(2, cid);
        }
 
        Long sender_id = entity.getSender_id();
        if (sender_id != null) {
            stmt.bindLong(3, sender_id);
        }
 
        Long sender_mid = entity.getSender_mid();
        if (sender_mid != null) {
            stmt.bindLong(4, sender_mid);
        }
 
        Boolean isSelf = entity.getIsSelf();
        if (isSelf != null) {
            // Booleans become 1 or 0; readEntity turns any nonzero value back into true.
            stmt.bindLong(5, isSelf ? 1L: 0L);
        }
 
        Boolean needs_push = entity.getNeeds_push();
        if (needs_push != null) {
            stmt.bindLong(6, needs_push ? 1L: 0L);
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(7, message);
        }
 
        java.util.Date timestamp = entity.getTimestamp();
        if (timestamp != null) {
            // Dates are stored as milliseconds since the epoch from getTime, e.g. a Date 1000 ms
            // after the epoch is stored as 1000, and readEntity rebuilds the Date from that same
            // long.
            stmt.bindLong(8, timestamp.getTime());
        }
 
        String media_url = entity.getMedia_url();
        if (media_url != null) {
            stmt.bindString(9, media_url);
        }
 
        String media_mime_type = entity.getMedia_mime_type();
        if (media_mime_type != null) {
            stmt.bindString(10, media_mime_type);
        }
 
        String media_local_type = entity.getMedia_local_type();
        if (media_local_type != null) {
            stmt.bindString(11, media_local_type);
        }
 
        Long media_size = entity.getMedia_size();
        if (media_size != null) {
            stmt.bindLong(12, media_size);
        }
 
        String media_name = entity.getMedia_name();
        if (media_name != null) {
            stmt.bindString(13, media_name);
        }
 
        Float latitude = entity.getLatitude();
        if (latitude != null) {
            // The Float widens to double for binding.
            stmt.bindDouble(14, latitude);
        }
 
        Float longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(15, longitude);
        }
 
        String thumbnail = entity.getThumbnail();
        if (thumbnail != null) {
            stmt.bindString(16, thumbnail);
        }
 
        String remote_thumbnail = entity.getRemote_thumbnail();
        if (remote_thumbnail != null) {
            stmt.bindString(17, remote_thumbnail);
        }
 
        String remote_resource = entity.getRemote_resource();
        if (remote_resource != null) {
            stmt.bindString(18, remote_resource);
        }
 
        java.util.Date received_timestamp = entity.getReceived_timestamp();
        if (received_timestamp != null) {
            stmt.bindLong(19, received_timestamp.getTime());
        }
 
        java.util.Date send_timestamp = entity.getSend_timestamp();
        if (send_timestamp != null) {
            stmt.bindLong(20, send_timestamp.getTime());
        }
 
        java.util.Date receipt_server_timestamp = entity.getReceipt_server_timestamp();
        if (receipt_server_timestamp != null) {
            stmt.bindLong(21, receipt_server_timestamp.getTime());
        }
 
        java.util.Date receipt_receiver_timestamp = entity.getReceipt_receiver_timestamp();
        if (receipt_receiver_timestamp != null) {
            stmt.bindLong(22, receipt_receiver_timestamp.getTime());
        }
 
        Boolean receiver_seen = entity.getReceiver_seen();
        if (receiver_seen != null) {
            stmt.bindLong(23, receiver_seen ? 1L: 0L);
        }
 
        Boolean is_meta = entity.getIs_meta();
        if (is_meta != null) {
            stmt.bindLong(24, is_meta ? 1L: 0L);
        }
 
        Boolean reverted = entity.getReverted();
        if (reverted != null) {
            stmt.bindLong(25, reverted ? 1L: 0L);
        }
 
        Boolean receiver_reverted = entity.getReceiver_reverted();
        if (receiver_reverted != null) {
            stmt.bindLong(26, receiver_reverted ? 1L: 0L);
        }
 
        Long topic_id = entity.getTopic_id();
        if (topic_id != null) {
            // Slot 27 is the last bind slot and matches TOPIC_ID at ordinal 26.
            stmt.bindLong(27, topic_id);
        }
    }

    /**
     * Runs the base attach step and then hands the entity this DAO's session, which is null if the
     * one-argument constructor was used.
     */
    @Override
    protected void attachEntity(DB_Message entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the row section starting at offset; isNull is checked
        // first so a NULL _id reads as null rather than as a number.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DB_Message readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow ordinals 0 to 26 in order, so any reordering of
        // DB_Message's constructor or of the columns must be mirrored here. Each column is checked
        // for NULL first, so absent values come back as null rather than as 0, false or an epoch
        // Date.
        DB_Message entity = new DB_Message( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // cid
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // sender_id
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // sender_mid
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // isSelf
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // needs_push
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // message
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)), // timestamp
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // media_url
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // media_mime_type
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // media_local_type
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // media_size
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // media_name
            cursor.isNull(offset + 13) ? null : cursor.getFloat(offset + 13), // latitude
            cursor.isNull(offset + 14) ? null : cursor.getFloat(offset + 14), // longitude
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // thumbnail
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // remote_thumbnail
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // remote_resource
            cursor.isNull(offset + 18) ? null : new java.util.Date(cursor.getLong(offset + 18)), // received_timestamp
            cursor.isNull(offset + 19) ? null : new java.util.Date(cursor.getLong(offset + 19)), // send_timestamp
            cursor.isNull(offset + 20) ? null : new java.util.Date(cursor.getLong(offset + 20)), // receipt_server_timestamp
            cursor.isNull(offset + 21) ? null : new java.util.Date(cursor.getLong(offset + 21)), // receipt_receiver_timestamp
            cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0, // receiver_seen
            cursor.isNull(offset + 23) ? null : cursor.getShort(offset + 23) != 0, // is_meta
            cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0, // reverted
            cursor.isNull(offset + 25) ? null : cursor.getShort(offset + 25) != 0, // receiver_reverted
            cursor.isNull(offset + 26) ? null : cursor.getLong(offset + 26) // topic_id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DB_Message entity, int offset) {
        // Refreshes an existing object in place; every field is overwritten, with null where the
        // column is NULL, so no earlier value survives.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCid(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setSender_id(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setSender_mid(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setIsSelf(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setNeeds_push(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setMessage(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setTimestamp(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
        entity.setMedia_url(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setMedia_mime_type(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setMedia_local_type(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setMedia_size(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setMedia_name(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setLatitude(cursor.isNull(offset + 13) ? null : cursor.getFloat(offset + 13));
        entity.setLongitude(cursor.isNull(offset + 14) ? null : cursor.getFloat(offset + 14));
        entity.setThumbnail(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setRemote_thumbnail(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setRemote_resource(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setReceived_timestamp(cursor.isNull(offset + 18) ? null : new java.util.Date(cursor.getLong(offset + 18)));
        entity.setSend_timestamp(cursor.isNull(offset + 19) ? null : new java.util.Date(cursor.getLong(offset + 19)));
        entity.setReceipt_server_timestamp(cursor.isNull(offset + 20) ? null : new java.util.Date(cursor.getLong(offset + 20)));
        entity.setReceipt_receiver_timestamp(cursor.isNull(offset + 21) ? null : new java.util.Date(cursor.getLong(offset + 21)));
        entity.setReceiver_seen(cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0);
        entity.setIs_meta(cursor.isNull(offset + 23) ? null : cursor.getShort(offset + 23) != 0);
        entity.setReverted(cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0);
        entity.setReceiver_reverted(cursor.isNull(offset + 25) ? null : cursor.getShort(offset + 25) != 0);
        entity.setTopic_id(cursor.isNull(offset + 26) ? null : cursor.getLong(offset + 26));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DB_Message entity, long rowId) {
        // The SQLite row id is copied into the entity because _id is declared INTEGER PRIMARY KEY,
        // which makes it the table's rowid; e.g. an insert with a null id that lands at row 42
        // leaves the entity with id 42.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DB_Message entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells the base class that entities of this type may be updated in place.
        return true;
    }
    
    /** Internal query to resolve the messages of a DB_Topic. */
    public List<DB_Message> _queryDB_Topic_Messages(Long topic_id) {
        // Locks on the DAO only while building the shared query, so threads racing on first use
        // build it once.
        synchronized (this) {
            if (dB_Topic_MessagesQuery == null) {
                QueryBuilder<DB_Message> queryBuilder = queryBuilder();
                // eq(null) leaves a placeholder as parameter 0; the actual topic id is set on each
                // call below.
                queryBuilder.where(Properties.Topic_id.eq(null));
                dB_Topic_MessagesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own query instance, so setting the parameter here
        // does not clash with another thread running the same query.
        Query<DB_Message> query = dB_Topic_MessagesQuery.forCurrentThread();
        query.setParameter(0, topic_id);
        // Rows come back in no defined order, since this query adds no ORDER BY.
        return query.list();
    }

    /** Internal query to resolve the messages of a DB_User, newest first. */
    public List<DB_Message> _queryDB_User_Messages(Long cid) {
        synchronized (this) {
            if (dB_User_MessagesQuery == null) {
                QueryBuilder<DB_Message> queryBuilder = queryBuilder();
                // Filters on CID as parameter 0; the raw ORDER BY below refers to this table
                // through the alias T.
                queryBuilder.where(Properties.Cid.eq(null));
                // Newest first; the CID and TIMESTAMP index created in createTable covers this
                // filter and sort.
                queryBuilder.orderRaw("T.'TIMESTAMP' DESC");
                dB_User_MessagesQuery = queryBuilder.build();
            }
        }
        Query<DB_Message> query = dB_User_MessagesQuery.forCurrentThread();
        // cid is the same value that the deep select joins to DB__USER._id as the conversation.
        query.setParameter(0, cid);
        return query.list();
    }

    /**
     * Cached text of the deep SELECT, built on first use; it ends in a space so a WHERE clause can
     * be appended directly.
     */
    private String selectDeep;

    /**
     * Selects every message column under alias T, then all user columns twice, T0 for the
     * conversation via CID and T1 for the sender via SENDER_ID, then all topic columns as T2. LEFT
     * JOIN keeps a message even when a referenced user or topic row is missing, with those columns
     * then NULL. loadCurrentDeep depends on this exact column order.
     */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            // Both user blocks take the DB_UserDao column list, so they have equal width and
            // loadCurrentDeep advances by that width twice.
            SqlUtils.appendColumns(builder, "T0", daoSession.getDB_UserDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getDB_UserDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T2", daoSession.getDB_TopicDao().getAllColumns());
            builder.append(" FROM DB__MESSAGE T");
            builder.append(" LEFT JOIN DB__USER T0 ON T.\"CID\"=T0.\"_id\"");
            builder.append(" LEFT JOIN DB__USER T1 ON T.\"SENDER_ID\"=T1.\"_id\"");
            builder.append(" LEFT JOIN DB__TOPIC T2 ON T.\"TOPIC_ID\"=T2.\"_id\"");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected DB_Message loadCurrentDeep(Cursor cursor, boolean lock) {
        // The message occupies the leading columns from position 0, and lock is passed through to
        // the base loader.
        DB_Message entity = loadCurrent(cursor, 0, lock);
        // Each offset is the running sum of column counts in getSelectDeep's order: the message
        // has 27 columns, so the conversation user starts at 27, the sender at 27 plus the user
        // column count, and the topic after both user blocks.
        int offset = getAllColumns().length;

        DB_User conversation = loadCurrentOther(daoSession.getDB_UserDao(), cursor, offset);
        entity.setConversation(conversation);
        offset += daoSession.getDB_UserDao().getAllColumns().length;

        DB_User sender = loadCurrentOther(daoSession.getDB_UserDao(), cursor, offset);
        entity.setSender(sender);
        offset += daoSession.getDB_UserDao().getAllColumns().length;

        DB_Topic topic = loadCurrentOther(daoSession.getDB_TopicDao(), cursor, offset);
        entity.setTopic(topic);

        return entity;    
    }

    public DB_Message loadDeep(Long key) {
        // Deep loading by key requires exactly one primary key column, which this table has in
        // _id.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is passed as a string argument for the placeholder that appendColumnsEqValue
        // writes for _id.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true here because, unlike the list loader, this path holds no outer lock on
            // the identity scope.
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every path, including the null return and the exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new DB_Message objects. */
    public List<DB_Message> loadAllDeepFromCursor(Cursor cursor) {
        // Reads from the cursor's first row whatever its current position, and leaves the cursor
        // open for the caller to close.
        int count = cursor.getCount();
        List<DB_Message> list = new ArrayList<DB_Message>(count);
        
        if (cursor.moveToFirst()) {
            // When an identity scope exists it is locked once for the whole loop and room is
            // reserved for count entries, which is why each row is loaded with lock false. An
            // empty cursor skips the lock and returns an empty list.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Unlocks even if loading a row throws, so the scope is not left held.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<DB_Message> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            // Same result as loadAllDeepFromCursor, but this method owns the cursor and closes it
            // even on failure.
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<DB_Message> queryDeep(String where, String... selectionArg) {
        // The where text is appended raw after the deep SELECT, so it must begin with WHERE or
        // another clause and name columns through the aliases T, T0, T1 and T2; e.g. WHERE
        // T."CID"=? with argument "5" lists the messages of conversation 5 with their users and
        // topic attached.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
