package com.misaria.chappy.database;

import de.greenrobot.dao.DaoException;

import java.util.Date;
import java.util.List;

/**
 * A user row plus seven to-many relations, each loaded lazily by this id. A null list field means
 * not yet loaded, while an empty list means loaded with no rows.
 */
public class DB_User {

    private Long id;
    private String user_id;
    private String name;
    private String display_name;
    private String nick;
    private String mobile;
    private String status;
    /**
     * Boxed Boolean fields may be null for "unset". The primitive boolean and int fields below can
     * never be null and default to false or 0.
     */
    private Boolean online_status;
    private String pic_localurl;
    private String pic_url;
    private String contact_type;
    private Boolean is_group;
    private boolean registered;
    private boolean is_iphone;
    private String thumbnail;
    private String media_url;
    private Boolean need_to_update;
    private Boolean need_to_download_pic;
    private Date lastActive;
    private boolean blocked;
    private int unseen_count;
    private boolean cansend;
    private boolean show_in_main_list;
    private Date last_msg_timestamp;
    private int flags;
    private String about;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient DB_UserDao myDao;

    private List<DB_User_Meta> meta_data;
    private List<DB_Group_User> groupUsers;
    private List<DB_MobileUser> dB_MobileUserList;
    private List<DB_Topic> topics;
    private List<DB_MessageAck> messageAcks;
    private List<DB_Message> messages;
    private List<DB_Event> shared_events;

    /**
     * Without a session, every relation getter and delete, update and refresh throw until the
     * entity is attached.
     */
    public DB_User() {
    }

    public DB_User(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow the field order. Many neighbouring parameters share a type, so swapping two
     * of them still compiles and silently stores values in the wrong columns.
     */
    public DB_User(Long id, String user_id, String name, String display_name, String nick, String mobile, String status, Boolean online_status, String pic_localurl, String pic_url, String contact_type, Boolean is_group, boolean registered, boolean is_iphone, String thumbnail, String media_url, Boolean need_to_update, Boolean need_to_download_pic, Date lastActive, boolean blocked, int unseen_count, boolean cansend, boolean show_in_main_list, Date last_msg_timestamp, int flags, String about) {
        this.id = id;
        this.user_id = user_id;
        this.name = name;
        this.display_name = display_name;
        this.nick = nick;
        this.mobile = mobile;
        this.status = status;
        this.online_status = online_status;
        this.pic_localurl = pic_localurl;
        this.pic_url = pic_url;
        this.contact_type = contact_type;
        this.is_group = is_group;
        this.registered = registered;
        this.is_iphone = is_iphone;
        this.thumbnail = thumbnail;
        this.media_url = media_url;
        this.need_to_update = need_to_update;
        this.need_to_download_pic = need_to_download_pic;
        this.lastActive = lastActive;
        this.blocked = blocked;
        this.unseen_count = unseen_count;
        this.cansend = cansend;
        this.show_in_main_list = show_in_main_list;
        this.last_msg_timestamp = last_msg_timestamp;
        this.flags = flags;
        this.about = about;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session detaches the entity and clears myDao as well.
        myDao = daoSession != null ? daoSession.getDB_UserDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Boolean getOnline_status() {
        return online_status;
    }

    public void setOnline_status(Boolean online_status) {
        this.online_status = online_status;
    }

    public String getPic_localurl() {
        return pic_localurl;
    }

    public void setPic_localurl(String pic_localurl) {
        this.pic_localurl = pic_localurl;
    }

    public String getPic_url() {
        return pic_url;
    }

    public void setPic_url(String pic_url) {
        this.pic_url = pic_url;
    }

    public String getContact_type() {
        return contact_type;
    }

    public void setContact_type(String contact_type) {
        this.contact_type = contact_type;
    }

    public Boolean getIs_group() {
        return is_group;
    }

    public void setIs_group(Boolean is_group) {
        this.is_group = is_group;
    }

    public boolean getRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public boolean getIs_iphone() {
        return is_iphone;
    }

    public void setIs_iphone(boolean is_iphone) {
        this.is_iphone = is_iphone;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getMedia_url() {
        return media_url;
    }

    public void setMedia_url(String media_url) {
        this.media_url = media_url;
    }

    public Boolean getNeed_to_update() {
        return need_to_update;
    }

    public void setNeed_to_update(Boolean need_to_update) {
        this.need_to_update = need_to_update;
    }

    public Boolean getNeed_to_download_pic() {
        return need_to_download_pic;
    }

    public void setNeed_to_download_pic(Boolean need_to_download_pic) {
        this.need_to_download_pic = need_to_download_pic;
    }

    public Date getLastActive() {
        return lastActive;
    }

    public void setLastActive(Date lastActive) {
        this.lastActive = lastActive;
    }

    public boolean getBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public int getUnseen_count() {
        return unseen_count;
    }

    public void setUnseen_count(int unseen_count) {
        this.unseen_count = unseen_count;
    }

    public boolean getCansend() {
        return cansend;
    }

    public void setCansend(boolean cansend) {
        this.cansend = cansend;
    }

    public boolean getShow_in_main_list() {
        return show_in_main_list;
    }

    public void setShow_in_main_list(boolean show_in_main_list) {
        this.show_in_main_list = show_in_main_list;
    }

    public Date getLast_msg_timestamp() {
        return last_msg_timestamp;
    }

    public void setLast_msg_timestamp(Date last_msg_timestamp) {
        this.last_msg_timestamp = last_msg_timestamp;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<DB_User_Meta> getMeta_data() {
        // The query runs outside the lock and the field is checked again inside it. The first
        // finished result is kept, so a list already returned to a caller is not replaced by a
        // concurrent load.
        if (meta_data == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DB_User_MetaDao targetDao = daoSession.getDB_User_MetaDao();
            // The query uses the id at the moment of the call. If setId is called later, the
            // cached list keeps the old result until resetMeta_data is called.
            List<DB_User_Meta> meta_dataNew = targetDao._queryDB_User_Meta_data(id);
            synchronized (this) {
                // Without this second check, a slower concurrent load would overwrite the list
                // another caller already holds.
                if (meta_data == null) {
                    meta_data = meta_dataNew;
                }
            }
        }
        return meta_data;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetMeta_data() {
        // This takes the same monitor as the assignment in the getter, so a reset cannot fall
        // between its check and its set. The next get queries again.
        meta_data = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<DB_Group_User> getGroupUsers() {
        // This follows the same lazy, checked-twice loading as getMeta_data. Edits to the returned
        // list are not saved; change the DB_Group_User rows instead.
        if (groupUsers == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DB_Group_UserDao targetDao = daoSession.getDB_Group_UserDao();
            List<DB_Group_User> groupUsersNew = targetDao._queryDB_User_GroupUsers(id);
            synchronized (this) {
                if (groupUsers == null) {
                    groupUsers = groupUsersNew;
                }
            }
        }
        return groupUsers;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetGroupUsers() {
        groupUsers = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<DB_MobileUser> getDB_MobileUserList() {
        // This follows the same lazy pattern. The list reflects DB_MobileUser rows whose dbuser_id
        // matched this id at load time. A later setDB_User on one of those rows does not change
        // this list until resetDB_MobileUserList is called.
        if (dB_MobileUserList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DB_MobileUserDao targetDao = daoSession.getDB_MobileUserDao();
            List<DB_MobileUser> dB_MobileUserListNew = targetDao._queryDB_User_DB_MobileUserList(id);
            synchronized (this) {
                if (dB_MobileUserList == null) {
                    dB_MobileUserList = dB_MobileUserListNew;
                }
            }
        }
        return dB_MobileUserList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetDB_MobileUserList() {
        dB_MobileUserList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<DB_Topic> getTopics() {
        // This follows the same lazy pattern as getMeta_data, keyed by id.
        if (topics == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DB_TopicDao targetDao = daoSession.getDB_TopicDao();
            List<DB_Topic> topicsNew = targetDao._queryDB_User_Topics(id);
            synchronized (this) {
                if (topics == null) {
                    topics = topicsNew;
                }
            }
        }
        return topics;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetTopics() {
        topics = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<DB_MessageAck> getMessageAcks() {
        // This follows the same lazy pattern as getMeta_data, keyed by id.
        if (messageAcks == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DB_MessageAckDao targetDao = daoSession.getDB_MessageAckDao();
            List<DB_MessageAck> messageAcksNew = targetDao._queryDB_User_MessageAcks(id);
            synchronized (this) {
                if (messageAcks == null) {
                    messageAcks = messageAcksNew;
                }
            }
        }
        return messageAcks;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetMessageAcks() {
        messageAcks = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<DB_Message> getMessages() {
        // This follows the same lazy pattern as getMeta_data. The list stays cached until
        // resetMessages, so new message rows do not appear in it before then.
        if (messages == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DB_MessageDao targetDao = daoSession.getDB_MessageDao();
            List<DB_Message> messagesNew = targetDao._queryDB_User_Messages(id);
            synchronized (this) {
                if (messages == null) {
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

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<DB_Event> getShared_events() {
        // This follows the same lazy pattern as getMeta_data, keyed by id.
        if (shared_events == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            DB_EventDao targetDao = daoSession.getDB_EventDao();
            List<DB_Event> shared_eventsNew = targetDao._queryDB_User_Shared_events(id);
            synchronized (this) {
                if (shared_events == null) {
                    shared_events = shared_eventsNew;
                }
            }
        }
        return shared_events;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetShared_events() {
        shared_events = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // delete, update and refresh only work while a session is attached. They act on this
        // instance's id, and refresh overwrites unsaved field changes.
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
