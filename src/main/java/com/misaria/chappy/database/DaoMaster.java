/*
 * Central entry point for the schema. The static helpers create or drop all eleven tables, and the
 * OpenHelper classes call them when Android creates or upgrades the database file. The constructor
 * registers each DAO class, so newSession can build a DaoSession over the opened database from
 * their configs.
 */
package com.misaria.chappy.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/** 
 * Master of DAO (schema version 1): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper; raising it makes Android call onUpgrade on databases created at
     * a lower version.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // Creates the tables one by one in this fixed order; with ifNotExists false, an existing
        // table makes execSQL throw.
        DB_MobileUserDao.createTable(db, ifNotExists);
        DB_UserDao.createTable(db, ifNotExists);
        DB_UserJIDDao.createTable(db, ifNotExists);
        DB_User_MetaDao.createTable(db, ifNotExists);
        DB_Group_UserDao.createTable(db, ifNotExists);
        DB_MessageDao.createTable(db, ifNotExists);
        DB_TopicDao.createTable(db, ifNotExists);
        DB_MessageAckDao.createTable(db, ifNotExists);
        DB_MessageAckReceivedDao.createTable(db, ifNotExists);
        Downloaded_MediaDao.createTable(db, ifNotExists);
        DB_EventDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true, this also runs when some of the tables were never created.
        DB_MobileUserDao.dropTable(db, ifExists);
        DB_UserDao.dropTable(db, ifExists);
        DB_UserJIDDao.dropTable(db, ifExists);
        DB_User_MetaDao.dropTable(db, ifExists);
        DB_Group_UserDao.dropTable(db, ifExists);
        DB_MessageDao.dropTable(db, ifExists);
        DB_TopicDao.dropTable(db, ifExists);
        DB_MessageAckDao.dropTable(db, ifExists);
        DB_MessageAckReceivedDao.dropTable(db, ifExists);
        Downloaded_MediaDao.dropTable(db, ifExists);
        DB_EventDao.dropTable(db, ifExists);
    }
    
    /**
     * Leaves onUpgrade to subclasses; Android calls onCreate only when the database has not been
     * created yet.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false is enough here, because onCreate only runs on a database with none of these
            // tables.
            createAllTables(db, false);
        }
    }
    
    /** WARNING: Drops all table on Upgrade! Use only during development. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // The upgrade drops every table along with its data, then recreates the empty schema
            // at the new version.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Each registered class gets a DaoConfig in daoConfigMap, which newSession passes to every
        // DaoSession it creates.
        registerDaoClass(DB_MobileUserDao.class);
        registerDaoClass(DB_UserDao.class);
        registerDaoClass(DB_UserJIDDao.class);
        registerDaoClass(DB_User_MetaDao.class);
        registerDaoClass(DB_Group_UserDao.class);
        registerDaoClass(DB_MessageDao.class);
        registerDaoClass(DB_TopicDao.class);
        registerDaoClass(DB_MessageAckDao.class);
        registerDaoClass(DB_MessageAckReceivedDao.class);
        registerDaoClass(Downloaded_MediaDao.class);
        registerDaoClass(DB_EventDao.class);
    }
    
    public DaoSession newSession() {
        // Uses the Session identity scope by default, so within one session a key maps to the same
        // cached entity object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
