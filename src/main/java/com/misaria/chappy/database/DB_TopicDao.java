/*
 * Maps DB_Topic objects to rows of the DB__TOPIC table for greenDAO's AbstractDao. The Properties
 * ordinals drive bindValues on insert and update, and the two readEntity overloads read rows back;
 * both use the same column order: id, name, created_on, cid. A topic's id is the SQLite row id and
 * is written back into the entity after an insert. Entities attached through this DAO get the
 * DaoSession, which DB_Topic needs for its lazy messages list and its delete, update and refresh
 * calls. _queryDB_User_Topics lists the topics whose CID equals a given value, using one lazily
 * built query that each thread copies.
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
 * DAO for table "DB__TOPIC".
*/
public class DB_TopicDao extends AbstractDao<DB_Topic, Long> {

    public static final String TABLENAME = "DB__TOPIC";

    /**
     * Properties of entity DB_Topic.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The ordinal of each Property is its column position in the table and in a cursor read
         * from offset, so it must stay in step with createTable, bindValues and readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        /**
         * Dates are kept as INTEGER milliseconds: bindValues writes getTime() and readEntity
         * rebuilds a Date from that long.
         */
        public final static Property Created_on = new Property(2, java.util.Date.class, "created_on", false, "CREATED_ON");
        public final static Property Cid = new Property(3, Long.class, "cid", false, "CID");
    };

    private DaoSession daoSession;

    /**
     * Built once, on the first call of _queryDB_User_Topics, while synchronized on this DAO, and
     * then reused by every later call.
     */
    private Query<DB_Topic> dB_User_TopicsQuery;

    public DB_TopicDao(DaoConfig config) {
        super(config);
    }
    
    public DB_TopicDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // against an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DB__TOPIC\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"CREATED_ON\" INTEGER," + // 2: created_on
                "\"CID\" INTEGER);"); // 3: cid
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DB__TOPIC\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DB_Topic entity) {
        // The statement is reused, so old bindings are cleared first; a null field then skips its
        // bind and is stored as SQL NULL rather than as the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Statement parameters are 1-based, so each column binds at its Property ordinal plus
            // one; when the id is null, SQLite assigns the row id.
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        java.util.Date created_on = entity.getCreated_on();
        if (created_on != null) {
            stmt.bindLong(3, created_on.getTime());
        }
 
        Long cid = entity.getCid();
        if (cid != null) {
            stmt.bindLong(4, cid);
        }
    }

    @Override
    protected void attachEntity(DB_Topic entity) {
        super.attachEntity(entity);
        // Hands the session to the entity; without it, DB_Topic's relation and active-entity
        // methods throw DaoException.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the row at offset, and null if that column holds NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DB_Topic readEntity(Cursor cursor, int offset) {
        DB_Topic entity = new DB_Topic( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // created_on
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // cid
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DB_Topic entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCreated_on(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setCid(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DB_Topic entity, long rowId) {
        // The new row id becomes the entity's id; for example, an insert that yields row id 42
        // sets id to 42 and returns 42 as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DB_Topic entity) {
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
    
    /** Internal query to resolve the "topics" to-many relationship of DB_User. */
    public List<DB_Topic> _queryDB_User_Topics(Long cid) {
        synchronized (this) {
            if (dB_User_TopicsQuery == null) {
                QueryBuilder<DB_Topic> queryBuilder = queryBuilder();
                // eq(null) only creates a placeholder parameter at index 0; the real cid is set on
                // each call below.
                queryBuilder.where(Properties.Cid.eq(null));
                dB_User_TopicsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy, so setting the parameter does not
        // disturb other threads using the shared query.
        Query<DB_Topic> query = dB_User_TopicsQuery.forCurrentThread();
        query.setParameter(0, cid);
        return query.list();
    }

}
