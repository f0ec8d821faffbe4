/*
 * Maps one mobile-number record that may point to a user row, using greenrobot DAO. A session
 * attached through __setDaoSession lets the record resolve its user lazily and call delete, update
 * and refresh on its own DAO. getDB_User caches the loaded user together with the key it was
 * loaded for, and reloads whenever dbuser_id no longer matches that key.
 */
package com.misaria.chappy.database;

import de.greenrobot.dao.DaoException;

public class DB_MobileUser {

    private Long id;
    private String mobile_id;
    private String local_name;
    private String mobile;
    /**
     * Foreign key that getDB_User reads; changing it through setDbuser_id makes the next
     * getDB_User query again.
     */
    private Long dbuser_id;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient DB_MobileUserDao myDao;

    private DB_User dB_User;
    /**
     * Key that dB_User was loaded for; null means nothing has been resolved yet.
     */
    private Long dB_User__resolvedKey;

    public DB_MobileUser() {
    }

    public DB_MobileUser(Long id) {
        this.id = id;
    }

    public DB_MobileUser(Long id, String mobile_id, String local_name, String mobile, Long dbuser_id) {
        this.id = id;
        this.mobile_id = mobile_id;
        this.local_name = local_name;
        this.mobile = mobile;
        this.dbuser_id = dbuser_id;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity, after which getDB_User, delete, update and refresh
        // throw DaoException.
        myDao = daoSession != null ? daoSession.getDB_MobileUserDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMobile_id() {
        return mobile_id;
    }

    public void setMobile_id(String mobile_id) {
        this.mobile_id = mobile_id;
    }

    public String getLocal_name() {
        return local_name;
    }

    public void setLocal_name(String local_name) {
        this.local_name = local_name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public Long getDbuser_id() {
        return dbuser_id;
    }

    public void setDbuser_id(Long dbuser_id) {
        this.dbuser_id = dbuser_id;
    }

    /** To-one relationship, resolved on first access. */
    public DB_User getDB_User() {
        Long __key = this.dbuser_id;
        // Example: the resolved key is 5 and dbuser_id is set to 7, so the keys differ and load(7)
        // runs. With a null dbuser_id the resolved key stays null, so every call takes this load
        // path again.
        if (dB_User__resolvedKey == null || !dB_User__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DB_UserDao targetDao = daoSession.getDB_UserDao();
            DB_User dB_UserNew = targetDao.load(__key);
            // The load runs outside the lock; only the paired assignment is synchronized, so the
            // object and its key change together.
            synchronized (this) {
                dB_User = dB_UserNew;
            	dB_User__resolvedKey = __key;
            }
        }
        return dB_User;
    }

    public void setDB_User(DB_User dB_User) {
        synchronized (this) {
            this.dB_User = dB_User;
            // Keeps the foreign key in step with the object and marks it resolved, so the next get
            // needs no query. A user with a null id leaves dbuser_id null.
            dbuser_id = dB_User == null ? null : dB_User.getId();
            dB_User__resolvedKey = dbuser_id;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}
