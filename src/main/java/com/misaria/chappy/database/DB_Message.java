/*
 * Holds one row of DB__MESSAGE and, once __setDaoSession has given it a session, lazily loads
 * related rows. These are the conversation and sender DB_User objects keyed by cid and sender_id,
 * the DB_Topic keyed by topic_id, and the DB_MessageAck list queried by this message's id. Each
 * to-one getter caches the loaded object together with the key it was loaded for, and reloads when
 * the key field no longer matches. Each to-one setter stores the object and copies its id into the
 * key field. The ack list stays cached until resetMessageAcks clears it, and delete, update and
 * refresh forward to the session's DB_MessageDao.
 */
package com.misaria.chappy.database;

import java.util.List;
import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "DB__MESSAGE".
 */
public class DB_Message {

    /**
     * Primary key; also the value getMessageAcks passes to the DB_MessageAckDao query.
     */
    private Long id;
    /**
     * Key of the conversation DB_User; changing it directly makes the next getConversation reload
     * instead of returning the cached user.
     */
    private Long cid;
    /**
     * Key of the sender DB_User, handled the same way by getSender.
     */
    private Long sender_id;
    private Long sender_mid;
    private Boolean isSelf;
    private Boolean needs_push;
    private String message;
    private java.util.Date timestamp;
    private String media_url;
    private String media_mime_type;
    private String media_local_type;
    private Long media_size;
    private String media_name;
    private Float latitude;
    private Float longitude;
    private String thumbnail;
    private String remote_thumbnail;
    private String remote_resource;
    private java.util.Date received_timestamp;
    private java.util.Date send_timestamp;
    private java.util.Date receipt_server_timestamp;
    private java.util.Date receipt_receiver_timestamp;
    private Boolean receiver_seen;
    private Boolean is_meta;
    private Boolean reverted;
    private Boolean receiver_reverted;
    /**
     * Key of the DB_Topic returned by getTopic.
     */
    private Long topic_id;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient DB_MessageDao myDao;

    /**
     * Cached conversation; conversation__resolvedKey records the cid it was loaded for, and the
     * cache is used only while the two match.
     */
    private DB_User conversation;
    private Long conversation__resolvedKey;

    private DB_User sender;
    private Long sender__resolvedKey;

    private DB_Topic topic;
    private Long topic__resolvedKey;

    /**
     * Null means not loaded yet or reset; getMessageAcks fills it on demand.
     */
    private List<DB_MessageAck> messageAcks;

    public DB_Message() {
    }

    public DB_Message(Long id) {
        this.id = id;
    }

    /**
     * Positional constructor taking 27 values. The four Date arguments and several String and
     * Boolean arguments sit side by side, so swapping two of them compiles silently and stores
     * values in the wrong fields.
     */
    public DB_Message(Long id, Long cid, Long sender_id, Long sender_mid, Boolean isSelf, Boolean needs_push, String message, java.util.Date timestamp, String media_url, String media_mime_type, String media_local_type, Long media_size, String media_name, Float latitude, Float longitude, String thumbnail, String remote_thumbnail, String remote_resource, java.util.Date received_timestamp, java.util.Date send_timestamp, java.util.Date receipt_server_timestamp, java.util.Date receipt_receiver_timestamp, Boolean receiver_seen, Boolean is_meta, Boolean reverted, Boolean receiver_reverted, Long topic_id) {
        this.id = id;
        this.cid = cid;
        this.sender_id = sender_id;
        this.sender_mid = sender_mid;
        this.isSelf = isSelf;
        this.needs_push = needs_push;
        this.message = message;
        this.timestamp = timestamp;
        this.media_url = media_url;
        this.media_mime_type = media_mime_type;
        this.media_local_type = media_local_type;
        this.media_size = media_size;
        this.media_name = media_name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.thumbnail = thumbnail;
        this.remote_thumbnail = remote_thumbnail;
        this.remote_resource = remote_resource;
        this.received_timestamp = received_timestamp;
        this.send_timestamp = send_timestamp;
        this.receipt_server_timestamp = receipt_server_timestamp;
        this.receipt_receiver_timestamp = receipt_receiver_timestamp;
        this.receiver_seen = receiver_seen;
        this.is_meta = is_meta;
        this.reverted = reverted;
        this.receiver_reverted = receiver_reverted;
        this.topic_id = topic_id;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Also resolves this entity's own DAO. Passing null detaches the entity, after which
        // delete, update, refresh and any lazy load that needs the database throw DaoException.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getDB_MessageDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCid() {
        return cid;
    }

    public void setCid(Long cid) {
        this.cid = cid;
    }

    public Long getSender_id() {
        return sender_id;
    }

    public void setSender_id(Long sender_id) {
        this.sender_id = sender_id;
    }

    public Long getSender_mid() {
        return sender_mid;
    }

    public void setSender_mid(Long sender_mid) {
        this.sender_mid = sender_mid;
    }

    public Boolean getIsSelf() {
        return isSelf;
    }

    public void setIsSelf(Boolean isSelf) {
        this.isSelf = isSelf;
    }

    public Boolean getNeeds_push() {
        return needs_push;
    }

    public void setNeeds_push(Boolean needs_push) {
        this.needs_push = needs_push;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public java.util.Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(java.util.Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getMedia_url() {
        return media_url;
    }

    public void setMedia_url(String media_url) {
        this.media_url = media_url;
    }

    public String getMedia_mime_type() {
        return media_mime_type;
    }

    public void setMedia_mime_type(String media_mime_type) {
        this.media_mime_type = media_mime_type;
    }

    public String getMedia_local_type() {
        return media_local_type;
    }

    public void setMedia_local_type(String media_local_type) {
        this.media_local_type = media_local_type;
    }

    public Long getMedia_size() {
        return media_size;
    }

    public void setMedia_size(Long media_size) {
        this.media_size = media_size;
    }

    public String getMedia_name() {
        return media_name;
    }

    public void setMedia_name(String media_name) {
        this.media_name = media_name;
    }

    public Float getLatitude() {
        return latitude;
    }

    public void setLatitude(Float latitude) {
        this.latitude = latitude;
    }

    public Float getLongitude() {
        return longitude;
    }

    public void setLongitude(Float longitude) {
        this.longitude = longitude;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getRemote_thumbnail() {
        return remote_thumbnail;
    }

    public void setRemote_thumbnail(String remote_thumbnail) {
        this.remote_thumbnail = remote_thumbnail;
    }

    public String getRemote_resource() {
        return remote_resource;
    }

    public void setRemote_resource(String remote_resource) {
        this.remote_resource = remote_resource;
    }

    public java.util.Date getReceived_timestamp() {
        return received_timestamp;
    }

    public void setReceived_timestamp(java.util.Date received_timestamp) {
        this.received_timestamp = received_timestamp;
    }

    public java.util.Date getSend_timestamp() {
        return send_timestamp;
    }

    public void setSend_timestamp(java.util.Date send_timestamp) {
        this.send_timestamp = send_timestamp;
    }

    public java.util.Date getReceipt_server_timestamp() {
        return receipt_server_timestamp;
    }

    public void setReceipt_server_timestamp(java.util.Date receipt_server_timestamp) {
        this.receipt_server_timestamp = receipt_server_timestamp;
    }

    public java.util.Date getReceipt_receiver_timestamp() {
        return receipt_receiver_timestamp;
    }

    public void setReceipt_receiver_timestamp(java.util.Date receipt_receiver_timestamp) {
        this.receipt_receiver_timestamp = receipt_receiver_timestamp;
    }

    public Boolean getReceiver_seen() {
        return receiver_seen;
    }

    public void setReceiver_seen(Boolean receiver_seen) {
        this.receiver_seen = receiver_seen;
    }

    public Boolean getIs_meta() {
        return is_meta;
    }

    public void setIs_meta(Boolean is_meta) {
        this.is_meta = is_meta;
    }

    public Boolean getReverted() {
        return reverted;
    }

    public void setReverted(Boolean reverted) {
        this.reverted = reverted;
    }

    public Boolean getReceiver_reverted() {
        return receiver_reverted;
    }

    public void setReceiver_reverted(Boolean receiver_reverted) {
        this.receiver_reverted = receiver_reverted;
    }

    public Long getTopic_id() {
        return topic_id;
    }

    public void setTopic_id(Long topic_id) {
        this.topic_id = topic_id;
    }

    /** To-one relationship, resolved on first access. */
    public DB_User getConversation() {
        Long __key = this.cid;
        // Reloads when nothing is cached yet or when cid has changed since the last load. For
        // example, after loading with cid 5 and then calling setCid(7), 5 differs from 7, so the
        // user with key 7 is loaded. If cid is null, the resolved key stays null and the lookup
        // runs again on every call.
        if (conversation__resolvedKey == null || !conversation__resolvedKey.equals(__key)) {
            // A session is needed only for a reload; a value already cached for the current cid is
            // returned even from a detached entity.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DB_UserDao targetDao = daoSession.getDB_UserDao();
            // The database load runs outside the lock, which only groups the two assignments so
            // the cached object and its resolved key are written together.
            DB_User conversationNew = targetDao.load(__key);
            synchronized (this) {
                conversation = conversationNew;
            	conversation__resolvedKey = __key;
            }
        }
        return conversation;
    }

    public void setConversation(DB_User conversation) {
        synchronized (this) {
            this.conversation = conversation;
            // A user whose id is null leaves cid and the resolved key null, so the next
            // getConversation does not keep the object just set but looks it up again by a null
            // key.
            cid = conversation == null ? null : conversation.getId();
            conversation__resolvedKey = cid;
        }
    }

    /** To-one relationship, resolved on first access. */
    public DB_User getSender() {
        // Same reload rule as getConversation, keyed by sender_id.
        Long __key = this.sender_id;
        if (sender__resolvedKey == null || !sender__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DB_UserDao targetDao = daoSession.getDB_UserDao();
            DB_User senderNew = targetDao.load(__key);
            synchronized (this) {
                sender = senderNew;
            	sender__resolvedKey = __key;
            }
        }
        return sender;
    }

    public void setSender(DB_User sender) {
        synchronized (this) {
            this.sender = sender;
            sender_id = sender == null ? null : sender.getId();
            sender__resolvedKey = sender_id;
        }
    }

    /** To-one relationship, resolved on first access. */
    public DB_Topic getTopic() {
        // Same reload rule, keyed by topic_id and loading through DB_TopicDao.
        Long __key = this.topic_id;
        if (topic__resolvedKey == null || !topic__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DB_TopicDao targetDao = daoSession.getDB_TopicDao();
            DB_Topic topicNew = targetDao.load(__key);
            synchronized (this) {
                topic = topicNew;
            	topic__resolvedKey = __key;
            }
        }
        return topic;
    }

    public void setTopic(DB_Topic topic) {
        synchronized (this) {
            this.topic = topic;
            // As in setConversation, a topic without an id leaves topic_id null, and the next
            // getTopic replaces the cached topic.
            topic_id = topic == null ? null : topic.getId();
            topic__resolvedKey = topic_id;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<DB_MessageAck> getMessageAcks() {
        if (messageAcks == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DB_MessageAckDao targetDao = daoSession.getDB_MessageAckDao();
            // The query runs outside the lock, and the second null check below keeps the first
            // stored list. A thread that loses the race therefore returns the list already stored
            // rather than replacing it.
            List<DB_MessageAck> messageAcksNew = targetDao._queryDB_Message_MessageAcks(id);
            synchronized (this) {
                if(messageAcks == null) {
                    messageAcks = messageAcksNew;
                }
            }
        }
        // The same cached list is returned until resetMessageAcks is called, so acks added later
        // are not seen before a reset.
        return messageAcks;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetMessageAcks() {
        // Uses the same lock as the store in getMessageAcks; after a reset, the next
        // getMessageAcks runs the query again.
        messageAcks = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Throws when no session was set or it was cleared; otherwise deletes through
        // DB_MessageDao.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        // Same attachment requirement as delete.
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
