package com.misaria.chappy.database;

import java.util.List;
import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "DB__TOPIC".
 */
public class DB_Topic {

    private Long id;
    private String name;
    private java.util.Date created_on;
    private Long cid;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient DB_TopicDao myDao;

    private List<DB_Message> messages;

    public DB_Topic() {
    }

    public DB_Topic(Long id) {
        this.id = id;
    }

    public DB_Topic(Long id, String name, java.util.Date created_on, Long cid) {
        this.id = id;
        this.name = name;
        this.created_on = created_on;
        this.cid = cid;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getDB_TopicDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public java.util.Date getCreated_on() {
        return created_on;
    }

    public void setCreated_on(java.util.Date created_on) {
        this.created_on = created_on;
    }

    public Long getCid() {
        return cid;
    }

    public void setCid(Long cid) {
        this.cid = cid;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<DB_Message> getMessages() {
        if (messages == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DB_MessageDao targetDao = daoSession.getDB_MessageDao();
            List<DB_Message> messagesNew = targetDao._queryDB_Topic_Messages(id);
            synchronized (this) {
                if(messages == null) {
                    messages = messagesNew;
                }
            }
        }
        return messages;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetMessages() {
        messages = null;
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
