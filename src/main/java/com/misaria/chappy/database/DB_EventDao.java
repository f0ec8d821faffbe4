/*
 * Maps DB_Event objects to and from rows of the DB__EVENT SQLite table for greenDAO's AbstractDao.
 * The base class calls bindValues when writing, readKey and readEntity when reading, and
 * updateKeyAfterInsert once an insert has produced a row id. The Properties ordinals, the CREATE
 * TABLE column order, the 1-based bind indexes and the cursor offsets must all describe the same
 * column sequence, so a column added or moved in one place must be changed in every one of them.
 * The class also serves a DB_User's shared events by selecting the events whose CID equals a given
 * value, using one query that is built once and reused.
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
 * DAO for table "DB__EVENT".
*/
public class DB_EventDao extends AbstractDao<DB_Event, Long> {

    /**
     * The same table name is repeated literally in createTable and dropTable, so renaming the
     * table means changing all three places.
     */
    public static final String TABLENAME = "DB__EVENT";

    /**
     * Properties of entity DB_Event.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column ordinal, which equals the cursor offset used in
         * readEntity and is one less than the bind index in bindValues. The true flag marks Id as
         * the primary key stored in "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Cid = new Property(1, Long.class, "cid", false, "CID");
        public final static Property Topic_id = new Property(2, Long.class, "topic_id", false, "TOPIC_ID");
        public final static Property Message_id = new Property(3, Long.class, "message_id", false, "MESSAGE_ID");
        public final static Property Created_on = new Property(4, java.util.Date.class, "created_on", false, "CREATED_ON");
        public final static Property Start_time = new Property(5, java.util.Date.class, "start_time", false, "START_TIME");
        public final static Property End_time = new Property(6, java.util.Date.class, "end_time", false, "END_TIME");
        public final static Property Timezone = new Property(7, String.class, "timezone", false, "TIMEZONE");
        public final static Property Duration = new Property(8, Long.class, "duration", false, "DURATION");
        public final static Property Longitude = new Property(9, Float.class, "longitude", false, "LONGITUDE");
        public final static Property Latitude = new Property(10, Float.class, "latitude", false, "LATITUDE");
        public final static Property Address = new Property(11, String.class, "address", false, "ADDRESS");
        public final static Property Location_name = new Property(12, String.class, "location_name", false, "LOCATION_NAME");
        public final static Property Title = new Property(13, String.class, "title", false, "TITLE");
        public final static Property Description = new Property(14, String.class, "description", false, "DESCRIPTION");
        public final static Property All_day = new Property(15, Boolean.class, "all_day", false, "ALL_DAY");
        public final static Property Reminder = new Property(16, String.class, "reminder", false, "REMINDER");
        public final static Property Status = new Property(17, Integer.class, "status", false, "STATUS");
        public final static Property Deleted = new Property(18, Boolean.class, "deleted", false, "DELETED");
    };

    /**
     * Cached query for _queryDB_User_Shared_events; it stays null until the first call builds it
     * under a lock on this DAO.
     */
    private Query<DB_Event> dB_User_Shared_eventsQuery;

    public DB_EventDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session is passed only to the base class. This DAO keeps no reference to it and does not
     * override attachEntity, because DB_Event has no session field to receive it.
     */
    public DB_EventDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so calling it on
        // an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id INTEGER PRIMARY KEY" makes the column SQLite's rowid alias, so an insert with a
        // null id lets SQLite pick the key. Dates and Booleans go in INTEGER columns and
        // coordinates in REAL columns.
        db.execSQL("CREATE TABLE " + constraint + "\"DB__EVENT\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"CID\" INTEGER," + // 1: cid
                "\"TOPIC_ID\" INTEGER," + // 2: topic_id
                "\"MESSAGE_ID\" INTEGER," + // 3: message_id
                "\"CREATED_ON\" INTEGER," + // 4: created_on
                "\"START_TIME\" INTEGER," + // 5: start_time
                "\"END_TIME\" INTEGER," + // 6: end_time
                "\"TIMEZONE\" TEXT," + // 7: timezone
                "\"DURATION\" INTEGER," + // 8: duration
                "\"LONGITUDE\" REAL," + // 9: longitude
                "\"LATITUDE\" REAL," + // 10: latitude
                "\"ADDRESS\" TEXT," + // 11: address
                "\"LOCATION_NAME\" TEXT," + // 12: location_name
                "\"TITLE\" TEXT," + // 13: title
                "\"DESCRIPTION\" TEXT," + // 14: description
                "\"ALL_DAY\" INTEGER," + // 15: all_day
                "\"REMINDER\" TEXT," + // 16: reminder
                "\"STATUS\" INTEGER," + // 17: status
                "\"DELETED\" INTEGER);"); // 18: deleted
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DB__EVENT\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DB_Event entity) {
        // Null fields are simply left unbound below. Clearing first makes them NULL; otherwise a
        // reused statement could keep the value bound for the previous entity.
        stmt.clearBindings();
 
        // Bind indexes are 1-based and run one ahead of the Properties ordinals: id is ordinal 0
        // and parameter 1, and deleted is ordinal 18 and parameter 19. A null id leaves parameter
        // 1 NULL, and SQLite then assigns a fresh row id on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long cid = entity.getCid();
        if (cid != null) {
            stmt.bindLong(2, cid);
        }
 
        Long topic_id = entity.getTopic_id();
        if (topic_id != null) {
            stmt.bindLong(3, topic_id);
        }
 
        Long message_id = entity.getMessage_id();
        if (message_id != null) {
            stmt.bindLong(4, message_id);
        }
 
        java.util.Date created_on = entity.getCreated_on();
        if (created_on != null) {
            // Stored as epoch milliseconds so that readEntity can rebuild an equal Date with new
            // Date(long).
            stmt.bindLong(5, created_on.getTime());
        }
 
        java.util.Date start_time = entity.getStart_time();
        if (start_time != null) {
            stmt.bindLong(6, start_time.getTime());
        }
 
        java.util.Date end_time = entity.getEnd_time();
        if (end_time != null) {
            stmt.bindLong(7, end_time.getTime());
        }
 
        String timezone = entity.getTimezone();
        if (timezone != null) {
            stmt.bindString(8, timezone);
        }
 
        Long duration = entity.getDuration();
        if (duration != null) {
            stmt.bindLong(9, duration);
        }
 
        Float longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(10, longitude);
        }
 
        Float latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindDouble(11, latitude);
        }
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(12, address);
        }
 
        String location_name = entity.getLocation_name();
        if (location_name != null) {
            stmt.bindString(13, location_name);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(14, title);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(15, description);
        }
 
        Boolean all_day = entity.getAll_day();
        if (all_day != null) {
            stmt.bindLong(16, all_day ? 1L: 0L);
        }
 
        String reminder = entity.getReminder();
        if (reminder != null) {
            stmt.bindString(17, reminder);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(18, status);
        }
 
        Boolean deleted = entity.getDeleted();
        if (deleted != null) {
            stmt.bindLong(19, deleted ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of the entity's columns, at offset plus 0; offset is nonzero when
        // the entity's columns do not start the cursor row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DB_Event readEntity(Cursor cursor, int offset) {
        // Builds a new entity from 19 consecutive columns starting at offset; with offset 0,
        // column 4 is created_on and column 18 is deleted. Each column is checked with isNull
        // first, because getLong and the like do not reliably give null for a NULL column, and an
        // unset value must not come back as 0, the epoch or false.
        DB_Event entity = new DB_Event( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // cid
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // topic_id
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // message_id
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // created_on
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // start_time
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // end_time
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // timezone
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // duration
            cursor.isNull(offset + 9) ? null : cursor.getFloat(offset + 9), // longitude
            cursor.isNull(offset + 10) ? null : cursor.getFloat(offset + 10), // latitude
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // address
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // location_name
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // title
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // description
            cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0, // all_day
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // reminder
            cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // status
            cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0 // deleted
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DB_Event entity, int offset) {
        // Refills an existing instance in place, id included, using the same null checks and
        // conversions as the constructor-based readEntity; the two methods must be kept in step.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCid(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setTopic_id(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setMessage_id(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setCreated_on(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setStart_time(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setEnd_time(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setTimezone(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setDuration(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setLongitude(cursor.isNull(offset + 9) ? null : cursor.getFloat(offset + 9));
        entity.setLatitude(cursor.isNull(offset + 10) ? null : cursor.getFloat(offset + 10));
        entity.setAddress(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setLocation_name(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setTitle(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setDescription(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setAll_day(cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0);
        entity.setReminder(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setStatus(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        entity.setDeleted(cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DB_Event entity, long rowId) {
        // Receives the row id SQLite used for the insert and stores it as the entity's id; for
        // example, an event inserted with a null id that lands on row 42 ends up with id 42.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DB_Event entity) {
        // A null entity yields a null key rather than throwing, and an entity that has not been
        // inserted also yields null because its id is unset.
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
    
    /** Internal query to resolve the "shared_events" to-many relationship of DB_User. */
    public List<DB_Event> _queryDB_User_Shared_events(Long cid) {
        // Builds the query at most once; the lock stops two threads that arrive together from each
        // building and storing one.
        synchronized (this) {
            if (dB_User_Shared_eventsQuery == null) {
                QueryBuilder<DB_Event> queryBuilder = queryBuilder();
                // eq(null) only reserves positional parameter 0; the real value is set on each
                // call below.
                queryBuilder.where(Properties.Cid.eq(null));
                dB_User_Shared_eventsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives each thread its own copy of the query, so setting the parameter
        // here does not change the value used by a query running on another thread.
        Query<DB_Event> query = dB_User_Shared_eventsQuery.forCurrentThread();
        query.setParameter(0, cid);
        // Runs the query again on each call and returns every DB__EVENT row whose CID matches cid;
        // only the query object is cached, not the results.
        return query.list();
    }

}
