/*
 * Holds one DAO per entity type for a single database connection. The constructor clones each DAO
 * config from the given map and gives the clone an identity scope of the requested type. It then
 * builds the DAO around that config with this session and registers it under its entity class.
 * Because the configs are clones, each session keeps its own entity caches while the map's configs
 * stay untouched, and clear empties those caches without touching stored rows. DB_UserJID, for
 * one, uses this session to look up its own DAO and DB_UserDao.
 */
package com.misaria.chappy.database;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * One config per DAO, each a clone whose identity scope belongs only to this session.
     */
    private final DaoConfig dB_MobileUserDaoConfig;
    private final DaoConfig dB_UserDaoConfig;
    private final DaoConfig dB_UserJIDDaoConfig;
    private final DaoConfig dB_User_MetaDaoConfig;
    private final DaoConfig dB_Group_UserDaoConfig;
    private final DaoConfig dB_MessageDaoConfig;
    private final DaoConfig dB_TopicDaoConfig;
    private final DaoConfig dB_MessageAckDaoConfig;
    private final DaoConfig dB_MessageAckReceivedDaoConfig;
    private final DaoConfig downloaded_MediaDaoConfig;
    private final DaoConfig dB_EventDaoConfig;

    /**
     * Each DAO is final and created once, so every getter below returns the same instance for the
     * session's lifetime.
     */
    private final DB_MobileUserDao dB_MobileUserDao;
    private final DB_UserDao dB_UserDao;
    private final DB_UserJIDDao dB_UserJIDDao;
    private final DB_User_MetaDao dB_User_MetaDao;
    private final DB_Group_UserDao dB_Group_UserDao;
    private final DB_MessageDao dB_MessageDao;
    private final DB_TopicDao dB_TopicDao;
    private final DB_MessageAckDao dB_MessageAckDao;
    private final DB_MessageAckReceivedDao dB_MessageAckReceivedDao;
    private final Downloaded_MediaDao downloaded_MediaDao;
    private final DB_EventDao dB_EventDao;

    /**
     * The map must hold an entry for each of the eleven DAO classes looked up here, since each
     * result is cloned without a null check; type decides the kind of identity scope every config
     * receives.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning before initIdentityScope keeps the scope off the config in the map, which other
        // sessions built from that map also clone.
        dB_MobileUserDaoConfig = daoConfigMap.get(DB_MobileUserDao.class).clone();
        dB_MobileUserDaoConfig.initIdentityScope(type);

        dB_UserDaoConfig = daoConfigMap.get(DB_UserDao.class).clone();
        dB_UserDaoConfig.initIdentityScope(type);

        dB_UserJIDDaoConfig = daoConfigMap.get(DB_UserJIDDao.class).clone();
        dB_UserJIDDaoConfig.initIdentityScope(type);

        dB_User_MetaDaoConfig = daoConfigMap.get(DB_User_MetaDao.class).clone();
        dB_User_MetaDaoConfig.initIdentityScope(type);

        dB_Group_UserDaoConfig = daoConfigMap.get(DB_Group_UserDao.class).clone();
        dB_Group_UserDaoConfig.initIdentityScope(type);

        dB_MessageDaoConfig = daoConfigMap.get(DB_MessageDao.class).clone();
        dB_MessageDaoConfig.initIdentityScope(type);

        dB_TopicDaoConfig = daoConfigMap.get(DB_TopicDao.class).clone();
        dB_TopicDaoConfig.initIdentityScope(type);

        dB_MessageAckDaoConfig = daoConfigMap.get(DB_MessageAckDao.class).clone();
        dB_MessageAckDaoConfig.initIdentityScope(type);

        dB_MessageAckReceivedDaoConfig = daoConfigMap.get(DB_MessageAckReceivedDao.class).clone();
        dB_MessageAckReceivedDaoConfig.initIdentityScope(type);

        downloaded_MediaDaoConfig = daoConfigMap.get(Downloaded_MediaDao.class).clone();
        downloaded_MediaDaoConfig.initIdentityScope(type);

        dB_EventDaoConfig = daoConfigMap.get(DB_EventDao.class).clone();
        dB_EventDaoConfig.initIdentityScope(type);

        // DAOs are created only after all configs are ready, and each receives this session so
        // that the entities it attaches can be linked back to it.
        dB_MobileUserDao = new DB_MobileUserDao(dB_MobileUserDaoConfig, this);
        dB_UserDao = new DB_UserDao(dB_UserDaoConfig, this);
        dB_UserJIDDao = new DB_UserJIDDao(dB_UserJIDDaoConfig, this);
        dB_User_MetaDao = new DB_User_MetaDao(dB_User_MetaDaoConfig, this);
        dB_Group_UserDao = new DB_Group_UserDao(dB_Group_UserDaoConfig, this);
        dB_MessageDao = new DB_MessageDao(dB_MessageDaoConfig, this);
        dB_TopicDao = new DB_TopicDao(dB_TopicDaoConfig, this);
        dB_MessageAckDao = new DB_MessageAckDao(dB_MessageAckDaoConfig, this);
        dB_MessageAckReceivedDao = new DB_MessageAckReceivedDao(dB_MessageAckReceivedDaoConfig, this);
        downloaded_MediaDao = new Downloaded_MediaDao(downloaded_MediaDaoConfig, this);
        dB_EventDao = new DB_EventDao(dB_EventDaoConfig, this);

        // Registration maps each entity class to its DAO, so the AbstractDaoSession base class can
        // send calls given only an entity or its class to the right DAO.
        registerDao(DB_MobileUser.class, dB_MobileUserDao);
        registerDao(DB_User.class, dB_UserDao);
        registerDao(DB_UserJID.class, dB_UserJIDDao);
        registerDao(DB_User_Meta.class, dB_User_MetaDao);
        registerDao(DB_Group_User.class, dB_Group_UserDao);
        registerDao(DB_Message.class, dB_MessageDao);
        registerDao(DB_Topic.class, dB_TopicDao);
        registerDao(DB_MessageAck.class, dB_MessageAckDao);
        registerDao(DB_MessageAckReceived.class, dB_MessageAckReceivedDao);
        registerDao(Downloaded_Media.class, downloaded_MediaDao);
        registerDao(DB_Event.class, dB_EventDao);
    }
    
    /**
     * Empties the cached entities of every identity scope, so later loads read from the database
     * again; rows in the tables and entities already held by callers are unchanged.
     */
    public void clear() {
        dB_MobileUserDaoConfig.getIdentityScope().clear();
        dB_UserDaoConfig.getIdentityScope().clear();
        dB_UserJIDDaoConfig.getIdentityScope().clear();
        dB_User_MetaDaoConfig.getIdentityScope().clear();
        dB_Group_UserDaoConfig.getIdentityScope().clear();
        dB_MessageDaoConfig.getIdentityScope().clear();
        dB_TopicDaoConfig.getIdentityScope().clear();
        dB_MessageAckDaoConfig.getIdentityScope().clear();
        dB_MessageAckReceivedDaoConfig.getIdentityScope().clear();
        downloaded_MediaDaoConfig.getIdentityScope().clear();
        dB_EventDaoConfig.getIdentityScope().clear();
    }

    public DB_MobileUserDao getDB_MobileUserDao() {
        return dB_MobileUserDao;
    }

    public DB_UserDao getDB_UserDao() {
        return dB_UserDao;
    }

    public DB_UserJIDDao getDB_UserJIDDao() {
        return dB_UserJIDDao;
    }

    public DB_User_MetaDao getDB_User_MetaDao() {
        return dB_User_MetaDao;
    }

    public DB_Group_UserDao getDB_Group_UserDao() {
        return dB_Group_UserDao;
    }

    public DB_MessageDao getDB_MessageDao() {
        return dB_MessageDao;
    }

    public DB_TopicDao getDB_TopicDao() {
        return dB_TopicDao;
    }

    public DB_MessageAckDao getDB_MessageAckDao() {
        return dB_MessageAckDao;
    }

    public DB_MessageAckReceivedDao getDB_MessageAckReceivedDao() {
        return dB_MessageAckReceivedDao;
    }

    public Downloaded_MediaDao getDownloaded_MediaDao() {
        return downloaded_MediaDao;
    }

    public DB_EventDao getDB_EventDao() {
        return dB_EventDao;
    }

}
