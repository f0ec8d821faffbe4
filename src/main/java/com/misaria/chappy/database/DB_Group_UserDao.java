/*
 * Maps DB_Group_User objects to rows of DB__GROUP__USER in the same way as the event DAO, with
 * four columns: id, group key, user key and an admin flag. Unlike the event DAO, it keeps the
 * DaoSession and hands it to each entity through attachEntity, which gives DB_Group_User's delete,
 * update and refresh a DAO to call. It also answers a DB_User's groupUsers list by selecting every
 * row whose GROUP_KEY equals a given value.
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
 * DAO for table "DB__GROUP__USER".
*/
public class DB_Group_UserDao extends AbstractDao<DB_Group_User, Long> {

    public static final String TABLENAME = "DB__GROUP__USER";

    /**
     * Properties of entity DB_Group_User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property GroupKey = new Property(1, Long.class, "groupKey", false, "GROUP_KEY");
        public final static Property UserKey = new Property(2, Long.class, "userKey", false, "USER_KEY");
        public final static Property Is_admin = new Property(3, Boolean.class, "is_admin", false, "IS_ADMIN");
    };

    /**
     * Session handed to every attached entity; it stays null when the one-argument constructor is
     * used.
     */
    private DaoSession daoSession;

    private Query<DB_Group_User> dB_User_GroupUsersQuery;

    /**
     * With this constructor, attached entities receive a null session, so their delete, update and
     * refresh throw DaoException.
     */
    public DB_Group_UserDao(DaoConfig config) {
        super(config);
    }
    
    public DB_Group_UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DB__GROUP__USER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"GROUP_KEY\" INTEGER," + // 1: groupKey
                "\"USER_KEY\" INTEGER," + // 2: userKey
                "\"IS_ADMIN\" INTEGER);"); // 3: is_admin
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DB__GROUP__USER\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DB_Group_User entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long groupKey = entity.getGroupKey();
        if (groupKey != null) {
            stmt.bindLong(2, groupKey);
        }
 
        Long userKey = entity.getUserKey();
        if (userKey != null) {
            stmt.bindLong(3, userKey);
        }
 
        Boolean is_admin = entity.getIs_admin();
        if (is_admin != null) {
            // is_admin is stored as 1 or 0, and readEntity maps any nonzero value back to true.
            stmt.bindLong(4, is_admin ? 1L: 0L);
        }
    }

    @Override
    protected void attachEntity(DB_Group_User entity) {
        super.attachEntity(entity);
        // Runs after the base attach, so each loaded or inserted entity is given this DAO's
        // session and can find its own DAO for delete, update and refresh.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DB_Group_User readEntity(Cursor cursor, int offset) {
        // Reads four consecutive columns starting at offset; with offset 0 that is id at 0,
        // GROUP_KEY at 1, USER_KEY at 2 and IS_ADMIN at 3.
        DB_Group_User entity = new DB_Group_User( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // groupKey
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // userKey
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0 // is_admin
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DB_Group_User entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGroupKey(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setUserKey(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setIs_admin(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DB_Group_User entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DB_Group_User entity) {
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
    
    /** Internal query to resolve the "groupUsers" to-many relationship of DB_User. */
    public List<DB_Group_User> _queryDB_User_GroupUsers(Long groupKey) {
        synchronized (this) {
            if (dB_User_GroupUsersQuery == null) {
                QueryBuilder<DB_Group_User> queryBuilder = queryBuilder();
                // Filters on GROUP_KEY; the null is a placeholder for parameter 0, which is filled
                // in on each call below.
                queryBuilder.where(Properties.GroupKey.eq(null));
                dB_User_GroupUsersQuery = queryBuilder.build();
            }
        }
        // Per-thread copy of the query, so concurrent callers passing different group keys do not
        // overwrite each other's parameter.
        Query<DB_Group_User> query = dB_User_GroupUsersQuery.forCurrentThread();
        query.setParameter(0, groupKey);
        return query.list();
    }

}
