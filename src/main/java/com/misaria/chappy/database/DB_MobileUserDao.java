/*
 * Stores DB_MobileUser rows in DB__MOBILE_USER through the usual AbstractDao hooks for binding,
 * reading and key handling. It can also load each mobile user together with the DB_User that its
 * DBUSER_ID points at. The deep path builds one cached SELECT that left-joins DB__USER, with this
 * table's columns first and the user's columns after them in the same row, and then sets the
 * loaded user on the entity. A cached to-many query returns all mobile users with a given
 * dbuser_id. The session passed to the constructor is used both for attaching entities and for the
 * deep loads, which get DB_UserDao from it.
 */
package com.misaria.chappy.database;

import java.util.List;
import java.util.ArrayList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.SqlUtils;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

/** 
 * DAO for table "DB__MOBILE_USER".
*/
public class DB_MobileUserDao extends AbstractDao<DB_MobileUser, Long> {

    public static final String TABLENAME = "DB__MOBILE_USER";

    /**
     * Properties of entity DB_MobileUser.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Mobile_id = new Property(1, String.class, "mobile_id", false, "MOBILE_ID");
        public final static Property Local_name = new Property(2, String.class, "local_name", false, "LOCAL_NAME");
        public final static Property Mobile = new Property(3, String.class, "mobile", false, "MOBILE");
        /**
         * dbuser_id is the column that the deep join and the to-many query match against.
         */
        public final static Property Dbuser_id = new Property(4, Long.class, "dbuser_id", false, "DBUSER_ID");
    };

    /**
     * The deep loads get DB_UserDao from this field, so they need the two-argument constructor.
     * The one-argument constructor leaves it null.
     */
    private DaoSession daoSession;

    private Query<DB_MobileUser> dB_User_DB_MobileUserListQuery;

    public DB_MobileUserDao(DaoConfig config) {
        super(config);
    }
    
    public DB_MobileUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DB__MOBILE_USER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"MOBILE_ID\" TEXT," + // 1: mobile_id
                "\"LOCAL_NAME\" TEXT," + // 2: local_name
                "\"MOBILE\" TEXT," + // 3: mobile
                "\"DBUSER_ID\" INTEGER);"); // 4: dbuser_id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DB__MOBILE_USER\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DB_MobileUser entity) {
        // Old bindings are cleared so that a null field writes NULL. Bind positions are one-based,
        // one above each property index, so dbuser_id at index 4 binds at 5.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String mobile_id = entity.getMobile_id();
        if (mobile_id != null) {
            stmt.bindString(2, mobile_id);
        }
 
        String local_name = entity.getLocal_name();
        if (local_name != null) {
            stmt.bindString(3, local_name);
        }
 
        String mobile = entity.getMobile();
        if (mobile != null) {
            stmt.bindString(4, mobile);
        }
 
        Long dbuser_id = entity.getDbuser_id();
        if (dbuser_id != null) {
            stmt.bindLong(5, dbuser_id);
        }
    }

    @Override
    protected void attachEntity(DB_MobileUser entity) {
        // The superclass step runs first, and then the entity receives the session.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DB_MobileUser readEntity(Cursor cursor, int offset) {
        // Reads columns offset to offset + 4 in Properties order. In a deep row, loadCurrentDeep
        // relies on these five columns coming first.
        DB_MobileUser entity = new DB_MobileUser( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // mobile_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // local_name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // mobile
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // dbuser_id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DB_MobileUser entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMobile_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLocal_name(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMobile(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDbuser_id(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DB_MobileUser entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DB_MobileUser entity) {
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
    
    /** Internal query to resolve the "dB_MobileUserList" to-many relationship of DB_User. */
    public List<DB_MobileUser> _queryDB_User_DB_MobileUserList(Long dbuser_id) {
        // The lock makes sure that only one thread builds the cached query, with slot 0 as a
        // placeholder for dbuser_id.
        synchronized (this) {
            if (dB_User_DB_MobileUserListQuery == null) {
                QueryBuilder<DB_MobileUser> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.Dbuser_id.eq(null));
                dB_User_DB_MobileUserListQuery = queryBuilder.build();
            }
        }
        // Each thread gets its own copy of the query, so binding dbuser_id here does not affect
        // other threads.
        Query<DB_MobileUser> query = dB_User_DB_MobileUserListQuery.forCurrentThread();
        query.setParameter(0, dbuser_id);
        return query.list();
    }

    /**
     * Deep SELECT text, built once by getSelectDeep and reused, because the column lists never
     * change.
     */
    private String selectDeep;

    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // T's columns come first and T0's follow, which is the layout loadCurrentDeep reads,
            // at offset 0 and then at offset 5.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getDB_UserDao().getAllColumns());
            builder.append(" FROM DB__MOBILE_USER T");
            // The LEFT JOIN keeps mobile users that have no matching user row. Their user columns
            // come back as NULL.
            builder.append(" LEFT JOIN DB__USER T0 ON T.\"DBUSER_ID\"=T0.\"_id\"");
            // The trailing space lets callers append a WHERE clause directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected DB_MobileUser loadCurrentDeep(Cursor cursor, boolean lock) {
        // lock is passed on to loadCurrent. loadDeep passes true for a single row, and the list
        // loader passes false because it already holds the identity scope lock.
        DB_MobileUser entity = loadCurrent(cursor, 0, lock);
        // The user's columns start right after this table's, so with five mobile-user columns they
        // begin at index 5.
        int offset = getAllColumns().length;

        DB_User dB_User = loadCurrentOther(daoSession.getDB_UserDao(), cursor, offset);
        entity.setDB_User(dB_User);

        return entity;    
    }

    public DB_MobileUser loadDeep(Long key) {
        // Requires exactly one primary-key column, because only one key value is bound below.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends a T."_id"=? condition, so the key is matched as the only bound argument.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is passed as its decimal string, so 42 becomes "42".
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row returns null. If the first row is not also the last, more than one row
            // matched, and the method throws with the row count in the message.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // The finally closes the cursor on every path, including the null return and the
            // exception.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new ImageTO objects. */
    public List<DB_MobileUser> loadAllDeepFromCursor(Cursor cursor) {
        // The list is sized to the cursor's row count up front.
        int count = cursor.getCount();
        List<DB_MobileUser> list = new ArrayList<DB_MobileUser>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole loop and given room for count
            // entries, and the finally block releases it even if a row fails to load.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    // Passes false because this method already holds the scope lock.
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        // A cursor with no rows skips the lock entirely and returns an empty list.
        return list;
    }
    
    /**
     * Closes the cursor once loading ends, whether it succeeded or threw.
     */
    protected List<DB_MobileUser> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<DB_MobileUser> queryDeep(String where, String... selectionArg) {
        // where is appended right after the deep select's trailing space, so it must bring its own
        // keyword, as in WHERE T."MOBILE"=?, and refer to columns through the T or T0 aliases.
        // selectionArg fills its ? marks in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
