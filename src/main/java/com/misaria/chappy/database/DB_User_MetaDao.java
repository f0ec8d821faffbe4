/*
 * Reads and writes DB_User_Meta rows in DB__USER__META. bindValues writes the columns in the order
 * id, dbuser_id, meta_key, meta_value, and both readEntity overloads read them back in the same
 * order. The id is the SQLite row id and is copied into the entity after an insert. This DAO keeps
 * no DaoSession field and does not override attachEntity. _queryDB_User_Meta_data returns every
 * row whose DBUSER_ID equals a given value, reusing one query built on first use.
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
 * DAO for table "DB__USER__META".
*/
public class DB_User_MetaDao extends AbstractDao<DB_User_Meta, Long> {

    public static final String TABLENAME = "DB__USER__META";

    /**
     * Properties of entity DB_User_Meta.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal gives the column position for cursor reads from offset and, plus one, the
         * 1-based binding index.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Dbuser_id = new Property(1, Long.class, "dbuser_id", false, "DBUSER_ID");
        public final static Property Meta_key = new Property(2, String.class, "meta_key", false, "META_KEY");
        public final static Property Meta_value = new Property(3, String.class, "meta_value", false, "META_VALUE");
    };

    /**
     * Built lazily by _queryDB_User_Meta_data while locked on this DAO, and then shared by all
     * callers.
     */
    private Query<DB_User_Meta> dB_User_Meta_dataQuery;

    public DB_User_MetaDao(DaoConfig config) {
        super(config);
    }
    
    public DB_User_MetaDao(DaoConfig config, DaoSession daoSession) {
        // The session goes only to the base class; it is not stored here or handed to entities.
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // DBUSER_ID is a plain INTEGER with no foreign-key constraint, so only the relation query
        // links it to a user.
        db.execSQL("CREATE TABLE " + constraint + "\"DB__USER__META\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"DBUSER_ID\" INTEGER," + // 1: dbuser_id
                "\"META_KEY\" TEXT," + // 2: meta_key
                "\"META_VALUE\" TEXT);"); // 3: meta_value
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DB__USER__META\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DB_User_Meta entity) {
        // Clearing the bindings leaves null fields as SQL NULL in the reused statement; a null id
        // lets SQLite pick the row id.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long dbuser_id = entity.getDbuser_id();
        if (dbuser_id != null) {
            stmt.bindLong(2, dbuser_id);
        }
 
        String meta_key = entity.getMeta_key();
        if (meta_key != null) {
            stmt.bindString(3, meta_key);
        }
 
        String meta_value = entity.getMeta_value();
        if (meta_value != null) {
            stmt.bindString(4, meta_value);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DB_User_Meta readEntity(Cursor cursor, int offset) {
        // Each column is null-checked before it is read, so a NULL stays null instead of becoming
        // 0 or an empty value.
        DB_User_Meta entity = new DB_User_Meta( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // dbuser_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // meta_key
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // meta_value
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DB_User_Meta entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDbuser_id(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setMeta_key(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMeta_value(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DB_User_Meta entity, long rowId) {
        // For example, row id 7 after an insert becomes the entity's id 7 and is returned as its
        // key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DB_User_Meta entity) {
        // A null entity gives a null key instead of throwing.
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
    
    /** Internal query to resolve the "meta_data" to-many relationship of DB_User. */
    public List<DB_User_Meta> _queryDB_User_Meta_data(Long dbuser_id) {
        synchronized (this) {
            if (dB_User_Meta_dataQuery == null) {
                QueryBuilder<DB_User_Meta> queryBuilder = queryBuilder();
                // The null is only a placeholder; each call sets the actual dbuser_id as parameter
                // 0.
                queryBuilder.where(Properties.Dbuser_id.eq(null));
                dB_User_Meta_dataQuery = queryBuilder.build();
            }
        }
        // Each thread gets its own copy, so concurrent callers can set their own parameter on the
        // shared query.
        Query<DB_User_Meta> query = dB_User_Meta_dataQuery.forCurrentThread();
        query.setParameter(0, dbuser_id);
        return query.list();
    }

}
