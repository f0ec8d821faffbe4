/*
 * Holds one row of the DB__MESSAGE_ACK table in nullable wrapper fields, so any column can be
 * absent. The DAO builds it from a cursor row and reads it back through the getters when binding
 * statements. Once the DAO attaches it, the entity keeps the session and its own DAO, and the
 * delete, update and refresh methods forward to that DAO. An instance that has not been attached,
 * such as one created with new, throws from those three methods instead.
 */
package com.misaria.chappy.database;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "DB__MESSAGE_ACK".
 */
public class DB_MessageAck {

    /**
     * Primary key. It stays null until an insert, after which the DAO writes the SQLite row id
     * back through setId.
     */
    private Long id;
    private String sender_mid;
    /**
     * The DAO stores the three Boolean flags as INTEGER 1 or 0, and a null flag stays NULL rather
     * than becoming false.
     */
    private Boolean delieveryAck;
    private Boolean seen;
    private Boolean seenAck;
    private String senderjid;
    private Long cid;
    private Long self_mid;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient DB_MessageAckDao myDao;

    public DB_MessageAck() {
    }

    public DB_MessageAck(Long id) {
        this.id = id;
    }

    /**
     * The argument order matches the column order 0 to 7 that the DAO's readEntity uses when it
     * builds an instance from a cursor row.
     */
    public DB_MessageAck(Long id, String sender_mid, Boolean delieveryAck, Boolean seen, Boolean seenAck, String senderjid, Long cid, Long self_mid) {
        this.id = id;
        this.sender_mid = sender_mid;
        this.delieveryAck = delieveryAck;
        this.seen = seen;
        this.seenAck = seenAck;
        this.senderjid = senderjid;
        this.cid = cid;
        this.self_mid = self_mid;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, which sends the active-entity methods below back to
        // the detached error.
        myDao = daoSession != null ? daoSession.getDB_MessageAckDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSender_mid() {
        return sender_mid;
    }

    public void setSender_mid(String sender_mid) {
        this.sender_mid = sender_mid;
    }

    public Boolean getDelieveryAck() {
        return delieveryAck;
    }

    public void setDelieveryAck(Boolean delieveryAck) {
        this.delieveryAck = delieveryAck;
    }

    public Boolean getSeen() {
        return seen;
    }

    public void setSeen(Boolean seen) {
        this.seen = seen;
    }

    public Boolean getSeenAck() {
        return seenAck;
    }

    public void setSeenAck(Boolean seenAck) {
        this.seenAck = seenAck;
    }

    public String getSenderjid() {
        return senderjid;
    }

    public void setSenderjid(String senderjid) {
        this.senderjid = senderjid;
    }

    public Long getCid() {
        return cid;
    }

    public void setCid(Long cid) {
        this.cid = cid;
    }

    public Long getSelf_mid() {
        return self_mid;
    }

    public void setSelf_mid(Long self_mid) {
        this.self_mid = self_mid;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Each active method checks myDao first, so an entity that was never attached fails with
        // DaoException rather than a NullPointerException.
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
