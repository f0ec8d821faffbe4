/*
 * Stores DB_UserJID rows in DB__USER_JID, keyed by the USER_JID text, with a USER_ID column that
 * is joined to the _id of DB__USER. Besides the bind and read methods that AbstractDao calls, it
 * supports deep loading. getSelectDeep builds a SELECT that LEFT JOINs the user table.
 * loadCurrentDeep reads the entity columns first and the joined DB_User columns right after them,
 * then sets that user on the entity. loadDeep, loadAllDeepFromCursor and queryDeep all use that
 * select and that reader. The deep methods and attachEntity use the daoSession field, which only
 * the two-argument constructor sets.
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

/** 
 * DAO for table "DB__USER_JID".
*/
public class DB_UserJIDDao extends AbstractDao<DB_UserJID, String> {

    public static final String TABLENAME = "DB__USER_JID";

    /**
     * Properties of entity DB_UserJID.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The primary key is the JID string itself, so this table has no numeric _id column.
         */
        public final static Property User_jid = new Property(0, String.class, "user_jid", true, "USER_JID");
        public final static Property User_id = new Property(1, Long.class, "user_id", false, "USER_ID");
    };

    private DaoSession daoSession;

    public DB_UserJIDDao(DaoConfig config) {
        super(config);
    }
    
    public DB_UserJIDDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The text key is NOT NULL, so a row whose user_jid is null, which bindValues leaves
        // unbound, cannot be inserted.
        db.execSQL("CREATE TABLE " + constraint + "\"DB__USER_JID\" (" + //
                "\"USER_JID\" TEXT PRIMARY KEY NOT NULL ," + // 0: user_jid
                "\"USER_ID\" INTEGER);"); // 1: user_id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DB__USER_JID\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, DB_UserJID entity) {
        stmt.clearBindings();
 
        String user_jid = entity.getUser_jid();
        if (user_jid != null) {
            stmt.bindString(1, user_jid);
        }
 
        Long user_id = entity.getUser_id();
        if (user_id != null) {
            stmt.bindLong(2, user_id);
        }
    }

    @Override
    protected void attachEntity(DB_UserJID entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DB_UserJID readEntity(Cursor cursor, int offset) {
        DB_UserJID entity = new DB_UserJID( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // user_jid
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1) // user_id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DB_UserJID entity, int offset) {
        entity.setUser_jid(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setUser_id(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(DB_UserJID entity, long rowId) {
        // The key is the JID already held by the entity, not the SQLite row id, so rowId is
        // ignored and nothing is written back.
        return entity.getUser_jid();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(DB_UserJID entity) {
        if(entity != null) {
            return entity.getUser_jid();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /**
     * The deep SELECT text takes no arguments, so it is built once and cached here.
     */
    private String selectDeep;

    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            // Joined user columns use the alias T0 and come after all of this table's columns,
            // which is the layout loadCurrentDeep's offset assumes.
            SqlUtils.appendColumns(builder, "T0", daoSession.getDB_UserDao().getAllColumns());
            builder.append(" FROM DB__USER_JID T");
            // The LEFT JOIN keeps a JID row whose USER_ID is null or matches no user; its T0
            // columns then come back NULL.
            builder.append(" LEFT JOIN DB__USER T0 ON T.\"USER_ID\"=T0.\"_id\"");
            // The trailing space lets loadDeep and queryDeep append their clause directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected DB_UserJID loadCurrentDeep(Cursor cursor, boolean lock) {
        // Reads this entity from column 0; lock true makes loadCurrent lock the identity scope for
        // this single read.
        DB_UserJID entity = loadCurrent(cursor, 0, lock);
        // User columns start right after this table's columns: with the two columns USER_JID and
        // USER_ID, the user is read from cursor index 2.
        int offset = getAllColumns().length;

        DB_User DbUser = loadCurrentOther(daoSession.getDB_UserDao(), cursor, offset);
        entity.setDbUser(DbUser);

        return entity;    
    }

    public DB_UserJID loadDeep(Long key) {
        // Deep loading by key requires exactly one primary-key column.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is bound as text through toString, to fill the ? of the key condition appended
        // above.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row yields null; a second row throws, because a key lookup must match at most one
            // row.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new ImageTO objects. */
    public List<DB_UserJID> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<DB_UserJID> list = new ArrayList<DB_UserJID>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole loop and room is reserved for count
            // entries, so each row inside is read with lock false.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    /**
     * The cursor is closed even if reading throws, so callers of queryDeep never have to close it.
     */
    protected List<DB_UserJID> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<DB_UserJID> queryDeep(String where, String... selectionArg) {
        // where is appended straight after the deep select, so it must begin with a clause such as
        // WHERE and may use the aliases T and T0; selectionArg fills its ? placeholders.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
