package com.misaria.chappy.database;

import de.greenrobot.dao.DaoException;

public class DB_UserJID {

    private String user_jid;
    private Long user_id;
    /**
     * Transient fields are not serialized, so __setDaoSession must be called again after
     * deserialization.
     */
    private transient DaoSession daoSession;
    private transient DB_UserJIDDao myDao;
    private DB_User DbUser;

    public DB_UserJID() {
    }

    public DB_UserJID(String user_jid) {
        this.user_jid = user_jid;
    }

    public DB_UserJID(String user_jid, Long user_id) {
        this.user_jid = user_jid;
        this.user_id = user_id;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getDB_UserJIDDao() : null;
    }

    public String getUser_jid() {
        return user_jid;
    }

    public void setUser_jid(String user_jid) {
        this.user_jid = user_jid;
    }

    public Long getUser_id() {
        return user_id;
    }

    public void setUser_id(Long user_id) {
        this.user_id = user_id;
    }

    /** To-one relationship, resolved on first access. */
    public DB_User getDbUser() {
        Long __key = this.user_id;
        // Reloads whenever user_id differs from the key last resolved. A null key never counts as
        // resolved, so with user_id null every call queries again.
        if (DbUser__resolvedKey == null || !DbUser__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DB_UserDao targetDao = daoSession.getDB_UserDao();
            DB_User DbUserNew = targetDao.load(__key);
            // The load runs outside the lock. The lock only keeps DbUser and its resolved key
            // written together.
            synchronized (this) {
                DbUser = DbUserNew;
            	DbUser__resolvedKey = __key;
            }
        }
        return DbUser;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void setDbUser(DB_User DbUser) {
        synchronized (this) {
            this.DbUser = DbUser;
            // Keeps user_id consistent with the object: null clears both, and an unsaved user
            // contributes its null id.
            user_id = DbUser == null ? null : DbUser.getId();
            DbUser__resolvedKey = user_id;
        }
    }
    private Long DbUser__resolvedKey;

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Needs a non-null session set through __setDaoSession.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}
